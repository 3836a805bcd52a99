/*
 * Drives the Music tab with clicks, drags and keys on drawn text. It then checks either the state
 * payload the server sends back to Alice or the settings file the screen writes on close. The
 * first test also restarts the game on a hand-written settings file to see how that file is read.
 * The search test starts WebStandIn so that results can arrive.
 */
package com.melrilio.musicjam.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.gui.GuiGraphics.Text;
import net.minecraft.client.main.WebStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Music tab: playback buttons, queue rows, volume and game-music settings. */
class JamScreenTest extends JamScreenHarness {
    @TempDir
    Path dir;

    @Test
    void keyOpensAndClosesAndSettingsAreSavedAndReadBack() throws Exception {
        start(dir);
        open("Music");
        // the search box has the focus: the key types into it, backspace takes it out
        game.press(";");
        assertTrue(shows(";_"));
        game.press("backspace");
        assertTrue(shows("_"));

        Text volume = at("Volume: 60%");
        // Takes the label's middle as its x plus three pixels per character; clicking there sets
        // 75%, half of the 150% top.
        int mid = volume.x() + volume.text().length() * 3;
        game.click(mid, volume.y());
        assertTrue(shows("Volume: 75%"));
        // Dragging 100 px to the left runs past the start of the slider and stops at 0%.
        game.drag(mid, volume.y(), mid - 100, volume.y());
        assertTrue(shows("Volume: 0%"));
        // A click 47 px right of the middle reaches the top, 150%.
        game.click(mid + 47, volume.y());
        assertTrue(shows("Volume: 150%"));
        // Game music: On is saved as muteGameMusic=false, as the assertions below show.
        click("Game music: Off");
        assertTrue(shows("Game music: On"));

        // a button has the focus now: the key closes the screen, which saves the settings
        game.press(";");
        assertNull(game.client.screen);
        Properties saved = new Properties();
        try (var r = Files.newBufferedReader(dir.resolve("config/musicjam-client.properties"))) {
            saved.load(r);
        }
        assertEquals("150", saved.getProperty("volume"));
        assertEquals("false", saved.getProperty("muteGameMusic"));

        game.stop();
        // A volume of -20 comes back as 0%, and muteGameMusic=true shows Game music: Off.
        Files.writeString(dir.resolve("config/musicjam-client.properties"), "volume=-20\nmuteGameMusic=true\n");
        start(dir);
        open("Music");
        assertTrue(shows("Volume: 0%"));
        assertTrue(shows("Game music: Off"));
    }

    @Test
    void playbackButtonsSendTheirActions() throws Exception {
        start(dir);
        add("Alice", "https://x.io/a", "https://x.io/b");
        open("Music");
        click("Pause");
        assertTrue(state("Alice").paused());
        click("Play");
        assertFalse(state("Alice").paused());
        click("⏭");
        assertEquals("https://x.io/b", state("Alice").current().url());
        // ⏮ near the start of b goes back to a and puts b back at the head of the queue.
        click("⏮");
        assertEquals("https://x.io/a", state("Alice").current().url());
        assertEquals(List.of("https://x.io/b"), urls(state("Alice").queue()));
        click("⇄");
        assertTrue(state("Alice").shuffle());
        click("↻");
        // One click on ↻ gives repeat mode 1.
        assertEquals(1, state("Alice").repeat());
        game.press("esc");
        assertNull(game.client.screen);
    }

    @Test
    void queueRowsPlayRemoveAndMove() throws Exception {
        start(dir);
        add("Alice", "https://x.io/a", "https://x.io/b", "https://x.io/c", "https://x.io/d", "https://x.io/e", "https://x.io/f");
        open("Music");
        // Rows number the queue b to f from 1; playing c takes it out of the queue, leaving b, d,
        // e, f.
        click("2. https://x.io/c");
        assertEquals("https://x.io/c", state("Alice").current().url());
        click(onRow("1. https://x.io/b", "✕"));
        assertEquals(List.of("https://x.io/d", "https://x.io/e", "https://x.io/f"), urls(state("Alice").queue()));

        // The arrows are drawn only for the hovered row, so the mouse must rest on it first.
        hover("1. https://x.io/d");
        click(onRow("1. https://x.io/d", "▼"));
        assertEquals(List.of("https://x.io/e", "https://x.io/d", "https://x.io/f"), urls(state("Alice").queue()));
        hover("3. https://x.io/f");
        click(onRow("3. https://x.io/f", "▲"));
        assertEquals(List.of("https://x.io/e", "https://x.io/f", "https://x.io/d"), urls(state("Alice").queue()));

        Text first = at("1. https://x.io/e"), last = at("3. https://x.io/d");
        // Dragging row 1 onto row 3 moves e to the end, and f and d move up.
        game.drag(first.x() + 20, first.y() + 3, first.x() + 20, last.y() + 3);
        assertEquals(List.of("https://x.io/f", "https://x.io/d", "https://x.io/e"), urls(state("Alice").queue()));
    }

    @Test
    void searchResultRowAddsAndItsStarSaves() throws Exception {
        WebStandIn.start();
        start(dir);
        open("Music");
        game.type("lofi beats");
        game.press("enter");
        // Polls up to 200 times at 50 ms, about 10 s, ticking each time so the screen takes in the
        // results.
        for (int i = 0; i < 200 && !shows("2 results"); i++) {
            Thread.sleep(50);
            game.tick();
        }
        click("Lofi Beats to Study To");
        assertEquals("https://www.youtube.com/watch?v=lofiDDDD444", state("Alice").current().url());
        click(onRow("Beats for a Lofi Night", "★"));
        // The star saves into a new Favorites list, the first list because this test's directory
        // starts with none.
        ClientPlaylists.Playlist saved = ClientPlaylists.all().get(0);
        assertEquals("Favorites", saved.name);
        assertEquals(List.of("https://www.youtube.com/watch?v=lofiFFFF666"), urls(saved.tracks));
    }
}
