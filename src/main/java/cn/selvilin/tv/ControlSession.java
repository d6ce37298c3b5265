/*
 * Runs one TCP control connection with a sender, exchanging newline-terminated JSON objects of at
 * most 4096 characters. runThread reads lines, parses them, and dispatches on "t" through handle,
 * which returns false to end the connection. A sender may probe, then must hello; hello joins the
 * Host's session and sets peerDev. After that, pair (when no valid token was given) and start are
 * accepted, and start needs paired. Outgoing messages go through the synchronized send, so
 * different threads can write safely. Any exit from the read loop reports onControlClosed and
 * closes the socket.
 */
package cn.selvilin.tv;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ControlSession {
    private static final String TAG = "tpy-ctl";

    /**
     * Callbacks into the receiver for pairing, session ownership, media and device identity. The
     * defaults allow casting and answer companion requests with an unsupported result.
     */
    interface Host {
        boolean probeBusy();
        void beginPairingUi(ControlSession session);
        boolean consumePin(ControlSession session, String pin);
        String newToken(String dev);
        long pairLockUntil(String dev);
        void lockPins(String dev);
        boolean joinSession(ControlSession session, String dev, boolean paired);
        void endPairingUi();
        default boolean castAllowed(String dev) { return true; }
        default void peerAuthenticated(String dev, String name,
                boolean appsDirect) {}
        boolean armMedia(ControlSession s, int w, int h, int rate, int ch);
        boolean isActiveSession(ControlSession session);
        void stopMedia(ControlSession s, String reason);
        JSONObject videoCapabilities();
        boolean isPaired(String dev, String token);
        void markBye(ControlSession session);
        void onControlClosed(ControlSession session);
        String deviceDev();
        String deviceName();
        default JSONObject companion(JSONObject command) {
            return Proto.j("t", "appsResult", "v", 1,
                    "ok", false, "err", "unsupported");
        }
        void updateClockOffset(long offsetMs);
    }

    final Host core;
    private final Socket sock;
    private final OutputStream out;
    private final BufferedReader in;
    /**
     * Set by close from any thread. Once set, the read loop stops at its next check and send
     * writes nothing.
     */
    volatile boolean closed;

    /**
     * Stays null until hello is accepted, and pair, start and stop all check it.
     */
    volatile String peerDev;
    volatile String peerName;
    private volatile String peerOs;
    volatile boolean paired;
    private boolean appsDirect;
    /**
     * Refreshed for each non-empty line that is received.
     */
    volatile long lastRxMs = SystemClock.uptimeMillis();
    /**
     * Zero means no ping has been sent yet. Only a pong echoing the latest ping's timestamp
     * updates the clock offset.
     */
    volatile long lastPingSentC = 0L;

    /**
     * Counted per connection, and not reset when a PIN succeeds.
     */
    private long pinFails = 0;

    ControlSession(Host core, Socket sock) throws IOException {
        this.core = core;
        this.sock = sock;
        sock.setTcpNoDelay(true);
        // A silent peer makes a read throw after 15 s. runThread catches that, which ends the
        // session.
        sock.setSoTimeout(15_000);
        this.out = sock.getOutputStream();
        this.in = new BufferedReader(new InputStreamReader(
                sock.getInputStream(), StandardCharsets.UTF_8), 8192);
    }

    /**
     * The finally block runs on every exit (EOF, protocol error, handle returning false, or an
     * exception), so the Host always hears about the close before the socket shuts.
     */
    void runThread() {
        try {
            while (!closed) {
                String line = readBoundedLine();
                if (line == null) return;
                // Blank lines are ignored and do not refresh lastRxMs.
                if (line.isEmpty()) continue;
                if (line.length() > 4096) {
                    Log.w(TAG, "oversized control line " + line.length());
                    sendErr("proto");
                    break;
                }
                lastRxMs = SystemClock.uptimeMillis();
                JSONObject o;
                try { o = new JSONObject(line); }
                catch (Exception e) { sendErr("proto"); break; }
                if (!handle(o)) break;
            }
        } catch (Exception e) {
            Log.i(TAG, "ctl end: " + e);
        } finally {
            core.onControlClosed(this);
            close();
        }
    }

    /**
     * Reads one character at a time and drops every '\r'. A partial line at EOF is still returned,
     * and EOF with nothing read gives null. Growing past 4096 characters throws, which ends the
     * session without an error reply.
     */
    private String readBoundedLine() throws IOException {
        StringBuilder s = new StringBuilder();
        while (true) {
            int c = in.read();
            if (c == -1) return s.length() == 0 ? null : s.toString();
            if (c == '\n') return s.toString();
            if (c != '\r') s.append((char) c);
            if (s.length() > 4096)
                throw new IOException("control line too long");
        }
    }

    private boolean handle(JSONObject o) {
        String t = Proto.str(o, "t", 16);
        long v = Proto.num(o, "v");
        // Every message needs a type of at most 16 characters and v exactly 1. Otherwise the reply
        // is an error and the connection closes.
        if (t == null || v != 1L) { sendErr("proto"); return false; }

        switch (t) {
            case "probe": return handleProbe(o);
            case "hello": return handleHello(o);
            case "pair": return handlePair(o);
            case "start": return handleStart(o);
            case "apps":
                send(core.companion(o));
                return true;
            case "stop":
                // A stop from a session that is not active or has not said hello is acknowledged
                // silently.
                if (core.isActiveSession(this) && peerDev != null) {
                    core.stopMedia(this, "stop");
                }
                return true;
            // Echoes the sender's c and adds local uptime as r, so the sender can estimate its own
            // offset.
            case "ping":
                send(Proto.j("t", "pong", "v", 1,
                        "c", Proto.numLong(o, "c"),
                        "r", SystemClock.uptimeMillis()));
                return true;
            case "pong": {
                long c = Proto.numLong(o, "c");
                long r = Proto.numLong(o, "r");
                // The offset assumes a symmetric path. For example, with c = 1000, a local arrival
                // at 1040 and r = 5020, the rtt is 40 and the offset is 5020 − 1000 − 20 = 4000.
                // The rtt is floored at 1.
                if (lastPingSentC != 0 && c == lastPingSentC) {
                    long rtt = Math.max(1, SystemClock.uptimeMillis() - c);
                    core.updateClockOffset(r - c - rtt / 2);
                }
                return true;
            }
            case "bye":
                core.markBye(this);
                return false;
            // An unknown type gets an error reply but keeps the connection open.
            default:
                sendErr("proto");
                return true;
        }
    }

    /**
     * Probe answers without joining a session. It reports whether the token matches a pairing,
     * whether the receiver is busy, and the receiver's identity.
     */
    private boolean handleProbe(JSONObject o) {
        String dev = Proto.str(o, "dev", 64);
        String token = o.has("token")
                ? Proto.str(o, "token", 64) : null;
        if (dev == null || !Proto.isHex(dev, 32)
                || (token != null && !Proto.isHex(token, 64))) {
            sendErr("proto"); return false;
        }
        boolean tokenOk = token != null
                && core.isPaired(dev, token);
        send(Proto.j("t", "probeResult", "v", 1, "ok", true,
                "proto", 1, "paired", tokenOk,
                "busy", core.probeBusy(),
                "dev", core.deviceDev(), "name", core.deviceName()));
        return true;
    }

    private boolean handleHello(JSONObject o) {
        String dev  = Proto.str(o, "dev", 64);
        String name = Proto.str(o, "name", 128);
        String os   = Proto.str(o, "os", 16);
        String token = o.has("token")
                ? Proto.str(o, "token", 64) : null;
        if (dev == null || name == null || os == null
                || !Proto.isHex(dev, 32)
                || (token != null && !Proto.isHex(token, 64))) {
            sendErr("proto"); return false;
        }
        boolean tokenOk = token != null
                && core.isPaired(dev, token);
        // The session is joined before any peer fields are stored. A refusal answers welcome with
        // busy and closes, leaving peerDev null.
        if (!core.joinSession(this, dev, tokenOk)) {
            send(Proto.j("t", "welcome", "v", 1, "ok", false, "err", "busy"));
            return false;
        }
        this.peerDev = dev;
        this.peerName = name;
        this.peerOs = os;
        this.paired = tokenOk;
        this.appsDirect = o.optBoolean("appsDirect", false);
        send(Proto.j("t", "welcome", "v", 1, "ok", true,
                "proto", 1, "paired", tokenOk,
                "dev", core.deviceDev(), "name", core.deviceName(), "video", core.videoCapabilities()));
        // Without a valid token the PIN prompt starts and start stays refused until pair succeeds.
        if (!tokenOk) core.beginPairingUi(this);
        else core.peerAuthenticated(peerDev, peerName, appsDirect);
        return true;
    }

    private boolean handlePair(JSONObject o) {
        String pin = Proto.str(o, "pin", 8);
        // The PIN must be exactly four digits, and it is accepted only from the active session
        // after hello.
        if (pin == null || !pin.matches("\\d{4}") || peerDev == null
                || !core.isActiveSession(this)) {
            sendErr("proto");
            return false;
        }
        // While the lock is active the reply is pairfail with locked. The connection stays open
        // and pinFails does not grow.
        if (SystemClock.uptimeMillis() < core.pairLockUntil(peerDev)) {
            send(Proto.j("t", "pairfail", "v", 1, "err", "pin",
                    "locked", true));
            return true;
        }
        if (core.consumePin(this, pin)) {
            String token = core.newToken(peerDev);
            paired = true;
            core.endPairingUi();
            core.peerAuthenticated(peerDev, peerName, appsDirect);
            send(Proto.j("t", "pairok", "v", 1, "token", token));
            return true;
        }
        // The third wrong PIN on this connection locks the device through the Host and closes the
        // connection; the first two only answer pairfail.
        pinFails += 1;
        send(Proto.j("t", "pairfail", "v", 1, "err", "pin"));
        if (pinFails >= 3) {
            core.lockPins(peerDev);
            return false;
        }
        return true;
    }

    private boolean handleStart(JSONObject o) {
        // Casting needs an active, paired session. A denied cast answers castDenied but keeps the
        // connection.
        if (peerDev == null || !paired || !core.isActiveSession(this)) {
            sendErr("proto");
            return false;
        }
        if (!core.castAllowed(peerDev)) {
            sendErr("castDenied");
            return true;
        }
        try {
            JSONObject vid = o.optJSONObject("video");
            JSONObject aud = o.optJSONObject("audio");
            if (vid == null || aud == null) throw new IllegalArgumentException("start body");
            long vidW    = Proto.num(vid, "w");
            long vidH    = Proto.num(vid, "h");
            long vidFps  = Proto.num(vid, "fps");
            long audRate = Proto.num(aud, "rate");
            long audCh   = Proto.num(aud, "ch");
            String audCodec = Proto.str(aud, "codec", 16);
            // Accepted ranges are: width and height 64–4096, fps 1–120, audio rate 44100 or 48000,
            // 1 or 2 channels, and codec "aac". Anything else is treated as a protocol error.
            if (vidW < 64 || vidW > 4096
                    || vidH < 64 || vidH > 4096
                    || vidFps < 1 || vidFps > 120
                    || (audRate != 44100 && audRate != 48000)
                    || (audCh != 1 && audCh != 2)
                    || !"aac".equals(audCodec)) {
                throw new IllegalArgumentException("start range");
            }
            // armMedia's result becomes the loop's continue flag, so false closes the connection.
            return core.armMedia(this, (int) vidW, (int) vidH, (int) audRate, (int) audCh);
        } catch (IllegalArgumentException e) {
            sendErr("proto"); return false;
        } catch (Exception e) {
            // 内部故障：回 startfail，会话保持不断。
            Log.w(TAG, "armMedia failed", e);
            send(Proto.j("t", "startfail", "v", 1, "err", "internal"));
            return true;
        }
    }

    /** The sender's hello os picks the tuning preset for a w × h stream. */
    ReceiverJitterProfile jitterProfileFor(int w, int h) { return ReceiverJitterProfile.forSession(peerOs, w, h); }

    void sendPing() {
        // The timestamp is stored before sending so that the matching pong can be recognised.
        lastPingSentC = SystemClock.uptimeMillis();
        send(Proto.j("t", "ping", "v", 1, "c", lastPingSentC));
    }

    /**
     * Serialises writers so that lines never interleave. A message longer than 4096 bytes is
     * dropped without notice, and a write failure closes the connection.
     */
    synchronized void send(JSONObject o) {
        if (closed) return;   // close-safe：封后绝不重开流
        try {
            byte[] b = (o.toString() + "\n").getBytes(StandardCharsets.UTF_8);
            if (b.length > 4096) return;
            out.write(b);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    private void sendErr(String code) {
        send(Proto.j("t", "err", "v", 1, "code", code));
    }

    /**
     * Can be called more than once. Closing the socket also makes a read blocked in runThread
     * throw, which ends the loop.
     */
    void close() {
        closed = true;
        try { sock.close(); } catch (IOException ignored) {}
    }
}
