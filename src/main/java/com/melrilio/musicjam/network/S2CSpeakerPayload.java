/*
 * Sends one speaker's playback state to a client: whether it is active, which entity it belongs
 * to, the owner name, an optional current track with its sequence number and position, the pause
 * flag and the radius. The hand-written codec writes the fields in a fixed order and reads them
 * back in that same order. NONE is the inactive value.
 */
package com.melrilio.musicjam.network;

import com.melrilio.musicjam.MusicJam;
import com.melrilio.musicjam.common.Track;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: speaker playback state for the entity identified by
 * {@code entityId}.
 *
 * <p>Uses a hand-rolled StreamCodec.
 */
public record S2CSpeakerPayload(boolean active,
                                int entityId,
                                String owner,
                                Track current,
                                long seq,
                                long positionMs,
                                boolean paused,
                                int radius) implements CustomPacketPayload {

    public static final Type<S2CSpeakerPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(MusicJam.MODID, "speaker"));

    /**
     * The decoder must read fields in exactly the order the encoder writes them, so adding or
     * moving a field means changing both lambdas together.
     */
    public static final StreamCodec<FriendlyByteBuf, S2CSpeakerPayload> CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> {
                        buf.writeBoolean(payload.active);
                        buf.writeVarInt(payload.entityId);
                        buf.writeUtf(payload.owner, 64);
                        // A presence flag comes before the track so that null can be sent; the
                        // decoder reads the flag and returns a null track when it is false.
                        buf.writeBoolean(payload.current != null);
                        if (payload.current != null) Track.CODEC.encode(buf, payload.current);
                        buf.writeVarLong(payload.seq);
                        // Negative positions are clamped before sending, so -250 goes out and
                        // arrives as 0.
                        buf.writeVarLong(Math.max(0, payload.positionMs));
                        buf.writeBoolean(payload.paused);
                        buf.writeVarInt(payload.radius);
                    },
                    buf -> {
                        boolean active = buf.readBoolean();
                        int entityId = buf.readVarInt();
                        // Uses the same 64-character limit as the writer, which keeps both sides
                        // in agreement on the owner name's length.
                        String owner = buf.readUtf(64);
                        Track current = buf.readBoolean() ? Track.CODEC.decode(buf) : null;
                        long seq = buf.readVarLong();
                        long positionMs = buf.readVarLong();
                        boolean paused = buf.readBoolean();
                        int radius = buf.readVarInt();
                        return new S2CSpeakerPayload(active, entityId, owner, current, seq, positionMs, paused, radius);
                    });

    /**
     * Carries active false, entity id -1, an empty owner, no track and zero for every number.
     */
    public static final S2CSpeakerPayload NONE =
            new S2CSpeakerPayload(false, -1, "", null, 0L, 0L, false, 0);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
