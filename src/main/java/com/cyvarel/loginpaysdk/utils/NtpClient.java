/*
 * Makes one SNTP exchange over UDP and estimates the true time in Unix milliseconds from the
 * server's receive and transmit timestamps. sendNTPRequest stores the estimate in ntpTime for
 * getNtpTime. On any IOException, including a receive timeout, it returns false and ntpTime keeps
 * its old value, which is zero before any success. readTimeStamp and readUnsigned32 decode the
 * reply's big-endian timestamps.
 */
package com.cyvarel.loginpaysdk.utils;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330) over UDP port 123.
 */
public class NtpClient {

    private static final String TAG = "NtpClient";
    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    // seconds from 1900-01-01 (NTP's epoch) to 1970-01-01
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private long ntpTime;

    /**
     * Asks the server for the time; on success getNtpTime gives it, corrected for the round trip.
     */
    public boolean sendNTPRequest(String host, int timeoutMs) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            byte[] buffer = new byte[PACKET_SIZE];
            // LI 0, version 3, mode 3 (client)
            buffer[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            socket.send(new DatagramPacket(buffer, PACKET_SIZE, InetAddress.getByName(host), NTP_PORT));
            DatagramPacket response = new DatagramPacket(buffer, PACKET_SIZE);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();
            long receiveTime = readTimeStamp(buffer, 32);
            long transmitTime = readTimeStamp(buffer, 40);
            // Sent at 1000, received by the server at 1600, answered at 1610, reply seen at 1200:
            // ((600) + (410)) / 2 = 505, so ntpTime is 1705.
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            return true;
        }
        catch (IOException e) {
            Log.w(TAG, "request failed: " + e);
            return false;
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // The fraction counts units of 1/2^32 s, so 0x80000000 adds 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // Masking each byte as a long keeps FF FF FF FF at 4294967295 rather than -1.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }
}
