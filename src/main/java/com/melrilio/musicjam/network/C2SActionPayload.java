/*
 * Packs one client request into a packet: an Action ordinal plus a string and a long argument,
 * whose meaning depends on the action. The of factories fill whichever argument is unused with ""
 * or 0, and the codec writes the three fields in record order.
 */
package com.melrilio.musicjam.network;

import com.melrilio.musicjam.MusicJam;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server. Carries an {@link Action} id, a string argument
 * and a long argument.
 */
public record C2SActionPayload(int action, String arg, long num) implements CustomPacketPayload {

    public static final Type<C2SActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(MusicJam.MODID, "action"));

    /**
     * The string argument is limited to 64 characters on the wire, so a longer arg cannot go
     * through this codec.
     */
    public static final StreamCodec<ByteBuf, C2SActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, C2SActionPayload::action,
                    ByteBufCodecs.stringUtf8(64), C2SActionPayload::arg,
                    ByteBufCodecs.VAR_LONG, C2SActionPayload::num,
                    C2SActionPayload::new);

    /**
     * The action is sent by ordinal, so reordering the Action constants changes what every id
     * means; Action.byId maps the number back on receipt.
     */
    public static C2SActionPayload of(Action action) {
        return new C2SActionPayload(action.ordinal(), "", 0L);
    }

    public static C2SActionPayload of(Action action, String arg) {
        return new C2SActionPayload(action.ordinal(), arg, 0L);
    }

    public static C2SActionPayload of(Action action, long num) {
        return new C2SActionPayload(action.ordinal(), "", num);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
