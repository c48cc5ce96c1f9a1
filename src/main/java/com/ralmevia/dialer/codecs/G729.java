/*
 * Adapts the G.729 encoder to Codec. encode cuts the input into 80-sample frames, packs each frame
 * into a reused little-endian buffer, and appends each encoded frame to out. init must run before
 * encode.
 */
package com.ralmevia.dialer.codecs;

import org.restcomm.media.codec.g729.Encoder;

/**
 * G.729 at 8000 Hz: each 10 ms frame of 80 samples becomes 10 bytes.
 */
public class G729 implements Codec {
    private static final int FRAME_SAMPLES = 80;

    private final byte[] pcm = new byte[FRAME_SAMPLES * 2];
    private Encoder encoder;

    public int samp_rate() {
        return 8000;
    }

    public void init() {
        encoder = new Encoder();
    }

    public int encode(short[] lin, int offset, byte[] out, int samples) {
        int written = 0;
        // A tail shorter than a frame is dropped: 170 samples give two frames, and the last 10
        // samples are ignored.
        for (int i = 0; i + FRAME_SAMPLES <= samples; i += FRAME_SAMPLES) {
            // The encoder takes 16-bit little-endian samples.
            for (int j = 0; j < FRAME_SAMPLES; j++) {
                short sample = lin[offset + i + j];
                pcm[2 * j] = (byte) sample;
                pcm[2 * j + 1] = (byte) (sample >> 8);
            }
            byte[] frame = encoder.process(pcm);
            System.arraycopy(frame, 0, out, written, frame.length);
            written += frame.length;
        }
        return written;
    }

    public void close() {
        encoder = null;
    }
}
