// Stand-in for WaterMedia's MusicPlayer: a device that opens the media with javax.sound to learn its length, plays it by the clock and prints each device event.
package org.watermedia.api.player.videolan;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MusicPlayer {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private URI uri;
    /** Counts the starts, so an open that finishes after a newer start or a stop is dropped. */
    private int generation;
    /** Length in ms once opened; -1 while opening or with nothing loaded. */
    private long duration = -1;
    private boolean broken, paused;
    /** The position at the clock time {@code since}; while paused, the position. */
    private long base, since;

    public MusicPlayer(Object factory) {}

    /** Opens the media on a background thread, as the real player does; it plays once opened. */
    public synchronized void start(URI uri) {
        int gen = ++generation;
        this.uri = uri;
        duration = -1;
        broken = paused = false;
        Thread t = new Thread(() -> open(gen, uri), "MusicPlayer-" + id);
        t.setDaemon(true);
        t.start();
    }

    private void open(int gen, URI uri) {
        long ms = -1;
        String why = "length unknown";
        try (AudioInputStream in = AudioSystem.getAudioInputStream(uri.toURL())) {
            if (in.getFrameLength() >= 0) ms = Math.round(in.getFrameLength() * 1000.0 / in.getFormat().getFrameRate());
        } catch (Exception e) {
            why = e.toString();
        }
        synchronized (this) {
            if (gen != generation) return;
            if (ms < 0) {
                broken = true;
                event("cannot open " + uri + ": " + why);
                return;
            }
            duration = ms;
            base = 0;
            since = System.currentTimeMillis();
            event("start " + uri + " (" + secs(ms) + ")");
        }
    }

    public synchronized void setVolume(int volume) { event("volume " + volume); }

    public synchronized boolean isBroken() { return broken; }

    public synchronized boolean isPlaying() { return duration >= 0 && !paused && position() < duration; }

    public synchronized boolean isPaused() { return duration >= 0 && paused; }

    public synchronized void pause() {
        if (!isPlaying()) return;
        base = position();
        paused = true;
        event("pause at " + secs(base));
    }

    public synchronized void play() {
        if (!isPaused()) return;
        since = System.currentTimeMillis();
        paused = false;
        event("resume at " + secs(base));
    }

    public boolean isSeekAble() { return true; }

    public boolean isLive() { return false; }

    public synchronized void seekTo(long ms) {
        if (duration < 0) return;
        long from = position();
        base = Math.max(0, Math.min(duration, ms));
        since = System.currentTimeMillis();
        event("seek " + secs(from) + " -> " + secs(base));
    }

    /** Position in ms; -1 with nothing open. */
    public synchronized long getTime() { return duration < 0 ? -1 : position(); }

    public synchronized long getDuration() { return Math.max(0, duration); }

    public synchronized boolean isEnded() { return duration >= 0 && position() >= duration; }

    public synchronized void stop() {
        if (uri != null) event("stop");
        generation++;
        uri = null;
        duration = -1;
        broken = paused = false;
    }

    public void release() { stop(); }

    private long position() {
        return Math.min(duration, paused ? base : base + System.currentTimeMillis() - since);
    }

    private void event(String what) { System.out.println("[audio " + id + "] " + what); }

    private static String secs(long ms) { return String.format(Locale.ROOT, "%.1f s", ms / 1000.0); }
}
