/*
 * Runs one media connection on its own thread. A single JSON hello line must carry t "media" and
 * the expected sid. After that, the loop reads 16-byte frame headers and payloads and routes
 * video, audio, timing-anchor and audio-config frames through ReceiverCore. This thread alone
 * writes the counters and timestamps, which other threads read, so they are volatile. A heartbeat
 * thread logs scheduling gaps while the loop runs, and any exception, including a socket closed by
 * shutdown, ends the loop in the finally cleanup.
 */
package cn.selvilin.tv;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 媒体连接：读 16 字节帧头 + 载荷，按帧类型分发给视频 / 音频 sink */
final class MediaChannel implements Runnable {
    private static final String TAG = "tpy-media";
    private static final byte[] EMPTY = new byte[0];
    private final ReceiverCore core;
    private final Socket sock;
    private final String expectSid;
    /**
     * Cleared by shutdown from another thread and read by the heartbeat thread.
     */
    private volatile boolean running = true;
    volatile long videoFrames, audioFrames, metaFrames, bytesIn;
    /**
     * Stay -1 until a type 3 frame arrives, and return to -1 if such a frame lacks the key.
     */
    volatile long anchorWallUs = -1, anchorMonoUs = -1;
    /**
     * Both hold SystemClock.uptimeMillis values; a firstFrameWallMs of 0 means no frame has been
     * read yet.
     */
    volatile long firstFrameWallMs, lastFrameWallMs;
    // 显示停滞门闩的输入侧：记录视频输入时刻
    final MediaStallGate stallGate = new MediaStallGate();
    // 末次音频帧到达的时刻
    volatile long lastAudioInputMs = 0L;
    // 观察用：末次媒体包读完的时刻、末次到达日志时刻、末次载荷分发耗时 ms
    private long lastFrameReadNs = 0, lastArrivalLogMs = 0, lastDispatchMs = 0;

    private Thread heartbeatThread;

    MediaChannel(ReceiverCore core, Socket sock, String expectSid) {
        this.core = core; this.sock = sock; this.expectSid = expectSid;
    }

    @Override public void run() {
        try {
            sock.setTcpNoDelay(true);
            // 扩大接收缓冲窗口
            sock.setReceiveBufferSize(512 * 1024);
            InputStream in = sock.getInputStream();
            // The hello is capped at 512 characters; malformed JSON throws and ends the connection
            // like any other failure.
            JSONObject th = new JSONObject(readLine(in, 512));
            if (!"media".equals(th.optString("t")) || !expectSid.equals(th.optString("sid")))
                throw new IOException("bad media hello");
            // The core learns of the channel only after the hello passes, yet onMediaClosed in
            // finally runs even when the hello fails.
            core.onMediaEstablished(this);
            heartbeatThread = startHeartbeat();
            byte[] hdr = new byte[16];
            while (running) {
                long t0 = System.nanoTime();
                readFully(in, hdr);
                long t1 = System.nanoTime();
                // Header layout as read here: byte 0 is the type, byte 1 the flags, bytes 4 to 7
                // the payload length and bytes 8 to 15 the timestamp; bytes 2 and 3 are not read.
                int type = hdr[0] & 255, flags = hdr[1];
                int len = Proto.leInt(hdr, 4);
                long ts = Proto.leLong(hdr, 8);
                // Checked before allocating, so a corrupt length cannot request more than
                // 4,000,000 bytes.
                if (type < 1 || type > 4 || len < 0 || len > 4_000_000)
                    throw new IOException("bad frame type=" + type + " len=" + len);
                // All empty payloads share one zero-length array.
                byte[] body = len == 0 ? EMPTY : new byte[len];
                if (len > 0) readFully(in, body);
                long t2 = System.nanoTime();
                // Milliseconds between the ends of two successive frame reads; 0 for the first
                // frame.
                long readGap = lastFrameReadNs == 0 ? 0 : (t2 - lastFrameReadNs) / 1_000_000;
                lastFrameReadNs = t2;
                long headerMs = (t1 - t0) / 1_000_000, payloadMs = (t2 - t1) / 1_000_000;
                long nowMs = SystemClock.uptimeMillis();
                // Logs when a read phase or the previous frame's dispatch took 80 ms or more, at
                // most once per 200 ms: at uptime 1000 it logs, 1150 is skipped, 1200 logs.
                if ((readGap >= 80 || headerMs >= 80 || payloadMs >= 80 || lastDispatchMs >= 80)
                        && nowMs - lastArrivalLogMs >= 200) {
                    lastArrivalLogMs = nowMs;
                    Log.i(TAG, "mediaArrival type=" + type + " gapMs=" + readGap
                        + " headerMs=" + headerMs + " payloadMs=" + payloadMs
                        + " dispatchMs=" + lastDispatchMs + " size=" + len
                        + " vIn=" + videoFrames + " aIn=" + audioFrames);
                }
                // Counts the 16 header bytes as well as the payload.
                bytesIn += 16 + len;
                if (firstFrameWallMs == 0) firstFrameWallMs = SystemClock.uptimeMillis();
                lastFrameWallMs = SystemClock.uptimeMillis();
                // Only video and audio frames are reported as payload; anchor and config frames
                // are not.
                if (type == 1 || type == 2) core.onMediaPayload(this);
                switch (type) {
                    case 1: videoFrames++;
                        stallGate.onVideoInput(SystemClock.uptimeMillis());
                        // Bit 0 of the flags byte becomes the boolean argument to onAccessUnit.
                        core.videoSink().onAccessUnit(body, (flags & 1) != 0, ts); break;
                    case 2: audioFrames++;
                        // Set before the audio gate, so it records arrival even when the frame is
                        // not played.
                        lastAudioInputMs = SystemClock.uptimeMillis();
                        // 不可出声时只计数，不送发声 sink
                        if (CastVisibility.audioAllowed(core.foreground(),
                                core.videoSink().displayedFrames)) core.audioSink().onFrame(body, ts); break;
                    case 3: metaFrames++;
                        JSONObject an = new JSONObject(
                            new String(body, StandardCharsets.UTF_8));
                        // A body that is not valid JSON throws and closes the connection.
                        anchorWallUs = an.optLong("wallUs", -1); anchorMonoUs = an.optLong("monoUs", -1); break;
                    case 4: core.audioSink().onConfig(body); break;
                }
                // Kept for the next frame's slow-arrival check, because this frame's log line has
                // already been decided.
                lastDispatchMs = (System.nanoTime() - t2) / 1_000_000;
            }
        } catch (Exception e) {
            Log.i(TAG, "media end: " + e);
        } finally {
            running = false;
            // running is cleared first, so the heartbeat loop also stops on its own check if the
            // interrupt lands outside sleep.
            if (heartbeatThread != null) heartbeatThread.interrupt(); // 立即退出，不等 sleep 自然到期
            core.onMediaClosed(this);
            try { sock.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Closing the socket makes a blocked read throw, which sends run into its finally block.
     */
    void shutdown() { running = false; try { sock.close(); } catch (IOException ignored) {} }

    // 心跳线程跟 running 退出；被中断时立即结束。
    private Thread startHeartbeat() {
        // Ticks every 50 ms, and MediaHeartbeatGate turns a late tick into a gap to log, so a
        // report means this thread woke up late, not that media stopped.
        Thread t = new Thread(() -> {
            MediaHeartbeatGate heartbeat = new MediaHeartbeatGate();
            heartbeat.observe(System.nanoTime());
            while (running) {
                try { Thread.sleep(50); }
                catch (InterruptedException interrupted) { return; }
                if (!running) break;
                long nowNs = System.nanoTime();
                long gap = heartbeat.observe(nowNs);
                if (gap > 0) Log.i(TAG, "mediaHeartbeat gapMs=" + gap
                    + " vIn=" + videoFrames + " aIn=" + audioFrames);
            }
        }, "tpy-media-heartbeat");
        // Daemon, so a lingering heartbeat never keeps the process alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        // Loops because read may return fewer bytes than requested; end of stream partway through
        // is an error that reports the offset reached.
        while (off < b.length) { int n = in.read(b, off, b.length - off); if (n < 0) throw new IOException("eof at " + off); off += n; }
    }
    private static String readLine(InputStream in, int max) throws IOException {
        StringBuilder s = new StringBuilder();
        // Stops at LF and drops CR; on reaching max characters it returns what it has without
        // reading further.
        while (s.length() < max) { int c = in.read(); if (c < 0) throw new IOException("eof in line"); if (c == '\n') break; if (c != '\r') s.append((char) c); }
        return s.toString();
    }
}
