// Stand-in for the game's mutable chat component; keeps its literal text or key, arguments, style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

    @Override
    public String getContentsString() {
        if (key == null) return text;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        return Language.getInstance().format(key, shown);
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) { return append(Component.literal(literal)); }

    public MutableComponent withStyle(ChatFormatting format) {
        // Every format is passed to withColor here, unlike the game, which sets bold, italic and
        // other non-colour formats as such.
        style = style.withColor(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        style = op.apply(style);
        return this;
    }

    /**
     * The game's toString gives a debug form with contents, style and siblings, not the plain
     * text.
     */
    @Override
    public String toString() { return getString(); }
}
