// Stand-in for a plain sound, here the UI click.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent getSound, float pitch) implements SoundInstance {
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) { return new SimpleSoundInstance(sound, pitch); }
}
