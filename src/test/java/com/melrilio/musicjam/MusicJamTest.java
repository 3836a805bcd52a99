/*
 * Boots the whole game through Main in a temporary directory and checks the mod from outside.
 * After loading, it checks the key binding and the payload registrations, then the chat replies to
 * commands typed by joined players. It also checks how a server config file written before boot is
 * read, and each test stops the game at its end.
 */
package com.melrilio.musicjam;

import static org.junit.jupiter.api.Assertions.*;

import com.melrilio.musicjam.client.ClientSetup;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the host loads it: manifest, @Mod class, subscribers, config. */
class MusicJamTest {
    @TempDir
    Path dir;

    /**
     * Returns the newest chat line the player got, as displayed text, and fails for a player with
     * no chat at all.
     */
    static String last(ServerPlayer p) { return MinecraftServer.display(p.chat.get(p.chat.size() - 1)); }

    @Test
    void loadsFromItsManifestAndRunsATypedCommand() throws Exception {
        Main game = new Main(dir);
        assertTrue(game.keys.contains(ClientSetup.OPEN_KEY));
        assertEquals(2, PayloadRegistrar.TO_SERVER.size());
        assertEquals(2, PayloadRegistrar.TO_CLIENT.size());
        game.join("Alice", 0, 64, 0, "overworld");
        ServerPlayer bob = game.join("Bob", 0, 64, 0, "overworld");
        game.command("Alice", "/jam invite Bob");
        assertEquals("[Jam] Alice invited you to their jam. [Accept -> /jam accept Alice] [Decline -> /jam decline Alice]", last(bob));
        game.command("Bob", "/jam dance");
        // dance is not a jam subcommand, so the command parser rejects it with its generic
        // message.
        assertEquals("Incorrect argument for command", last(bob));
        game.stop();
    }

    @Test
    void serverConfigTurnsSpeakersOffAndKeepsTheRadiusInRange() throws Exception {
        // The config is written before Main is built, so the server finds it when it starts.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/musicjam-server.toml"), "altavozActivado = false\nradioAltavoz = 100\n");
        Main game = new Main(dir);
        ServerPlayer alice = game.join("Alice", 0, 64, 0, "overworld");
        // The 100 written for radioAltavoz is read back as 64, the top of its range.
        assertEquals(64, MusicJamConfig.SPEAKER_RADIUS.get());
        game.command("Alice", "/jam speaker on");
        assertEquals("[Jam] Speakers are disabled on this server.", last(alice));
        assertEquals("Speaker off", alice.actionBar.get(0).getString());
        game.stop();
    }
}
