// Stand-in for the game's screen: its widgets, focus, and input routed as the game does (the clicked widget
// takes focus, keys go to the focused widget, Esc closes), and the tooltip drawn at the mouse.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;
    private Component tooltip;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        focused = null;
        init();
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void tick() {}

    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xC0101010);
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : widgets) w.render(g, mouseX, mouseY, partialTick);
        if (tooltip == null) {
            for (AbstractWidget w : widgets) {
                if (w.isMouseOver(mouseX, mouseY) && w.getTooltip() != null) tooltip = w.getTooltip().message();
            }
        }
    }

    /** Takes (and clears) the tooltip to draw after the frame. */
    public Component takeTooltip() {
        Component t = tooltip;
        tooltip = null;
        return t;
    }

    public void setTooltipForNextRenderPass(Component tooltip) { this.tooltip = tooltip; }

    public AbstractWidget getFocused() { return focused; }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : widgets) {
            if (w.mouseClicked(mouseX, mouseY, button)) {
                setFocused(w);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(mouseX, mouseY, button);
        }
        return false;
    }

    /**
     * Scrolling is always dropped in this stub; the game's screen passes it to the widget under
     * the mouse.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Other keys go only to the focused widget; the game's screen also moves focus between
        // widgets with Tab and the arrow keys, which this stub does not do.
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }

    public boolean shouldCloseOnEsc() { return true; }

    public boolean isPauseScreen() { return true; }

    public void removed() {}

    public void onClose() { minecraft.setScreen(null); }
}
