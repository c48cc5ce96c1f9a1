/*
 * Runs a whole call against a loopback UDP socket that plays the far end. Setup points the call
 * library at that socket, feeds a 500 Hz sine through the shadowed microphone, dials 55 and
 * presses call. One test clicks DTMF keys and reads the SIP INFO requests that follow. The other
 * decodes the G.729 RTP packets and measures how much of their energy lies at the tone. RTP and
 * INFO datagrams arrive interleaved on the one socket.
 */
package com.ralmevia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;

import com.component.CkslibraryEnum;
import com.ralmevia.dialer.media.RtpStreamSenderNew;
import com.ralmevia.dialer.view.Dtmfpad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.restcomm.media.codec.g729.Decoder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static final double TONE_HZ = 500;

    private DatagramSocket peer;
    private DialerActivity activity;

    @Before
    public void call() throws Exception {
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A lost datagram fails the test after five seconds instead of hanging it.
        peer.setSoTimeout(5000);
        // Must be set before the call button creates the library, which reads the port once when
        // it is built.
        System.setProperty("cks.port", String.valueOf(peer.getLocalPort()));
        // The tone has amplitude 8000 and is sampled at 8000 Hz, so 500 Hz repeats every 16
        // samples.
        ShadowAudioRecord.setSource(new Microphone(n -> (int) (8000 * Math.sin(2 * Math.PI * TONE_HZ * n / 8000))));
        activity = Robolectric.buildActivity(DialerActivity.class).setup().get();
        // Two fives make the number 55, which appears in each INFO request line.
        activity.findViewById(R.id.five).performClick();
        activity.findViewById(R.id.five).performClick();
        activity.findViewById(R.id.btnCall).performClick();
    }

    @After
    public void hangUp() throws Exception {
        // With no sender, onBackPressed would finish the activity instead of hanging up.
        if (activity.sender != null)
            activity.onBackPressed();
        peer.close();
    }

    private byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void dtmfKeysAreSentAsSipInfoUntilBackHangsUp() throws Exception {
        assertEquals(CkslibraryEnum.ECallEstablished, StateManager.mState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dtmfpad).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dialpad).getVisibility());

        activity.findViewById(R.id.dtmffive).performClick();
        activity.findViewById(R.id.dtmfstar).performClick();
        activity.findViewById(R.id.dtmfpound).performClick();
        assertEquals("5*#", ((EditText) activity.findViewById(R.id.dtmfEditText)).getText().toString());
        // A pad built outside the layout still sends its key, as the fourth INFO, with signal 1,
        // shows.
        assertTrue(new Dtmfpad(activity).findViewById(R.id.dtmfone).performClick());
        for (String signal : new String[]{"5", "*", "#", "1"}) {
            String info;
            // RTP packets share the socket, so every datagram before the next INFO is skipped.
            do {
                info = new String(receive(), StandardCharsets.US_ASCII);
            } while (!info.startsWith("INFO "));
            assertTrue(info, info.startsWith("INFO sip:55@"));
            assertTrue(info, info.contains("Content-Type: application/dtmf-relay\r\n"));
            assertTrue(info, info.endsWith("\r\n\r\nSignal=" + signal + "\r\nDuration=160\r\n"));
        }

        activity.onBackPressed();
        assertEquals(CkslibraryEnum.ECallEnded, StateManager.mState);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialpad).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dtmfpad).getVisibility());
    }

    @Test
    public void microphoneIsSentAsG729RtpUntilBackHalts() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        Decoder decoder = new Decoder();
        int sequence = -1;
        double toneShare = 0;
        for (int i = 0; i < 10; i++) {
            byte[] rtp = receive();
            // 32 bytes are a 12-byte RTP header plus two 10-byte G.729 frames. The next checks
            // read version 2 from the top two bits of byte 0 and payload type 18 from the low
            // seven bits of byte 1.
            assertEquals(32, rtp.length);
            assertEquals(2, (rtp[0] & 0xFF) >> 6);
            assertEquals(18, rtp[1] & 0x7F);
            // The sequence number is a big-endian 16-bit value, and each packet must follow the
            // previous one by exactly one.
            int next = ((rtp[2] & 0xFF) << 8) | (rtp[3] & 0xFF);
            if (sequence >= 0)
                assertEquals(sequence + 1, next);
            sequence = next;
            // Only the last packet's share is kept. The earlier packets pass through the same
            // decoder first, whose state carries over between frames.
            toneShare = toneShare(decoder.process(Arrays.copyOfRange(rtp, 12, 32)));
        }
        assertTrue("tone share " + toneShare, toneShare > 0.8);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());

        RtpStreamSenderNew sender = activity.sender;
        activity.onBackPressed();
        // The reference is taken before back clears activity.sender. The sender thread must end
        // within five seconds.
        sender.join(5000);
        assertFalse(sender.isAlive());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /** The share of the decoded signal's energy at the tone's frequency (Goertzel). */
    private static double toneShare(byte[] pcm) {
        int n = pcm.length / 2;
        // The Goertzel coefficient is 2cos(2π·500/8000) = 2cos(π/8) ≈ 1.848. 160 decoded samples
        // hold exactly ten cycles of the tone.
        double coefficient = 2 * Math.cos(2 * Math.PI * TONE_HZ / 8000), s1 = 0, s2 = 0, energy = 0;
        for (int i = 0; i < n; i++) {
            // Decoded PCM is little-endian, and the high byte keeps its sign.
            short sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            double s0 = sample + coefficient * s1 - s2;
            s2 = s1;
            s1 = s0;
            energy += (double) sample * sample;
        }
        double power = s1 * s1 + s2 * s2 - coefficient * s1 * s2;
        // For a pure tone of amplitude A over n samples, the power is about (An/2)² and the energy
        // nA²/2, so the share is 1. Silence returns 0 rather than dividing by zero.
        return energy == 0 ? 0 : 2 * power / (n * energy);
    }
}
