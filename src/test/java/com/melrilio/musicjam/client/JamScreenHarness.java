package com.melrilio.musicjam.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.melrilio.musicjam.common.Track;
import com.melrilio.musicjam.network.S2CStatePayload;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics.Text;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;

/** Drives the Jam screen as a player does: its key, then clicks on what a frame drew. */
abstract class JamScreenHarness {
    Main game;

    /** The game in dir, with Alice (the local client) and Bob online. */
    void start(Path dir) throws Exception {
        game = new Main(dir);
        game.join("Alice", 0, 64, 0, "overworld");
        game.join("Bob", 4, 64, 0, "overworld");
    }

    @AfterEach
    void stop() {
        if (game != null) game.stop();
    }

    /** Opens the screen with its key if it is closed, then clicks the tab. */
    void open(String tab) {
        if (game.client.screen == null) {
            game.press(";");
            game.tick();
        }
        assertInstanceOf(JamScreen.class, game.client.screen);
        click(tab);
    }

    /** Where the frame at the mouse drew this text (or a text starting with it and a space). */
    Text at(String text) {
        List<Text> texts = game.render().texts;
        return texts.stream().filter(t -> t.text().equals(text) || t.text().startsWith(text + " ")).findFirst()
                .orElseThrow(() -> new AssertionError("No \"" + text + "\" in " + texts.stream().map(Text::text).toList()));
    }

    boolean shows(String text) {
        return game.render().texts.stream().anyMatch(t -> t.text().equals(text));
    }

    /** The cell text drawn on the same row as the row text, e.g. its ✕. */
    Text onRow(String row, String cell) {
        int y = at(row).y();
        return game.render().texts.stream().filter(t -> t.text().equals(cell) && t.y() == y).findFirst()
                .orElseThrow(() -> new AssertionError("No " + cell + " on the row of " + row));
    }

    void click(String text) { click(at(text)); }

    void click(Text t) {
        game.click(t.x() + 1, t.y() + 3);
        game.tick();
    }

    /** The mouse rests on the text, so the frame shows its hover controls. */
    void hover(String text) {
        Text t = at(text);
        game.mouseX = t.x() + 1;
        game.mouseY = t.y() + 3;
    }

    /** The last state the server sent the player. */
    S2CStatePayload state(String name) {
        List<S2CStatePayload> sent = game.player(name).payloads.stream()
                .filter(S2CStatePayload.class::isInstance).map(S2CStatePayload.class::cast).toList();
        return sent.get(sent.size() - 1);
    }

    static List<String> urls(List<Track> tracks) { return tracks.stream().map(Track::url).toList(); }

    String lastChat(String name) {
        ServerPlayer p = game.player(name);
        return MinecraftServer.display(p.chat.get(p.chat.size() - 1));
    }

    void add(String name, String... urls) {
        for (String u : urls) game.command(name, "/jam add " + u);
    }
}
