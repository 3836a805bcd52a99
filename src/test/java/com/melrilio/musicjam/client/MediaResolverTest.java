/*
 * Feeds search-box input to MediaResolver.resolve and checks both the returned Result and the
 * tracks handed to the add callback. WebStandIn, started once for the class, answers the web
 * lookups. A failed resolve arrives as an ExecutionException whose cause carries the message the
 * user sees.
 */
package com.melrilio.musicjam.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrilio.musicjam.common.Track;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.main.Main;
import net.minecraft.client.main.WebStandIn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the search box does with what is pasted, through the web stand-in and its catalogue. */
class MediaResolverTest {
    private static final String WATCH = "https://www.youtube.com/watch?v=";

    @TempDir
    static Path gameDir;

    /**
     * JUnit makes a new instance for each test, so this list starts empty in each one.
     */
    private final List<Track> queued = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        new Main(gameDir); // loads the lang file for the messages
        WebStandIn.start();
    }

    private MediaResolver.Result resolve(String input) throws Exception {
        // Waits at most 20 s for the future; a failed resolve surfaces as an ExecutionException.
        return MediaResolver.resolve(input, queued::add).get(20, TimeUnit.SECONDS);
    }

    private String error(String input) {
        return assertThrows(ExecutionException.class, () -> resolve(input)).getCause().getMessage();
    }

    @Test
    void searchListsTheMatchesWithoutLiveStreams() throws Exception {
        MediaResolver.Result r = resolve("lofi beats");
        assertEquals(List.of(new Track(WATCH + "lofiDDDD444", "Lofi Beats to Study To", "Chill Corner", 180_000, ""),
                new Track(WATCH + "lofiFFFF666", "Beats for a Lofi Night", "Night Owl", 150_000, "")), r.searchResults());
        // A search only returns results, and nothing is queued until one is picked.
        assertEquals(List.of(), queued);
    }

    @Test
    void directLinkIsQueuedAsItIs() throws Exception {
        assertEquals(1, resolve("https://example.com/a.mp3").added());
        // A direct link keeps its url as its title, gets Direct link as author and a duration of
        // 0.
        assertEquals(List.of(new Track("https://example.com/a.mp3", "https://example.com/a.mp3", "Direct link", 0, "")), queued);
    }

    @Test
    void youtubeLinkIsTitledByOembed() throws Exception {
        resolve("https://youtu.be/chimeBBBB22");
        assertEquals(List.of(new Track("https://youtu.be/chimeBBBB22", "Door Chime", "Bell Works", 0, "")), queued);
    }

    @Test
    void spotifyTrackTakesTheClosestDurationWhenTheFirstResultIsOff() throws Exception {
        // Spotify: 200 s; YouTube's first result runs 260 s, the second 201 s.
        assertEquals(1, resolve("https://open.spotify.com/track/4fQpWbN2cTlK8rXyZa1Bc3?si=x").added());
        // The 201 s result is 1 s off, against 60 s for the first result, so it wins; its author
        // gains the Spotify tag.
        assertEquals(List.of(new Track(WATCH + "paperIII999", "Paper Lanterns", "Tide Pool · Spotify", 201_000, "")), queued);
    }

    @Test
    void spotifyPlaylistCountsSongsNotOnYoutubeAsSkipped() throws Exception {
        MediaResolver.Result r = resolve("https://open.spotify.com/playlist/5sTuVwX7yZaB1cDeF3gHiJ");
        assertEquals(2, r.added());
        // One of the playlist's three songs has no YouTube match, so two are queued in playlist
        // order and one is counted as skipped.
        assertEquals(1, r.skipped());
        assertEquals(List.of(WATCH + "lowTideJJ10", WATCH + "jingleAAAA1"), queued.stream().map(Track::url).toList());
        assertEquals("Low Tide", queued.get(0).title());
    }

    @Test
    void unreadableSpotifyLinkAndEmptySearchGiveTheirMessages() {
        assertTrue(error("https://spotify.link/AbC123").startsWith("This Spotify link can't be read"));
        // A search with no matches fails instead of returning an empty list.
        assertEquals("No results", error("zzqx wobble"));
        assertEquals(List.of(), queued);
    }
}
