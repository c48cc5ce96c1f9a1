package com.ralmevia.dialer.codecs;

public interface Codec {
    /**
     * The rate in Hz of the samples that encode takes.
     */
    int samp_rate();

    void init();

    /**
     * Encodes samples from lin, starting at offset, into out and returns the number of bytes
     * written.
     */
    int encode(short[] lin, int offset, byte[] out, int samples);

    void close();
}
