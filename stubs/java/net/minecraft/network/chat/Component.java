// Stand-in for the game's chat component: literal or translatable text with a style and siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }

    /** The text of this part alone, translated through the language table. */
    String getContentsString();

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text: this part, then each sibling. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsString());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }
}
