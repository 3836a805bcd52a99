// Stand-in for the game's background music: plays until stopped; the host starts it again now and then.
package net.minecraft.client.sounds;

public class MusicManager {
    private boolean playing = true;
    private int stops;

    public void stopPlaying() {
        if (playing) System.out.println("[game music] stopped");
        playing = false;
        stops++;
    }

    public boolean isPlaying() { return playing; }

    public int stops() { return stops; }

    public void startPlaying() { playing = true; }
}
