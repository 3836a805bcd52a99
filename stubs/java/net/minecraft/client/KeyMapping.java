// Stand-in for the game's key binding: counts presses until consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
    }

    public String getName() { return name; }

    public int getKey() { return key; }

    /** The game calls this when the key goes down with no screen open. */
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) { return keyCode == key; }
}
