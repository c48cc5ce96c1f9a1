package com.ralmevia.dialer.media;

public class JAudioLauncher {
    /**
     * Playback delay handed to the echo canceller. Nothing in this program plays audio back, so
     * it stays 0.
     */
    public static int t_player_delay = 0;
}
