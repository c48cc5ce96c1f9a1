/*
 * Runs the RTP sender with a fake codec and a fake call library. The codec records each block of
 * samples it gets, and the library records each payload passed to SendRtp, so tests can block on
 * the two queues for the sender's output. One test checks sample clamping on a Lenovo build. The
 * other checks that an incoming call sends the alerting asset frame by frame. Static state
 * outlives each test, so setup sets the context and clears the call state, and teardown stops the
 * sender thread and restores the static flags.
 */
package com.ralmevia.dialer.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralmevia.dialer.Microphone;
import com.ralmevia.dialer.Receiver;
import com.ralmevia.dialer.StateManager;
import com.ralmevia.dialer.ckslib.CksNativeLibrary;
import com.ralmevia.dialer.codecs.Codec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RtpStreamSenderNewTest {
    /** Keeps the samples it is given. */
    private final BlockingQueue<short[]> encoded = new LinkedBlockingQueue<>();
    /** Keeps the frames handed to the call library. */
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    private RtpStreamSenderNew sender;

    @Before
    public void context() {
        // RtpStreamReceiver.setMode reaches the audio service through this context.
        Receiver.mContext = RuntimeEnvironment.getApplication();
        StateManager.mState = null;
    }

    @After
    public void reset() throws Exception {
        sender.halt();
        sender.join(5000);
        RtpStreamSenderNew.gainEnabled = false;
        StateManager.mIncoming = false;
    }

    private void start() {
        Codec codec = new Codec() {
            public int samp_rate() {
                return 8000;
            }

            public void init() {
            }

            public int encode(short[] lin, int offset, byte[] out, int samples) {
                // Copies just the given range, so later writes into lin cannot change what was
                // recorded.
                encoded.add(Arrays.copyOfRange(lin, offset, offset + samples));
                return 0;
            }

            public void close() {
            }
        };
        CksNativeLibrary library = new CksNativeLibrary() {
            @Override
            public void SendRtp(byte[] payload) {
                // Cloned so the recorded frame keeps its bytes whatever happens to the passed
                // array afterwards.
                sent.add(payload.clone());
            }
        };
        sender = new RtpStreamSenderNew(true, codec, 50, 160, library);
        sender.powerOn();
    }

    @Test
    public void gainIsClampedOnLenovo() throws Exception {
        ShadowBuild.setManufacturer("LENOVO");
        // Alternating samples of 20000 and -15000. After gain, the test expects the first two at
        // the short limits, clamped rather than wrapped round.
        ShadowAudioRecord.setSource(new Microphone(n -> n % 2 == 0 ? 20000 : -15000));
        start();
        short[] samples = encoded.poll(5, TimeUnit.SECONDS);
        assertEquals(160, samples.length);
        assertEquals(Short.MAX_VALUE, samples[0]);
        assertEquals(Short.MIN_VALUE, samples[1]);
    }

    @Test
    public void incomingCallSendsTheAlertingAssetInOrderAndAgain() throws Exception {
        byte[] alerting;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("alerting")) {
            alerting = in.readAllBytes();
        }
        StateManager.mIncoming = true;
        ShadowAudioRecord.setSource(new Microphone(n -> 0));
        start();
        // Checks 20-byte frames in order, plus one more than the asset holds whole. For a 400-byte
        // asset, frames 0 to 19 start at bytes 0 to 380, and frame 20 starts again at 0.
        for (int frame = 0; frame <= alerting.length / 20; frame++) {
            int from = frame * 20 % alerting.length;
            assertArrayEquals("frame " + frame, Arrays.copyOfRange(alerting, from, from + 20), sent.poll(5, TimeUnit.SECONDS));
        }
    }
}
