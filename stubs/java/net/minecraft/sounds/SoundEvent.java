// Stand-in for a sound event id.
package net.minecraft.sounds;

public record SoundEvent(String location) {}
