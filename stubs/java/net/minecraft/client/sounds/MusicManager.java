// Stand-in for the game's background music: it plays again on the first tick that nothing stops it.
package net.minecraft.client.sounds;

public class MusicManager {
    private boolean playing = true, stoppedThisTick;

    public void stopPlaying() {
        if (playing) System.out.println("[game music] stopped");
        playing = false;
        stoppedThisTick = true;
    }

    public boolean isPlaying() { return playing; }

    public void tick() {
        if (!playing && !stoppedThisTick) {
            playing = true;
            System.out.println("[game music] playing");
        }
        stoppedThisTick = false;
    }
}
