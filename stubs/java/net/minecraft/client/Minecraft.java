// Stand-in for the game client: the open screen, the local player and level, the user, the connection
// (online players), the game music and sounds, and the client's task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    /** The GUI size the screens are laid out in (a 1920x1080 window at GUI scale 4). */
    public static final int GUI_WIDTH = 480, GUI_HEIGHT = 270;

    private static Minecraft instance;

    public Screen screen;
    public Player player;
    public ClientLevel level;
    public final Font font = new Font();
    private final MusicManager musicManager = new MusicManager();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    /** The local player joins: the client now has a player, a level and a connection. */
    public void setPlayer(Player player) {
        this.player = player;
        this.level = player == null ? null : new ClientLevel(player);
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public MusicManager getMusicManager() { return musicManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public User getUser() { return new User(player == null ? "Player" : player.getGameProfile().getName()); }

    public ClientPacketListener getConnection() { return player == null ? null : new ClientPacketListener(); }

    /** Runs the task now on the client thread, else on the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public static final class User {
        private final String name;

        User(String name) { this.name = name; }

        public String getName() { return name; }
    }
}
