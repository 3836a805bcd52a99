// Stand-in for the game's command source: the player (if any) who typed the command, on this server.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final MinecraftServer server;

    public CommandSourceStack(ServerPlayer player, MinecraftServer server) {
        this.player = player;
        this.server = server;
    }

    public boolean isPlayer() { return player != null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public MinecraftServer getServer() { return server; }

    /** A red chat line to the player; the server console otherwise. */
    public void sendFailure(Component message) {
        if (player != null) player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        else System.out.println(message.getString());
    }
}
