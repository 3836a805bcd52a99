// Stand-in for the game's GUI drawing: fills and texts go into an image of the GUI (scale pixels per GUI
// pixel), and each drawn text is kept with its place so the console and tests can find it. Text pixels
// (a monospaced java.awt font) are drawn only when asked, for a shot, so tests need no fonts.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {}

    public final BufferedImage image;
    public final List<Text> texts = new ArrayList<>();
    private final int scale;
    private final Graphics2D pen;

    public GuiGraphics(int width, int height) { this(width, height, 1, false); }

    public GuiGraphics(int width, int height, int scale, boolean drawText) {
        this.scale = scale;
        image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        pen = drawText ? image.createGraphics() : null;
        if (pen != null) {
            pen.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9 * scale));
            pen.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
    }

    public int guiWidth() { return image.getWidth() / scale; }

    public int guiHeight() { return image.getHeight() / scale; }

    /** Fills the rectangle with an ARGB colour, blended over what is there. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        int a = color >>> 24;
        for (int y = Math.max(0, Math.min(y1, y2) * scale); y < Math.min(image.getHeight(), Math.max(y1, y2) * scale); y++) {
            for (int x = Math.max(0, Math.min(x1, x2) * scale); x < Math.min(image.getWidth(), Math.max(x1, x2) * scale); x++) {
                int old = image.getRGB(x, y);
                int rgb = 0;
                for (int s = 0; s <= 16; s += 8) {
                    int c = (color >> s) & 0xFF, o = (old >> s) & 0xFF;
                    rgb |= ((c * a + o * (255 - a)) / 255) << s;
                }
                image.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        texts.add(new Text(text, x, y, color));
        if (pen != null) {
            paint(text, x + 1, y + 1, color, true);
            paint(text, x, y, color, false);
        }
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.text(), x, y, color);
    }

    /** The text wrapped in a box beside the mouse, kept on the screen, as the game places tooltips. */
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = font.split(text, Math.max(guiWidth() / 2, 200));
        int w = 0, h = lines.size() * 10 - 2;
        for (FormattedCharSequence l : lines) w = Math.max(w, font.width(l.text()));
        int x = mouseX + 12, y = mouseY - 12;
        if (x + w > guiWidth()) x = Math.max(mouseX - 24 - w, 4);
        if (y + h + 3 > guiHeight()) y = guiHeight() - h - 3;
        fill(x - 4, y - 4, x + w + 4, y + h + 4, 0xF0100010);
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xFF5000FF);
        fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF100010);
        for (FormattedCharSequence l : lines) {
            drawString(font, l, x, y, 0xFFFFFFFF);
            y += 10;
        }
    }

    /** Each character in its fixed cell of the font; "§" and a digit switch the colour, as in the game. */
    private void paint(String text, int x, int y, int color, boolean shadow) {
        java.awt.FontMetrics m = pen.getFontMetrics();
        int c = color;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '§' && i < text.length()) {
                int n = Character.digit(text.charAt(i++), 16), j = (n >> 3 & 1) * 85;
                c = n < 0 ? color : 0xFF000000 | ((n >> 2 & 1) * 170 + j + (n == 6 ? 85 : 0)) << 16
                        | ((n >> 1 & 1) * 170 + j) << 8 | ((n & 1) * 170 + j);
                continue;
            }
            // no installed font has the skip glyphs: the arrows to a bar stand for them
            if (!pen.getFont().canDisplay(cp)) cp = cp == 0x23EE ? 0x21E4 : cp == 0x23ED ? 0x21E5 : '?';
            String s = new String(Character.toChars(cp));
            int rgb = shadow ? (c & 0xFCFCFC) >> 2 : c & 0xFFFFFF;
            pen.setColor(new Color(rgb));
            pen.drawString(s, x * scale + (Font.CHAR_WIDTH * scale - m.stringWidth(s)) / 2, (y + 7) * scale);
            x += Font.CHAR_WIDTH;
        }
    }
}
