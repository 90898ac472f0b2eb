/*
 * Answers each datagram on a daemon thread, echoing the client's transmit time as the originate
 * time and stamping the receive and transmit times from the local clock plus offsetMs.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Stand-in for an NTP server: answers SNTP requests on 127.0.0.1:123 with this machine's clock
 * plus the offset the run gives it. Binding port 123 needs root.
 */
public final class NtpStandIn {

    // seconds from 1900-01-01 (NTP's epoch) to 1970-01-01
    private static final long OFFSET_1900_TO_1970 = 2208988800L;
    private static volatile long offsetMs;
    private static DatagramSocket socket;

    private NtpStandIn() {
    }

    /** Starts the responder once; later calls only change the offset. */
    public static synchronized void start(long offset) throws IOException {
        offsetMs = offset;
        if (socket != null) {
            return;
        }
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        Thread thread = new Thread(NtpStandIn::serve, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve() {
        byte[] request = new byte[48];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                long receiveTime = System.currentTimeMillis() + offsetMs;
                byte[] answer = new byte[48];
                // The version is fixed whatever the request carries, whereas an SNTP server copies
                // the version number from the client's request into its reply.
                answer[0] = 0x1C; // LI 0, version 3, mode 4 (server)
                answer[1] = 1;    // stratum 1
                System.arraycopy(request, 40, answer, 24, 8); // originate: the client's transmit time
                writeTimeStamp(answer, 32, receiveTime);
                writeTimeStamp(answer, 40, System.currentTimeMillis() + offsetMs);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long timeMs) {
        long seconds = timeMs / 1000 + OFFSET_1900_TO_1970;
        long fraction = (timeMs % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
