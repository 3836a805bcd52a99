/*
 * Exercises the Lists tab against a playlists file written once before all tests. The file holds a
 * three-track list, an entry with no tracks key and an empty list. The tests click list and track
 * rows, move tracks between the jam and a list through the server's state payload, and read back
 * how the screen rewrites the file and its .bak copy.
 */
package com.melrilio.musicjam.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Lists tab. The saved lists load once per JVM, so every test here shares one game directory. */
class JamScreenListsTest extends JamScreenHarness {
    @TempDir
    static Path dir;

    static Path file() { return dir.resolve("config/musicjam-playlists.json"); }

    @BeforeAll
    static void savedList() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Durations are in ms, so Song A's 200000 shows as 3:20, the total time the seek bar check
        // below looks for.
        Files.writeString(file(), """
                {"playlists": [{"name": "Road trip", "tracks": [
                  {"url": "https://x.io/r1", "title": "Song A", "author": "Ann", "durationMs": 200000},
                  {"url": "https://x.io/r2", "title": "Song B", "author": "Ann", "durationMs": 180000},
                  {"url": "https://x.io/r3", "title": "Song C", "author": "Ann", "durationMs": 160000}]},
                  {"name": "No tracks"}, {"name": "Gym", "tracks": []}]}
                """);
    }

    @Test
    void savedListIsReadBackPlayedQueuedAndSeekedIn() throws Exception {
        start(dir);
        add("Alice", "https://x.io/old", "https://x.io/next");
        open("Lists");
        // Only checks that the count 3 is drawn on the list's row; the lookup throws if it is
        // missing.
        onRow("♫ Road trip", " 3");
        click("♫ Road trip");
        assertTrue(shows("3. Song C"));

        // Play replaces the current song and the queue with the list, so the earlier old and next
        // tracks are gone.
        click("▶ Play");
        assertEquals("https://x.io/r1", state("Alice").current().url());
        assertEquals(List.of("https://x.io/r2", "https://x.io/r3"), urls(state("Alice").queue()));
        // + Queue appends the whole list after what is queued, so 2 + 3 gives five entries.
        click("+ Queue");
        assertEquals(List.of("https://x.io/r2", "https://x.io/r3", "https://x.io/r1", "https://x.io/r2", "https://x.io/r3"),
                urls(state("Alice").queue()));

        // the bar runs from under the title to just before the time: its middle is half the song
        open("Music");
        Text title = at("♪ Song A");
        Text time = game.render().texts.stream().filter(t -> t.text().endsWith(" / 3:20")).findFirst().orElseThrow();
        // Clicking midway along the bar seeks to half of 200 s; the window of 99 to 101 s allows
        // for pixel rounding and the time since the seek.
        game.click((title.x() + time.x() - 4) / 2, title.y() + 26);
        long pos = state("Alice").positionMs();
        assertTrue(pos >= 99_000 && pos < 101_000, "position " + pos);
    }

    @Test
    void createNamesListsAndDeleteWantsASecondClickWithin3s() throws Exception {
        start(dir);
        open("Lists");
        click("New list name");
        game.type("Chill");
        game.press("enter");
        game.type("chill");
        click("Create");
        // The name box is empty now, so Create makes a default name numbered one past the current
        // count.
        int count = ClientPlaylists.all().size();
        click("Create");
        assertTrue(shows("♫ Chill"));
        // A name that differs from Chill only in case gets the suffix (2).
        assertTrue(shows("♫ chill (2)"));
        assertTrue(shows("♫ List " + (count + 1)));

        click("♫ chill (2)");
        click("Delete");
        assertTrue(shows("Sure?"));
        // 3.1 s passes the 3 s window, so the next Delete only asks again.
        game.run(3.1);
        click("Delete");
        assertTrue(shows("♫ chill (2)"));
        click("Sure?");
        assertFalse(shows("♫ chill (2)"));
        String saved = Files.readString(file());
        assertTrue(saved.contains("\"Chill\"") && !saved.contains("chill (2)"), saved);
        // the lists after the one that could not be read are not in the rewritten file, but in its copy
        assertTrue(Files.readString(dir.resolve("config/musicjam-playlists.json.bak")).contains("\"Gym\""));
    }

    @Test
    void tracksGoFromTheJamToAListAndBack() throws Exception {
        start(dir);
        add("Alice", "https://x.io/p", "https://x.io/q");
        open("Lists");
        click("New list name");
        game.type("Keep");
        game.press("enter");
        click("+ Current song");
        click("+ Whole queue");
        assertTrue(shows("1. https://x.io/p") && shows("2. https://x.io/q"));

        click("2. https://x.io/q");
        // Clicking a track in the list queues it behind the q already there.
        assertEquals(List.of("https://x.io/q", "https://x.io/q"), urls(state("Alice").queue()));
        click(onRow("1. https://x.io/p", "✕"));
        assertTrue(shows("1. https://x.io/q"));
        String saved = Files.readString(file());
        assertTrue(saved.contains("https://x.io/q") && !saved.contains("https://x.io/p"), saved);
    }
}
