// Stand-in for the game's integrated server: players, levels by dimension, commands, its work queue and
// the server events it posts on the game bus.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final IEventBus gameBus;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Map<String, Level> levels = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    /** Where each chat and action-bar line goes besides the player (the console prints them). */
    public BiConsumer<ServerPlayer, String> messageListener = (p, line) -> {};

    public MinecraftServer(IEventBus gameBus) {
        this.gameBus = gameBus;
        ServerLifecycleHooks.setCurrentServer(this);
        gameBus.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public Level getLevel(String dimension) { return levels.computeIfAbsent(dimension, Level::new); }

    /** Runs the task now on the server thread, else on the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** A player with an offline-mode UUID, not yet online. */
    public ServerPlayer newPlayer(String name, String dimension) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new ServerPlayer(this, new GameProfile(id, name), dimension);
    }

    public void login(ServerPlayer p) {
        playerList.getPlayers().add(p);
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(p));
    }

    public void logout(ServerPlayer p) {
        gameBus.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        playerList.getPlayers().remove(p);
    }

    public void runCommand(ServerPlayer p, String line) {
        commands.performPrefixedCommand(new CommandSourceStack(p, this), line);
    }

    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        gameBus.post(new ServerTickEvent.Post(this));
    }

    public void stop() {
        gameBus.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** A component's text, with each click event shown beside its text: [Accept -> /jam accept Alice]. */
    public static String display(Component c) {
        StringBuilder sb = new StringBuilder();
        display(c, Style.EMPTY, sb);
        return sb.toString();
    }

    private static void display(Component c, Style parent, StringBuilder sb) {
        Style style = c.getStyle().applyTo(parent);
        ClickEvent click = style.getClickEvent();
        String text = c.getContentsString();
        if (click != null && !text.isEmpty()) sb.append('[').append(text).append(" -> ").append(click.getValue()).append(']');
        else sb.append(text);
        for (Component s : c.getSiblings()) display(s, style, sb);
    }
}
