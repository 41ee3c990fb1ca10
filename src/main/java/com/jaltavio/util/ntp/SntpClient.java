package com.jaltavio.util.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * The app's SNTP clock (RFC 4330): one request to a time server gives the offset between this
 * device's clock and the server's. Until a request has succeeded the clock is not initialised and
 * now() has nothing to tell.
 */
public final class SntpClient {

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01 (Unix epoch). */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_VERSION = 3;
    private static final int NTP_LEAP_NOSYNC = 3;
    private static final int NTP_STRATUM_MAX = 15;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    private static volatile boolean initialized = false;
    private static volatile long clockOffset = 0;

    private SntpClient() {
    }

    /** True once a request has succeeded. */
    public static boolean isInitialized() {
        return initialized;
    }

    /** The server's time now: this device's clock corrected by the offset of the last request. */
    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("SNTP clock not initialised");
        }
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    /**
     * Asks host:port for the time once and keeps the clock offset it gives, in milliseconds (the
     * server's time minus this device's). Bad replies throw InvalidNtpServerResponseException and
     * leave the clock as it was.
     */
    public static long requestTime(String host, int port, int timeoutMs) throws IOException {
        byte[] request = new byte[NTP_PACKET_SIZE];
        request[0] = (byte) (NTP_MODE_CLIENT | (NTP_VERSION << 3));
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            long requestTime = System.currentTimeMillis();
            writeTimestamp(request, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(request, request.length, address, port));

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();
            if (response.getLength() < NTP_PACKET_SIZE) {
                throw new InvalidNtpServerResponseException("%s: expected %.0f bytes, got %.0f",
                        "length", NTP_PACKET_SIZE, response.getLength());
            }
            checkResponse(buffer, request);

            long receiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET);
            long offset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            clockOffset = offset;
            initialized = true;
            return offset;
        }
    }

    private static void checkResponse(byte[] buffer, byte[] request) throws InvalidNtpServerResponseException {
        int leap = (buffer[0] >> 6) & 0x3;
        int mode = buffer[0] & 0x7;
        int stratum = buffer[1] & 0xff;
        if (leap == NTP_LEAP_NOSYNC) {
            throw new InvalidNtpServerResponseException("%s: expected below %.0f, got %.0f",
                    "leap indicator", NTP_LEAP_NOSYNC, leap);
        }
        if (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST) {
            throw new InvalidNtpServerResponseException("%s: expected %.0f, got %.0f",
                    "mode", NTP_MODE_SERVER, mode);
        }
        if (stratum < 1 || stratum > NTP_STRATUM_MAX) {
            throw new InvalidNtpServerResponseException("%s: expected 1 to %.0f, got %.0f",
                    "stratum", NTP_STRATUM_MAX, stratum);
        }
        for (int i = 0; i < 8; i++) {
            if (buffer[ORIGINATE_TIME_OFFSET + i] != request[TRANSMIT_TIME_OFFSET + i]) {
                throw new InvalidNtpServerResponseException("originate time does not echo the request");
            }
        }
        if (readUnsigned32(buffer, TRANSMIT_TIME_OFFSET) == 0 && readUnsigned32(buffer, TRANSMIT_TIME_OFFSET + 4) == 0) {
            throw new InvalidNtpServerResponseException("zero transmit time");
        }
    }

    /** Reads the 64-bit NTP timestamp at offset as Unix milliseconds. */
    static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        return (seconds - OFFSET_1900_TO_1970) * 1000 + ((fraction * 1000L) >>> 32);
    }

    /** Writes Unix milliseconds as a 64-bit NTP timestamp at offset. */
    static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = ((millis % 1000) << 32) / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>>= 8;
            buffer[offset + 4 + i] = (byte) fraction;
            fraction >>>= 8;
        }
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }
}
