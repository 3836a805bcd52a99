/*
 * Carries a whole group snapshot to a client in one packet: the members, the current track and its
 * position, the queue, pending invites, the repeat and shuffle modes, and the speaker setting. The
 * hand-written codec writes each field in record order. Lists are written as a count followed by
 * the items, and the nullable current track goes behind a presence flag. The empty factories build
 * the out-of-group form, which keeps only the invites and the speaker settings.
 */
package com.melrilio.musicjam.network;

import com.melrilio.musicjam.MusicJam;
import com.melrilio.musicjam.common.Track;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: a full snapshot of the player's group (or their pending invites,
 * if not in a group yet).
 *
 * <p>Uses a hand-rolled StreamCodec.
 */
public record S2CStatePayload(boolean inJam,
                              String host,
                              List<String> members,
                              Track current,
                              long seq,
                              long positionMs,
                              boolean paused,
                              List<Track> queue,
                              List<String> invites,
                              int repeat,
                              boolean shuffle,
                              boolean speaker,
                              int speakerRadius) implements CustomPacketPayload {

    public static final Type<S2CStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(MusicJam.MODID, "state"));

    /**
     * The encoder and decoder must stay in step; a field added to one lambda but not the other
     * shifts every later read.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CStatePayload> CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> {
                        buf.writeBoolean(payload.inJam);
                        buf.writeUtf(payload.host, 64);
                        writeStrings(buf, payload.members);
                        // The flag lets current be null; the decoder yields null when it reads
                        // false, while the queue and the string lists are always written in full.
                        buf.writeBoolean(payload.current != null);
                        if (payload.current != null) Track.CODEC.encode(buf, payload.current);
                        buf.writeVarLong(payload.seq);
                        // A negative position is sent as 0, so for example -1200 arrives as 0.
                        buf.writeVarLong(Math.max(0, payload.positionMs));
                        buf.writeBoolean(payload.paused);
                        // The queue is written as a count followed by that many encoded tracks; a
                        // three-track queue becomes the var-int 3 and then three Track records.
                        buf.writeVarInt(payload.queue.size());
                        for (Track t : payload.queue) Track.CODEC.encode(buf, t);
                        writeStrings(buf, payload.invites);
                        buf.writeVarInt(payload.repeat);
                        buf.writeBoolean(payload.shuffle);
                        buf.writeBoolean(payload.speaker);
                        buf.writeVarInt(payload.speakerRadius);
                    },
                    buf -> {
                        boolean inJam = buf.readBoolean();
                        String host = buf.readUtf(64);
                        List<String> members = readStrings(buf);
                        Track current = buf.readBoolean() ? Track.CODEC.decode(buf) : null;
                        long seq = buf.readVarLong();
                        long pos = buf.readVarLong();
                        boolean paused = buf.readBoolean();
                        int n = buf.readVarInt();
                        // The decoded count sizes the list up front, and the loop then reads
                        // exactly that many tracks.
                        List<Track> queue = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) queue.add(Track.CODEC.decode(buf));
                        List<String> invites = readStrings(buf);
                        int repeat = buf.readVarInt();
                        boolean shuffle = buf.readBoolean();
                        boolean speaker = buf.readBoolean();
                        int speakerRadius = buf.readVarInt();
                        return new S2CStatePayload(inJam, host, members, current, seq, pos, paused, queue, invites, repeat, shuffle, speaker, speakerRadius);
                    });

    /** Empty state, used when a player isn't in a group. */
    public static S2CStatePayload empty(List<String> invites) {
        // Leaves the speaker off with radius 0.
        return empty(invites, false, 0);
    }

    public static S2CStatePayload empty(List<String> invites, boolean speaker, int speakerRadius) {
        // Host is "" and members and queue are empty immutable lists; only the invites and the two
        // speaker values come from the caller.
        return new S2CStatePayload(false, "", List.of(), null, 0L, 0L, false, List.of(), invites, 0, false, speaker, speakerRadius);
    }

    /**
     * Each string is limited to 64 characters, the same limit readStrings applies, so the two
     * helpers must change together.
     */
    private static void writeStrings(FriendlyByteBuf buf, List<String> list) {
        buf.writeVarInt(list.size());
        for (String s : list) buf.writeUtf(s, 64);
    }

    private static List<String> readStrings(FriendlyByteBuf buf) {
        // A count of zero gives an empty, mutable list.
        int n = buf.readVarInt();
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readUtf(64));
        return out;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
