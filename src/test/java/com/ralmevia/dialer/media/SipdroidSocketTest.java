/*
 * Checks SipdroidSocket in both states of its static loaded flag. Unloaded, it binds the requested
 * port. Loaded, two sockets asking for one port get different ones, connect is ignored, a packet
 * with no address is rejected, and an addressed packet is delivered over loopback. The flag is
 * reset after the test.
 */
package com.ralmevia.dialer.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class SipdroidSocketTest {
    @After
    public void unload() {
        SipdroidSocket.loaded = false;
    }

    @Test
    public void bindsTheGivenPortOrAnyOnceLoadedAndNeverConnects() throws Exception {
        int port;
        // The probe finds a free port and closes, so the socket below can bind it.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        try (SipdroidSocket socket = new SipdroidSocket(port)) {
            assertEquals(port, socket.getLocalPort());
        }

        SipdroidSocket.loaded = true;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        byte[] data = {1, 2, 3};
        try (SipdroidSocket receiver = new SipdroidSocket(port); SipdroidSocket sender = new SipdroidSocket(port)) {
            assertNotEquals(receiver.getLocalPort(), sender.getLocalPort());
            // After connect the socket still reports itself unconnected, so each packet needs its
            // own address.
            sender.connect(loopback, receiver.getLocalPort());
            assertFalse(sender.isConnected());
            try {
                sender.send(new DatagramPacket(data, data.length));
                fail("a packet without an address was sent");
            } catch (IllegalArgumentException expected) {
            }

            sender.send(new DatagramPacket(data, data.length, loopback, receiver.getLocalPort()));
            receiver.setSoTimeout(5000);
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            receiver.receive(packet);
            assertArrayEquals(data, Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }
}
