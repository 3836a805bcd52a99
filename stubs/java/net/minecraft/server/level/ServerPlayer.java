// Stand-in for the game's server-side player: keeps what it was sent (chat, action bar, payloads) for the
// console and the tests to read.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final List<Component> chat = new ArrayList<>();
    public final List<Component> actionBar = new ArrayList<>();
    /** Every payload sent to this player, as its client decoded it. */
    public final List<CustomPacketPayload> payloads = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, GameProfile profile, String dimension) {
        super(server.getLevel(dimension), profile);
        this.server = server;
    }

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    /** A chat line, or (overlay) a line over the hotbar. */
    public void displayClientMessage(Component message, boolean overlay) {
        (overlay ? actionBar : chat).add(message);
        server.messageListener.accept(this, (overlay ? "(action bar) " : "") + MinecraftServer.display(message));
    }
}
