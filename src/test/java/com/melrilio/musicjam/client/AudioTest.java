package com.melrilio.musicjam.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrilio.musicjam.network.Action;
import com.melrilio.musicjam.network.C2SActionPayload;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;
import net.minecraft.client.main.WebStandIn;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local client's audio on the host's ticks, read from the device stand-in's event lines. */
class AudioTest {
    private static final String WATCH = "https://www.youtube.com/watch?v=";

    private final ByteArrayOutputStream device = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    private Main game;

    @BeforeEach
    void boot(@TempDir Path gameDir) throws Exception {
        WebStandIn.start();
        System.setOut(new PrintStream(device, true, StandardCharsets.UTF_8));
        game = new Main(gameDir);
    }

    @AfterEach
    void stop() {
        game.stop();
        System.setOut(console);
    }

    private String out() { return device.toString(StandardCharsets.UTF_8); }

    /** Lets the game run until the device printed the text, for at most the given time. */
    private void runUntil(String text, double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !out().contains(text); i++) game.run(0.05);
        assertTrue(out().contains(text), "no \"" + text + "\" in:\n" + out());
    }

    @Test
    void ownChannelFollowsTheJamAndReportsTheEnd() throws Exception {
        game.join("Alice", 0, 64, 0, "overworld");
        game.command("Alice", "/jam add " + WATCH + "chimeBBBB22"); // 5 s
        game.command("Alice", "/jam add " + WATCH + "jingleAAAA1"); // 4 s
        runUntil("start " + WATCH + "chimeBBBB22 (5.0 s)", 10);
        // The device opened the song after the jam started it: line the jam up with the device,
        // so that from here on only pause and resume could put the two out of step.
        PacketDistributor.sendToServer(C2SActionPayload.of(Action.SEEK, JamAudio.displayTime()));
        int inStep = out().length();
        game.run(0.5);
        assertFalse(game.client.getMusicManager().isPlaying(), "the game's music is silenced while the jam plays");

        game.command("Alice", "/jam pause");
        runUntil("pause at", 0.5);
        game.run(0.5);
        assertTrue(game.client.getMusicManager().isPlaying(), "and comes back while it is paused");
        game.command("Alice", "/jam resume");
        runUntil("resume at", 0.5);
        game.run(0.3);
        assertFalse(out().substring(inStep).contains("seek"), "in sync: no seek");

        // The seek bar jumps the session ahead: the player follows past its tolerance.
        PacketDistributor.sendToServer(C2SActionPayload.of(Action.SEEK, 4000));
        runUntil(" -> 4.", 0.5);

        // The chime ends: the client reports it and the server moves on to the jingle.
        runUntil("start " + WATCH + "jingleAAAA1 (4.0 s)", 10);
        assertEquals(WATCH + "jingleAAAA1", ClientJamState.current.url());
        assertEquals(1, out().split(Pattern.quote("start " + WATCH + "jingleAAAA1"), -1).length - 1);
    }

    @Test
    void speakerVolumeFallsWithDistanceToZeroAtTheRadius() throws Exception {
        game.join("Bob", 0, 64, 0, "overworld"); // the local client listens
        game.join("Alice", 4, 64, 0, "overworld");
        game.command("Alice", "/jam add " + WATCH + "rainLoopC33");
        game.command("Alice", "/jam speaker on"); // radius 16
        runUntil("start " + WATCH + "rainLoopC33", 10);
        game.move("Bob", -4, 64, 0, null); // 8 blocks
        game.tick();
        game.move("Bob", -12, 64, 0, null); // 16 blocks
        game.tick();

        // volume 60 eased by the distance: 4 blocks 51, 8 blocks 30, 16 blocks 0
        Matcher m = Pattern.compile("volume (\\d+)").matcher(out());
        List<String> volumes = m.results().map(r -> r.group(1)).toList();
        assertEquals(List.of("51", "30", "0"), volumes);
    }
}
