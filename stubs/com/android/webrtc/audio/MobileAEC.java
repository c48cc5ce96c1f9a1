/*
 * Stand-in for the native WebRTC mobile echo canceller, which no package serves for the JVM.
 * The sender hands it no far-end signal, so there is nothing to subtract and the near-end
 * samples pass through unchanged.
 */
package com.android.webrtc.audio;

public class MobileAEC {
    public enum SamplingFrequency {
        FS_8000Hz
    }

    public enum AggressiveMode {
        MOST_AGGRESSIVE
    }

    public MobileAEC(SamplingFrequency frequency) {
    }

    public MobileAEC setAecmMode(AggressiveMode mode) {
        return this;
    }

    public void prepare() {
    }

    public void echoCancellation(short[] nearEnd, short[] farEnd, short[] out, short samples, short delay) {
        System.arraycopy(nearEnd, 0, out, 0, samples);
    }

    public void close() {
    }
}
