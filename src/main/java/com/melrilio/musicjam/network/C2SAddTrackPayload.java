package com.melrilio.musicjam.network;

import com.melrilio.musicjam.MusicJam;
import com.melrilio.musicjam.common.Track;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: add tracks to the group queue, or replace the queue
 * with them when {@code replace} is set.
 */
public record C2SAddTrackPayload(List<Track> tracks, boolean replace) implements CustomPacketPayload {

    /** Cap on tracks per packet. */
    public static final int MAX_TRACKS = 200;

    public static final Type<C2SAddTrackPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(MusicJam.MODID, "add_track"));

    /**
     * Decoding rejects lists longer than MAX_TRACKS, so senders must split bigger batches across
     * packets.
     */
    public static final StreamCodec<ByteBuf, C2SAddTrackPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.list(MAX_TRACKS).apply(Track.CODEC),
                    C2SAddTrackPayload::tracks,
                    ByteBufCodecs.BOOL, C2SAddTrackPayload::replace,
                    C2SAddTrackPayload::new);

    /** Single-track convenience (append). */
    public C2SAddTrackPayload(Track track) {
        // List.of throws on a null track.
        this(List.of(track), false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
