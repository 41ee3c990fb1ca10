/*
 * Stand-in for the time server of com.jaltavio.util.ntp (KdsCenter.syncNtpTime: pref ntp_server,
 * else the host of next_ip, port pref ntp_port): an SNTP server (RFC 4330, server mode, stratum 1)
 * on UDP that answers each client request with this machine's time plus an offset, which a test
 * sets to play a server whose clock differs from the device's.
 */
package stubs.host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class SntpHost {
    private static final int PACKET_SIZE = 48;
    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private volatile long offsetMs;

    private SntpHost(DatagramSocket socket, long offsetMs) {
        this.socket = socket;
        this.offsetMs = offsetMs;
    }

    public static SntpHost start(String host, int port, long offsetMs) throws IOException {
        SntpHost sntp = new SntpHost(new DatagramSocket(new InetSocketAddress(host, port)), offsetMs);
        Thread t = new Thread(sntp::serve, "SntpHost");
        t.setDaemon(true);
        t.start();
        return sntp;
    }

    public void stop() {
        socket.close();
    }

    /** From now on the time served is this machine's plus offsetMs. */
    public void setOffset(long offsetMs) {
        this.offsetMs = offsetMs;
    }

    private void serve() {
        byte[] request = new byte[PACKET_SIZE];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                long received = System.currentTimeMillis() + offsetMs;
                if (packet.getLength() < PACKET_SIZE || (request[0] & 0x7) != 3) continue;
                byte[] reply = new byte[PACKET_SIZE];
                // leap indicator 0, the client's version, mode 4 (server)
                reply[0] = (byte) ((request[0] & 0x38) | 4);
                reply[1] = 1;
                reply[2] = request[2];
                reply[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes(), 0, reply, 12, 4);
                writeTimestamp(reply, 16, received);
                System.arraycopy(request, 40, reply, 24, 8);
                writeTimestamp(reply, 32, received);
                writeTimestamp(reply, 40, System.currentTimeMillis() + offsetMs);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or a send failed
            }
        }
    }

    /** Unix milliseconds as a 64-bit NTP timestamp at offset. */
    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = ((millis % 1000) << 32) / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>>= 8;
            buffer[offset + 4 + i] = (byte) fraction;
            fraction >>>= 8;
        }
    }
}
