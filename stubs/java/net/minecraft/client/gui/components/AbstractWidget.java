// Stand-in for the game's widget: bounds, message, tooltip, visibility, activity and focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    public boolean visible = true;
    public boolean active = true;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public Tooltip getTooltip() { return tooltip; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // The game's widget also plays its click sound on a click, through playDownSound; this
        // stub never calls it here, and its playDownSound is empty.
        if (!active || !visible || button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!active || !visible || button != 0) return false;
        onDrag(mx, my, dx, dy);
        return true;
    }

    /**
     * Always false in this stub, while the game's widget returns true for the left button and
     * calls its release hook.
     */
    public boolean mouseReleased(double mx, double my, int button) { return false; }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    public boolean charTyped(char c, int modifiers) { return false; }

    protected void onClick(double mx, double my) {}

    protected void onDrag(double mx, double my, double dx, double dy) {}

    protected void playDownSound() {}

    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (visible) renderWidget(g, mx, my, partialTick);
    }

    /** A plain button face with its centred message. */
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        boolean hover = active && isMouseOver(mx, my);
        g.fill(x, y, x + width, y + height, !active ? 0xFF2A2A2A : hover ? 0xFF8080A0 : 0xFF505060);
        renderMessage(g);
    }

    /** The message centred, in its own colour if its style has one. */
    protected void renderMessage(GuiGraphics g) {
        String text = message.getString();
        var font = Minecraft.getInstance().font;
        Integer color = message.getStyle().getColor();
        g.drawString(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2,
                color != null ? 0xFF000000 | color : active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
