// Stand-in for the game's chat colours (only those the mod names, with the game's RGB values).
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(0x555555), GRAY(0xAAAAAA), GREEN(0x55FF55), RED(0xFF5555), LIGHT_PURPLE(0xFF55FF), YELLOW(0xFFFF55), WHITE(0xFFFFFF);

    private final int color;

    ChatFormatting(int color) { this.color = color; }

    public Integer getColor() { return color; }
}
