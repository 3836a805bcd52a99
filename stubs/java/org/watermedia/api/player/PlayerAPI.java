// Stand-in for WaterMedia's PlayerAPI: the sound-only device (MusicPlayer) is always ready.
package org.watermedia.api.player;

public final class PlayerAPI {
    private PlayerAPI() {}

    public static boolean isReady() { return true; }

    public static Object getFactorySoundOnly() { return new Object(); }
}
