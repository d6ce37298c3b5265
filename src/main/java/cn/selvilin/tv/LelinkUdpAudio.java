/*
 * Receives audio datagrams on a bound UDP socket in a background thread. Each datagram is checked
 * against one IPv4 peer, a fixed header, a forward-moving 16-bit sequence, and a wall-clock
 * timestamp compared with local arrival time. Accepted payloads go to the Sink. The supplier
 * callbacks passed to start decide whether the owner, the transport and the stream are still
 * active. The event callback receives up to eight rejection codes, a single acceptance notice, and
 * I/O failures. close ends the loop, and the thread also calls close when it exits.
 */
package cn.selvilin.tv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class LelinkUdpAudio implements AutoCloseable {
    static final int MAX_AU = 8192;
    final DatagramSocket socket;
    private volatile boolean closed;
    /**
     * -1 means no packet has been accepted yet.
     */
    private int sequence = -1;
    /**
     * sourceOrigin and arrivalOrigin record the first accepted timestamp and its local nanoTime,
     * so later packets can be checked for drift.
     */
    private long timestamp = -1, sourceOrigin, arrivalOrigin;

    @FunctionalInterface
    interface Sink { void audio(byte[] payload, long timestamp) throws Exception; }

    LelinkUdpAudio(InetAddress address, int port) throws SocketException {
        // Created unbound so that a failed bind or timeout setting can still close it. The
        // one-second timeout lets the loop recheck its flags.
        socket = new DatagramSocket(null);
        try { socket.bind(new InetSocketAddress(address, port)); socket.setSoTimeout(1000); }
        catch (SocketException error) { socket.close(); throw error; }
    }

    // 12-byte header: 0x80, payload type 96, 16-bit sequence, then a little-endian 64-bit wall-clock timestamp in millis.
    static long validate(byte[] datagram, int length, long referenceMillis) throws LelinkFailure {
        // The length must exceed the 12-byte header, and the payload may be at most MAX_AU bytes.
        if (length <= 12 || length > 12 + MAX_AU) throw new LelinkFailure("udp_audio_length");
        if ((datagram[0] & 255) != 128 || (datagram[1] & 255) != 96) throw new LelinkFailure("udp_audio_header");
        long timestamp = 0;
        // Bytes 4 to 11 are little-endian: byte 4 = 0x10 and byte 5 = 0x27 with the rest zero
        // gives 10000.
        for (int index = 0; index < 8; index++) timestamp |= (datagram[4 + index] & 0xffL) << (8 * index);
        // The timestamp must lie within 120 seconds either side of the local clock.
        if (timestamp < referenceMillis - 120000 || timestamp > referenceMillis + 120000) throw new LelinkFailure("udp_audio_timestamp");
        return timestamp;
    }

    void start(String peerAddress, BooleanSupplier ownerActive, BooleanSupplier stopped,
               BooleanSupplier transportActive, Sink sink, Consumer<String> event) {
        new Thread(() -> {
            // One byte larger than the maximum, so an oversized datagram shows a length over the
            // limit and is refused rather than silently truncated.
            byte[] buffer = new byte[12 + MAX_AU + 1];
            long rateWindowStarted = System.nanoTime();
            int rateWindowPackets = 0;
            int logged = 0;
            int failures = 0;
            try {
                while (!closed && !stopped.getAsBoolean()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try { socket.receive(packet); } catch (SocketTimeoutException ignored) { continue; }
                    long nowNanos = System.nanoTime();
                    if (nowNanos - rateWindowStarted >= 1_000_000_000L) {
                        rateWindowStarted = nowNanos;
                        rateWindowPackets = 0;
                    }
                    rateWindowPackets++;
                    // Drop packets beyond 400 per second.
                    if (rateWindowPackets > 400) continue;
                    LelinkFailure rejection = null;
                    if (!(packet.getAddress() instanceof Inet4Address) || !peerAddress.equals(packet.getAddress().getHostAddress())) {
                        rejection = new LelinkFailure("udp_audio_peer");
                    } else if (!ownerActive.getAsBoolean()) {
                        rejection = new LelinkFailure("udp_audio_inactive_owner");
                    }
                    if (rejection == null) try {
                        long wall = validate(buffer, packet.getLength(), System.currentTimeMillis());
                        int seq = ((buffer[2] & 255) << 8) | (buffer[3] & 255);
                        // The difference is taken mod 65536, so 65535 followed by 0 gives delta 1
                        // and passes. A repeat (0) or a backward step (over 32767) is refused.
                        int delta = (seq - sequence) & 65535;
                        if (sequence >= 0 && (delta == 0 || delta > 32767)) throw new LelinkFailure("udp_audio_sequence");
                        // The timestamp may not go backwards. Also, time elapsed at the sender
                        // since the first packet must match local elapsed time within 5 seconds.
                        if (timestamp >= 0 && (wall < timestamp || Math.abs(wall - sourceOrigin - (nowNanos - arrivalOrigin) / 1_000_000) > 5_000)) throw new LelinkFailure("udp_audio_clock_jump");
                        if (!transportActive.getAsBoolean()) throw new LelinkFailure("udp_audio_transport_busy");
                        // Checked again after validation so nothing is delivered once the receiver
                        // has been closed or stopped.
                        if (closed) break;
                        if (stopped.getAsBoolean()) break;
                        if (timestamp < 0) { sourceOrigin = wall; arrivalOrigin = nowNanos; }
                        sequence = seq;
                        timestamp = wall;
                        // The payload is copied because the buffer is reused for the next receive.
                        sink.audio(Arrays.copyOfRange(buffer, 12, packet.getLength()), wall);
                        if (logged == 0) event.accept("udp_audio_accepted type=96 clock=wall_millis");
                        logged = 1;
                        continue;
                    } catch (LelinkFailure failure) { rejection = failure; }
                    if (failures++ < 8) event.accept(rejection.code);
                }
            } catch (Exception error) {
                // An exception from receive or from the sink ends the thread. It is reported only
                // when the thread was not closing anyway.
                if (!closed && !stopped.getAsBoolean()) event.accept("udp_audio_io_failure");
            } finally { close(); }
        }, "lelink-udp-audio").start();
    }

    /**
     * Closing the socket makes a blocked receive throw, which lets the thread exit.
     */
    @Override public void close() { closed = true; socket.close(); }
}
