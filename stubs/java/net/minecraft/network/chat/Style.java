// Stand-in for the game's chat style: colour, bold, click and hover events. Immutable.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Integer color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Integer getColor() { return color; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public Style withColor(ChatFormatting f) { return new Style(f == null ? null : f.getColor(), bold, clickEvent, hoverEvent); }

    public Style withBold(Boolean b) { return new Style(color, b, clickEvent, hoverEvent); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, e, hoverEvent); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, clickEvent, e); }

    /** This style's settings over the parent's. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }
}
