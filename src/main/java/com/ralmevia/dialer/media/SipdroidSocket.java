/*
 * A UDP socket that binds to the given port, or to a system-chosen port when loaded is set.
 * connect and disconnect do nothing, so the socket stays unconnected and every packet sent must
 * carry its own destination.
 */
package com.ralmevia.dialer.media;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SipdroidSocket extends DatagramSocket {

	public static boolean loaded = false;

	public SipdroidSocket(int port) throws SocketException, UnknownHostException {
		// Port 0 asks the system for any free port, so the port argument is ignored once loaded is
		// true.
		super ((loaded) ? 0 : port);
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void connect(InetAddress address, int port) {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		super.setSoTimeout(timeout);
	}

	@Override
	public void receive(DatagramPacket p) throws IOException {
		super.receive(p);
	}

	@Override
	public void send(DatagramPacket p) throws IOException {
		super.send(p);
	}

	@Override
	public boolean isConnected() {
		return super.isConnected();
	}
}
