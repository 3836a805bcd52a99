// Stand-in for WaterMedia's MusicPlayer. TODO(media): device stand-in that plays by the clock.
package org.watermedia.api.player.videolan;

import java.net.URI;

public class MusicPlayer {
    public MusicPlayer(Object factory) {}

    public void start(URI uri) {}

    public void setVolume(int volume) {}

    public boolean isBroken() { return false; }

    public boolean isPlaying() { return false; }

    public boolean isPaused() { return false; }

    public void pause() {}

    public void play() {}

    public boolean isSeekAble() { return true; }

    public boolean isLive() { return false; }

    public void seekTo(long ms) {}

    public long getTime() { return 0; }

    public long getDuration() { return 0; }

    public boolean isEnded() { return false; }

    public void stop() {}

    public void release() {}
}
