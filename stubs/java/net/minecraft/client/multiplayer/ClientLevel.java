// Stand-in for the client's level: the entities (players) in the local player's dimension.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ClientLevel {
    private final Player localPlayer;

    public ClientLevel(Player localPlayer) { this.localPlayer = localPlayer; }

    /**
     * Finds only players in the local player's level, read from the server; the game finds any
     * entity the client has loaded.
     */
    public Entity getEntity(int id) {
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getId() == id && p.level() == localPlayer.level()) return p;
        }
        return null;
    }
}
