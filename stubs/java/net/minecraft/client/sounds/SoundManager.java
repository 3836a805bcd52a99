// Stand-in for the game's sound engine: the UI click sounds are not played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {}
}
