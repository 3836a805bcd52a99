/*
 * Drives the Jam tab by clicking drawn text: invites are sent, declined and accepted from their
 * rows, then a member is kicked and Alice leaves. Row markers tell the two kinds of row apart: "•
 * " marks a member row the host can kick, and "★ " marks the host.
 */
package com.melrilio.musicjam.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Jam tab: inviting online players, the invitations received, kicking and leaving. */
class JamScreenJamTest extends JamScreenHarness {
    @TempDir
    Path dir;

    @Test
    void invitesAreSentDeclinedAndJoined() throws Exception {
        start(dir);
        game.join("Carol", 8, 64, 0, "overworld");
        open("Jam");
        click("Bob");
        assertTrue(lastChat("Bob").contains("[Accept -> /jam accept Alice]"), lastChat("Bob"));

        game.command("Bob", "/jam invite Alice");
        game.command("Carol", "/jam invite Alice");
        // The ✖ on Bob's row declines his invite, so only Carol's is left.
        click(onRow("Bob", "✖"));
        assertEquals(List.of("Carol"), state("Alice").invites());
        // Join accepts Carol's invite, and Alice moves into Carol's jam, listed after Carol as
        // host.
        click(onRow("Carol", "Join"));
        assertEquals("Carol", state("Alice").host());
        assertEquals(List.of("Carol", "Alice"), state("Alice").members());
    }

    @Test
    void onlyTheHostKicksAndLeavingEndsTheJam() throws Exception {
        start(dir);
        game.join("Carol", 8, 64, 0, "overworld");
        game.command("Alice", "/jam invite Bob");
        game.command("Bob", "/jam accept Alice");
        open("Jam");
        click(onRow("• Bob", "Kick"));
        assertFalse(state("Bob").inJam());
        assertEquals("[Jam] You were removed from the jam.", lastChat("Bob"));

        game.command("Carol", "/jam invite Alice");
        game.command("Alice", "/jam accept Carol");
        Text carol = at("★ Carol");
        assertFalse(game.render().texts.stream().anyMatch(t -> t.text().equals("Kick")));
        // Clicking where a Kick would be, on a row in a jam Alice does not host, changes nothing:
        // her last chat is still the join message.
        game.click(carol.x() + 160, carol.y() + 3);
        assertEquals("[Jam] You joined Carol's jam.", lastChat("Alice"));

        click("Leave the jam");
        assertFalse(state("Alice").inJam());
        // After Alice leaves, Carol's jam keeps only Carol.
        assertEquals(List.of("Carol"), state("Carol").members());
    }
}
