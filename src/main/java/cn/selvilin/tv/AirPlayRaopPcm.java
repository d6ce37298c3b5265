/*
 * Receives uncompressed RAOP audio over UDP and feeds it to a Sink. Static checks accept only an
 * SDP body and Transport header describing plain 44.1 kHz stereo L16 on payload type 96. The
 * constructor binds audio, control and timing sockets on free ports that transportHeader
 * advertises, and start launches one daemon thread reading only the audio socket. Each datagram
 * must come from the peer, parse as RTP and follow the last accepted packet in sequence and
 * timestamp before its byte-swapped samples reach the sink. The worker closes the sink when it
 * ends; close does so only if no worker was started.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class AirPlayRaopPcm implements AutoCloseable {
    private static final int MAX_RTP_BYTES = 4096;
    private final InetAddress peer;
    private final Predicate<InetAddress> stillLocal;
    private final Consumer<String> event;
    private final DatagramSocket audio;
    private final DatagramSocket control;
    private final DatagramSocket timing;
    private final Sink sink;
    private volatile boolean closed;
    private Thread worker;

    interface Sink extends AutoCloseable {
        void write(byte[] pcm16LittleEndian) throws IOException;
        @Override void close();
    }

    interface SinkFactory { Sink open() throws IOException; }

    AirPlayRaopPcm(
        InetAddress listenAddress,
        InetAddress peer,
        Predicate<InetAddress> stillLocal,
        SinkFactory factory,
        Consumer<String> event
    ) throws IOException {
        this.peer = peer;
        this.stillLocal = stillLocal;
        this.event = event;
        DatagramSocket opened = null;
        DatagramSocket openedControl = null;
        DatagramSocket openedTiming = null;
        try {
            opened = new DatagramSocket(new InetSocketAddress(listenAddress, 0));
            openedControl = new DatagramSocket(new InetSocketAddress(listenAddress, 0));
            openedTiming = new DatagramSocket(new InetSocketAddress(listenAddress, 0));
            // Only the audio socket gets a one-second timeout, so the loop wakes regularly to
            // check closed.
            opened.setSoTimeout(1000);
            // The sink opens last so a sink failure still releases all three sockets; non-IO
            // exceptions are wrapped.
            Sink opened_sink = factory.open();
            audio = opened;
            control = openedControl;
            timing = openedTiming;
            sink = opened_sink;
        } catch (Exception error) {
            if (opened != null) opened.close();
            if (openedControl != null) openedControl.close();
            if (openedTiming != null) openedTiming.close();
            throw error instanceof IOException
                ? (IOException) error
                : new IOException("raop_open", error);
        }
    }

    static boolean supportsAnnounce(byte[] body) {
        if (body.length == 0 || body.length > MAX_RTP_BYTES) return false;
        // Bytes above 0x7e, then control characters other than CR and LF, are refused, leaving
        // printable ASCII lines.
        for (byte octet : body) if ((octet & 0xff) > 0x7e) return false;
        String sdp = new String(body, StandardCharsets.US_ASCII);
        for (int index = 0; index < sdp.length(); index++) {
            char value = sdp.charAt(index);
            if (value != '\r' && value != '\n' && (value < ' ' || value > '~')) return false;
        }
        // CRLF becomes LF and newlines pad both ends, so a contains check on a newline-bounded
        // string matches whole lines only.
        String normalized = "\n" + sdp.replace("\r\n", "\n") + "\n";
        if (!normalized.contains("\nm=audio 0 RTP/AVP 96\n")
            || !normalized.contains("\na=rtpmap:96 L16/44100/2\n")) {
            return false;
        }
        // Any other m= or rtpmap line rejects the body, even beside the required pair.
        for (String line : normalized.split("\n")) {
            if (line.startsWith("a=rtpmap:")
                && !line.equals("a=rtpmap:96 L16/44100/2")) {
                return false;
            }
            if (line.startsWith("m=")
                && !line.equals("m=audio 0 RTP/AVP 96")) {
                return false;
            }
        }
        return !normalized.contains("\na=rsaaeskey:")
            && !normalized.contains("\na=fpaeskey:")
            && !normalized.contains("\na=aesiv:")
            && !normalized.contains("\na=rtpmap:10 ")
            && !normalized.contains("AppleLossless")
            && !normalized.contains("mpeg4-generic");
    }

    static boolean supportsTransport(String transport) {
        return transport != null
            && transport.startsWith("RTP/AVP/UDP;unicast;")
            && transport.contains("mode=record")
            && transport.length() <= 256;
    }

    String transportHeader() {
        return "RTP/AVP/UDP;unicast;mode=record"
            + ";server_port=" + audio.getLocalPort()
            + ";control_port=" + control.getLocalPort()
            + ";timing_port=" + timing.getLocalPort();
    }

    int audioPort() { return audio.getLocalPort(); }

    void start() {
        if (worker != null) return;
        worker = new Thread(this::receive, "airplay-raop-pcm");
        worker.setDaemon(true);
        worker.start();
    }

    private void receive() {
        // One byte over the limit, so an oversized datagram fills the buffer past MAX_RTP_BYTES
        // and is caught below.
        byte[] storage = new byte[MAX_RTP_BYTES + 1];
        int previous = -1;
        long previousTimestamp = -1, accepted = 0;
        try {
            while (!closed) {
                DatagramPacket packet = new DatagramPacket(storage, storage.length);
                try {
                    audio.receive(packet);
                } catch (SocketTimeoutException timeout) {
                    continue;
                } catch (SocketException socket) {
                    if (closed) return;
                    throw socket;
                }
                if (!peer.equals(packet.getAddress()) || !stillLocal.test(packet.getAddress())) {
                    event.accept("raop_pcm_peer_rejected");
                    continue;
                }
                if (packet.getLength() > MAX_RTP_BYTES) {
                    event.accept("raop_pcm_packet_rejected");
                    continue;
                }
                PcmPacket item = parseRtp(packet.getData(), packet.getLength());
                if (item == null) {
                    event.accept("raop_pcm_packet_rejected");
                    continue;
                }
                if (previous >= 0) {
                    // Both gaps wrap with their field width: previous 65535 and next 0 give gap 1,
                    // and gaps of 0x8000 or more count as old or duplicate.
                    int gap = (item.sequence - previous) & 0xffff;
                    long timestampGap = (item.timestamp - previousTimestamp) & 0xffff_ffffL;
                    // Gaps of up to 256 packets and two seconds of stereo samples are tolerated
                    boolean valid = gap != 0
                        && gap < 0x8000
                        && (gap != 1 || timestampGap == 0)
                        && (gap <= 1 || (gap <= 256 && timestampGap != 0
                        && timestampGap <= 88200L));
                    // Example: packet 100 at timestamp 1000 with 352 frames expects 1352 next;
                    // packet 101 must carry exactly 1352, packet 110 at 4520 gives gap 10 and
                    // timestamp gap 3168 and is kept with a gap event; a rejected packet leaves
                    // previous unchanged.
                    if (!valid) {
                        event.accept("raop_pcm_packet_rejected");
                        continue;
                    }
                    if (gap > 1) event.accept("raop_pcm_sequence_gap");
                }
                sink.write(item.pcmLittleEndian);
                previous = item.sequence;
                // Expected next timestamp: this one plus its frame count, four bytes per stereo
                // 16-bit frame.
                previousTimestamp = (item.timestamp + item.pcmLittleEndian.length / 4L)
                    & 0xffff_ffffL;
                accepted++;
                if (accepted == 1 || accepted % 128 == 0) {
                    event.accept("raop_pcm_packet_accepted");
                }
            }
        } catch (Exception ignored) {
            // Socket or sink failures end the thread; no event is sent when close caused the
            // failure.
            if (!closed) event.accept("raop_pcm_io_end");
        } finally {
            sink.close();
        }
    }

    static PcmPacket parseRtp(byte[] datagram, int length) {
        // Sixteen bytes is the 12-byte header plus one stereo frame.
        if (length < 16 || length > MAX_RTP_BYTES) return null;
        // 0x80 means version 2 with no padding, extension or CSRCs, so the payload starts at byte
        // 12; the marker bit is masked before the type check, and the payload must be whole 4-byte
        // frames.
        if ((datagram[0] & 0xff) != 0x80
            || (datagram[1] & 0x7f) != 96
            || (length - 12 & 3) != 0) {
            return null;
        }
        int sequence = ((datagram[2] & 0xff) << 8) | (datagram[3] & 0xff);
        // Unsigned 32-bit value held in a long; the SSRC in bytes 8 to 11 is not checked.
        long timestamp = ((long) (datagram[4] & 0xff) << 24)
            | ((long) (datagram[5] & 0xff) << 16)
            | ((long) (datagram[6] & 0xff) << 8)
            | (datagram[7] & 0xff);
        // RTP carries big-endian samples; swap each pair to little-endian
        byte[] pcm = Arrays.copyOfRange(datagram, 12, length);
        for (int index = 0; index < pcm.length; index += 2) {
            byte value = pcm[index];
            pcm[index] = pcm[index + 1];
            pcm[index + 1] = value;
        }
        return new PcmPacket(sequence, timestamp, pcm);
    }

    @Override public void close() {
        closed = true;
        audio.close();
        control.close();
        timing.close();
        Thread current = worker;
        // Closing the sockets unblocks receive; the join waits up to 1.5 seconds but is skipped on
        // the worker itself, which would wait on itself.
        if (current != null && Thread.currentThread() != current) {
            try { current.join(1500); }
            catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        }
        // With no worker there is no receive loop to close the sink, so it is closed here.
        if (current == null) sink.close();
    }

    static final class PcmPacket {
        final int sequence;
        final long timestamp;
        final byte[] pcmLittleEndian;

        PcmPacket(int sequence, long timestamp, byte[] pcm) {
            this.sequence = sequence;
            this.timestamp = timestamp;
            this.pcmLittleEndian = pcm;
        }
    }
}
