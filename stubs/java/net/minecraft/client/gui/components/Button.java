// Stand-in for the game's button: runs its action when clicked, or on Enter while focused.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button button); }

    private final OnPress onPress;

    protected Button(int x, int y, int w, int h, Component message, OnPress onPress) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void onPress() { onPress.onPress(this); }

    @Override
    protected void onClick(double mx, double my) { onPress(); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Enter presses this stub's button; the game's button also presses on Space and
        // keypad Enter, and plays its click sound.
        if (!active || !visible || keyCode != InputConstants.KEY_RETURN) return false;
        onPress();
        return true;
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, w = 150, h = 20;
        private Tooltip tooltip;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button b = new Button(x, y, w, h, message, onPress);
            b.setTooltip(tooltip);
            return b;
        }
    }
}
