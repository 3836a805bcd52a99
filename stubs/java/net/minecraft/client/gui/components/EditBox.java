// Stand-in for the game's text box: takes typed characters and backspace while focused.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;

    public EditBox(Font font, int x, int y, int w, int h, Component message) {
        super(x, y, w, h, message);
        this.font = font;
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) value = value.substring(0, max);
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setValue(String v) { value = v.length() > maxLength ? v.substring(0, maxLength) : v; }

    public String getValue() { return value; }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused() || c < ' ') return false;
        if (value.length() < maxLength) value += c;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        // Backspace is the only key handled, and it always removes the last character; the game's
        // box also moves a cursor with the arrows, Home and End, and handles Delete and clipboard
        // shortcuts.
        if (keyCode == InputConstants.KEY_BACKSPACE) {
            if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        String shown = value.isEmpty() && hint != null && !isFocused() ? hint.getString() : value + (isFocused() ? "_" : "");
        int w = width - 8;
        if (font.width(shown) > w) shown = shown.substring(shown.length() - w / Font.CHAR_WIDTH);
        g.drawString(font, shown, x + 4, y + (height - 8) / 2, value.isEmpty() ? 0xFF707070 : 0xFFE0E0E0);
    }
}
