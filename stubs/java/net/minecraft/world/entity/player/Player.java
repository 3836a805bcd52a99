// Stand-in for the game's player entity.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile profile;

    public Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    public UUID getUUID() { return profile.getId(); }

    /**
     * Always false in this stub; in the game it is true for a player in spectator mode.
     */
    public boolean isSpectator() { return false; }
}
