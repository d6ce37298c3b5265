/*
 * Keeps a mapping from the host's nanosecond clock to a remote peer's network time in
 * microseconds, built from NTP-style 32-byte query and reply exchanges. bind fixes the peer once,
 * and query builds a request and remembers its origin. reply checks the matching response, derives
 * the round trip and both midpoints, and accepts or rejects the sample against the current mapping
 * and rate. Once two samples are accepted and the last is at most 12 s old, networkUsAt and
 * hostNsAt convert between the two timelines. Every failure is an IOException whose message starts
 * with ntp_, and close wipes the state.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.net.InetAddress;

final class AirPlayNtpClock implements AutoCloseable {
    /**
     * This is the number of seconds between the NTP and Unix epochs; networkUs subtracts it, so
     * network time counts microseconds since 1970.
     */
    static final long EPOCH = 2_208_988_800L;
    static final long REPLY_NS = 1_000_000_000L;
    static final long MAX_RTT_NS = 100_000_000L;
    static final long FRESH_NS = 12_000_000_000L;
    static final long MAX_JUMP_US = 25_000L;
    private InetAddress peer;
    private int port;
    private boolean configured;
    private boolean closed;
    private long t1;
    private long origin;
    private long diagT4;
    private long diagRx;
    private long diagTx;
    private long diagEchoOrigin;
    private boolean diagOriginMatched;
    private long rttNs;
    private long previousRtt;
    private long sampleHost;
    private long sampleNetUs;
    private long previousHost;
    private long previousNetUs;
    private boolean mapped;
    private boolean pending;
    private int samples;
    /**
     * Network microseconds per host microsecond; once measured, it is kept within 0.9995 to
     * 1.0005.
     */
    private double networkPerHost = 1.0;
    private long accepted;
    private long rejected;
    private String lastReason = "initial";

    synchronized void bind(InetAddress host, int udp) throws IOException {
        open();
        // Binding happens once per instance; a second call or a port outside 0-65535 fails.
        if (configured || host == null || udp < 0 || udp > 65_535) throw error("binding");
        peer = host;
        port = udp;
        configured = true;
    }

    synchronized byte[] query(long hostNs) throws IOException {
        open();
        if (!configured || port == 0) throw error("peer_missing");
        long value = wireTime(hostNs);
        // Bumping a repeated value keeps two queries made in the same nanosecond from sharing an
        // origin, so a late reply to the earlier one cannot match.
        if (value == origin) value++;
        t1 = hostNs;
        origin = value;
        pending = true;
        byte[] packet = new byte[32];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) 0xd2;
        packet[3] = 7;
        // The origin goes in the transmit slot at offset 24; a valid reply echoes it at offset 8,
        // with its receive and transmit times at offsets 16 and 24.
        put64(packet, 24, value);
        return packet;
    }

    synchronized void reply(byte[] packet, InetAddress source, int udp, long t4)
            throws IOException {
        open();
        diagT4 = t4;
        // Diagnostics are cleared first, so metadata describes only this reply, however far it
        // gets.
        diagEchoOrigin = diagTx = diagRx = 0L;
        diagOriginMatched = false;
        if (!configured || port == 0 || !peer.equals(source) || udp != port) throw error("peer");
        if (packet == null || packet.length != 32 || packet[0] != (byte) 0x80 ||
                packet[1] != (byte) 0xd3 || packet[2] != 0 || packet[3] != 7 ||
                packet[4] != 0 || packet[5] != 0 || packet[6] != 0 || packet[7] != 0) {
            throw error("shape");
        }
        long replyOrigin = diagEchoOrigin = get64(packet, 8);
        if (!pending || replyOrigin != origin) throw error("origin");
        diagOriginMatched = true;
        // The reply must arrive within one second of the query, measured on the host clock.
        if (t4 < t1 || t4 - t1 > REPLY_NS) throw error("expired");
        long rxUs = networkUs(get64(packet, 16));
        long txUs = networkUs(get64(packet, 24));
        diagRx = rxUs;
        diagTx = txUs;
        if (txUs < rxUs || txUs - rxUs > 1_000_000L) throw error("remote_order");
        // The round trip leaves out the peer's hold time. For example, t1 0, t4 40 ms, receive
        // 1,000,000 µs and transmit 1,010,000 µs give 30 ms, a host midpoint of 20 ms and a
        // network midpoint of 1,005,000 µs.
        long rtt = t4 - t1 - (txUs - rxUs) * 1_000L;
        if (rtt < 0L) throw error("negative_rtt");
        if (rtt > MAX_RTT_NS) throw error("high_rtt");
        long host = t1 + (t4 - t1) / 2L;
        long net = rxUs + (txUs - rxUs) / 2L;
        double rate = networkPerHost;
        // A sample more than 12 s after the last one counts as a refinement and gets a wider
        // tolerance.
        boolean refinement = mapped && host - sampleHost > FRESH_NS;
        boolean reanchor = false;
        if (mapped) {
            if (host <= sampleHost) throw error("sample_order");
            if (net <= sampleNetUs) throw error("sample_order");
            long predicted = sampleNetUs +
                    (long) Math.floor((host - sampleHost) / 1_000.0 * rate);
            // The tolerance in microseconds is 25 ms plus, for refinements, 500 ppm of the gap;
            // for example, 20 s elapsed allows 35,000 µs.
            long error = MAX_JUMP_US + (refinement ? (host - sampleHost) / 2_000_000L : 0L);
            if (host - sampleHost > 86_400_000_000_000L) throw error("jump");
            long offset = Math.abs(net - predicted);
            if (offset > error) {
                // while warming up, a sample with a tighter round trip may move the mapping
                long bound = (rttNs + rtt + 1_999L) / 2_000L;
                // Reanchoring is allowed only before the second sample, for a shorter round trip
                // and an offset within that bound.
                if (refinement || samples >= 2 || rtt >= rttNs || offset > bound) throw error("jump");
                reanchor = true;
            }
            // The rate is measured only over at least 6 s since the previous anchor. For example,
            // a network advance of 10,002,000 µs in 10 s reads 1.0002. That reading is kept if it
            // lies within the mean round trip over the elapsed time plus 500 ppm, and is then
            // clamped.
            if (!refinement && !reanchor && host - previousHost >= 6_000_000_000L) {
                double elapsed = host - previousHost;
                double reading = (net - previousNetUs) * 1_000.0 / elapsed;
                double rounding = (previousRtt + rtt) / 2.0 / elapsed;
                if (Math.abs(reading - 1.0) > rounding + 0.0005) throw error("drift");
                rate = Math.max(0.9995, Math.min(1.0005, reading));
            }
        }
        // The rate anchor moves only on the first sample, a refinement, a reanchor, or after 6 s,
        // so each rate reading spans at least that long.
        if (!mapped || refinement || reanchor || host - previousHost >= 6_000_000_000L) {
            previousHost = host;
            previousNetUs = net;
            previousRtt = rtt;
        }
        sampleHost = host;
        sampleNetUs = net;
        rttNs = rtt;
        networkPerHost = rate;
        mapped = true;
        pending = false;
        // A refinement or reanchor restarts the count at one, so conversions wait for one more
        // accepted sample.
        if (refinement || reanchor) samples = 0;
        if (samples < 2) samples++;
        accepted++;
        lastReason = "accepted";
    }

    synchronized boolean ready(long now) {
        // Readiness also requires now to lie at or after the last sample.
        return !closed && mapped && samples >= 2 && now >= sampleHost &&
                now - sampleHost <= FRESH_NS;
    }

    synchronized long networkUsAt(long t1Local) throws IOException {
        return networkUsAt(t1Local, t1Local);
    }

    synchronized long networkUsAt(long hostNs, long now) throws IOException {
        open();
        // Only host times within one second either side of now are converted.
        if (!ready(now) || hostNs > now + REPLY_NS || hostNs < now - REPLY_NS) {
            throw error("not_ready");
        }
        return sampleNetUs + (long) Math.floor((hostNs - sampleHost) / 1_000.0 * networkPerHost);
    }

    synchronized long hostNsAt(long networkUs, long now) throws IOException {
        open();
        if (!ready(now)) throw error("not_ready");
        long delta = networkUs - sampleNetUs;
        if (delta > 86_400_000_000L || delta < -86_400_000_000L) throw error("window");
        // This inverts networkUsAt; the delta is capped at one day, and addExact throws
        // ArithmeticException if the sum overflows.
        return Math.addExact(sampleHost, (long) Math.floor(delta * 1_000.0 / networkPerHost));
    }

    synchronized void rejected(IOException error) {
        rejected++;
        lastReason = error.getMessage();
    }

    synchronized String metadata() {
        // Unsigned strings are used because NTP seconds above 2^31 make these longs negative when
        // read as signed values.
        return "peer=" + (peer == null ? "absent" : peer.getHostAddress()) + " port=" + port +
                " t1_ns=" + t1 + " t4_ns=" + diagT4 + " t2_us=" + diagRx +
                " t3_us=" + diagTx + " query_origin_u64=" + Long.toUnsignedString(origin) +
                " reply_origin_u64=" + Long.toUnsignedString(diagEchoOrigin) +
                " origin_matched=" + diagOriginMatched + " reason=" + lastReason +
                " accepted=" + accepted + " rejected=" + rejected;
    }

    synchronized String summary() {
        return "accepted=" + accepted + " rejected=" + rejected +
                " last_reason=" + lastReason + " rtt_us=" + rttNs / 1_000L;
    }

    synchronized long rttNs() {
        return rttNs;
    }

    static long networkUs(long ntp) throws IOException {
        // For example, a top word of EPOCH + 1 with fraction 0x80000000 gives 1,500,000 µs; times
        // before 1970 are rejected.
        long seconds = (ntp >>> 32) - EPOCH;
        if (seconds < 0L) throw error("era");
        return seconds * 1_000_000L + ((ntp & 0xffff_ffffL) * 1_000_000L >>> 32);
    }

    static long wireTime(long hostNs) {
        // This inverts networkUs: 1,500,000,000 ns becomes seconds EPOCH + 1 with fraction
        // 0x80000000. floorDiv and floorMod keep the fraction nonnegative for negative input.
        long seconds = Math.floorDiv(hostNs, 1_000_000_000L);
        long fraction = Math.floorMod(hostNs, 1_000_000_000L);
        return ((seconds + EPOCH) << 32) | ((fraction * 4_294_967_296L) / 1_000_000_000L);
    }

    static long get64(byte[] data, int offset) {
        long value = 0L;
        // Big-endian, matching the byte order put64 writes.
        for (int i = 0; i < 8; i++) value = value << 8 | data[offset + i] & 0xffL;
        return value;
    }

    static void put64(byte[] data, int offset, long value) {
        for (int i = 7; i >= 0; i--) {
            data[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    private void open() throws IOException {
        if (closed) throw error("closed");
    }

    private static IOException error(String reason) {
        return new IOException("ntp_" + reason);
    }

    @Override
    public synchronized void close() {
        closed = true;
        peer = null;
        port = 0;
        // configured stays set, so a closed clock cannot be bound again; open rejects the other
        // checked entry points.
        t1 = origin = rttNs = previousRtt = previousHost = previousNetUs = 0L;
        sampleHost = sampleNetUs = 0L;
        mapped = pending = diagOriginMatched = false;
        samples = 0;
        networkPerHost = 1.0;
        diagRx = diagTx = diagT4 = diagEchoOrigin = 0L;
        accepted = rejected = 0L;
        lastReason = "closed";
    }
}
