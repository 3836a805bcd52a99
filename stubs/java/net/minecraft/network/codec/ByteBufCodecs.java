// Stand-in for the game's basic codecs: VarInt, VarLong, booleans, length-limited UTF-8 and lists.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        public Boolean decode(ByteBuf buf) { return buf.readBoolean(); }

        public void encode(ByteBuf buf, Boolean v) { buf.writeBoolean(v); }
    };

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        public Integer decode(ByteBuf buf) { return FriendlyByteBuf.readVarInt(buf); }

        public void encode(ByteBuf buf, Integer v) { FriendlyByteBuf.writeVarInt(buf, v); }
    };

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        public Long decode(ByteBuf buf) { return FriendlyByteBuf.readVarLong(buf); }

        public void encode(ByteBuf buf, Long v) { FriendlyByteBuf.writeVarLong(buf, v); }
    };

    /** A string of at most {@code max} characters. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        return new StreamCodec<>() {
            public String decode(ByteBuf buf) { return FriendlyByteBuf.readUtf(buf, max); }

            public void encode(ByteBuf buf, String v) { FriendlyByteBuf.writeUtf(buf, v, max); }
        };
    }

    /** A size-prefixed list of at most {@code max} elements; a longer one fails both ways. */
    public static StreamCodec.CodecOperation list(int max) {
        return new StreamCodec.CodecOperation() {
            public <B, V> StreamCodec<B, List<V>> apply(StreamCodec<? super B, V> codec) {
                return new StreamCodec<>() {
                    public List<V> decode(B buf) {
                        int n = FriendlyByteBuf.readVarInt((ByteBuf) buf);
                        // The game throws DecoderException here and EncoderException on write;
                        // this stub throws IllegalArgumentException both ways.
                        if (n > max) throw new IllegalArgumentException("List too long: " + n + " > " + max);
                        List<V> out = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) out.add(codec.decode(buf));
                        return out;
                    }

                    public void encode(B buf, List<V> list) {
                        if (list.size() > max) throw new IllegalArgumentException("List too long: " + list.size() + " > " + max);
                        FriendlyByteBuf.writeVarInt((ByteBuf) buf, list.size());
                        for (V v : list) codec.encode(buf, v);
                    }
                };
            }
        };
    }
}
