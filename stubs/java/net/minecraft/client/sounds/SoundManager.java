// Stand-in for the game's sound engine: counts the UI sounds played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private int played;

    public void play(SoundInstance sound) { played++; }

    public int played() { return played; }
}
