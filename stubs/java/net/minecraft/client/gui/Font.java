// Stand-in for the game's font: every character is 6 GUI pixels wide (no AWT), lines are 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /** Formatting codes ("§" and a letter) take no room, as in the game. */
    public int width(String text) {
        String shown = text.replaceAll("§.", "");
        return shown.codePointCount(0, shown.length()) * CHAR_WIDTH;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / CHAR_WIDTH));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Word-wraps the text into lines that fit the width. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.getString().split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (width(next) <= maxWidth || line.length() == 0) line = new StringBuilder(next);
                else {
                    out.add(new FormattedCharSequence(line.toString()));
                    // the next line goes on in the colour this one ended in
                    int code = line.lastIndexOf("§");
                    line = new StringBuilder(code >= 0 && code + 1 < line.length() ? line.substring(code, code + 2) + word : word);
                }
            }
            out.add(new FormattedCharSequence(line.toString()));
        }
        return out;
    }
}
