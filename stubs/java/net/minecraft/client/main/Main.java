// Stand-in for the game itself: an integrated server and one local client in this JVM, loaded with the mods
// on the class path as NeoForge does, run 20 ticks a second. main() is the console: it reads lines from
// standard input (see the README) and prints what the players see.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Main {
    public static final Map<String, Integer> KEYS = Map.of(";", InputConstants.KEY_SEMICOLON, "enter", InputConstants.KEY_RETURN,
            "esc", InputConstants.KEY_ESCAPE, "backspace", InputConstants.KEY_BACKSPACE);

    public final IEventBus gameBus = BusBuilder.builder().build();
    public final List<KeyMapping> keys = new ArrayList<>();
    public final Minecraft client;
    public final MinecraftServer server;
    public int mouseX, mouseY;

    /** Loads the mods and starts the server, with the game directory (and its config/) at {@code gameDir}. */
    public Main(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        PayloadRegistrar.TO_SERVER.clear();
        PayloadRegistrar.TO_CLIENT.clear();
        client = new Minecraft();
        ModLoader.load(gameBus, keys);
        server = new MinecraftServer(gameBus);
    }

    public ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("No player " + name);
        return p;
    }

    /** A player logs in; the first one online is the local client's player. */
    public ServerPlayer join(String name, double x, double y, double z, String dimension) {
        ServerPlayer p = server.newPlayer(name, dimension);
        p.setPos(x, y, z);
        if (client.player == null) client.setPlayer(p);
        server.login(p);
        return p;
    }

    public void quit(String name) {
        ServerPlayer p = player(name);
        if (client.player == p) {
            client.setScreen(null);
            gameBus.post(new ClientPlayerNetworkEvent.LoggingOut());
            client.setPlayer(null);
        }
        server.logout(p);
    }

    public void move(String name, double x, double y, double z, String dimension) {
        ServerPlayer p = player(name);
        p.setPos(x, y, z);
        if (dimension != null) p.setLevel(server.getLevel(dimension));
    }

    public void command(String name, String line) { server.runCommand(player(name), line); }

    /** The local client presses a key: to the open screen, else to the key mappings. */
    public void press(String key) {
        Integer code = KEYS.get(key);
        if (code == null) throw new IllegalArgumentException("Unknown key " + key);
        Screen s = client.screen;
        if (s == null) {
            for (KeyMapping k : keys) if (k.matches(code, 0)) k.click();
        } else if (!s.keyPressed(code, 0, 0) && key.length() == 1 && client.screen == s) {
            s.charTyped(key.charAt(0), 0);
        }
    }

    public void type(String text) {
        if (client.screen != null) for (char c : text.toCharArray()) client.screen.charTyped(c, 0);
    }

    public void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        Screen s = client.screen;
        if (s == null) return;
        s.mouseClicked(x, y, 0);
        s.mouseReleased(x, y, 0);
    }

    /** Press at the first point, move in steps to the second, release there. */
    public void drag(int x1, int y1, int x2, int y2) {
        Screen s = client.screen;
        if (s == null) return;
        s.mouseClicked(x1, y1, 0);
        int steps = 8;
        double px = x1, py = y1;
        for (int i = 1; i <= steps; i++) {
            double nx = x1 + (x2 - x1) * i / (double) steps, ny = y1 + (y2 - y1) * i / (double) steps;
            s.mouseDragged(nx, ny, 0, nx - px, ny - py);
            px = nx;
            py = ny;
            mouseX = (int) nx;
            mouseY = (int) ny;
            render();
        }
        s.mouseReleased(x2, y2, 0);
        mouseX = x2;
        mouseY = y2;
    }

    public void scroll(int x, int y, double amount) {
        mouseX = x;
        mouseY = y;
        if (client.screen != null) client.screen.mouseScrolled(x, y, 0, amount);
    }

    /** One frame of the open screen at the mouse, or null with no screen. */
    public GuiGraphics render() {
        Screen s = client.screen;
        if (s == null) return null;
        GuiGraphics g = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        s.render(g, mouseX, mouseY, 0);
        s.takeTooltip();
        return g;
    }

    /** Writes a PNG of the open screen at the mouse, tooltip included, three pixels per GUI pixel, text readable. */
    public void shot(Path file) throws java.io.IOException {
        Screen s = client.screen;
        if (s == null) throw new IllegalStateException("No screen is open");
        GuiGraphics g = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, 3, true);
        s.render(g, mouseX, mouseY, 0);
        var tooltip = s.takeTooltip();
        if (tooltip != null) g.renderTooltip(client.font, tooltip, mouseX, mouseY);
        javax.imageio.ImageIO.write(g.image, "png", file.toFile());
    }

    /** One game tick: the server, the client's tasks and tick event, the open screen, and a frame. */
    public void tick() {
        server.tick();
        client.runTasks();
        gameBus.post(new ClientTickEvent.Post());
        client.getMusicManager().tick();
        if (client.screen != null) client.screen.tick();
        render();
    }

    /** Lets the game run for the given time at 20 ticks a second. */
    public void run(double seconds) throws InterruptedException {
        long start = System.nanoTime();
        for (int i = 0; i < Math.round(seconds * 20); i++) {
            tick();
            long due = start + (i + 1) * 50_000_000L - System.nanoTime();
            if (due > 0) Thread.sleep(due / 1_000_000L, (int) (due % 1_000_000L));
        }
    }

    /** Everyone logs out (the local player last) and the server stops. */
    public void stop() {
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) {
            if (p != client.player) quit(p.getGameProfile().getName());
        }
        if (client.player != null) quit(client.player.getGameProfile().getName());
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        Main game = new Main(Path.of(args.length > 0 ? args[0] : "run"));
        game.server.messageListener = (p, line) -> System.out.println("[" + p.getGameProfile().getName() + "] " + line);
        WebStandIn.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            int hash = line.indexOf('#');
            String cmd = (hash >= 0 && !line.trim().startsWith("type") ? line.substring(0, hash) : line).trim();
            if (cmd.isEmpty()) continue;
            System.out.println("> " + cmd);
            try {
                if (!game.console(cmd)) break;
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            game.tick();
        }
        game.stop();
        System.exit(0);
    }

    /** Runs one console line; false after "stop". */
    private boolean console(String line) throws Exception {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join" -> join(w[1], num(w, 2), num(w, 3), num(w, 4), w.length > 5 ? w[5] : "overworld");
            case "move" -> move(w[1], num(w, 2), num(w, 3), num(w, 4), w.length > 5 ? w[5] : null);
            case "quit" -> quit(w[1]);
            case "press" -> press(w[1]);
            case "type" -> type(line.substring(line.indexOf("type") + 5));
            case "click" -> click((int) num(w, 1), (int) num(w, 2));
            case "drag" -> drag((int) num(w, 1), (int) num(w, 2), (int) num(w, 3), (int) num(w, 4));
            case "scroll" -> scroll((int) num(w, 1), (int) num(w, 2), num(w, 3));
            case "wait" -> run(num(w, 1));
            case "shot" -> shot(Path.of(w[1]));
            case "stop" -> {
                return false;
            }
            default -> {
                if (w.length > 1 && w[1].startsWith("/")) command(w[0], line.substring(w[0].length()).trim());
                else throw new IllegalArgumentException("Unknown line: " + line);
            }
        }
        return true;
    }

    private static double num(String[] w, int i) { return w.length > i ? Double.parseDouble(w[i]) : 0; }
}
