/*
 * Stand-in for the native call engine (SIP signalling and RTP transport). No server is here,
 * so it sends over UDP, through the project's own SipdroidSocket, to a peer on this machine:
 * the loopback address, at the port that the system property cks.port gives.
 */
package com.ralmevia.dialer.ckslib;

import android.util.Log;

import com.component.CkslibraryEnum;
import com.ralmevia.dialer.StateManager;
import com.ralmevia.dialer.media.SipdroidSocket;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class CksNativeLibrary {
    private static final String TAG = "CksNativeLibrary";
    private static final int PAYLOAD_TYPE_G729 = 18;

    private final InetAddress peer = InetAddress.getLoopbackAddress();
    private final int port = Integer.getInteger("cks.port", 5060);
    private final String callId = Long.toHexString(new Random().nextLong());
    private final int ssrc = new Random().nextInt();
    private SipdroidSocket socket;
    private String number;
    private int cseq = 0;
    private short sequence = 0;
    private int timestamp = 0;

    public void MakeCall(String number) {
        this.number = number;
        try {
            socket = new SipdroidSocket(0);
        } catch (Exception e) {
            Log.e(TAG, "no socket", e);
        }
        StateManager.mState = CkslibraryEnum.ECallEstablished;
    }

    public void HangUp() {
        StateManager.mState = CkslibraryEnum.ECallEnded;
        if (socket != null)
            socket.close();
    }

    public synchronized void SendRtp(byte[] payload) {
        ByteBuffer packet = ByteBuffer.allocate(12 + payload.length);
        packet.put((byte) 0x80).put((byte) PAYLOAD_TYPE_G729).putShort(sequence).putInt(timestamp).putInt(ssrc).put(payload);
        sequence++;
        // G.729 carries 8 samples in each byte.
        timestamp += 8 * payload.length;
        send(packet.array());
    }

    public synchronized void SendDtmfSipInfo(int ascii) {
        cseq++;
        String host = peer.getHostAddress();
        String body = "Signal=" + (char) ascii + "\r\nDuration=160\r\n";
        String request = "INFO sip:" + number + "@" + host + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + host + ":" + (socket == null ? 0 : socket.getLocalPort()) + ";branch=z9hG4bK" + callId + cseq + "\r\n"
                + "From: <sip:" + host + ">;tag=" + ssrc + "\r\n"
                + "To: <sip:" + number + "@" + host + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " INFO\r\n"
                + "Content-Type: application/dtmf-relay\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body;
        send(request.getBytes(StandardCharsets.US_ASCII));
    }

    // Send errors are logged, not thrown: the sender calls SendRtp outside any try.
    private void send(byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, peer, port));
        } catch (Exception e) {
            Log.e(TAG, "send failed", e);
        }
    }
}
