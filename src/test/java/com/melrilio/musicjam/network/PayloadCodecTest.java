/*
 * Round-trips each network payload through its StreamCodec on a fresh buffer and checks the
 * codec's limits. Strings or lists that are too large throw during encoding or decoding, and
 * negative positions are read back as 0. The client-to-server payloads come first, then the state
 * and speaker payloads sent to clients.
 */
package com.melrilio.musicjam.network;

import static org.junit.jupiter.api.Assertions.*;

import com.melrilio.musicjam.common.Track;

import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** Each payload read back from its own bytes, and the limits its codec holds to. */
class PayloadCodecTest {
    /**
     * The title has a non-ASCII character, so text goes through as multi-byte characters.
     */
    static final Track T = new Track("https://example.com/a.mp3", "Title ♪", "Band", 215_000L, "Alice");

    static <V> V roundTrip(StreamCodec<? super FriendlyByteBuf, V> codec, V value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        V read = codec.decode(buf);
        // No bytes left means decode read exactly what encode wrote.
        assertFalse(buf.isReadable());
        return read;
    }

    @Test
    void clientPayloadsRoundTripWithinTheirLimits() {
        // MOVE packs the from index in the upper 32 bits and the to index in the lower 32 bits,
        // here 2 and 5.
        C2SActionPayload move = C2SActionPayload.of(Action.MOVE, (2L << 32) | 5);
        assertEquals(move, roundTrip(C2SActionPayload.CODEC, move));
        assertEquals(Action.MOVE, Action.byId(move.action()));
        // An id one past the last action has no entry and gives null.
        assertNull(Action.byId(Action.values().length));
        // A name of 65 characters is too long for the codec.
        assertThrows(RuntimeException.class, () -> roundTrip(C2SActionPayload.CODEC, C2SActionPayload.of(Action.INVITE, "x".repeat(65))));

        C2SAddTrackPayload list = new C2SAddTrackPayload(Collections.nCopies(200, T), true);
        assertEquals(list, roundTrip(C2SAddTrackPayload.CODEC, list));
        // 200 tracks fit in one add payload, and 201 throw.
        assertThrows(RuntimeException.class, () -> roundTrip(C2SAddTrackPayload.CODEC, new C2SAddTrackPayload(Collections.nCopies(201, T), false)));
        Track longUrl = new Track("https://example.com/" + "a".repeat(2048), "t", "", 0, "");
        assertThrows(RuntimeException.class, () -> roundTrip(Track.CODEC, longUrl));
        assertThrows(RuntimeException.class, () -> roundTrip(Track.CODEC, new Track("u", "t".repeat(201), "", 0, "")));
        // withAddedBy cuts a 300-character name down to MAX_TEXT instead of failing.
        assertEquals(Track.MAX_TEXT, longUrl.withAddedBy("n".repeat(300)).addedBy().length());
    }

    @Test
    void statePayloadRoundTripsAndClampsThePosition() {
        S2CStatePayload s = new S2CStatePayload(true, "Alice", List.of("Alice", "Bob"), T, Long.MAX_VALUE, -5, true,
                List.of(T, T), List.of("Carol"), 2, true, true, 64);
        S2CStatePayload read = roundTrip(S2CStatePayload.CODEC, s);
        // The -5 position is read back as 0, and the other fields come back unchanged, as the
        // rebuilt payload below shows.
        assertEquals(0, read.positionMs());
        assertEquals(s, new S2CStatePayload(read.inJam(), read.host(), read.members(), read.current(), read.seq(), -5,
                read.paused(), read.queue(), read.invites(), read.repeat(), read.shuffle(), read.speaker(), read.speakerRadius()));
        S2CStatePayload empty = S2CStatePayload.empty(List.of());
        assertEquals(empty, roundTrip(S2CStatePayload.CODEC, empty));
        // A 65-character invite name fails the state codec as well.
        assertThrows(RuntimeException.class, () -> roundTrip(S2CStatePayload.CODEC, S2CStatePayload.empty(List.of("x".repeat(65)))));
    }

    @Test
    void speakerPayloadRoundTripsAndClampsThePosition() {
        assertEquals(S2CSpeakerPayload.NONE, roundTrip(S2CSpeakerPayload.CODEC, S2CSpeakerPayload.NONE));
        S2CSpeakerPayload s = new S2CSpeakerPayload(true, 42, "Alice", T, 7, -1, false, 16);
        // The -1 position likewise comes back as 0.
        assertEquals(new S2CSpeakerPayload(true, 42, "Alice", T, 7, 0, false, 16), roundTrip(S2CSpeakerPayload.CODEC, s));
        assertThrows(RuntimeException.class, () -> roundTrip(S2CSpeakerPayload.CODEC,
                new S2CSpeakerPayload(true, 1, "x".repeat(65), null, 0, 0, false, 16)));
    }
}
