/*
 * The AirPlay control endpoint: an RTSP/HTTP listener on its own port. Each accepted connection
 * from an address the owner accepts gets its own HAP pairing: GET /info describes the receiver,
 * POST /pair-pin-start shows a PIN on the TV (unless the receiver is busy or no UI can show it),
 * /pair-setup and /pair-verify run AirPlayHapPairing, and a verified connection switches to the
 * encrypted AirPlayHapChannel. There SETUP, RECORD, FLUSH, TEARDOWN, /audioMode and /feedback go
 * to the connection's AirPlayHapMediaProbe, which claims a render target through the factory.
 * FairPlay setup is not implemented: /fp-setup is refused as the LanFplyPolicy names.
 */
package cn.selvilin.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Threads: one daemon accept thread and one daemon thread per connection. The server fields are
 * volatile, and the connection set is concurrent, because setters, close and the connection
 * threads all run on different threads.
 */
final class AirPlayProbeServer implements AutoCloseable {
    /** Limits of the control connections. */
    static final class ControlPolicy {
        final int maxConnections;
        /**
         * Used as the socket read timeout, so a peer that sends nothing for this long makes a read
         * throw, and the connection ends with that exception's message as its reason.
         */
        final int idleTimeoutMs;
        /**
         * Checked against Content-Length before any body byte is read, so an oversized request
         * never makes the server allocate its body.
         */
        final int maxBodyBytes;

        private ControlPolicy(int maxConnections, int idleTimeoutMs, int maxBodyBytes) {
            this.maxConnections = maxConnections; this.idleTimeoutMs = idleTimeoutMs; this.maxBodyBytes = maxBodyBytes;
        }

        /**
         * Up to 4 live connections, a 2-minute idle timeout (120000 ms) and bodies up to 65536
         * bytes (64 * 1024).
         */
        static ControlPolicy production() { return new ControlPolicy(4, 120_000, 64 * 1024); }
    }

    /**
     * What a LAN sender's FairPlay setup gets. PERSISTENT_HAP_COMPAT: refused, so that senders
     * pair with HAP (persistent pairing) instead.
     */
    enum LanFplyPolicy { PERSISTENT_HAP_COMPAT }

    /**
     * Created unbound so that the constructor can set address reuse before it binds.
     */
    private final ServerSocket server = new ServerSocket();
    private final InetAddress bind;
    private final Predicate<InetAddress> accepts;
    private final Consumer<String> log;
    private final Consumer<String> events;
    private final ControlPolicy policy;
    private final SecureRandom random = new SecureRandom();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private volatile String receiverName = "TV";
    /**
     * Each Connection reads trust and authorizer once, when it is accepted, so
     * setPersistentPairing only affects connections accepted afterwards.
     */
    private volatile AirPlayHapTrustStore trust;
    private volatile AirPlayHapPersistent.Authorizer authorizer;
    private volatile LanFplyPolicy fplyPolicy = LanFplyPolicy.PERSISTENT_HAP_COMPAT;
    /**
     * The defaults allow a PIN to start until the owner installs its own suppliers.
     */
    private volatile BooleanSupplier pinStartBusy = () -> false;
    private volatile BooleanSupplier pinUiAvailable = () -> true;
    private volatile AirPlayHapRenderTarget.Factory renderFactory;
    /** The connection that holds control: the last one that verified. */
    private volatile Connection control;
    private volatile boolean closed;

    /** events, when null, goes to log. */
    AirPlayProbeServer(InetAddress bind, int port, Predicate<InetAddress> accepts, Consumer<String> log,
                       Consumer<String> events, ControlPolicy policy) throws IOException {
        this.bind = bind; this.accepts = accepts; this.log = log;
        this.events = events != null ? events : log;
        this.policy = policy;
        server.setReuseAddress(true);
        // Binds with a backlog of 8 pending connections; a null bind address binds every local
        // interface.
        server.bind(new InetSocketAddress(bind, port), 8);
    }

    void setReceiverName(String name) { receiverName = name; }
    void setPersistentPairing(AirPlayHapTrustStore trust, AirPlayHapPersistent.Authorizer authorizer) {
        this.trust = trust; this.authorizer = authorizer;
    }
    void setLanFplyPolicy(LanFplyPolicy value) { fplyPolicy = value; }
    void setPinStartBusy(BooleanSupplier busy) { pinStartBusy = busy; }
    void setPinUiAvailable(BooleanSupplier available) { pinUiAvailable = available; }
    void setRenderFactory(AirPlayHapRenderTarget.Factory factory) { renderFactory = factory; }

    String receiverName() { return receiverName; }
    int port() { return server.getLocalPort(); }
    boolean isClosed() { return closed; }
    /** On a LAN address rather than loopback or every interface. */
    boolean lanMode() { return bind != null && !bind.isLoopbackAddress() && !bind.isAnyLocalAddress(); }

    /**
     * These identity accessors read the trust store, so setPersistentPairing must have run before
     * /info is answered.
     */
    String publicKeyHex() { return Proto.hex(trust.identity().generatePublicKey().getEncoded()); }
    String pairingId() { return trust.identifier(); }
    String systemPairingId() { return trust.identifier(); }

    /** A MAC-shaped id from the identity key, stable with the trust store. */
    String deviceId() {
        byte[] key = trust.identity().generatePublicKey().getEncoded();
        StringBuilder id = new StringBuilder();
        // Takes the first six bytes of the Ed25519 public key as upper-case hex pairs joined by
        // colons; for example, bytes 0x1a 0x2b 0x3c 0x4d 0x5e 0x6f give "1A:2B:3C:4D:5E:6F".
        for (int i = 0; i < 6; i++) id.append(i == 0 ? "" : ":").append(String.format("%02X", key[i] & 0xff));
        return id.toString();
    }

    boolean ownsControl(Socket socket) {
        Connection c = control;
        // Compares socket identity, so a socket counts only while its connection holds control and
        // the server is open.
        return c != null && c.socket == socket && !closed;
    }

    /** Drops every connection whose pairing has not verified (PIN expired, locked or cancelled). */
    void cancelUnverifiedControl() {
        // Closing removes the connection from the same concurrent set; its weakly consistent
        // iterator tolerates that during the loop.
        for (Connection c : connections) if (!c.pairing.verified()) c.close();
    }

    void start() {
        Thread accept = new Thread(() -> {
            while (!closed) {
                Socket socket;
                // server.close() makes accept throw, which is how close ends this loop.
                try { socket = server.accept(); } catch (IOException e) { break; }
                // Only this thread adds to the set, so the size check and the add below cannot
                // race each other; the other threads only remove. A refused socket gets no reply.
                if (!accepts.test(socket.getInetAddress()) || connections.size() >= policy.maxConnections) {
                    log.accept("probe_connection_refused");
                    try { socket.close(); } catch (IOException ignored) { }
                    continue;
                }
                // Builds the pairing here on the accept thread, from the trust and authorizer set
                // at this moment.
                Connection c = new Connection(socket);
                connections.add(c);
                Thread t = new Thread(c::serve, "airplay-control");
                t.setDaemon(true);
                t.start();
            }
        }, "airplay-accept");
        accept.setDaemon(true);
        accept.start();
        // After bind, this reports the real listening port.
        log.accept("probe_listening port=" + port());
    }

    @Override public void close() {
        if (closed) return;
        // The flag is set first, so the accept loop and every serve loop stop at their next check.
        closed = true;
        try { server.close(); } catch (IOException ignored) { }
        // Closing each socket unblocks its serve thread's pending read, which then exits through
        // its own finally.
        for (Connection c : connections) c.close();
    }

    private final class Connection {
        final Socket socket;
        final AirPlayHapPairing pairing;
        /**
         * These streams start as the raw socket streams and are replaced by the encrypted channel
         * once pair-verify succeeds.
         */
        InputStream in;
        OutputStream out;
        /**
         * Created by the first SETUP and reused by every later request on this connection.
         */
        AirPlayHapMediaProbe probe;

        Connection(Socket socket) {
            this.socket = socket;
            pairing = new AirPlayHapPairing(random, trust, authorizer);
        }

        void serve() {
            String reason = "eof";
            try {
                socket.setSoTimeout(policy.idleTimeoutMs);
                in = socket.getInputStream();
                out = socket.getOutputStream();
                String start;
                // Handles requests one after another; blank lines between them are skipped, and a
                // clean end of stream leaves the reason "eof".
                while (!closed && (start = line(in)) != null) {
                    if (start.isEmpty()) continue;
                    Map<String, String> headers = new LinkedHashMap<>();
                    for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                        int colon = h.indexOf(':');
                        // Names are lower-cased for lookup; a line without a colon, or one that
                        // starts with a colon, is ignored, and a repeated header keeps its last
                        // value.
                        if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                    }
                    // A non-numeric length throws NumberFormatException, which the catch below
                    // turns into the close reason.
                    int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                    if (length < 0 || length > policy.maxBodyBytes) throw new IOException("probe_body_length");
                    // readNBytes returns fewer bytes only at end of stream, so a short body means
                    // the peer stopped mid-request.
                    byte[] body = in.readNBytes(length);
                    if (body.length != length) throw new IOException("probe_body_truncated");
                    if (!handle(start.split(" "), headers, body)) { reason = "request_close"; break; }
                }
            } catch (IOException | RuntimeException e) {
                // Uses the exception message as the logged reason, or its class name when it has
                // none.
                reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            } finally {
                log.accept("probe_connection_closed reason=" + reason);
                // Runs on every exit path, so the connection always leaves the set and releases
                // control.
                close();
            }
        }

        /** Answers one request; false ends the connection. */
        private boolean handle(String[] start, Map<String, String> headers, byte[] body) throws IOException {
            // The request line is split on single spaces into method, path and protocol; fewer
            // than three parts ends the connection.
            if (start.length < 3) throw new IOException("probe_request_line");
            String method = start[0], path = start[1], protocol = start[2];
            String cseq = headers.get("cseq");
            boolean verified = pairing.verified();
            // Every request, even an unhandled one, counts as control activity for the probe once
            // SETUP has created it.
            if (probe != null) probe.controlActivity();
            if (method.equals("GET") && path.equals("/info")) {
                // Served without pairing, so a sender can read the identity before it pairs.
                reply(protocol, cseq, 200, "application/x-apple-binary-plist", AirPlaySetupReply.encode(LelinkPlist.map(
                        "name", receiverName, "deviceID", deviceId(), "pk", publicKeyHex(),
                        "pi", pairingId(), "psi", systemPairingId(), "model", "AppleTV3,2",
                        "sourceVersion", "220.68", "statusFlags", 0x44)));
                return true;
            }
            if (method.equals("POST") && path.equals("/pair-pin-start")) {
                // Returns 503 without showing a PIN when the authorizer is not a PIN challenge,
                // the receiver is busy or no UI can show the code.
                if (!(authorizer instanceof AirPlayHapPinChallenge) || pinStartBusy.getAsBoolean()
                        || !pinUiAvailable.getAsBoolean()) {
                    reply(protocol, cseq, 503, null, new byte[0]);
                    return true;
                }
                ((AirPlayHapPinChallenge) authorizer).start();
                reply(protocol, cseq, 200, null, new byte[0]);
                return true;
            }
            if (method.equals("POST") && path.equals("/pair-setup")) {
                // Each pair-setup round trip arrives as a separate request; the pairing object
                // carries the state between them.
                return pairingStep(protocol, cseq, () -> pairing.exchange(body));
            }
            if (method.equals("POST") && path.equals("/pair-verify")) {
                // The verify reply goes out on the plain stream first; only after that are the
                // streams switched, so the sender can read the reply before encryption starts.
                if (!pairingStep(protocol, cseq, () -> pairing.verifyPersistent(body))) return false;
                if (pairing.verified()) {
                    // Wraps the raw socket streams, not the current in and out.
                    AirPlayHapChannel channel = pairing.channel(socket.getInputStream(), socket.getOutputStream());
                    in = channel.input();
                    out = channel.output();
                    control = this;
                    events.accept("probe_control_verified");
                }
                return true;
            }
            if (method.equals("POST") && path.equals("/fp-setup")) {
                // Refused with 501 whether or not the connection has paired.
                log.accept("probe_fply_refused policy=" + fplyPolicy);
                reply(protocol, cseq, 501, null, new byte[0]);
                return true;
            }
            if (!verified) {
                // Anything else before verification gets 470, but the connection stays open, so
                // the sender can still pair.
                reply(protocol, cseq, 470, null, new byte[0]);
                return true;
            }
            switch (method) {
                case "SETUP":
                    if (probe == null) {
                        // Checked before the probe exists, so a refused first offer throws and
                        // ends the connection with no probe created.
                        AirPlayHapMediaProbe.rejectLegacyOffer(body);
                        probe = new AirPlayHapMediaProbe(socket, pairing, events, renderFactory, AirPlayProbeServer.this);
                    }
                    reply(protocol, cseq, 200, "application/x-apple-binary-plist", probe.setup(body));
                    return true;
                // Acknowledged with an empty 200; the probe is not involved.
                case "RECORD": case "GET_PARAMETER": case "SET_PARAMETER": case "SETPEERS": case "SETPEERSX":
                case "SETRATEANCHORTIME": case "OPTIONS":
                    reply(protocol, cseq, 200, null, new byte[0]);
                    return true;
                case "FLUSH": case "FLUSHBUFFERED":
                    // A FLUSH before any SETUP throws probe_no_setup and closes the connection.
                    requireProbe().flush(body, headers.get("rtp-info"));
                    reply(protocol, cseq, 200, null, new byte[0]);
                    return true;
                case "TEARDOWN":
                    AirPlayHapMediaProbe p = requireProbe();
                    // When the teardown ends the whole session, the reply is still sent, and
                    // returning false then closes the connection and its probe; a partial teardown
                    // keeps it open.
                    boolean session = p.prepareTeardown(body);
                    p.teardown(session);
                    reply(protocol, cseq, 200, null, new byte[0]);
                    return !session;
                case "POST":
                    if (path.equals("/audioMode")) requireProbe().audioMode(body, headers.get("content-type"));
                    // Only /audioMode reaches the probe; /feedback and /command are acknowledged,
                    // and any other POST path gets 404.
                    reply(protocol, cseq, path.equals("/audioMode") || path.equals("/feedback") || path.equals("/command") ? 200 : 404, null, new byte[0]);
                    return true;
                default:
                    reply(protocol, cseq, 501, null, new byte[0]);
                    return true;
            }
        }

        private AirPlayHapMediaProbe requireProbe() throws IOException {
            if (probe == null) throw new IOException("probe_no_setup");
            return probe;
        }

        private boolean pairingStep(String protocol, String cseq, PairingCall call) throws IOException {
            byte[] answer;
            // Only an IOException becomes a 470 reply; a RuntimeException propagates to serve and
            // closes the connection without a reply.
            try { answer = call.run(); }
            catch (IOException refused) {
                // A refused pairing step (wrong PIN, expired or locked code) ends the connection.
                events.accept("probe_pairing_refused reason=" + refused.getMessage());
                reply(protocol, cseq, 470, null, new byte[0]);
                return false;
            }
            reply(protocol, cseq, 200, "application/octet-stream", answer);
            return true;
        }

        private void reply(String protocol, String cseq, int status, String type, byte[] body) throws IOException {
            // Echoes the request's protocol token, so RTSP requests get RTSP status lines and HTTP
            // requests get HTTP ones.
            StringBuilder head = new StringBuilder(protocol).append(' ').append(status).append(' ').append(reason(status)).append("\r\n");
            if (cseq != null) head.append("CSeq: ").append(cseq).append("\r\n");
            head.append("Server: AirTunes/220.68\r\n");
            if (type != null) head.append("Content-Type: ").append(type).append("\r\n");
            head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            whole.write(head.toString().getBytes(StandardCharsets.US_ASCII));
            whole.write(body);
            // Head and body go out in one write under this connection's monitor, so two replies on
            // this connection cannot interleave.
            synchronized (this) { out.write(whole.toByteArray()); out.flush(); }
        }

        void close() {
            connections.remove(this);
            // Releases control only if this connection still holds it, so a newer holder is left
            // alone.
            if (control == this) control = null;
            if (probe != null) probe.close();
            pairing.close();
            // Closing the socket also unblocks serve's read when close comes from another thread,
            // and serve then calls close a second time from its finally.
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private interface PairingCall { byte[] run() throws IOException; }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 404: return "Not Found";
            // 470 is the status that tells the sender it must pair first.
            case 470: return "Connection Authorization Required";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            default: return "Error";
        }
    }

    /** One CRLF-terminated line, or null at end of stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            // End of stream before any byte returns null as a clean end; end of stream mid-line is
            // an error.
            if (c < 0) { if (b.size() == 0) return null; throw new IOException("probe_truncated"); }
            // The size is checked before each byte is written, so a line of up to 8193 bytes is
            // accepted, and the next byte throws.
            if (b.size() > 8192) throw new IOException("probe_line_length");
            // Each CR is dropped wherever it appears, so lines ending in a bare LF are read the
            // same way.
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.US_ASCII.name());
    }
}
