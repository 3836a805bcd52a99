// Stand-in for the client's connection: the tab list of online players.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ClientPacketListener {
    /**
     * Builds new entries from the server's player list on each call, not from a client-held tab
     * list.
     */
    public Collection<PlayerInfo> getOnlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) for (ServerPlayer p : server.getPlayerList().getPlayers()) out.add(new PlayerInfo(p.getGameProfile()));
        return out;
    }
}
