// Stand-in for the game's input constants: key kinds and the GLFW key codes the mod and the host use.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_SEMICOLON = 59, KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_BACKSPACE = 259,
            KEY_NUMPADENTER = 335;

    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
