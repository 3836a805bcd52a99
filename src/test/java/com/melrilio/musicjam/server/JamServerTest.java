/*
 * Runs the server side of jams through a booted game with three players: Alice at the origin, Bob
 * five blocks away and Carol 200 blocks away. Tests type /jam commands as players or send the
 * screen's payloads from Alice. They then read each player's newest state or speaker payload, chat
 * line or action-bar line. Songs come from track() with a given duration, so progress is driven by
 * SEEK, ENDED and server ticks, not by playback.
 */
package com.melrilio.musicjam.server;

import static org.junit.jupiter.api.Assertions.*;

import com.melrilio.musicjam.common.Track;
import com.melrilio.musicjam.network.Action;
import com.melrilio.musicjam.network.C2SActionPayload;
import com.melrilio.musicjam.network.C2SAddTrackPayload;
import com.melrilio.musicjam.network.S2CSpeakerPayload;
import com.melrilio.musicjam.network.S2CStatePayload;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server jobs, through the commands players type and the payloads the screen sends. */
class JamServerTest {
    @TempDir
    Path dir;
    /**
     * The game is rebuilt on a fresh directory before each test and stopped after it, so jams
     * never carry over between tests.
     */
    Main game;
    ServerPlayer alice, bob, carol;

    @BeforeEach
    void start() throws Exception {
        game = new Main(dir);
        alice = game.join("Alice", 0, 64, 0, "overworld"); // the local client: sends the screen's payloads
        bob = game.join("Bob", 5, 64, 0, "overworld");
        // Carol starts far outside a 16-block speaker radius until a test moves her.
        carol = game.join("Carol", 200, 64, 0, "overworld");
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /**
     * Scans from the end for the newest state payload the player got, and returns null if none
     * arrived.
     */
    static S2CStatePayload state(ServerPlayer p) {
        for (int i = p.payloads.size() - 1; i >= 0; i--) if (p.payloads.get(i) instanceof S2CStatePayload s) return s;
        return null;
    }

    static S2CSpeakerPayload speaker(ServerPlayer p) {
        for (int i = p.payloads.size() - 1; i >= 0; i--) if (p.payloads.get(i) instanceof S2CSpeakerPayload s) return s;
        return null;
    }

    static String lastChat(ServerPlayer p) { return MinecraftServer.display(p.chat.get(p.chat.size() - 1)); }

    static String lastBar(ServerPlayer p) { return p.actionBar.get(p.actionBar.size() - 1).getString(); }

    /**
     * The title is the bare name, which is the form titles() reports.
     */
    static Track track(String name, long ms) { return new Track("https://example.com/" + name + ".mp3", name, "Band", ms, ""); }

    /**
     * Alice hosts: she invites each player and each accepts in the given order, so member lists
     * follow that order.
     */
    void jam(ServerPlayer... members) {
        for (ServerPlayer m : members) {
            game.command("Alice", "/jam invite " + m.getGameProfile().getName());
            game.command(m.getGameProfile().getName(), "/jam accept Alice");
        }
    }

    /**
     * Payloads sent from the local client arrive on the server as Alice's.
     */
    void send(Action a, long num) { PacketDistributor.sendToServer(C2SActionPayload.of(a, num)); }

    void add(boolean replace, Track... tracks) { PacketDistributor.sendToServer(new C2SAddTrackPayload(List.of(tracks), replace)); }

    /**
     * Lists the current title first, or "-" when nothing plays, then the queue in order, all taken
     * from Alice's newest state.
     */
    List<String> titles() {
        List<String> out = new ArrayList<>();
        S2CStatePayload s = state(alice);
        out.add(s.current() == null ? "-" : s.current().title());
        for (Track t : s.queue()) out.add(t.title());
        return out;
    }

    @Test
    void inviteShowsAcceptLinkAndAcceptingJoinsTheJam() {
        game.command("Alice", "/jam invite Bob");
        assertEquals("[Jam] Alice invited you to their jam. [Accept -> /jam accept Alice] [Decline -> /jam decline Alice]", lastChat(bob));
        assertEquals("[Jam] Invitation sent to Bob.", lastChat(alice));
        assertEquals(List.of("Alice"), state(bob).invites());
        assertFalse(state(bob).inJam());

        game.command("Bob", "/jam accept Alice");
        assertEquals("[Jam] You joined Alice's jam.", lastChat(bob));
        // Other members learn of a join on the action bar, while the joiner gets a chat line.
        assertEquals("♪ Bob joined the jam", lastBar(alice));
        assertEquals(List.of("Alice", "Bob"), state(alice).members());
        assertEquals("Alice", state(bob).host());
        assertEquals(List.of(), state(bob).invites());

        game.command("Alice", "/jam invite Bob");
        assertEquals("[Jam] Bob is already in your jam.", lastChat(alice));
        game.command("Alice", "/jam invite Alice");
        assertEquals("[Jam] You can't invite yourself.", lastChat(alice));
        game.command("Alice", "/jam invite Nobody");
        assertEquals("No player was found", lastChat(alice));
        // The unknown-player error comes from the command system itself and is shown in red,
        // 0xFF5555.
        assertEquals(0xFF5555, alice.chat.get(alice.chat.size() - 1).getStyle().getColor());
    }

    @Test
    void acceptWithoutNameTakesTheLatestAndLeavesTheOldJam() {
        jam(bob);
        game.command("Carol", "/jam invite Bob");
        // With no name, accept takes the newest invite, Carol's, and Bob leaves Alice's jam to
        // join it.
        game.command("Bob", "/jam accept");
        assertEquals("[Jam] You joined Carol's jam.", lastChat(bob));
        assertEquals(List.of("Carol", "Bob"), state(carol).members());
        assertEquals(List.of("Alice"), state(alice).members());
        // Both invites are now used, so none is pending.
        game.command("Bob", "/jam accept");
        assertEquals("[Jam] You have no pending invitations.", lastChat(bob));
    }

    @Test
    void declineDropsTheInvite() {
        game.command("Alice", "/jam invite Bob");
        game.command("Bob", "/jam decline Alice");
        assertEquals("[Jam] Invitation declined.", lastChat(bob));
        assertEquals(List.of(), state(bob).invites());
        // The declined invite is gone, so accepting it by name fails.
        game.command("Bob", "/jam accept Alice");
        assertEquals("[Jam] You have no invitation from Alice.", lastChat(bob));
    }

    @Test
    void leavingPassesTheHostOnAndLogoutLeaves() {
        jam(bob, carol);
        game.command("Alice", "/jam leave");
        assertEquals("[Jam] You left the jam.", lastChat(alice));
        assertFalse(state(alice).inJam());
        // The host passes to the next member in join order: Bob first, then Carol once Bob logs
        // out.
        assertEquals("Bob", state(carol).host());
        assertEquals("♪ Alice left the jam", lastBar(bob));

        game.quit("Bob");
        assertEquals(List.of("Carol"), state(carol).members());
        assertEquals("Carol", state(carol).host());
    }

    @Test
    void onlyTheHostKicks() {
        jam(bob, carol);
        // A member who is not the host is refused, and Carol stays in the jam.
        game.command("Bob", "/jam kick Carol");
        assertEquals("[Jam] Only the host can do that.", lastChat(bob));
        assertTrue(state(carol).inJam());
        game.command("Alice", "/jam kick Carol");
        assertEquals("[Jam] You were removed from the jam.", lastChat(carol));
        assertFalse(state(carol).inJam());
        assertEquals(List.of("Alice", "Bob"), state(bob).members());
    }

    @Test
    void addTakesOnlyWebLinksPlaysTheFirstAndQueuesTheRest() {
        game.command("Alice", "/jam add hello");
        assertEquals("[Jam] That is not a valid link: use an http or https address.", lastChat(alice));
        // A bad link neither creates a jam nor joins one.
        assertFalse(state(alice).inJam());

        // The first add starts a jam with Alice as host and plays a; later adds go to the queue,
        // each tagged with the player who added it.
        game.command("Alice", "/jam add https://example.com/a.mp3");
        game.command("Alice", "/jam add http://example.com/b.mp3");
        S2CStatePayload s = state(alice);
        assertEquals("https://example.com/a.mp3", s.current().url());
        assertEquals("Alice", s.current().addedBy());
        assertEquals(List.of("http://example.com/b.mp3"), s.queue().stream().map(Track::url).toList());
        assertEquals("Alice", s.host());
    }

    @Test
    void queueIsCappedAt200() {
        add(false, track("now", 0));
        List<Track> many = new ArrayList<>();
        for (int i = 0; i < 200; i++) many.add(track("t" + i, 0));
        // now plays while 200 more songs fill the queue to its cap.
        PacketDistributor.sendToServer(new C2SAddTrackPayload(many, false));
        assertEquals(200, state(alice).queue().size());
        // Both extra songs are refused, and the message gives their count.
        add(false, track("one more", 0), track("and another", 0));
        assertEquals("[Jam] The queue is full (200 songs): 2 not added.", lastChat(alice));
        assertEquals(200, state(alice).queue().size());
    }

    @Test
    void aListPlaysInPlaceOfTheQueue() {
        jam(bob);
        add(false, track("a", 0), track("b", 0));
        // replace = true swaps x and y in for the current song and the queue.
        add(true, track("x", 0), track("y", 0));
        assertEquals(List.of("x", "y"), titles());
        assertEquals("♪ Alice played a list of 2 songs", lastBar(bob));
        // Back at position 0, previous returns to a and puts x back at the head of the queue, so
        // the song that was replaced was kept.
        send(Action.PREVIOUS, 0);
        assertEquals(List.of("a", "x", "y"), titles());
    }

    @Test
    void pauseFreezesThePositionAndResumeGoesOn() throws Exception {
        add(false, track("a", 0));
        long before = System.currentTimeMillis();
        send(Action.SEEK, 30_000);
        send(Action.PAUSE, 0);
        long frozen = state(alice).positionMs();
        assertTrue(state(alice).paused());
        // the position at the pause: 30 s, plus at most the time the two steps took
        assertTrue(frozen >= 30_000 && frozen <= 30_000 + System.currentTimeMillis() - before, "" + frozen);
        // After 120 ms paused, a fresh state still shows the frozen position.
        Thread.sleep(120);
        send(Action.REQUEST_STATE, 0);
        assertEquals(frozen, state(alice).positionMs());
        send(Action.RESUME, 0);
        assertFalse(state(alice).paused());
        // Resuming goes on from the frozen point and never reports a position before it.
        assertTrue(state(alice).positionMs() >= frozen);
    }

    @Test
    void skipAndPrevious() {
        jam(bob);
        add(false, track("a", 0), track("b", 0), track("c", 0));
        // Any member can skip, and the others see who did.
        game.command("Bob", "/jam skip");
        assertEquals(List.of("b", "c"), titles());
        assertEquals("♪ Bob skipped the song", lastBar(alice));

        // Past 5 s previous restarts the same song (same seq) ...
        send(Action.SEEK, 6_000);
        long seq = state(alice).seq(), before = System.currentTimeMillis();
        send(Action.PREVIOUS, 0);
        assertEquals(List.of("b", "c"), titles());
        assertEquals(seq, state(alice).seq());
        // The restart shows as a position no larger than the time since the call, that is, it
        // starts from 0.
        assertTrue(state(alice).positionMs() <= System.currentTimeMillis() - before);
        // ... before that it goes back, the current song playing next.
        send(Action.PREVIOUS, 0);
        assertEquals(List.of("a", "b", "c"), titles());
        assertEquals("♪ Alice went back a song", lastBar(bob));
    }

    @Test
    void queueEditsPlayRemoveMoveClear() {
        add(false, track("now", 0), track("a", 0), track("b", 0), track("c", 0), track("d", 0));
        // Moves queue index 0, a, to index 3 of the queue a, b, c, d, giving b, c, d, a.
        send(Action.MOVE, (0L << 32) | 3);
        assertEquals(List.of("now", "b", "c", "d", "a"), titles());
        send(Action.MOVE, (3L << 32) | 9); // past the end: ignored
        // REMOVE 1 drops c, the second queue entry; indexes count only the queue, not the current
        // song.
        send(Action.REMOVE, 1);
        assertEquals(List.of("now", "b", "d", "a"), titles());
        // PLAY_INDEX 2 plays a at once; now is dropped rather than requeued, and b and d stay.
        send(Action.PLAY_INDEX, 2);
        assertEquals(List.of("a", "b", "d"), titles());
        // clear empties the queue but keeps the current song.
        game.command("Alice", "/jam clear");
        assertEquals(List.of("a"), titles());
    }

    @Test
    void repeatModesOnAdvance() {
        jam(bob);
        add(false, track("a", 0), track("b", 0));
        game.command("Alice", "/jam repeat all");
        assertEquals("♪ Alice set repeat to the whole queue", lastBar(bob));
        // With repeat all, the skipped a goes to the back of the queue.
        game.command("Alice", "/jam skip");
        assertEquals(List.of("b", "a"), titles());

        game.command("Alice", "/jam repeat one");
        long seq = state(alice).seq();
        // With repeat one, an ENDED report replays b under a new seq one higher, and the queue is
        // unchanged.
        send(Action.ENDED, seq);
        assertEquals(List.of("b", "a"), titles());
        assertEquals(seq + 1, state(alice).seq());
        game.command("Alice", "/jam skip"); // a manual skip still moves on
        // The skipped b still goes to the back, as it does under repeat all.
        assertEquals(List.of("a", "b"), titles());

        game.command("Alice", "/jam repeat off");
        game.command("Alice", "/jam skip");
        game.command("Alice", "/jam skip");
        // With repeat off, two skips use up a and then b, leaving nothing playing.
        assertEquals(List.of("-"), titles());
    }

    @Test
    void shuffleNeverReplaysTheSongJustRequeued() {
        add(false, track("a", 0), track("b", 0), track("c", 0));
        game.command("Alice", "/jam repeat all");
        game.command("Alice", "/jam shuffle on");
        assertTrue(state(alice).shuffle());
        // Thirty skips under shuffle and repeat all: each new current song differs from the one
        // before, and all three songs stay in play.
        for (int i = 0; i < 30; i++) {
            String before = state(alice).current().title();
            game.command("Alice", "/jam skip");
            assertNotEquals(before, state(alice).current().title());
            assertEquals(3, titles().size());
        }
    }

    @Test
    void endedMovesOnOnlyForTheCurrentSeq() {
        add(false, track("a", 0), track("b", 0));
        long seq = state(alice).seq();
        // A report for an older seq is stale and is ignored.
        send(Action.ENDED, seq - 1);
        assertEquals(List.of("a", "b"), titles());
        send(Action.ENDED, seq);
        assertEquals(List.of("b"), titles());
        send(Action.ENDED, seq); // a second report of the same song
        // The repeated report is ignored because the seq moved on when b started.
        assertEquals(List.of("b"), titles());
    }

    @Test
    void tickMovesOnFifteenSecondsAfterTheEnd() {
        add(false, track("a", 2_000), track("b", 0));
        send(Action.SEEK, 12_000); // past the end, inside the 15 s grace with 5 s to spare
        for (int i = 0; i < 20; i++) game.server.tick();
        assertEquals(List.of("a", "b"), titles());
        // Now 15.5 s past the 2 s end of a, beyond the grace, so the ticks move on to b.
        send(Action.SEEK, 17_500);
        for (int i = 0; i < 20; i++) game.server.tick();
        assertEquals(List.of("b"), titles());
    }

    @Test
    void heartbeatResendsTheState() {
        jam(bob);
        add(false, track("a", 0));
        int before = bob.payloads.size();
        // 199 ticks send Bob no state, and the 200th tick sends the heartbeat.
        for (int i = 0; i < 199; i++) game.server.tick();
        long states = bob.payloads.subList(before, bob.payloads.size()).stream().filter(p -> p instanceof S2CStatePayload).count();
        assertEquals(0, states);
        game.server.tick();
        // The state sent on tick 200 carries the current song, a.
        assertEquals("a", state(bob).current().title());
        assertNotEquals(before, bob.payloads.size());
    }

    @Test
    void queueCommandListsTheSongs() {
        game.command("Alice", "/jam queue");
        // Without a jam, /jam queue says that nothing is playing.
        assertEquals("[Jam] Nothing is playing.", lastChat(alice));
        add(false, track("a", 0), track("b", 0));
        send(Action.PAUSE, 0); // a paused song's position stays where it is set
        // 65 000 ms is listed below as 1:05, and queued rows name who added them.
        send(Action.SEEK, 65_000);
        game.command("Alice", "/jam queue");
        List<String> lines = alice.chat.subList(alice.chat.size() - 2, alice.chat.size()).stream().map(Component::getString).toList();
        assertEquals(List.of("[Jam] ▶ a [1:05]", "[Jam] 1. b (Alice)"), lines);
    }

    @Test
    void speakerReachesNearbyOutsidersOnly() {
        // Bob is a member, Carol an outsider far off; Dave another outsider in the Nether.
        ServerPlayer dave = game.join("Dave", 3, 64, 0, "the_nether");
        jam(bob);
        add(false, track("a", 0));
        game.command("Alice", "/jam speaker on");
        assertEquals("Speaker on: players within 16 blocks hear your music", lastBar(alice));
        assertTrue(state(alice).speaker());
        // Carol at 10 blocks is inside the 16-block radius.
        game.move("Carol", 10, 64, 0, null);
        for (int i = 0; i < 20; i++) game.server.tick();
        S2CSpeakerPayload heard = speaker(carol);
        assertTrue(heard.active());
        assertEquals(alice.getId(), heard.entityId());
        assertEquals("Alice", heard.owner());
        assertEquals("a", heard.current().title());
        assertEquals(16, heard.radius());
        // Bob, a member, and Dave, three blocks away but in the_nether, both get NONE.
        assertEquals(S2CSpeakerPayload.NONE, speaker(bob));
        assertEquals(S2CSpeakerPayload.NONE, speaker(dave));

        game.move("Carol", 20.5, 64, 0, null); // past radius + 4
        for (int i = 0; i < 20; i++) game.server.tick();
        assertEquals(S2CSpeakerPayload.NONE, speaker(carol));

        // With Carol back inside the radius, turning the speaker off also sends her NONE.
        game.move("Carol", 10, 64, 0, null);
        game.command("Alice", "/jam speaker off");
        for (int i = 0; i < 20; i++) game.server.tick();
        assertEquals(S2CSpeakerPayload.NONE, speaker(carol));
        assertEquals("Speaker off", lastBar(alice));
    }

    @Test
    void stateOnLoginAndOnRequestCarriesInvitesAndSpeakerRadius() {
        ServerPlayer dave = game.join("Dave", 0, 64, 0, "overworld");
        // A new player's login state is empty, with the speaker off and a radius of 16.
        assertEquals(S2CStatePayload.empty(List.of(), false, 16), state(dave));
        game.command("Bob", "/jam invite Alice");
        // Cleared so that the state read next can only come from REQUEST_STATE.
        alice.payloads.clear();
        send(Action.REQUEST_STATE, 0);
        assertEquals(List.of("Bob"), state(alice).invites());
        game.command("Bob", "/jam leave");
        game.command("Alice", "/jam accept Bob");
        // Once Bob has left, accepting his invite fails because the jam is gone, and the invite is
        // dropped.
        assertEquals("[Jam] That jam no longer exists.", lastChat(alice));
        assertEquals(List.of(), state(alice).invites());
    }

    @Test
    void serverStopDropsEveryJam() {
        add(false, track("a", 0));
        // describeQueue is non-empty while Alice has a jam and empty after the stop.
        assertFalse(JamManager.get().describeQueue(alice).isEmpty());
        game.stop();
        assertTrue(JamManager.get().describeQueue(alice).isEmpty());
    }
}
