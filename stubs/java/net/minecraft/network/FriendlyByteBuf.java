// Stand-in for the game's FriendlyByteBuf: a ByteBuf with VarInt, VarLong and length-limited UTF-8.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    /**
     * The game's buffer forwards every call to the source and so shares its reader and writer
     * index; this duplicate keeps its own indexes over the same bytes.
     */
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** Writes a VarInt byte length and the UTF-8 bytes; more than {@code max} characters fails. */
    public static void writeUtf(ByteBuf buf, String s, int max) {
        // Only the character count is checked here; the game also fails when the UTF-8 bytes
        // exceed three times max, and throws EncoderException.
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf buf, int max) {
        int len = readVarInt(buf);
        // The game throws DecoderException for these length checks; this stub throws
        // IllegalArgumentException.
        if (len > max * 3 || len < 0) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + max * 3 + ")");
        if (len > buf.readableBytes()) throw new IllegalArgumentException("Not enough bytes in buffer, expected " + len);
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.skipBytes(len);
        if (s.length() > max) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(this, value);
        return this;
    }

    public int readVarInt() { return readVarInt(this); }

    public FriendlyByteBuf writeVarLong(long value) {
        writeVarLong(this, value);
        return this;
    }

    public long readVarLong() { return readVarLong(this); }

    public FriendlyByteBuf writeUtf(String s, int max) {
        writeUtf(this, s, max);
        return this;
    }

    public String readUtf(int max) { return readUtf(this, max); }
}
