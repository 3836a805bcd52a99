// Stand-in for the game's GUI drawing: fills and texts go into an image of the GUI (one pixel per GUI
// pixel), and each drawn text is kept with its place so the console and tests can find it.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {}

    public final BufferedImage image;
    public final List<Text> texts = new ArrayList<>();

    public GuiGraphics(int width, int height) { image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); }

    public int guiWidth() { return image.getWidth(); }

    public int guiHeight() { return image.getHeight(); }

    /** Fills the rectangle with an ARGB colour, blended over what is there. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        int a = color >>> 24;
        for (int y = Math.max(0, Math.min(y1, y2)); y < Math.min(image.getHeight(), Math.max(y1, y2)); y++) {
            for (int x = Math.max(0, Math.min(x1, x2)); x < Math.min(image.getWidth(), Math.max(x1, x2)); x++) {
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
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.text(), x, y, color);
    }
}
