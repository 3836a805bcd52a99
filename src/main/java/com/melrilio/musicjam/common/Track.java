package com.melrilio.musicjam.common;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record Track(String url, String title, String author, long durationMs, String addedBy) {
    /**
     * Encoding fails for a url over MAX_URL characters or texts over MAX_TEXT.
     */
    public static final StreamCodec<ByteBuf, Track> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(Track.MAX_URL), Track::url,
            ByteBufCodecs.stringUtf8(Track.MAX_TEXT), Track::title,
            ByteBufCodecs.stringUtf8(Track.MAX_TEXT), Track::author,
            ByteBufCodecs.VAR_LONG, Track::durationMs,
            ByteBufCodecs.stringUtf8(Track.MAX_TEXT), Track::addedBy,
            Track::new);

    public static final int MAX_URL = 2048;
    public static final int MAX_TEXT = 200;

    /** Same track credited to the player who requested it, with its texts clipped. */
    public Track withAddedBy(String name) {
        // Clipping keeps the texts within the codec limits, but the url is not clipped. Negative
        // durations become 0.
        return new Track(url, clip(title), clip(author), Math.max(0, durationMs), clip(name));
    }

    public static String clip(String s) {
        if (s == null) return "";
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    /** Player-facing time, as m:ss or h:mm:ss. */
    public static String formatTime(long ms) {
        // Example: 185000 ms gives 3:05 and 3725000 ms gives 1:02:05. Zero or negative shows
        // "--:--".
        if (ms <= 0) return "--:--";
        long s = ms / 1000;
        long h = s / 3600;
        if (h > 0) return String.format("%d:%02d:%02d", h, (s / 60) % 60, s % 60);
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
