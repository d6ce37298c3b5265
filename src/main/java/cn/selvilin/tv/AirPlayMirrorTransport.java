/*
 * Runs the network side of one screen-mirroring session once the control connection is up. Two
 * setup calls bind the listening sockets, and a daemon thread serves each one. The first setup
 * binds a UDP timing socket and an event TCP listener and starts their loops. The second, valid
 * only after the first, binds the data listener, whose loop decodes frames and hands them to the
 * Listener. A watch thread started by the constructor ends the session on timeouts or a closed
 * control socket. Every path ends in retire, which closes every endpoint once under the shared
 * lock, frees a process-wide slot and reports the reason.
 */
package cn.selvilin.tv;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Owns the event and data TCP endpoints and the UDP timing socket of one mirroring session.
 * Any failure closes all of them.
 */
final class AirPlayMirrorTransport implements AutoCloseable {
    /**
     * Timeouts in milliseconds. Each has a floor of 100 and its own ceiling: 60 s for connect, 120
     * s for idle and 30 s per frame.
     */
    static final class Options {
        final int connectTimeoutMs, idleTimeoutMs, frameTimeoutMs;

        Options(int connectTimeoutMs, int idleTimeoutMs, int frameTimeoutMs) {
            if (connectTimeoutMs < 100 || idleTimeoutMs < 100 || frameTimeoutMs < 100
                    || connectTimeoutMs > 60_000 || idleTimeoutMs > 120_000
                    || frameTimeoutMs > 30_000) {
                throw new IllegalArgumentException("bounded timeouts required");
            }
            this.connectTimeoutMs = connectTimeoutMs;
            this.idleTimeoutMs = idleTimeoutMs;
            this.frameTimeoutMs = frameTimeoutMs;
        }

        /**
         * Allows 10 s to start streaming after the first setup, 15 s without activity, and 5 s to
         * finish one media frame.
         */
        static Options defaults() { return new Options(10_000, 15_000, 5_000); }
    }

    /**
     * Callbacks run on the transport's own threads: packet callbacks on the data thread, event
     * callbacks on the event thread, timing callbacks on the timing thread, and onClosed on
     * whichever thread retires the session. An exception from onMirrorPacket or an event callback
     * ends the session. With the default onEventData, any incoming event data ends it.
     */
    interface Listener {
        void onMirrorPacket(long streamConnectionId, byte[] header, byte[] payload) throws IOException;

        default void onClosed(String reason) {}

        default void onEventConnected() {}

        default void onEventData(byte[] data) throws IOException {
            throw new IOException("event_protocol_unsupported");
        }

        default void onEventEof() throws IOException {}

        default boolean tracePackets() { return false; }
        default void onPacketRead(long monotonicNs) {}

        default void onTimingSample(boolean valid, long rttNs) {}

        default void onTimingWire(int bytes, int header, boolean bound) {}
    }

    /**
     * Supplies the listening sockets, each bound to the control connection's local address. The
     * loops rely on these sockets having a short timeout so they can notice closing.
     */
    interface Binder {
        ServerSocket tcp(InetAddress address) throws IOException;

        DatagramSocket udp(InetAddress address) throws IOException;
    }

    /**
     * Binds each socket to an ephemeral port with a 100 ms timeout, so accept and receive return
     * often enough for the loops to poll the closed flag. If a setup step fails, the socket is
     * closed before the error is rethrown.
     */
    static final Binder SYSTEM_BINDER = new Binder() {
        public ServerSocket tcp(InetAddress address) throws IOException {
            ServerSocket socket = new ServerSocket();
            try {
                socket.setReuseAddress(true);
                // The listener keeps a backlog of 2, and acceptPeer closes it after the first
                // connection from the peer host.
                socket.bind(new InetSocketAddress(address, 0), 2);
                socket.setSoTimeout(100);
                return socket;
            } catch (IOException e) { socket.close(); throw e; }
        }

        public DatagramSocket udp(InetAddress address) throws IOException {
            DatagramSocket socket = new DatagramSocket(null);
            try {
                socket.bind(new InetSocketAddress(address, 0));
                socket.setSoTimeout(100);
                return socket;
            } catch (IOException e) { socket.close(); throw e; }
        }
    };

    /**
     * A setup failure that carries a numeric status for the caller; setup retires the whole
     * transport before rethrowing it.
     */
    static final class SetupException extends IOException {
        final int status;

        SetupException(int status, String reason) { super(reason); this.status = status; }
    }

    /**
     * MAX_REJECTIONS bounds the connections from other hosts per listener. MAX_EVENT_BYTES caps
     * both total event bytes received and total event bytes written over the session's life.
     * EVENT_CHUNK is the event read buffer size.
     */
    private static final int MAX_REJECTIONS = 8, MAX_EVENT_BYTES = 64 * 1024, EVENT_CHUNK = 4096;
    /**
     * Shared by all instances, so at most two transports are open at once. A permit is taken in
     * the constructor and given back exactly once, in retire.
     */
    private static final Semaphore CAPACITY = new Semaphore(2);

    private final Socket control;
    private final Listener listener;
    private final Options options;
    private final Binder binder;
    private final InetAddress local, peer;
    /**
     * Guards stage, the socket fields, streamId, timingClock and the closed transition, so setup,
     * accept and retire never interleave.
     */
    private final Object lock = new Object();
    private final long startNs = System.nanoTime();
    /**
     * Nanosecond stamps and counters read without the lock by the watch thread and the getters;
     * each counter is written by a single loop thread. eventWriteDeadline is 0 while no event
     * write is in progress.
     */
    private volatile long lastActivityNs = startNs, packetCount, payloadBytes, eventBytes,
            setupNs, eventWriteDeadline, timingReplyCount;
    private volatile boolean streaming;
    private ServerSocket dataServer, eventServer;
    private Socket dataSocket, eventSocket;
    private DatagramSocket timing;
    /**
     * stage is 0 before any setup, 1 after the timing and event setup, and 2 after the stream
     * setup. The ports stay 0 until bound.
     */
    private int stage, dataPort, eventPort, timingPort, eventWritten;
    /**
     * A timingPeerPort of 0 means the peer announced no timing port: no queries are sent, and
     * datagrams from any port on the peer host are accepted.
     */
    private int timingPeerPort; private long streamId;
    private volatile boolean closed;
    private String closeReason; private AirPlayNtpClock timingClock;

    AirPlayMirrorTransport(Socket control, Listener listener) throws IOException {
        this(control, listener, Options.defaults(), SYSTEM_BINDER);
    }

    /**
     * Allowed only before the first setup, because that setup binds the clock to the peer's timing
     * port and the timing thread reads the field afterwards.
     */
    void attachTimingClock(AirPlayNtpClock clock) {
        synchronized (lock) {
            if (stage != 0 || closed) throw new IllegalStateException("timing_state");
            timingClock = clock;
        }
    }

    /**
     * Uses the control socket's local address for every bind and its remote address as the only
     * accepted peer; wildcard addresses and a multicast peer are refused. The capacity permit is
     * taken after all checks that can throw. The watch thread starts at once, so even an instance
     * that never gets a setup ends on the idle timeout.
     */
    AirPlayMirrorTransport(Socket control, Listener listener, Options options, Binder binder)
            throws IOException {
        if (control == null || !control.isConnected() || control.isClosed() || listener == null
                || options == null || binder == null) throw new IOException("transport_control_required");
        this.control = control; this.listener = listener; this.options = options; this.binder = binder;
        local = control.getLocalAddress(); peer = control.getInetAddress();
        if (local.isAnyLocalAddress() || peer.isAnyLocalAddress() || peer.isMulticastAddress()) {
            throw new IOException("transport_address");
        }
        if (!CAPACITY.tryAcquire()) throw new IOException("transport_capacity");
        thread("airplay-transport-watch", this::watch);
    }

    /**
     * Handles the two setup requests in order. A body without streams is the first setup and moves
     * stage from 0 to 1; a body with exactly one stream dictionary is the second and moves stage
     * from 1 to 2. Returns the encoded reply naming the bound ports. Any failure, including a
     * rejected request, retires the whole transport, and the decoded plist is wiped on every path.
     */
    byte[] setup(byte[] body) throws IOException {
        Object root = null;
        try {
            if (body == null) throw new SetupException(400, "setup_plist");
            try { root = LelinkPlist.parseAirPlay(body); }
            catch (Exception e) { throw new SetupException(400, "setup_plist"); }
            if (!(root instanceof Map<?, ?>)) throw new SetupException(400, "setup_dictionary");
            Map<?, ?> value = (Map<?, ?>) root;
            synchronized (lock) {
                if (closed) throw new SetupException(454, "setup_closed");
                // The stream setup needs stage 1, so a repeated stream setup, or one sent before
                // the timing setup, fails with 455.
                if (value.containsKey("streams")) {
                    if (stage != 1) throw new SetupException(455, "setup_stream_state");
                    Object streamsValue = value.get("streams");
                    if (!(streamsValue instanceof List<?>)
                            || ((List<?>) streamsValue).size() != 1
                            || !(((List<?>) streamsValue).get(0) instanceof Map<?, ?>)) {
                        throw new SetupException(400, "setup_stream_count");
                    }
                    Map<?, ?> stream = (Map<?, ?>) ((List<?>) streamsValue).get(0);
                    Object type = stream.get("type"), id = stream.get("streamConnectionID");
                    if (!(type instanceof Long)) throw new SetupException(400, "setup_stream_type");
                    // Only stream type 110 is accepted; type 96 gets its own reason string so the
                    // two failures can be told apart.
                    if ((Long) type != 110) {
                        throw new SetupException(461, (Long) type == 96
                                ? "setup_audio_unsupported" : "setup_stream_unsupported");
                    }
                    if (!(id instanceof Long)) throw new SetupException(400, "setup_stream_id");
                    // The data listener is bound while holding the lock, and stage moves to 2 only
                    // after the reply is encoded. If encoding fails, no data thread is running and
                    // retire closes the listener.
                    streamId = (Long) id; dataServer = binder.tcp(local); dataPort = dataServer.getLocalPort();
                    if (dataPort <= 0) throw new IOException("transport_bind");
                    byte[] reply = AirPlaySetupReply.encode(LelinkPlist.map("streams", Collections.singletonList(
                            LelinkPlist.map("type", 110, "dataPort", dataPort))));
                    stage = 2; touch();
                    thread("airplay-mirror-data", this::dataLoop);
                    return reply;
                }
                // A body without streams after the first setup counts as a duplicate.
                if (stage != 0) throw new SetupException(455, "setup_duplicate_stage1");
                Object protocol = value.get("timingProtocol");
                if (protocol != null && !"NTP".equals(protocol)) {
                    throw new SetupException(461, "setup_timing_unsupported");
                }
                // timingPort must be a Long from 0 to 65535 when present; 0 or absence leaves the
                // peer port unknown.
                Object requestedTimingPort = value.get("timingPort");
                if (requestedTimingPort != null
                        && (!(requestedTimingPort instanceof Long)
                                || (Long) requestedTimingPort < 0
                                || (Long) requestedTimingPort > 0xFFFF)) {
                    throw new SetupException(400, "setup_timing_port");
                }
                timingPeerPort = requestedTimingPort == null
                        ? 0 : ((Long) requestedTimingPort).intValue();
                // The clock learns the peer's timing address before the timing thread starts and
                // can send queries.
                if (timingClock != null) timingClock.bind(peer, timingPeerPort);
                timing = binder.udp(local); timingPort = timing.getLocalPort(); eventServer = binder.tcp(local);
                eventPort = eventServer.getLocalPort();
                if (timingPort <= 0 || eventPort <= 0) throw new IOException("transport_bind");
                byte[] reply = AirPlaySetupReply.encode(LelinkPlist.map(
                        "timingPort", timingPort, "eventPort", eventPort));
                // setupNs starts the connect timeout, which the watch thread enforces until
                // streaming begins.
                stage = 1; setupNs = System.nanoTime(); touch();
                thread("airplay-timing", this::timingLoop);
                thread("airplay-event", this::eventLoop);
                return reply;
            }
        } catch (IOException e) {
            // A rejection keeps its own reason as the close reason; any other I/O error is
            // recorded as setup_bind_failed.
            retire(e instanceof SetupException ? e.getMessage() : "setup_bind_failed");
            throw e;
        } catch (RuntimeException e) {
            retire("setup_error");
            throw new IOException("setup_error", e);
        } finally { wipeData(root); }
    }

    /**
     * Recurses through the maps and lists of the decoded plist and zeroes every byte array it
     * finds; other values are left as they are.
     */
    private static void wipeData(Object value) {
        if (value instanceof byte[]) {
            // Zero every byte array nested in the decoded request.
            Arrays.fill((byte[]) value, (byte) 0);
        } else if (value instanceof Map<?, ?>) {
            for (Object nested : ((Map<?, ?>) value).values()) wipeData(nested);
        } else if (value instanceof List<?>) {
            for (Object nested : (List<?>) value) wipeData(nested);
        }
    }

    /** Marks the session as streaming and refreshes the idle timer. */
    void authenticatedMediaActivity() {
        if (!closed) { streaming = true; touch(); }
    }

    /** Refreshes the idle timer. */
    void controlActivity() { if (!closed) touch(); }

    void controlClosed() { retire("control_closed"); }
    void teardown() { retire("teardown"); }
    void eventClosed() { retire("event_end"); }
    boolean isClosed() { return closed; }
    String closeReason() { synchronized (lock) { return closeReason; } }
    long packetCount() { return packetCount; }
    long payloadBytes() { return payloadBytes; }
    long timingReplyCount() { return timingReplyCount; }

    /**
     * Sends one event message on the event socket. The locked part only checks and reserves: total
     * writes are capped at 64 KiB, and a nonzero eventWriteDeadline means another write is still
     * running, so writes never overlap. For example, with 60,000 bytes already written, a
     * 5,000-byte value fails because only 5,536 remain. The write runs outside the lock; past 3 s
     * the watch thread retires the session, which closes the socket.
     */
    void writeEvent(byte[] value) throws IOException {
        final Socket socket;
        synchronized (lock) {
            if (closed || eventSocket == null || eventSocket.isClosed()) {
                throw new IOException("event_not_connected");
            }
            if (value == null || value.length == 0
                    || value.length > MAX_EVENT_BYTES - eventWritten || eventWriteDeadline != 0) {
                throw new IOException("event_write_limit");
            }
            socket = eventSocket; eventWritten += value.length;
            eventWriteDeadline = System.nanoTime() + 3_000_000_000L;
        }
        // Writes a copy and zeroes it afterwards. The deadline is cleared on every exit, so the
        // next write is allowed.
        byte[] copy = value.clone();
        try { socket.getOutputStream().write(copy); socket.getOutputStream().flush(); touch(); }
        catch (IOException e) { retire("event_write_end"); throw e; }
        finally { Arrays.fill(copy, (byte) 0); eventWriteDeadline = 0; }
    }

    /**
     * Counts the listeners and sockets still open. After retire it is 0, and once the data
     * connection is accepted the data listener no longer counts.
     */
    int openEndpointCount() {
        synchronized (lock) {
            int count = 0;
            if (eventServer != null && !eventServer.isClosed()) count++;
            if (dataServer != null && !dataServer.isClosed()) count++;
            if (eventSocket != null && !eventSocket.isClosed()) count++;
            if (dataSocket != null && !dataSocket.isClosed()) count++;
            if (timing != null && !timing.isClosed()) count++;
            return count;
        }
    }

    private void touch() { lastActivityNs = System.nanoTime(); }

    private static void thread(String name, Runnable work) {
        Thread t = new Thread(work, name); t.setDaemon(true); t.start();
    }

    /**
     * Converts the time since construction to 32.32 fixed point, with seconds in the high word and
     * the fraction in the low. For 1.5 s elapsed, sec is 1, and 500,000,000 shifted left 32 then
     * divided by 1e9 gives 0x80000000, so the result is 0x0000000180000000. The shifted remainder
     * stays below 2^62, so it cannot overflow.
     */
    private long nowNtp() {
        long nanos = Math.max(0, System.nanoTime() - startNs);
        long sec = nanos / 1_000_000_000L, frac = (nanos % 1_000_000_000L) << 32;
        return (sec << 32) | (frac / 1_000_000_000L);
    }

    /**
     * Polls every 50 ms and retires with the first reason that applies, checked in this order:
     * event write overrun, control socket closed, no streaming within connectTimeoutMs of the
     * first setup, then no activity within idleTimeoutMs. An interrupt also retires, and the loop
     * then ends because closed is set.
     */
    private void watch() {
        while (!closed) {
            long now = System.nanoTime();
            if (eventWriteDeadline != 0 && now > eventWriteDeadline) { retire("event_write_timeout"); break; }
            if (control.isClosed() || control.isInputShutdown()) { retire("control_closed"); break; }
            if (setupNs != 0 && !streaming && now - setupNs > options.connectTimeoutMs * 1_000_000L) {
                retire("connect_timeout"); break;
            }
            if (now - lastActivityNs <= options.idleTimeoutMs * 1_000_000L) {
                try { Thread.sleep(50); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); retire("interrupted");
                }
                continue;
            }
            retire("idle_timeout"); break;
        }
    }

    /**
     * Waits for a single connection from the control peer's host. Accept timeouts just re-check
     * closed. Connections from any other address are closed and counted, and the eighth one fails
     * the call. The accepted socket gets a 100 ms read timeout for polling, and the listener is
     * closed so no second connection is taken.
     */
    private Socket acceptPeer(ServerSocket server, boolean data) throws IOException {
        int rejected = 0;
        while (!closed) {
            Socket accepted;
            try { accepted = server.accept(); } catch (SocketTimeoutException e) { continue; }
            if (!peer.equals(accepted.getInetAddress())) {
                accepted.close(); if (++rejected >= MAX_REJECTIONS) throw new IOException("peer_rejection_limit");
                continue;
            }
            accepted.setSoTimeout(100); accepted.setTcpNoDelay(true);
            // Re-checked under the lock because retire may have run while accept was waiting;
            // without it the new socket would escape retire's cleanup.
            synchronized (lock) {
                if (closed) { accepted.close(); throw new IOException("closed"); }
                // A data connection by itself counts as streaming, which stops the connect
                // timeout.
                if (data) { dataSocket = accepted; streaming = true; } else { eventSocket = accepted; }
                server.close(); touch(); return accepted;
            }
        }
        throw new IOException("closed");
    }

    /**
     * Reads frames until closed and passes each one to the listener with streamId read under the
     * lock; retire sets that id to 0. Counters and activity advance only while the session is
     * still open. End of stream, a frame deadline and any other error each close the session with
     * their own reason.
     */
    private void dataLoop() {
        try {
            Socket socket = acceptPeer(dataServer, true);
            while (!closed) {
                // A fresh DeadlineInput for each frame restarts the frame deadline for every
                // packet.
                try (AirPlayMirrorFraming.Packet packet = AirPlayMirrorFraming.readPacket(
                        new DeadlineInput(socket.getInputStream(), options.frameTimeoutMs))) {
                    // Timestamp as soon as a complete frame has been read.
                    if (listener.tracePackets()) listener.onPacketRead(System.nanoTime());
                    final long id;
                    synchronized (lock) { if (closed) break; id = streamId; }
                    listener.onMirrorPacket(id, packet.header, packet.payload);
                    if (!closed) { packetCount++; payloadBytes += packet.payload.length; touch(); }
                }
            }
        } catch (AirPlayMirrorFraming.StreamEnd e) { retire("media_eof"); }
        catch (SocketTimeoutException e) { retire("media_timeout"); }
        catch (IOException | RuntimeException e) { retire("media_end"); }
    }

    /**
     * Accepts the event connection, then passes each read chunk to the listener as an exact-length
     * copy. Read timeouts just poll closed. Total event input is capped at 64 KiB: with 63,000
     * bytes already taken, a 4,096-byte read fails. End of stream calls onEventEof and then ends
     * the session with event_end, as does any error.
     */
    private void eventLoop() {
        byte[] buffer = new byte[EVENT_CHUNK];
        try {
            Socket socket = acceptPeer(eventServer, false); listener.onEventConnected();
            InputStream input = socket.getInputStream();
            while (!closed) {
                int read;
                try { read = input.read(buffer); } catch (SocketTimeoutException e) { continue; }
                if (read < 0) { listener.onEventEof(); throw new IOException("event_eof"); }
                if (eventBytes + read > MAX_EVENT_BYTES) throw new IOException("event_limit");
                byte[] chunk = Arrays.copyOf(buffer, read);
                // Both the chunk and the buffer are zeroed after each chunk, whether or not the
                // listener threw.
                try {
                    if (closed) break;
                    listener.onEventData(chunk); eventBytes += read; touch();
                } finally { Arrays.fill(chunk, (byte) 0); Arrays.fill(buffer, (byte) 0); }
            }
        } catch (IOException | RuntimeException e) { retire("event_end"); }
        finally { Arrays.fill(buffer, (byte) 0); }
    }

    /**
     * Serves the UDP timing socket. It sends periodic queries when the peer gave a timing port and
     * handles datagrams from the peer. With a clock attached, packets whose second byte is 0xD3 go
     * to the clock as answers to its queries. Other packets are answered through
     * AirPlayTimingPacket.reply with receive and send times; when that gives no reply, the packet
     * is matched against the last query sent. Any I/O or runtime error ends the session with
     * timing_end.
     */
    private void timingLoop() {
        byte[] buffer = new byte[512];
        byte[] pendingClientRequest = null;
        // Queries go out every 250 ms until the clock reports ready, then every three seconds.
        long nextOutboundQueryNs = 0L;
        try {
            while (!closed) {
                try {
                    long nextSend = System.nanoTime();
                    // Queries need a known peer port. Each new query replaces the previous one,
                    // whose bytes are zeroed first.
                    if (timingPeerPort != 0 && nextSend >= nextOutboundQueryNs) {
                        if (pendingClientRequest != null) Arrays.fill(pendingClientRequest, (byte) 0);
                        AirPlayNtpClock clock = timingClock;
                        pendingClientRequest = clock == null
                                ? AirPlayTimingPacket.query(nowNtp())
                                : clock.query(nextSend);
                        timing.send(new DatagramPacket(pendingClientRequest,
                                pendingClientRequest.length, peer, timingPeerPort));
                        AirPlayNtpClock activeClock = timingClock;
                        // Without a clock the interval is always 3 s.
                        nextOutboundQueryNs = nextSend + (activeClock == null || activeClock.ready(nextSend)
                                ? 3_000_000_000L : 250_000_000L);
                    }
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        // With the system binder's 100 ms timeout, a due query goes out at most
                        // about that late, because a timeout loops back to the send check.
                        timing.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    // Only the control peer, and its announced timing port if any, is answered.
                    boolean fromSourceHost = peer.equals(packet.getAddress());
                    boolean accepted = fromSourceHost
                            && (timingPeerPort == 0 || timingPeerPort == packet.getPort());
                    if (timingClock != null) {
                        // With a clock attached, every datagram is reported, rejected ones
                        // included. The header argument is the second byte, or -1 for a packet of
                        // one byte or less.
                        listener.onTimingWire(packet.getLength(),
                                packet.getLength() > 1 ? buffer[1] & 0xFF : -1,
                                accepted && timingPeerPort != 0);
                    }
                    if (!accepted) continue;
                    // The buffer holds 512 bytes, so a longer datagram arrives cut to that length.
                    byte[] request = Arrays.copyOf(buffer, packet.getLength());
                    // t3 is taken right after receipt and used as the receive time in the reply.
                    long t3 = System.nanoTime();
                    byte[] reply = null;
                    boolean malformedRequest = false;
                    try {
                        AirPlayNtpClock clock = timingClock;
                        // 0xD3: a reply to one of our own queries.
                        if (clock != null && request.length >= 2 && (request[1] & 0xFF) == 0xD3) {
                            try {
                                clock.reply(request, packet.getAddress(), packet.getPort(), t3);
                                timingReplyCount++; touch();
                                listener.onTimingSample(true, timingClock.rttNs());
                            } catch (IOException rejected) {
                                timingClock.rejected(rejected);
                                listener.onTimingSample(false, 0);
                            }
                            continue;
                        }
                        // With a clock attached, a 32-byte 0xD2 packet whose first, third or
                        // fourth byte differs from the expected value is dropped without a reply.
                        malformedRequest = clock != null && request.length == 32
                                && (request[1] & 0xFF) == 0xD2
                                && (request[0] != (byte) 0x80 || request[2] != 0 || request[3] != 7);
                        if (malformedRequest) continue;
                        // With a clock, both times use its wire format; without one, they come
                        // from nowNtp.
                        reply = AirPlayTimingPacket.reply(request,
                                clock == null ? nowNtp() : AirPlayNtpClock.wireTime(t3),
                                timingClock == null ? nowNtp() : AirPlayNtpClock.wireTime(System.nanoTime()));
                        if (reply != null) {
                            timing.send(new DatagramPacket(reply, reply.length,
                                    peer, packet.getPort()));
                            timingReplyCount++; touch();
                        } else if (AirPlayTimingPacket.matchesReply(request, pendingClientRequest)) {
                            timingReplyCount++; touch();
                            Arrays.fill(pendingClientRequest, (byte) 0);
                            pendingClientRequest = null;
                        }
                    } finally {
                        Arrays.fill(request, (byte) 0); Arrays.fill(buffer, (byte) 0);
                        if (reply != null) Arrays.fill(reply, (byte) 0);
                    }
                } catch (IOException | RuntimeException e) {
                    retire("timing_end"); break;
                }
            }
        } finally {
            Arrays.fill(buffer, (byte) 0);
            if (pendingClientRequest != null) {
                Arrays.fill(pendingClientRequest, (byte) 0);
            }
        }
    }

    /**
     * Goes through retire like every other close path, so a second call has no effect.
     */
    @Override public void close() { retire("closed"); }

    /**
     * Closes the session exactly once: later calls return at once, so the first reason wins. Every
     * socket is closed under the lock, which unblocks the loops; the stream id is zeroed and the
     * capacity permit is released. onClosed runs after the lock is released, and any runtime
     * exception it throws is swallowed.
     */
    private void retire(String reason) {
        synchronized (lock) {
            if (closed) return;
            closed = true; closeReason = reason;
            closeSocket(dataServer); closeSocket(eventServer); closeSocket(dataSocket); closeSocket(eventSocket);
            if (timing != null) timing.close();
            streamId = 0; CAPACITY.release();
        }
        try { listener.onClosed(reason); } catch (RuntimeException ignored) {}
    }

    private static void closeSocket(Closeable socket) {
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
    }

    /**
     * Wraps the data socket's input for one frame. The deadline arms when the first byte is read;
     * any later read past it throws SocketTimeoutException, which dataLoop reports as
     * media_timeout. With the default 5,000 ms, a frame whose first bytes arrive at time t must
     * finish by t + 5 s, however many poll timeouts occur meanwhile. Before the first byte, this
     * class puts no limit on waiting, which leaves it to the idle timeout.
     */
    private final class DeadlineInput extends FilterInputStream {
        private final long timeoutNs;
        private long deadline;

        DeadlineInput(InputStream input, int timeoutMs) {
            super(input); timeoutNs = timeoutMs * 1_000_000L;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            while (!closed) {
                if (deadline != 0 && System.nanoTime() >= deadline) throw new SocketTimeoutException("frame_deadline");
                try {
                    int read = in.read(b, off, len);
                    if (read > 0 && deadline == 0) deadline = System.nanoTime() + timeoutNs;
                    return read;
                } catch (SocketTimeoutException e) {
                    // A poll timeout alone is not a failure; the frame deadline is checked above.
                }
            }
            throw new IOException("closed");
        }
    }
}
