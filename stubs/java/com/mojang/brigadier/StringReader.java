// Stand-in for Brigadier's StringReader: a cursor over the typed command.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public boolean canRead() { return cursor < string.length(); }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public String getRemaining() { return string.substring(cursor); }

    public String readRemaining() {
        String s = getRemaining();
        cursor = string.length();
        return s;
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Stops at a space only; Brigadier also stops at any character other than letters, digits,
        // _-.+
        int start = cursor;
        while (canRead() && string.charAt(cursor) != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public void skipWhitespace() {
        while (canRead() && string.charAt(cursor) == ' ') cursor++;
    }
}
