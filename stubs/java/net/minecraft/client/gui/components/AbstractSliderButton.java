// Stand-in for the game's slider: a 0..1 value taken from the mouse x on click and drag.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Unlike the game's slider, this one adds no key handling, so arrow keys do nothing while it is
 * focused; only clicks and drags move it.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int w, int h, Component message, double value) {
        super(x, y, w, h, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValueFromMouse(double mx) {
        double old = value;
        value = Math.max(0, Math.min(1, (mx - (x + 4)) / (double) (width - 8)));
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void onClick(double mx, double my) { setValueFromMouse(mx); }

    @Override
    protected void onDrag(double mx, double my, double dx, double dy) { setValueFromMouse(mx); }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(x, y, x + width, y + height, 0xFF303040);
        int hx = x + (int) (value * (width - 8));
        g.fill(hx, y, hx + 8, y + height, 0xFF8080A0);
        renderMessage(g);
    }
}
