/*
 * Captures microphone audio on its own thread, turns each 160-sample read into a 20-byte encoded
 * frame and passes it to the native library's SendRtp. The loop in run builds the AudioRecord
 * lazily and rebuilds it whenever the static changed flag is raised. Each frame goes through
 * optional gain, then optional echo cancellation, then the codec. During an incoming call, bytes
 * from the alerting asset overwrite the frame. powerOn must run before anything happens, and halt
 * only clears the running flag, so cleanup of recorder, codec, echo canceller and audio mode
 * happens on this thread once the loop ends.
 */
package com.ralmevia.dialer.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.webrtc.audio.MobileAEC;
import com.component.CkslibraryEnum;
import com.ralmevia.dialer.DialerSettings;
import com.ralmevia.dialer.Receiver;
import com.ralmevia.dialer.StateManager;
import com.ralmevia.dialer.ckslib.CksNativeLibrary;
import com.ralmevia.dialer.codecs.Codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records microphone audio, encodes it with the given codec and hands
 * each frame to the native library for sending as RTP.
 */
public class RtpStreamSenderNew extends Thread
{
    public static boolean DEBUG = true;

    /**
     * Static, so once init sets it for one sender it stays on for every later sender in the
     * process; nothing shown resets it.
     */
    public static boolean gainEnabled = false;
    /**
     * Microphone gain factor, applied when gainEnabled is set
     */
    public float micGain = 3.0F;

    /**
     * Supplies the sample rate for the recorder and does the encoding; init is called before the
     * loop and close after it.
     */
    Codec p_type;

    /**
     * Replaced by 160 in run, so the value passed to the constructor is not what the loop reads.
     */
    int frame_size;
    int frame_rate;
    /**
     * Volatile because halt writes it from another thread while run polls it once per loop pass.
     */
    volatile boolean running = false;
    boolean audioEffect = false;
    CksNativeLibrary cksLib;
    /**
     * Static and shared: a new sender replaces it, and the end of run closes it and sets it to
     * null.
     */
    public static MobileAEC mobileAec = null;

    /**
     * Raised by other code to ask for a new recorder; the loop disposes the old one, clears the
     * flag and builds a fresh one on its next pass.
     */
    public static boolean changed = false;
    static boolean echo = false;

    public RtpStreamSenderNew(boolean do_sync, Codec payload_type, long frame_rate, int frame_size, CksNativeLibrary library) {
        init(do_sync, payload_type, frame_rate, frame_size, library);
    }

    /**
     * If the echo canceller cannot be built or prepared, mobileAec stays null and frames are
     * encoded without echo cancellation.
     */
    private void init(boolean do_sync, Codec payload_type, long frame_rate, int frame_size, CksNativeLibrary library) {
        p_type = payload_type;
        this.frame_rate = (int) frame_rate;
        this.frame_size = frame_size;
        cksLib = library;
        try {
            mobileAec = new MobileAEC(MobileAEC.SamplingFrequency.FS_8000Hz);
            mobileAec.setAecmMode(MobileAEC.AggressiveMode.MOST_AGGRESSIVE).prepare();
        } catch (Exception e) {
            mobileAec = null;
        }
        init();
    }

    /**
     * Matches by case-insensitive substring of the manufacturer name, so any name containing one
     * of the three words turns gain on; it never turns gain off.
     */
    public void init() {
        if (Build.MANUFACTURER.toLowerCase().contains("Lenovo".toLowerCase())
                || Build.MANUFACTURER.toLowerCase().contains("Sony".toLowerCase())
                || Build.MANUFACTURER.toLowerCase().contains("Asus".toLowerCase()))
            gainEnabled = true;
    }

    public void run() {
        println("started");
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioRecord audio_recorder = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
        // Read once per run, so a preference change takes effect only with the next sender thread.
        echo = prefs.getBoolean(DialerSettings.PREF_ECHO_CANCEL, DialerSettings.DEFAULT_ECHO_OPTION);
        RtpStreamReceiver.setMode(AudioManager.MODE_IN_CALL);
        int min_buffer_size = AudioRecord.getMinBufferSize(p_type.samp_rate(), AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // With 160 samples per read, rtp_packet is 20 bytes and lin and lin2 hold 320 samples,
        // twice what one read fills.
        frame_size = 20 * 8;
        byte[] rtp_packet = new byte[frame_size / 8];
        short[] lin = new short[frame_size * 2];
        short[] lin2 = new short[frame_size * 2];
        int num;
        InputStream alerting = null;
        try {
            // If the asset cannot be opened, alerting stays null and the incoming-call overwrite
            // below is skipped.
            alerting = Receiver.mContext.getAssets().open("alerting");
        } catch (IOException e) {
        }

        p_type.init();

        while (running) {
            try {
                // Runs on the first pass, after a failed setup, and whenever changed is raised;
                // with no usable recorder the pass does nothing and the loop tries again.
                if (audio_recorder == null || changed) {
                    if (changed) {
                        if (audio_recorder != null) {
                            dispose(audio_recorder);
                            audio_recorder = null;
                        }
                        changed = false;
                        // Samsung devices get their audio mode set to in-call and then back to
                        // normal before the new recorder is built.
                        if (RtpStreamReceiver.samsung) {
                            AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
                            am.setMode(AudioManager.MODE_IN_CALL);
                            am.setMode(AudioManager.MODE_NORMAL);
                        }
                    }
                    audio_recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            p_type.samp_rate(),
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            min_buffer_size);
                    // A recorder whose state is not initialized is released and dropped here, so
                    // only a usable recorder reaches startRecording.
                    if (audio_recorder != null && audio_recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        println("recorder not initialized");
                        dispose(audio_recorder);
                        audio_recorder = null;
                    }
                    if (audio_recorder != null) {
                        // Waits one second before each start, so every rebuild delays the first
                        // frame by that much.
                        sleep(1000);
                        audio_recorder.startRecording();
                        if (audio_recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            println("recorder not recording");
                            dispose(audio_recorder);
                            audio_recorder = null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                dispose(audio_recorder);
                audio_recorder = null;
            }
            if (audio_recorder != null) {
                num = audio_recorder.read(lin, 0, frame_size);
                if (num < 0) {
                    println("recorder returned bad value");
                } else {
                    if (gainEnabled) {
                        for (int i = 0; i < num; i++) {
                            // Scales and clamps to the 16-bit range, e.g. with micGain 3, 15000
                            // becomes 45000 and is clipped to 32767, and -12000 becomes -32768.
                            lin[i] = (short) Math.max(Math.min((int) (lin[i] * micGain), Short.MAX_VALUE), Short.MIN_VALUE);
                        }
                    }

                    // Echo cancellation runs only when the preference is on, the canceller exists
                    // and the call state is established; otherwise raw samples go to the codec.
                    if (echo && mobileAec != null && StateManager.mState == CkslibraryEnum.ECallEstablished) {
                        try {
                            // The player delay is doubled and cast to short, e.g. a delay of 40
                            // gives 80.
                            short dly = (short) (JAudioLauncher.t_player_delay * 2);
                            mobileAec.echoCancellation(lin                    /* near_end */
                                    , null                   /* far_end */
                                    , lin2                   /* out buffer */
                                    , (short) num        /* buffer length */
                                    , dly                 /* delay on play */
                            );
                            p_type.encode(lin2, 0, rtp_packet, num);
                        } catch (Exception e) {
                            // If echo cancellation throws, the frame is still sent, encoded from
                            // the unprocessed samples.
                            p_type.encode(lin, 0, rtp_packet, num);
                        }
                    } else {
                        p_type.encode(lin, 0, rtp_packet, num);
                    }

                    if (StateManager.mIncoming && alerting != null) {
                        try {
                            // When fewer than 20 bytes remain, the stream is rewound before
                            // reading, so the asset plays in a loop; any error leaves the encoded
                            // frame in place.
                            if (alerting.available() < 20) {
                                alerting.reset();
                            }
                            // These 20 bytes replace the whole encoded frame, since rtp_packet is
                            // exactly 20 bytes long.
                            alerting.read(rtp_packet, 0, 20);
                        } catch (Exception e) {
                        }
                    }

                    cksLib.SendRtp(rtp_packet);
                }
            }
        }

        // Reached only after halt clears running; releases everything this thread set up, then
        // puts the speaker and audio mode back to normal.
        dispose(audio_recorder);
        p_type.close();
        if (alerting != null) {
            try {
                alerting.close();
            } catch (IOException e) {
            }
        }

        if (mobileAec != null) {
            mobileAec.close();
            mobileAec = null;
        }

        echo = false;
        audioEffect = false;

        if (Receiver.mContext != null) {
            AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);

            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        }

        println("terminated");
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * running is set before start, so the loop does not exit on its first check.
     */
    public void powerOn() throws IllegalStateException {
        running = true;
        start();
    }

    /**
     * Does not wait for the thread: the current read and send finish before run sees the flag and
     * cleans up.
     */
    public void halt() {
        running = false;

    }

    private static void println(String msg) {
        if (DEBUG) Log.e(RtpStreamSenderNew.class.getSimpleName(), msg);
    }


    /**
     * A null recorder is ignored; an initialized one is stopped and released, and one that never
     * initialized is only released, because stop is only called on an initialized recorder.
     */
    private void dispose(AudioRecord recorder) {
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.stop();
            recorder.release();
            if (audioEffect) {
                RtpStreamSenderNew_SDK16.dispose();
                println("AudioEffect Disposed");
            }
        } else if (recorder != null && recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            // A recorder that never initialized still has to be released
            println("Releasing Recorder...");
            recorder.release();
        }
    }

    /**
     * Doubles each sample in place between off and off+len, clipping to ±32700, e.g. 10000 becomes
     * 20000 and 20000 becomes 32700.
     */
    void calc10(short lin[], int off, int len) {
        for (int i = 0; i < len; i++) {
            int j = lin[i + off];
            if (j > 16350)
                lin[i + off] = 16350 * 2;
            else if (j < -16350)
                lin[i + off] = -16350 * 2;
            else
                lin[i + off] = (short) (j * 2);
        }
    }


    /**
     * Doubles samples held as little-endian byte pairs, clipping at the limits.
     */
    void calc20(short[] lin, int off, int len) {
        // Each entry pair is read as low byte then high byte, e.g. 0x10 and 0x01 give 272, doubled
        // to 544, stored back as 0x20 and 0x02.
        for (int i = 0; i < len; i += 2) {
            float f = (lin[off + i] & 0xFF | lin[off + i + 1] << 8) * 2;
            if (f >= 32767f) {
                lin[off + i] = (byte) 0xFF;
                lin[off + i + 1] = (byte) 0x7F;
            } else if (f <= -32768f) {
                lin[off + i] = 0;
                lin[off + i + 1] = (byte) 0x80;
            } else {
                int i2 = (int) (0.5f + f);
                lin[off + i] = (byte) (i2 & 0xFF);
                lin[off + i + 1] = (byte) (i2 >> 8 & 0xFF);
            }
        }
    }
}
