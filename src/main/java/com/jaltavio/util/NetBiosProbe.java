/*
 * Sends one fixed UDP datagram (PROBE_PACKET) to port 137 of a named host on its own thread and
 * never waits for a reply. The host is read once when run starts; a null or empty host ends the
 * thread at once. Name-resolution and socket errors are swallowed, so the thread always ends
 * quietly.
 */
package com.jaltavio.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NetBiosProbe extends Thread {

	public String host;
	public final static short NETBIOS_PORT = 137;

	// NetBIOS名称查询报文
	public final static byte[] PROBE_PACKET = { (byte) 0x82, (byte) 0x28,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x20, (byte) 0x43, (byte) 0x4b, (byte) 0x41, (byte) 0x41,
			(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41,
			(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41,
			(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41,
			(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41,
			(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41,
			(byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x00, (byte) 0x00,
			(byte) 0x21, (byte) 0x00, (byte) 0x01 };

	public NetBiosProbe(String URL) {
		super();
		this.host = URL;
	}

	@Override
	public synchronized void run() {
		if (host == null || host.equals("")) {
			return;
		}
		DatagramSocket so = null;
		try {
			// Resolving a host name here may block on a DNS lookup.
			InetAddress addr = InetAddress.getByName(host);
			DatagramPacket dp = new DatagramPacket(PROBE_PACKET,
					PROBE_PACKET.length, addr, NETBIOS_PORT);
			so = new DatagramSocket();
			so.setSoTimeout(200);
			so.send(dp);
			so.close();
		} catch (SocketException e) {
			// 探测失败忽略
		} catch (UnknownHostException e) {
			// 探测失败忽略
		} catch (IOException ex) {
			// 探测失败忽略
		} finally {
			// Closing in finally also covers an exception thrown after the socket was opened.
			if (so != null) {
				so.close();
			}
		}
	}

}
