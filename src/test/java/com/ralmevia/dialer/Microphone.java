package com.ralmevia.dialer;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.IntUnaryOperator;

/**
 * A microphone for ShadowAudioRecord: sample n is given by the function, and each read waits
 * about as long as the samples take to record at 8000 Hz.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final IntUnaryOperator sampleAt;
    /**
     * n runs on across reads, so the signal continues without a jump between reads.
     */
    private int n = 0;

    public Microphone(IntUnaryOperator sampleAt) {
        this.sampleAt = sampleAt;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++)
            audioData[offsetInShorts + i] = (short) sampleAt.applyAsInt(n++);
        try {
            // 8 samples per ms at 8000 Hz, so 160 samples wait 20 ms; fewer than 8 do not wait at
            // all.
            Thread.sleep(sizeInShorts / 8);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the reading thread still sees it.
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
