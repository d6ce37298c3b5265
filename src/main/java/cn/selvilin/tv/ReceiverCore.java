/*
 * Coordinates a TV-side cast receiver. It listens for control connections on TCP port 42666,
 * advertises itself over NSD, and binds at most one ControlSession at a time through the
 * ControlSession.Host callbacks, moving `state` among WAITING, PAIRING, ARMED and STREAMING.
 * Arming opens a one-shot media listener on port 42667, and the MediaChannel it accepts feeds the
 * shared VideoSink and AudioSink; an AirPlayOwner lease or a lelinkSession can hold those same
 * sinks instead, and the coreLock checks in each entry point refuse the others while one is
 * active. After start(), uiTick pushes a Snap to the bound UiListener on the main looper every 500
 * ms, and watchdog enforces first-frame, stall and peer-idle timeouts on its own thread every 2 s.
 * Most mutable state is guarded by coreLock, while the AirPlay endpoint and NSD registration
 * fields are handled under the object's own monitor.
 */
package cn.selvilin.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收端协调者：启动时拉起控制服务、按需绑定单控制会话。
 * UI 通过 UiListener 接收回调（主线程周期性刷新）。
 */
public final class ReceiverCore implements ControlSession.Host {

    private static final String TAG = "tpy-core";
    /**
     * Grace period after a native media channel closes while its control session is still active:
     * if nothing stops media within this window, the timeout in NativeStopConfirmation closes the
     * control session.
     */
    private static final long NATIVE_STOP_CONFIRM_MS = 250;

    /**
     * Current receiver phase; snapshot() exports it by name() to the UI, and mediaSurfaceAllowed()
     * only returns true for ARMED and STREAMING.
     */
    public enum S { WAITING, PAIRING, LELINK_APPROVAL, ARMED, STREAMING }

    /**
     * UI callbacks: onUiState comes from uiTick on the main looper, onStreamSize is posted to the
     * main looper after arming or AirPlay configuration, and onFatal is called directly on the
     * thread that ran start() when the control port cannot be bound.
     */
    public interface UiListener {
        /** 周期性在主线程调用；不要在此做重 IO。 */
        void onUiState(Snap snap);
        /**
         * Default no-op, so a listener that only shows state need not handle stream sizes.
         */
        default void onStreamSize(int width, int height) { }
        /** fatal：原因字符串。 */
        void onFatal(String msg);
    }

    /**
     * Plain value holder filled by snapshot(); apart from pin, its fields are read without
     * coreLock, so counters from different sinks may come from slightly different instants.
     */
    public static final class Snap {
        public String state;
        public String peerName;       // "" => none
        public String peerDev;
        public String pin;            // null => not displayed
        /**
         * Computed as a ceiling of the milliseconds left, so 1001 ms left shows as 2 and any past
         * or cleared deadline shows as 0.
         */
        public long pinRemaining;         // seconds; 0 => expired
        public String ip;             // "" => unknown
        public boolean nsdOk;
        public boolean ready;         // 控制端口已监听
        public long vIn, vOut, vDrops;        // 视频：收到 / 实际播放 / 丢弃
        public long aIn, aOut, aDrop, cfgDrop, aUnderruns; // 音频：收到 / PCM 出 / 丢弃 / 配置丢弃 / underrun
        /** pipeline 延迟 p50/p95/max + n；可能为空数组。 */
        public long[] lat = new long[0];
        /** A/V 同步偏差 p50/p95/max + n；可能为空数组。 */
        public long[] skew = new long[0];
        public long aQ;       // 音频队列深度
        public boolean videoDirect;
        public int videoWidth;
        public int videoHeight;
        /**
         * Only filled while a MediaChannel is active; stays 0 otherwise, including during AirPlay
         * sessions.
         */
        public long mediaBytes;
        /**
         * Set together with mediaBytes, so it also stays 0 when no native media channel exists.
         */
        public long lastPtsUs;
        public boolean hasOffset;     // 是否已收到 clock 偏移样本
        public long offsetMs;         // last clock offset (ms)
    }

    /**
     * Application context used for system services, string resources, the package broadcast
     * receiver and starting MainActivity from the background.
     */
    private final Context appCtx;
    /**
     * Each native or AirPlay session is bracketed by telemetry begin/bind and end/endCurrent calls
     * with a stop reason.
     */
    final TvTelemetry telemetry;
    /**
     * Persistent pairing and permission store; companion() also synchronizes on it so app launches
     * and catalog reads from several control threads run one at a time.
     */
    final PairingStore pairing;
    final AppCatalog catalog;

    /**
     * Dedicated looper thread so the 2-second watchdog, which pings peers and pushes stats, does
     * not run on the main looper.
     */
    private final HandlerThread watchdogThread;
    private final Handler watchdogHandler;

    /**
     * Field initializers such as the sinks, coreLock and the executors run before this body, so
     * audioSink already exists when its output gate is installed here.
     */
    ReceiverCore(Context appCtx) {
        this.appCtx = appCtx;
        this.telemetry = new TvTelemetry(appCtx);
        // The audio gate is re-evaluated on each query from the sink: CastVisibility decides from
        // the foreground flag and the count of presented video frames, and the UI binding methods
        // call updateAudibility whenever the foreground flag changes.
        this.audioSink.outputAllowed = () -> CastVisibility.audioAllowed(activityResumed, videoSink.displayedFrames);
        this.pairing = new PairingStore(appCtx);
        this.catalog = new AppCatalog(appCtx);
        this.watchdogThread = new HandlerThread("tpy-watchdog");
        // The thread must be started before getLooper() so the watchdog handler has a live looper
        // to post to.
        this.watchdogThread.start();
        this.watchdogHandler = new Handler(watchdogThread.getLooper());
    }

    /**
     * The flag is read only when an AirPlayOwner is constructed (metadataOwner), so a change
     * affects later owners, not the current one.
     */
    void setPipelineMetadata(boolean enabled) { pipelineMetadataRequested = AirPlayHapPipelineMetadata.allowed(false, false, enabled); }

    /**
     * Logs one pipeline summary line; a null summary means nothing to log, and logFinished runs in
     * finally so the owner's timing bracket closes even if logging throws.
     */
    private void logPipelineMetadata(AirPlayHapPipelineMetadata owner, boolean terminal) {
        String line = owner.summary(terminal);
        if (line == null) return;
        long started = owner.logStarted();
        try { Log.i("tpy-pipeline", line); } finally { owner.logFinished(started); }
    }

    // ---- ControlSession.Host ----
    @Override public boolean isPaired(String dev, String token) { return pairing.isPaired(dev, token); }
    @Override public String newToken(String dev) { return pairing.newToken(dev); }
    @Override public String deviceDev() { return pairing.deviceId(); }
    @Override public String deviceName() { return pairing.tvName(); }
    /**
     * Returns null when no WindowManager is available; otherwise describes the default display so
     * the sender can choose a stream size.
     */
    @Override public JSONObject videoCapabilities() {
        WindowManager wm = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
        return wm == null ? null : ReceiverVideoCapabilities.describe(wm.getDefaultDisplay());
    }
    /**
     * Read without coreLock; the AirPlay endpoint also uses it (setPinStartBusy) to refuse
     * starting a PIN pairing while any session, lelink request or decoder retirement is in
     * progress.
     */
    @Override public boolean probeBusy() {
        return activeCs != null || lelinkSession != null || airPlayOwners.busy() || videoFatalRetiring;
    }

    VideoSink videoSink() { return videoSink; }
    AudioSink audioSink() { return audioSink; }
    /**
     * Returns the surface only while the activity is resumed, so media code gets null instead of a
     * surface belonging to a paused activity.
     */
    SurfaceHolder uiHolder() { synchronized (coreLock) { return activityResumed ? uiHolder : null; } }
    /**
     * Counter bumped whenever the UI surface is replaced, removed or changed; consumers compare
     * revisions to detect that they must rebind to a new surface.
     */
    long uiSurfaceRevision() { return uiSurfaceRevision; }
    /**
     * Callbacks for a holder that is no longer current are ignored, so a stale surface cannot bump
     * the revision.
     */
    void onUiSurfaceChanged(SurfaceHolder holder) {
        synchronized (coreLock) { if (uiHolder == holder) uiSurfaceRevision++; }
    }
    boolean mediaSurfaceAllowed() { return state == S.ARMED || state == S.STREAMING; }

    // ---- UI 绑定 ----
    void bindUi(MainActivity activity) {
        // Rebinds the listener and foreground flag without touching the surface; attachUi is the
        // variant that also supplies a holder.
        synchronized (coreLock) {
            uiListener = activity;
            activityResumed = true;
            audioSink.updateAudibility();
        }
    }

    void unbindUi(MainActivity activity) {
        // Ignores any activity other than the bound one, so a late callback from a replaced
        // activity cannot unbind its successor.
        synchronized (coreLock) {
            if (uiListener != activity) return;
            // An AirPlay owner renders into the UI surface, so it is retired before the surface
            // reference is dropped.
            if (airPlayOwner != null) retireAirPlay(airPlayOwner, "surface_lost");
            if (uiHolder != null) {
                uiHolder = null;
                uiSurfaceRevision++;
            }
            uiListener = null;
            activityResumed = false;
            audioSink.updateAudibility();
        }
    }

    void detachSurface(SurfaceHolder holder) {
        // Only drops the surface and retires AirPlay; the listener and foreground flag stay as
        // they are.
        synchronized (coreLock) {
            if (uiHolder != holder) return;
            uiHolder = null;
            uiSurfaceRevision++;
            if (airPlayOwner != null) retireAirPlay(airPlayOwner, "surface_lost");
        }
    }

    void attachUi(MainActivity activity, SurfaceHolder holder) {
        synchronized (coreLock) {
            // AirPlay 会话中 Surface 更换时退役当前 owner
            if (airPlayOwner != null) {
                // Retiring happens only when a different, already attached surface is being
                // replaced; re-attaching the same holder keeps the AirPlay owner running.
                SurfaceHolder previous = uiHolder;
                if (previous != null && previous != holder) retireAirPlay(airPlayOwner, "surface_changed");
            }
            // The revision only moves for a genuinely new holder, so re-attaching the same one
            // does not make consumers rebuild.
            if (uiHolder != holder) uiSurfaceRevision++;
            uiListener = activity;
            uiHolder = holder;
            activityResumed = true;
            audioSink.updateAudibility();
        }
    }

    void detachUi(SurfaceHolder holder) {
        // Unlike detachSurface, this keeps uiHolder but clears the listener and foreground flag;
        // uiHolder() then returns null anyway because activityResumed is false.
        synchronized (coreLock) {
            if (uiHolder != holder) return;
            if (airPlayOwner != null) retireAirPlay(airPlayOwner, "surface_lost");
            uiListener = null;
            activityResumed = false;
            audioSink.updateAudibility();
        }
    }

    boolean hasClockOffset() { return haveOffset; }
    long clockOffsetUs() { return clockOffsetUs; }

    /**
     * Stores the offset in microseconds, for example 12 ms becomes 12000; pushStats and snapshot
     * divide by 1000 to report milliseconds again.
     */
    @Override public void updateClockOffset(long offsetMs) {
        // 以微秒缓存
        clockOffsetUs = offsetMs * 1000L;
        // Written after clockOffsetUs, so a reader that sees haveOffset true and then reads the
        // volatile offset sees the value stored here.
        haveOffset = true;
        Log.i("tpy-ctl", "clock offset updated: " + offsetMs + "ms");
    }

    @Override public boolean joinSession(ControlSession cs, String dev, boolean takeover) {
        // Refuses a new control session while a lelink session, an AirPlay owner or a decoder
        // retirement holds the sinks.
        synchronized (coreLock) {
            if (lelinkSession != null || airPlayOwners.busy() || videoFatalRetiring) return false;
            if (activeCs != null && activeCs != cs) {
                // Only an authenticated takeover from the same device id replaces the current
                // session: with dev A active, a takeover from A closes the old one and stops its
                // media, while any request from dev B returns false.
                if (takeover && dev.equals(activeCs.peerDev)) {
                    Log.i(TAG, "authenticated same-dev takeover, kick old");
                    activeCs.close();
                    stopMediaLocked("takeover");
                    activeCs = null;
                } else {
                    return false;
                }
            }
            activeCs = cs;
            // Clearing byeControl keeps an earlier bye from changing the stop reason reported for
            // this new session.
            byeControl = null;
            state = S.WAITING;
            return true;
        }
    }

    @Override public boolean isActiveSession(ControlSession cs) { return activeCs == cs; }

    @Override public void onControlClosed(ControlSession cs) {
        // Only the active session matters; the stop reason is "bye" when markBye flagged this
        // session first and "peerLost" otherwise.
        synchronized (coreLock) {
            if (activeCs != cs) return;
            // Handles a stop confirmation whose deadline has already passed before the session
            // reference is cleared.
            expireNativeStopLocked(pendingNativeStop);
            activeCs = null;
            stopMediaLocked(byeControl == cs ? "bye" : "peerLost");
            if (byeControl == cs) byeControl = null;
            endPairingUiLocked();
            state = S.WAITING;
        }
    }

    @Override public void markBye(ControlSession cs) {
        // Records the bye so the later onControlClosed for this session reports "bye"; the session
        // socket is closed outside coreLock.
        synchronized (coreLock) {
            if (activeCs == cs) {
                expireNativeStopLocked(pendingNativeStop);
                // Checked again because expireNativeStopLocked may have just cleared activeCs when
                // a stop confirmation had already expired.
                if (activeCs == cs) {
                    byeControl = cs;
                    stopMediaLocked("bye");
                    state = S.WAITING;
                }
            }
        }
        cs.close();
    }

    /**
     * Used by the watchdog: an AirPlay owner still ARMED this long after armedAtMs is retired with
     * "first_frame_timeout".
     */
    private static final long STREAMING_AUTH_WINDOW_MS = 20_000;

    @Override public void beginPairingUi(ControlSession cs) {
        // Reuses an unexpired PIN so repeated pairing starts show the same code; otherwise a new
        // code valid for 120 s is drawn, zero-padded to four digits (a draw of 42 gives "0042").
        synchronized (coreLock) {
            if (currentPin == null || SystemClock.uptimeMillis() >= pinExpiresMs) {
                currentPin = String.format("%04d", rnd.nextInt(10_000));
                pinExpiresMs = SystemClock.uptimeMillis() + 120_000L;
            }
            state = S.PAIRING;
        }
        // Raising the activity happens outside coreLock so startActivity does not run while the
        // lock is held.
        bringActivityToFront("pairing");
    }

    @Override public boolean consumePin(ControlSession cs, String pin) {
        // Accepts only in PAIRING, only for the active session and only before expiry; a wrong PIN
        // leaves the code in place, and a correct one clears it so it cannot be used twice.
        synchronized (coreLock) {
            if (state != S.PAIRING || currentPin == null || activeCs != cs) return false;
            if (SystemClock.uptimeMillis() > pinExpiresMs) return false;
            boolean ok = pin.equals(currentPin);
            if (ok) currentPin = null; // one-shot
            return ok;
        }
    }

    @Override public void lockPins(String dev) {
        // Stores an uptime deadline 30 s ahead per device; entries are only removed by
        // clearPairings.
        synchronized (coreLock) { pinLocks.put(dev, SystemClock.uptimeMillis() + 30_000L); }
    }

    @Override public long pairLockUntil(String dev) {
        // Returns 0 for devices without an entry and otherwise the stored deadline, which may
        // already lie in the past, so callers must compare it with the current uptime.
        synchronized (coreLock) {
            Long until = pinLocks.get(dev);
            return until == null ? 0 : until;
        }
    }

    @Override public void endPairingUi() {
        // Clears the PIN and leaves PAIRING for WAITING; other states are left as they are.
        synchronized (coreLock) { endPairingUiLocked(); if (state == S.PAIRING) state = S.WAITING; }
    }

    private void endPairingUiLocked() { currentPin = null; pinExpiresMs = 0; }

    void clearPairings() {
        // Wipes stored pairings and also drops the in-memory PIN lockouts.
        pairing.clearAll();
        synchronized (coreLock) { pinLocks.clear(); }
        Log.i(TAG, "all pairings cleared");
    }

    // ---- 生命周期 ----
    void start() {
        // Returns at once when already running; on a bind failure it sets fatalError, notifies the
        // UI and returns before any thread, receiver or timer is started.
        if (running) return;
        running = true;

        try {
            controlServer = new ServerSocket();
            controlServer.setReuseAddress(true);
            // nativeListenerAddress() returns null while nativeLanEnabled() is true, which binds
            // on every interface; the backlog is 4 pending connections.
            controlServer.bind(new InetSocketAddress(nativeListenerAddress(), 42666), 4);
        } catch (IOException e) {
            Log.e(TAG, "control bind failed", e);
            running = false;
            fatalError = appCtx.getString(R.string.receiver_fatal);
            if (telemetry != null) telemetry.error("internal");
            notifyFatal("control port 42666 unavailable: " + e.getMessage());
            return;
        }
        // Daemon thread, so a blocked accept() does not keep the process alive; stop() ends it by
        // closing controlServer.
        acceptThread = new Thread(this::acceptLoop, "tpy-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();

        if (nativeLanEnabled()) registerNsd();

        // Any package install, removal, change or replacement triggers a catalog refresh on the
        // client pool, keeping the app list served by companion() current.
        IntentFilter pf = new IntentFilter();
        pf.addAction(Intent.ACTION_PACKAGE_ADDED);
        pf.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pf.addAction(Intent.ACTION_PACKAGE_CHANGED);
        pf.addAction(Intent.ACTION_PACKAGE_REPLACED);
        pf.addDataScheme("package");
        appCtx.registerReceiver(packageChanges, pf);
        // Initial catalog load also runs on the pool instead of the caller's thread.
        clients.execute(catalog::refresh);

        // Starts the two self-rescheduling loops: uiTick after 500 ms on the main looper and
        // watchdog after 2 s on its own thread.
        main.postDelayed(this::uiTick, 500);
        watchdogHandler.postDelayed(this::watchdog, 2000);
        startAirPlayLanService();
        startLelink(pairing.tvName());
        if (telemetry != null) telemetry.receiverStarted();
        Log.i(TAG, "core started, nativeLan=" + nativeLanEnabled() + ", dev=" + pairing.deviceId());
    }

    void stop() {
        // The AirPlay network, probe, PIN and NSD registrations are torn down under the object
        // monitor, the same one closeAirPlayEndpoint and retryRaopLocator use, so they cannot
        // interleave with an endpoint close.
        synchronized (this) {
            running = false;
            AirPlayLanNetwork network;
            network = airPlayLanNetwork;
            airPlayLanNetwork = null;
            if (network != null) network.close();
            AirPlayProbeServer probe;
            probe = airPlayProbe;
            airPlayProbe = null;
            if (probe != null) probe.close();
            if (airPlayPin != null) {
                airPlayPin.close();
                airPlayPin = null;
            }
            if (airPlayNsd != null) {
                try { ((NsdManager) appCtx.getSystemService(Context.NSD_SERVICE)).unregisterService(airPlayNsd); } catch (Exception ignored) { }
                airPlayNsd = null;
            }
            if (raopNsd != null) {
                try { ((NsdManager) appCtx.getSystemService(Context.NSD_SERVICE)).unregisterService(raopNsd); } catch (Exception ignored) { }
                raopNsd = null;
            }
        }
        LelinkDiscovery ld = lelinkDiscovery; lelinkDiscovery = null;
        if (ld != null) ld.close();
        LelinkServer ls = lelink; lelink = null;
        if (ls != null) ls.close();
        if (lelinkNsd != null) {
            try { ((NsdManager) appCtx.getSystemService(Context.NSD_SERVICE)).unregisterService(lelinkNsd); } catch (Exception ignored) {}
            lelinkNsd = null;
        }
        // Unregistering throws if the receiver was never registered, for example after a failed
        // start(), so the exception is ignored.
        try { appCtx.unregisterReceiver(packageChanges); } catch (Exception ignored) { }
        // Removes everything this handler posted, which stops uiTick and also drops any pending
        // raopLocatorRetry and onStreamSize posts.
        main.removeCallbacksAndMessages(null);
        watchdogHandler.removeCallbacksAndMessages(null);
        synchronized (coreLock) {
            // Stops media with the "shutdown" reason, which stopMediaLocked does not log; the
            // confirmation timer is shut down so no stop timeout fires after shutdown.
            stopMediaLocked("shutdown");
            if (nativeStopTimer != null) {
                nativeStopTimer.shutdownNow();
                nativeStopTimer = null;
            }
        }
        // Clearing activeCs before closing it makes onControlClosed for that session return early,
        // so media is not stopped a second time.
        ControlSession cs = activeCs; activeCs = null;
        if (cs != null) cs.close();
        unregisterNsd();
        // Closing the server socket makes the blocked accept() throw, which ends acceptLoop.
        try { if (controlServer != null) controlServer.close(); } catch (IOException ignored) { }
        state = S.WAITING;
    }

    private void acceptLoop() {
        // Each accepted socket becomes a ControlSession; at most 8 run at once, matching the
        // semaphore and the pool size, and extra connections are closed immediately.
        while (running) {
            try {
                Socket s = controlServer.accept();
                ControlSession cs = new ControlSession(this, s);
                if (!clientSlots.tryAcquire()) { s.close(); continue; }
                // The slot is released in finally so a session that throws still frees its place;
                // catalog refresh tasks share this pool without taking a slot.
                clients.execute(() -> { try { cs.runThread(); } finally { clientSlots.release(); } });
            } catch (IOException e) {
                // The IOException caused by stop() closing the socket arrives with running false
                // and is not logged; any IOException ends the loop.
                if (running) Log.w(TAG, "accept: " + e);
                break;
            }
        }
    }

    // ---- NSD（零配置发现）----
    private void registerNsd() {
        // Advertises the control port with TXT attributes carrying the device id and TV name;
        // failures are only logged, and nsdOk stays false until the listener reports success.
        try {
            nsd = (NsdManager) appCtx.getSystemService(Context.NSD_SERVICE);
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(appCtx.getString(R.string.nsd_service_prefix) + "-" + pairing.tvName());
            info.setServiceType("_selvilin._tcp.");
            info.setPort(42666);
            info.setAttribute("proto", "1");
            info.setAttribute("dev", pairing.deviceId());
            info.setAttribute("name", pairing.tvName());
            info.setAttribute("apps", "1");
            info.setAttribute("ctl", String.valueOf(42666));
            nsdListener = new NsdListener();
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, nsdListener);
        } catch (Exception e) {
            Log.w(TAG, "nsd register failed", e);
        }
    }

    private void unregisterNsd() {
        try {
            if (nsd != null && nsdListener != null) nsd.unregisterService(nsdListener);
        } catch (Exception ignored) { }
        // Set false right away instead of waiting for the unregister callback, so the UI stops
        // showing discovery as ready at once.
        nsdOk = false;
    }

    /**
     * Keeps nsdOk in step with the registration result; only a successful registration sets it
     * true.
     */
    private final class NsdListener implements NsdManager.RegistrationListener {
        @Override public void onServiceRegistered(NsdServiceInfo info) { nsdOk = true; }
        @Override public void onRegistrationFailed(NsdServiceInfo info, int code) { nsdOk = false; }
        @Override public void onServiceUnregistered(NsdServiceInfo info) { nsdOk = false; }
        @Override public void onUnregistrationFailed(NsdServiceInfo info, int code) { nsdOk = false; }
    }

    // ---- 媒体 / arm ----
    final void bringActivityToFront(String reason) {
        // Does nothing while the activity is resumed; NEW_TASK is required when starting from an
        // application context, and SINGLE_TOP keeps an existing top instance instead of stacking a
        // new one.
        if (!activityResumed) {
            Intent i = new Intent(appCtx, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try { appCtx.startActivity(i); Log.i(TAG, "bring activity to front: " + reason); }
            catch (Exception e) { Log.w(TAG, "bring activity failed: " + e); }
        }
    }

    void prepareNativeVideo(int width, int height, ReceiverJitterProfile profile) {
        // Prepares the video sink for a native stream with the size and jitter profile chosen for
        // this arm.
        videoSink.prepareNative(width, height, profile);
    }

    @Override public boolean armMedia(final ControlSession cs, final int w, final int h,
                                      final int audioRate, final int audioChannels) {
        // Returns false when the request is refused and true when it has been handled, either by
        // sending startok or by sending startfail after a failed bind.
        if (cs == null || !isActiveSession(cs) || !cs.paired) return false;
        final ReceiverJitterProfile profile = cs.jitterProfileFor(w, h);
        final ServerSocket listener;
        // A re-arm first frees the port that this session's previous arm still listens on; the
        // port is let go once that arm's accept thread has left accept.
        Thread previous = null;
        synchronized (coreLock) { if (activeCs == cs && mediaServer != null) { closeMediaServer(); previous = mediaAccept; } }
        AudioSession.joinBounded(previous, 1500);
        try {
            // The media port is bound before coreLock is taken so socket setup does not run under
            // the lock; a backlog of 1 allows a single sender connection.
            listener = new ServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(nativeListenerAddress(), 42667), 1);
            listener.setSoTimeout(5000); // 若发送端未连接，不永久占用 arm。
        } catch (IOException e) {
            Log.w(TAG, "media bind failed", e);
            JSONObject o = new JSONObject();
            try {
                o.put("t", "startfail").put("v", 1).put("err", "internal");
            } catch (JSONException ignored) { }
            cs.send(o);
            return true; // 已处理（发送 startfail）
        }
        synchronized (coreLock) {
            // Re-validated under the lock because the session, AirPlay or lelink state may have
            // changed during the unlocked bind; the listener is closed on refusal so the port is
            // freed.
            if (!running || activeCs != cs || !cs.paired || airPlayOwners.busy() || lelinkSession != null || videoFatalRetiring) {
                try { listener.close(); } catch (IOException ignored) {}
                return false;
            }
            // 新 arm 替换遗留的媒体通道和监听。
            stopMediaLocked("rearm");
            if (telemetry != null) telemetry.begin(cs, "tpy");
            // Bumping the generation makes any NativeStopConfirmation left over from an earlier
            // arm stop matching in expireNativeStopLocked.
            nativeMediaGeneration++;
            mediaServer = listener;
            // A fresh sid from 16 random bytes identifies this arm; the accept thread and stats
            // messages carry it so the sender can tell arms apart.
            armSid = Proto.hex(rndBytes(16));
            videoSink.release(); prepareNativeVideo(w, h, profile);
            if (telemetry != null) telemetry.bind(cs, videoSink);
            final UiListener ui;
            synchronized (coreLock) {
                ui = uiListener;
            }
            // The size callback is posted to the main looper, where UI listeners run.
            if (ui != null) main.post(() -> ui.onStreamSize(w, h));
            audioSink.release(); audioSink.prepare(audioRate, audioChannels, false, profile);
            Log.i(TAG, "receiverJitter stableIos=" + profile.stableIos
                    + " preRollFrames=" + profile.preRollFrames(audioRate)
                    + " ringSlots=" + profile.ringSlots(w, h));
            // Audio decoder failures go through FatalGate, which checks isCurrentSession so a
            // failure from an already released sink session only produces the log line below; a
            // current one stops media, returns to WAITING and tells the peer.
            audioSink.fatalDelegate = s -> {
                FatalGate gate = new FatalGate(coreLock, audioSink::isCurrentSession, reason -> {
                    Log.e(TAG, "audio decoder fatal \u2192 stop");
                    stopMediaLocked(reason);
                    state = S.WAITING;
                    notifyStopped(reason);
                });
                if (!gate.fire(s, "audioDecoderFatal"))
                    Log.w(TAG, "stale audio fatal from retired session dropped");
            };
            // ARMED here means listener and sinks are ready; STREAMING follows only after
            // onMediaEstablished.
            state = S.ARMED;
        }
        // startok is sent outside coreLock and tells the sender which port and sid to use.
        cs.send(Proto.j("t", "startok", "v", 1, "mediaPort", 42667, "sid", armSid));
        bringActivityToFront("streaming");
        // The arm's sid is captured so the accept thread can tell whether a newer arm has replaced
        // it.
        final String armId = armSid;
        // 每个 arm 一个线程等待发送端连接媒体端口（5 秒超时）。
        Thread accept = new Thread(() -> {
            // Each arm gets its own thread, which waits up to the 5 s socket timeout for the
            // sender's media connection.
            try {
                Socket s = listener.accept();
                MediaChannel mc = new MediaChannel(this, s, armId);
                synchronized (coreLock) {
                    // 仅当此监听仍是当前 arm 且控制会话未变时安装。
                    if (!running || activeCs != cs || mediaServer != listener ||
                            !armId.equals(armSid) || airPlayOwners.busy()) { mc.shutdown(); return; }
                    // The channel is installed only if this listener, sid and control session are
                    // all still current and no AirPlay owner took over; otherwise it is shut down.
                    activeMedia = mc;
                }
                new Thread(mc, "tpy-media").start();
            } catch (SocketTimeoutException te) {
                synchronized (coreLock) {
                    if (mediaServer == listener) {
                        stopMediaLocked("mediaTimeout");
                        state = S.WAITING;
                        notifyStopped("mediaTimeout");
                    }
                }
            } catch (IOException e) {
                // Also reached when closeMediaServer closes the listener; mediaServer is already
                // null then, so nothing further happens.
                synchronized (coreLock) {
                    if (mediaServer == listener) {
                        stopMediaLocked("mediaAccept");
                        state = S.WAITING;
                        notifyStopped("internal");
                    }
                }
            }
        }, "tpy-maccept");
        accept.setDaemon(true);
        mediaAccept = accept;
        accept.start();
        return true;
    }

    void onMediaEstablished(MediaChannel mc) {
        // Ignores channels that are not the installed one; the listener is closed because each arm
        // accepts one connection.
        synchronized (coreLock) {
            if (activeMedia != mc) return;
            closeMediaServer();
            state = S.STREAMING;
            // Reset to 0 so the watchdog's first-frame clock starts at the first payload recorded
            // by onMediaPayload, not at connection time.
            mediaStartedMs = 0;
        }
        bringActivityToFront("streaming");
        Log.i(TAG, "STREAMING start");
    }

    void onMediaPayload(MediaChannel mc) {
        synchronized (coreLock) {
            // Records only the first payload time of the active channel; later payloads leave it
            // unchanged.
            if (activeMedia == mc && mediaStartedMs == 0) mediaStartedMs = SystemClock.uptimeMillis();
        }
    }

    void onMediaClosed(MediaChannel mc) {
        // After stopping media with a live control session, a 250 ms confirmation is scheduled: a
        // stop or bye from the peer within that time cancels it through stopMediaLocked, otherwise
        // its timeout closes the control session and returns to WAITING.
        synchronized (coreLock) {
            if (activeMedia != mc) { return; }
            stopMediaLocked("mediaClosed");
            // 等待对端确认停止；超时后关闭控制会话。
            if (activeCs != null && running) {
                NativeStopConfirmation pending = new NativeStopConfirmation(activeCs);
                pendingNativeStop = pending;
                if (nativeStopTimer == null) {
                    // The timer is created lazily on first use and runs on a daemon thread; stop()
                    // shuts it down.
                    nativeStopTimer = Executors.newSingleThreadScheduledExecutor(task -> {
                        Thread thread = new Thread(task, "tpy-stop-confirm");
                        thread.setDaemon(true);
                        return thread;
                    });
                }
                pending.future = nativeStopTimer.schedule(pending.timeout,
                        NATIVE_STOP_CONFIRM_MS, TimeUnit.MILLISECONDS);
                return;
            }
            state = S.WAITING;
        }
    }

    private void cancelNativeStopLocked() {
        // cancel(false) does not interrupt a timeout already running, but that timeout then finds
        // pendingNativeStop changed and does nothing.
        NativeStopConfirmation pending = pendingNativeStop;
        pendingNativeStop = null;
        if (pending != null && pending.future != null) pending.future.cancel(false);
    }

    private void expireNativeStopLocked(
            NativeStopConfirmation expected) {
        // Acts only on the pending confirmation, for the same control session and media
        // generation, and only after its deadline; for a deadline of 1250 a call at uptime 1200
        // returns, one at 1260 closes the session.
        if (expected == null || pendingNativeStop != expected ||
                expected.control != activeCs ||
                expected.generation != nativeMediaGeneration ||
                SystemClock.uptimeMillis() < expected.deadlineMs) return;
        cancelNativeStopLocked();
        lastStopReason = "mediaClosed";
        state = S.WAITING;
        // activeCs is cleared before close so the resulting onControlClosed returns early instead
        // of stopping media again.
        activeCs = null;
        expected.control.close();
    }

    @Override public void stopMedia(ControlSession cs, String reason) {
        // 仅当 cs 是活跃控制时停止媒体。
        synchronized (coreLock) {
            // Requests from any session other than the active one are ignored.
            if (cs == null || activeCs != cs) return;
            expireNativeStopLocked(pendingNativeStop);
            stopMediaLocked(reason);
            state = S.WAITING;
        }
    }

    void onVideoDecoderFatal(long generation) {
        ControlSession cs;
        MediaChannel mc;
        ServerSocket server;
        LelinkServer.Session ls;
        LelinkServer service;
        synchronized (coreLock) {
            // Ignores faults from an older decoder generation and repeated faults while a
            // retirement is running.
            if (!videoSink.isCurrentFatalGeneration(generation) ||
                    videoFatalRetiring) return;
            // With an AirPlay owner the fault goes through the owner's own retirement instead of
            // this path.
            if (airPlayOwner != null) {
                retireAirPlay(airPlayOwner, "decoder_error");
                return;
            }
            // While this flag is set, joinSession, armMedia and claimAirPlay refuse new work and
            // stopMediaLocked returns early, leaving teardown to the task below.
            videoFatalRetiring = true;
            // All session objects are detached under the lock and closed on the retirement
            // executor, so socket closes and decoder releases do not run under coreLock.
            cs = activeCs; activeCs = null;
            mc = activeMedia; activeMedia = null;
            server = mediaServer; mediaServer = null;
            armSid = null;
            ls = lelinkSession; lelinkSession = null;
            service = lelink;
            // Marking the lelink session closed before service.end lets its other users see it is
            // over.
            if (ls != null) ls.closed = true;
            if (telemetry != null) telemetry.endCurrent("decoder_error");
            mediaStartedMs = 0; lastStopReason = "decoder_error";
            state = S.WAITING;
        }
        airPlayRetirement.execute(() -> {
            try {
                if (cs != null) cs.close();
                if (mc != null) mc.shutdown();
                if (server != null) try { server.close(); } catch (IOException ignored) {}
                if (service != null && ls != null) service.end(ls, "decoder_error");
            } finally {
                // 无论关闭是否成功都释放解码器，并等待工作线程退出后再解除退役状态。
                videoSink.release();
                audioSink.release();
                // Polls every 25 ms for up to 30 s; if the sink workers are still busy then, or
                // the thread is interrupted, the flag stays set and new sessions keep being
                // refused.
                long deadline = SystemClock.uptimeMillis() + 30_000;
                while ((!videoSink.workersQuiescent() || !audioSink.workersQuiescent())
                        && SystemClock.uptimeMillis() < deadline) {
                    try { Thread.sleep(25); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (!videoSink.workersQuiescent() || !audioSink.workersQuiescent()) {
                    Log.e(TAG, "decoder_retirement_pending");
                    return;
                }
                synchronized (coreLock) { videoFatalRetiring = false; }
            }
        });
    }

    /** 在 coreLock 下调用。 */
    final void stopMediaLocked(String reason) {
        // Pending stop confirmations are cancelled first, so any explicit stop counts as the
        // peer's confirmation.
        cancelNativeStopLocked();
        // During a decoder retirement the retirement task owns the teardown, so this returns
        // without touching the sinks.
        if (videoFatalRetiring) return;
        if (airPlayOwner != null) {
            retireAirPlay(airPlayOwner, reason);
            return;
        }
        // Does not change state; each caller sets it after this returns.
        if (telemetry != null) telemetry.endCurrent(reason);
        mediaStartedMs = 0;
        // 仅在 ARMED/STREAMING 时记录 lastStopReason。
        if (state == S.STREAMING || state == S.ARMED) lastStopReason = reason;
        MediaChannel mc = activeMedia;
        activeMedia = null;
        if (mc != null) mc.shutdown();
        closeMediaServer();
        videoSink.release(); audioSink.release();
        // Routine reasons from shutdown, rearm and takeover are not logged.
        if (!"shutdown".equals(reason) && !"rearm".equals(reason) && !"takeover".equals(reason)) {
            Log.i(TAG, "media stopped: " + reason);
        }
    }

    private void notifyStopped(String reason) {
        // Sends a stopped message to the active session only if it exists and has not been closed.
        ControlSession cs = activeCs;
        if (cs != null && !cs.closed) {
            cs.send(Proto.j("t", "stopped", "v", 1, "reason", reason));
        }
    }

    private void closeMediaServer() {
        // The field is cleared before close so the accept thread, woken by the close, sees that
        // its listener is no longer current.
        ServerSocket s = mediaServer; mediaServer = null;
        if (s != null) { try { s.close(); } catch (IOException ignored) { } }
    }

    // ---- 看门狗：视频首帧门控 + 对端存活 + 统计 ----
    private void watchdog() {
        // Ends the loop once running is false, because the reschedule at the end is never reached.
        if (!running) return;
        ControlSession cs = activeCs;
        synchronized (coreLock) {
            AirPlayOwner owner = airPlayOwner;
            // An AirPlay owner is retired if it stays ARMED past the 20 s window, if it is
            // streaming but no frame appears in time, or if the stall gate sees input without
            // presented frames.
            if (owner != null && airPlayOwners.current(owner.lease)) {
                long now = SystemClock.uptimeMillis();
                if ((state == S.ARMED && now - owner.armedAtMs > STREAMING_AUTH_WINDOW_MS) ||
                        (state == S.STREAMING && CastVisibility.firstFrameExpired(mediaStartedMs, now, videoSink.displayedFrames))) {
                    retireAirPlay(owner, "first_frame_timeout");
                } else if (owner.stall.stalled(now, videoSink.lastPresentedAtMs, videoSink.displayedFrames)) {
                    retireAirPlay(owner, "video_stalled");
                }
            }
            // A retiring owner keeps airPlayOwner set until its release finishes, so the native
            // checks below are skipped while it winds down.
            if (airPlayOwner == null && state == S.STREAMING &&
                    CastVisibility.firstFrameExpired(mediaStartedMs, SystemClock.uptimeMillis(), videoSink.displayedFrames)) {
                LelinkServer.Session pending = lelinkSession;
                if (pending != null) {
                    pending.closed = true;
                    LelinkServer service = lelink;
                    // The lelink session is ended on a separate thread so the service call does
                    // not run while the watchdog holds coreLock.
                    new Thread(() -> service.end(pending, "foreground_required"), "lelink-timeout").start();
                }
                notifyStopped("foreground_required");
                stopMediaLocked("foreground_required");
                state = S.WAITING;
            } else if (state == S.STREAMING && activeMedia != null &&
                    activeMedia.stallGate.stalled(SystemClock.uptimeMillis(),
                            videoSink.lastPresentedAtMs, videoSink.displayedFrames)) {
                Log.e(TAG, "mediaStalled: video packets continue without a presented frame for 10s");
                notifyStopped("mediaStalled");
                stopMediaLocked("mediaStalled");
                state = S.WAITING;
            }
        }
        if (cs != null) {
            // A peer silent for more than 6 s is treated as lost; closing it leads to
            // onControlClosed, which stops media with "peerLost".
            long idle = SystemClock.uptimeMillis() - cs.lastRxMs;
            if (idle > 6000L) {
                Log.w(TAG, "peer lost (idle " + idle + "ms)");
                cs.close();
            } else {
                cs.sendPing();
                // Stats are pushed only while a stream is armed or running, once per watchdog
                // tick.
                if (state == S.STREAMING || state == S.ARMED) pushStats(cs);
            }
        }
        watchdogHandler.postDelayed(this::watchdog, 2000);
    }

    private void pushStats(ControlSession cs) {
        // Optional sections are added only when a sink returns an array of the expected length (7
        // pacing, 2 rate, 6 stage, 4 latency or skew values); a JSONException leaves a partly
        // filled object that is still sent.
        JSONObject o = new JSONObject();
        try {
            o.put("t", "stats").put("v", 1).put("sid", armSid)
                    .put("presented", videoSink.displayedFrames).put("foreground", activityResumed);
            JSONObject vo = new JSONObject();
            vo.put("in", videoSink.framesIn).put("presented", videoSink.displayedFrames).put("presentedFps", videoSink.presentedFps())
                    .put("dropCompressed", videoSink.dropCompressed)
                    .put("dropNoIdr", videoSink.dropNoIdr)
                    .put("ringDropped", videoSink.ringDropped());
            vo.put("readyRetired", videoSink.readyRetired());
            long[] pc = videoSink.pacingStats();
            if (pc.length == 7) {
                JSONObject po = new JSONObject();
                po.put("p50", pc[0]).put("p95", pc[1]).put("p99", pc[2])
                        .put("max", pc[3]).put("stalls100", pc[4]).put("stalls150", pc[5]).put("n", pc[6]);
                vo.put("pacing", po);
            }
            long[] rt = videoSink.rateStats();
            if (rt.length == 2) {
                JSONObject ro = new JSONObject();
                ro.put("audioPpm", rt[0]).put("videoPpm", rt[1]);
                vo.put("rates", ro);
            }
            long[] sg = videoSink.stageStats();
            if (sg.length == 6) {
                JSONObject so = new JSONObject();
                so.put("updP95", sg[0]).put("copyP95", sg[1]).put("drawP95", sg[2])
                        .put("finP95", sg[3]).put("swapP95", sg[4]).put("residP95", sg[5]);
                vo.put("stage", so);
            }
            o.put("video", vo);
            JSONObject ao = new JSONObject();
            ao.put("in", audioSink.framesIn).put("pcmOut", audioSink.framesOut).put("drop", audioSink.dropped)
                    .put("cfgDrop", audioSink.cfgDropped).put("underruns", audioSink.underruns()).put("q", audioSink.queueDepth())
                    .put("playedFrames", audioSink.playedFrames())
                    .put("queueOverflow", audioSink.queueOverflow)
                    .put("queueStaleDropped", audioSink.queueStaleDropped)
                    .put("busyRetry", audioSink.inputBusyRetry)
                    .put("busyDropped", audioSink.inputBusyDropped)
                    .put("fatal", audioSink.inputFatal);
            o.put("audio", ao);
            long[] lat = videoSink.latencyStats();
            if (lat.length == 4) {
                JSONObject l = new JSONObject();
                l.put("p50", lat[0]).put("p95", lat[1]).put("max", lat[2]).put("n", lat[3]);
                o.put("lat", l);
            }
            long[] sk = videoSink.syncSkewStats();
            if (sk.length == 4) {
                JSONObject s = new JSONObject();
                s.put("p50", sk[0]).put("p95", sk[1]).put("max", sk[2]).put("n", sk[3]);
                o.put("avsync", s);
            }
            // The offset is reported in milliseconds, and only after the first offset sample has
            // arrived.
            if (haveOffset) {
                o.put("off", clockOffsetUs / 1000L);
            }
        } catch (JSONException ignored) { }
        cs.send(o);
    }

    // ---- UI ticker ----
    private void uiTick() {
        // Metadata logging and the PIN challenge's state() call run before the running check, so
        // one last tick after stop still performs them.
        AirPlayOwner probe = airPlayOwner;
        if (probe != null) logPipelineMetadata(probe.metadata, false);
        AirPlayHapPinChallenge challenge = airPlayPin;
        if (challenge != null) challenge.state();
        if (!running) return;
        Snap s = snapshot();
        final UiListener ui;
        // The listener is read under the lock but called outside it, so the UI callback never runs
        // while coreLock is held.
        synchronized (coreLock) {
            ui = uiListener;
        }
        if (ui != null) ui.onUiState(s);
        // 约每 2 秒输出一行 HUD 日志（grep tpy-hud）
        long now = SystemClock.uptimeMillis();
        // A HUD log line is written at most once per 2 s, although this tick runs every 500 ms.
        if (now - lastHudLogMs >= 2000) {
            lastHudLogMs = now;
            StringBuilder hud = new StringBuilder();
            hud.append("HUD state=").append(s.state)
                    .append(" nsd=").append(s.nsdOk ? 1 : 0)
                    .append(" vIn=").append(s.vIn).append(" vOut=").append(s.vOut)
                    .append(" vDrops=").append(s.vDrops).append(" dComp=").append(videoSink.dropCompressed)
                    .append(" dNoIdr=").append(videoSink.dropNoIdr)
                    .append(" ringDropped=").append(videoSink.ringDropped())
                    .append(" syncDropped=").append(videoSink.syncDropped())
                    .append(" readyRetired=").append(videoSink.readyRetired())
                    .append(" presented=").append(videoSink.displayedFrames)
                    .append(" pFps=").append(videoSink.presentedFps())
                    .append(" videoOnlyClock=").append(videoSink.videoOnlyClock() ? 1 : 0)
                    .append(" rawAudioSkewMs=").append(videoSink.lastRawAudioSkewMs)
                    .append(" clockMismatch=").append(videoSink.clockRecoveryMismatchCount())
                    .append(" aIn=").append(s.aIn).append(" aOut=").append(s.aOut)
                    .append(" aDrop=").append(s.aDrop).append(" aUnderruns=").append(s.aUnderruns)
                    .append(" aOvf=").append(audioSink.queueOverflow)
                    .append(" aStale=").append(audioSink.queueStaleDropped)
                    .append(" aBusy=").append(audioSink.inputBusyRetry)
                    .append(" aFatal=").append(audioSink.inputFatal);
            if (s.lat.length >= 3) hud.append(" pipeLatP50=").append(s.lat[0])
                    .append(" pipeLatP95=").append(s.lat[1]).append(" pipeLatMax=").append(s.lat[2])
                    .append(" n=").append(s.lat[3]);
            if (s.skew.length >= 3) hud.append(" avSyncP50=").append(s.skew[0])
                    .append(" avSyncP95=").append(s.skew[1]).append(" n=").append(s.skew[3]);
            hud.append(" aQ=").append(s.aQ).append(" aAheadMs=")
                    .append(audioSink.aheadMs());
            // Pacing indices: 0 to 3 are p50, p95, p99 and max; 5 is the 150 ms stall count and 6
            // the sample count.
            long[] pc = videoSink.pacingStats();
            if (pc.length == 7) hud.append(" gapP50=").append(pc[0]).append(" gapP95=")
                    .append(pc[1]).append(" gapP99=").append(pc[2]).append(" gapMax=").append(pc[3])
                    .append(" stalls150=").append(pc[5]).append(" paceN=").append(pc[6]);
            long[] hrt = videoSink.rateStats();
            if (hrt.length == 2) hud.append(" aRatePpm=").append(hrt[0])
                    .append(" vRatePpm=").append(hrt[1]);
            long[] hin = videoSink.inputStats();
            if (hin.length == 5) hud.append(" vInSvcP95=").append(hin[0])
                    .append(" vInSvcMax=").append(hin[1]).append(" vInitMs=").append(hin[2])
                    .append(" inQ=").append(hin[4]);
            long[] hg = videoSink.stageStats();
            if (hg.length == 6) hud.append(" stUpd=").append(hg[0]).append(" stCopy=").append(hg[1])
                    .append(" stDraw=").append(hg[2]).append(" stFin=").append(hg[3])
                    .append(" stSwap=").append(hg[4]).append(" stResid=").append(hg[5]);
            Log.i("tpy-hud", hud.toString());
        }
        // Reschedules only while running, because the method returns earlier once running is
        // false.
        main.postDelayed(this::uiTick, 500);
    }

    private void notifyFatal(String msg) {
        final UiListener ui;
        synchronized (coreLock) {
            ui = uiListener;
        }
        // Runs on the caller's thread; start() calls it synchronously after a bind failure.
        if (ui != null) ui.onFatal(msg);
    }

    Snap snapshot() {
        Snap s = new Snap();
        s.state = state.name();
        s.videoDirect = videoSink.directOutput();
        s.videoWidth = videoSink.streamWidth();
        s.videoHeight = videoSink.streamHeight();
        ControlSession cs = activeCs;
        s.peerDev = cs == null ? "" : cs.peerDev;
        ServerSocket server = controlServer;
        // Ready only while running and the control socket is open.
        s.ready = running && server != null && !server.isClosed();
        // A cleared PIN sets pinExpiresMs to 0, so the difference is negative and max() yields 0.
        s.pinRemaining = Math.max(0, (pinExpiresMs - SystemClock.uptimeMillis() + 999L) / 1000L);
        // The peer name follows the owner of the sinks: an AirPlay owner first, then a lelink
        // session, otherwise the control session's peer name or "".
        s.peerName = airPlayOwner != null
                ? appCtx.getString(R.string.airplay_system_phone)
                : lelinkSession == null
                ? (cs == null || cs.peerName == null ? "" : cs.peerName)
                : appCtx.getString(R.string.system_cast_phone);
        synchronized (coreLock) {
            // The PIN is read under coreLock and shown only in PAIRING, matching the rule on
            // currentPin.
            s.pin = (state == S.PAIRING && currentPin != null) ? currentPin : null;
        }
        s.ip = localIp();
        s.nsdOk = nsdOk;
        s.vIn = videoSink.framesIn; s.vOut = videoSink.displayedFrames;
        s.vDrops = videoSink.dropCompressed + videoSink.dropNoIdr;
        s.aIn = audioSink.framesIn; s.aOut = audioSink.framesOut; s.aDrop = audioSink.dropped;
        s.cfgDrop = audioSink.cfgDropped; s.aUnderruns = audioSink.underruns(); s.aQ = audioSink.queueDepth();
        s.lat = videoSink.latencyStats();
        s.skew = videoSink.syncSkewStats();
        MediaChannel media = activeMedia;
        if (media != null) {
            s.mediaBytes = media.bytesIn;
            s.lastPtsUs = videoSink.lastPtsUs;
        }
        s.hasOffset = haveOffset;
        s.offsetMs = clockOffsetUs / 1000L;
        return s;
    }

    private AirPlayHapRenderTarget claimAirPlay(AirPlayProbeServer server, Socket controlSocket,
                                                AirPlayHapPairing pairing, Runnable close) throws IOException {
        AirPlayOwner owner;
        synchronized (coreLock) {
            boolean controlReserved = server == airPlayProbe && server.ownsControl(controlSocket)
                    && LelinkDiscovery.currentLanAddress(controlSocket.getInetAddress()) != null;
            AirPlayHapOwnerGate.Lease lease = airPlayOwners.claim(
                    false, running, pairing.verified(),
                    controlReserved,
                    activeCs != null || lelinkSession != null || activeMedia != null ||
                            mediaServer != null || videoFatalRetiring);
            if (lease == null) throw new IOException("airplay_owner_busy");
            owner = new AirPlayOwner(lease, server, close);
            airPlayOwner = owner;
            if (telemetry != null) telemetry.begin(owner, "airplay");
            // 新 owner 不继承之前的时钟偏移。
            haveOffset = false; clockOffsetUs = 0;
            // 重置首帧看门狗基准。
            mediaStartedMs = 0; state = S.ARMED;
        }
        bringActivityToFront("airplay_video");
        Log.i(PROBE_LOG_TAG, "probe_render_owner_armed");
        return owner;
    }

    private void retireAirPlay(AirPlayOwner owner, String reason) {
        synchronized (coreLock) {
            // Returns early unless this owner is current and its lease has just moved to retiring,
            // so duplicate retire calls do nothing.
            if (airPlayOwner != owner || !airPlayOwners.retire(owner.lease)) return;
            if (telemetry != null) telemetry.end(owner, reason);
            lastStopReason = reason; state = S.WAITING; mediaStartedMs = 0;
        }
        // Metadata is closed at once; its final summary is logged on the main looper.
        owner.metadata.close();
        if (owner.metadata.enabled()) main.post(() -> logPipelineMetadata(owner.metadata, true));
        // The session close and sink release run on the single retirement thread, so retirements
        // happen one at a time and in order.
        airPlayRetirement.execute(() -> {
            Log.i(PROBE_LOG_TAG, "probe_render_owner_retiring");
            try { owner.closeSession.run(); }
            catch (RuntimeException ignored) {
                Log.e(PROBE_LOG_TAG, "probe_render_close_failed");
            }
            // Sinks are released under owner.io, the lock the owner's configuration and audio
            // callbacks hold, so a late callback cannot race the release.
            synchronized (owner.io) {
                videoSink.release(); audioSink.release();
            }
            // Waits up to 30 s for sink workers to stop; if they do not, airPlayOwner stays set
            // and the lease is not finished.
            long deadline = SystemClock.uptimeMillis() + 30_000;
            while ((!videoSink.workersQuiescent() || !audioSink.workersQuiescent()) &&
                    SystemClock.uptimeMillis() < deadline) {
                try { Thread.sleep(25); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); return;
                }
            }
            if (!videoSink.workersQuiescent() || !audioSink.workersQuiescent()) {
                Log.e(PROBE_LOG_TAG, "probe_render_workers_not_quiescent");
                return;
            }
            synchronized (coreLock) {
                // The owner is cleared only after its lease is finished, which frees the sinks for
                // the next session.
                if (airPlayOwner == owner && airPlayOwners.finish(owner.lease))
                    airPlayOwner = null;
            }
            Log.i(PROBE_LOG_TAG, "probe_render_owner_released");
        });
    }

    private AirPlayLanLifecycle.Resource createAirPlayLanResource(AirPlayLanLifecycle.Snapshot snapshot,
                                                                  long generation) throws IOException {
        // The PIN challenge must be configured first; the endpoint is built afterwards and any
        // failure undoes the PIN and authorizer setup.
        if (!configureAirPlayPin()) throw new IOException("lan_pin_config_failed");
        AirPlayProbeServer endpoint = null;
        try {
            endpoint = new AirPlayProbeServer(
                    snapshot.address, 0,
                    address -> {
                        AirPlayLanNetwork current = airPlayLanNetwork;
                        return current != null && airPlayLanLifecycle.current(generation, snapshot) &&
                                snapshot.accepts(address) &&
                                snapshot.equals(current.snapshot());
                    },
                    ReceiverCore::logAirPlayProbe, null,
                    AirPlayProbeServer.ControlPolicy.production());
            endpoint.setReceiverName(appCtx.getString(R.string.app_name));
            endpoint.setPersistentPairing(
                    new AirPlayHapTrustStore(
                            new File(appCtx.getFilesDir(), "airplay-trust-test-v1"), new SecureRandom()),
                    airPlayPersistentAuthorizer);
            endpoint.setLanFplyPolicy(
                    AirPlayProbeServer.LanFplyPolicy.PERSISTENT_HAP_COMPAT);
            endpoint.setPinStartBusy(this::probeBusy);
            // PIN entry needs a visible UI: either the activity is resumed or overlays are
            // allowed; otherwise ReceiverService is asked to bring the app forward and the
            // endpoint is told the UI is unavailable.
            endpoint.setPinUiAvailable(() -> {
                boolean available = activityResumed || Settings.canDrawOverlays(appCtx);
                if (!available) ReceiverService.pinNeedsForeground(appCtx);
                return available;
            });
            endpoint.setRenderFactory(this::claimAirPlay);
            AirPlayProbeServer ready = endpoint;
            return new AirPlayLanLifecycle.Resource() {
                // Publishes the endpoint as airPlayProbe before starting it, so the NSD listener's
                // airPlayProbe check matches once registration completes.
                @Override public void start() {
                    airPlayProbe = ready;
                    ready.start();
                    registerAirPlay(ready, airPlayPersistentAuthorizer);
                    Log.i("airplay-lan", "lan_service_started");
                }
                // Closing goes through closeAirPlayEndpoint so shared registrations are cleared
                // only if this endpoint is still the current one.
                @Override public void close() {
                    closeAirPlayEndpoint(ready);
                    Log.i("airplay-lan", "lan_service_retired");
                }
            };
        } catch (Exception e) {
            if (endpoint != null) endpoint.close();
            if (airPlayPin != null) {
                airPlayPin.close();
                airPlayPin = null;
            }
            airPlayPersistentAuthorizer = null;
            throw new IOException("lan_endpoint_failed", e);
        }
    }

    private synchronized void closeAirPlayEndpoint(AirPlayProbeServer endpoint) {
        // The endpoint itself is closed in every case, but shared state is cleared only when it is
        // still the current probe, so closing a replaced endpoint cannot undo a newer one's
        // registrations.
        endpoint.close();
        if (airPlayProbe != endpoint) return;
        airPlayProbe = null;
        // Any pending locator retry is removed so it cannot fire after its endpoint is gone.
        Runnable retry = raopLocatorRetry;
        if (retry != null) {
            main.removeCallbacks(retry);
            raopLocatorRetry = null;
        }
        if (airPlayPin != null) {
            airPlayPin.close();
            airPlayPin = null;
        }
        airPlayPersistentAuthorizer = null;
        NsdManager nsdManager = (NsdManager) appCtx.getSystemService(Context.NSD_SERVICE);
        if (airPlayNsd != null) {
            try { nsdManager.unregisterService(airPlayNsd); } catch (Exception ignored) { }
            airPlayNsd = null;
        }
        if (raopNsd != null) {
            try { nsdManager.unregisterService(raopNsd); } catch (Exception ignored) { }
            raopNsd = null;
        }
    }

    AirPlayHapPinChallenge airPlayPin() { return airPlayPin; }

    private void onAirPlayPinState(AirPlayHapPinChallenge[] owner) {
        // The one-element array holds the challenge; the check runs on the main looper and is
        // skipped when a newer challenge has replaced it.
        main.post(() -> {
            AirPlayHapPinChallenge current = airPlayPin;
            if (current != owner[0]) return;
            AirPlayHapPinChallenge.State state = current.state();
            // A code to show brings the activity forward; expired, locked or cancelled challenges
            // drop the control connection that has not yet been verified.
            if (state == AirPlayHapPinChallenge.State.CODE) {
                bringActivityToFront("airplay_pair_pin");
            } else if (state == AirPlayHapPinChallenge.State.EXPIRED ||
                    state == AirPlayHapPinChallenge.State.LOCKED ||
                    state == AirPlayHapPinChallenge.State.CANCELLED) {
                AirPlayProbeServer probe = airPlayProbe;
                if (probe != null) probe.cancelUnverifiedControl();
            }
        });
    }

    void cancelAirPlayPin() {
        // The unverified control connection is cancelled only when cancel() reports that the
        // challenge was actually cancelled.
        AirPlayHapPinChallenge current = airPlayPin;
        if (current != null && current.cancel()) {
            AirPlayProbeServer probe = airPlayProbe;
            if (probe != null) probe.cancelUnverifiedControl();
        }
    }

    private static boolean isLanAddress(InetAddress address) {
        // Any error from the LAN lookup is treated as not a LAN address.
        try { return LelinkDiscovery.currentLanAddress(address) != null; }
        catch (Exception ignored) { return false; }
    }

    private static void logAirPlayProbe(String line) {
        Log.i(PROBE_LOG_TAG, line);
    }

    private void registerAirPlay(AirPlayProbeServer probe, AirPlayHapPersistent.Authorizer authorizer) {
        // The TXT record is built from the probe's identity and keys; the flags value depends on
        // whether a persistent authorizer exists.
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(probe.receiverName());
        info.setServiceType("_airplay._tcp.");
        info.setPort(probe.port());
        info.setAttribute("features", "0x304280,0x10040");
        info.setAttribute("model", "AppleTV3,2");
        info.setAttribute("srcvers", "220.68");
        // 有持久配对授权时广告 0x244，否则 0x44。
        info.setAttribute("flags", authorizer == null ? "0x44" : "0x244");
        info.setAttribute("vv", "2");
        info.setAttribute("pk", probe.publicKeyHex());
        info.setAttribute("pi", probe.pairingId());
        info.setAttribute("psi", probe.systemPairingId());
        info.setAttribute("deviceid", probe.deviceId());
        info.setAttribute("pw", "false");
        airPlayNsd = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo registered) {
                // A registration that completes after its probe was replaced or the receiver
                // stopped is withdrawn at once.
                if (airPlayProbe != probe || !running) {
                    try {
                        ((NsdManager) appCtx.getSystemService(Context.NSD_SERVICE))
                                .unregisterService(this);
                    } catch (Exception ignored) { }
                    return;
                }
                Log.i(PROBE_LOG_TAG, "discovery_ready");
                // Follow-up registration depends on the probe's mode: LAN mode registers the
                // locator, otherwise the probe registration is made if this probe is still
                // current.
                if (probe.lanMode()) registerRaopLocator(probe);
                else if (airPlayProbe == probe && running) registerRaopProbe(probe);
            }
            @Override public void onRegistrationFailed(NsdServiceInfo service, int code) {
                Log.w(PROBE_LOG_TAG, "discovery_failed=" + code);
                // A failed registration asks the LAN network to retry, but only for the current
                // probe.
                if (airPlayProbe == probe && airPlayLanNetwork != null) {
                    airPlayLanNetwork.retry();
                }
            }
            @Override public void onServiceUnregistered(NsdServiceInfo service) {}
            @Override public void onUnregistrationFailed(NsdServiceInfo service, int code) {}
        };
        NsdManager nsd = (NsdManager) appCtx.getSystemService(Context.NSD_SERVICE);
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, airPlayNsd);
    }

    private synchronized void registerRaopLocator(AirPlayProbeServer probe) {
        // The RAOP locator names the receiver by its device id; one registration at a time.
        if (!running || airPlayProbe != probe || raopNsd != null) return;
        NsdManager manager = (NsdManager) appCtx.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(probe.deviceId().replace(":", "") + "@" + probe.receiverName());
        info.setServiceType("_raop._tcp.");
        info.setPort(probe.port());
        info.setAttribute("pk", probe.publicKeyHex());
        raopNsd = new AirPlayLocatorListener(this, probe, manager);
        manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, raopNsd);
    }

    final synchronized void retryRaopLocator(AirPlayProbeServer probe) {
        // At most one retry is pending, scheduled 1 s later on the main looper for the current
        // probe.
        if (!running || airPlayProbe != probe || raopLocatorRetry != null) return;
        Runnable retry = new Runnable() {
            @Override public void run() {
                synchronized (ReceiverCore.this) {
                    // The identity check under the same monitor stops a retry that was already
                    // replaced or cleared from re-registering.
                    if (raopLocatorRetry != this) return;
                    raopLocatorRetry = null;
                    if (running && airPlayProbe == probe) registerRaopLocator(probe);
                }
            }
        };
        raopLocatorRetry = retry;
        main.postDelayed(retry, 1_000);
    }

    private synchronized void registerRaopProbe(AirPlayProbeServer probe) {
    }

    /**
     * Convenience overloads: wake and enterPin default to false and the chain ends in the
     * four-argument form with 1000 as its last argument.
     */
    void startLelink(String dev) { startLelink(dev, false); }

    void startLelink(String dev, boolean wake) { startLelink(dev, wake, false); }

    void startLelink(String dev, boolean wake, boolean enterPin) {
        startLelink(dev, wake, enterPin, 1000);
    }

    private static void logLelink(String line) {
        Log.i("lelink", line);
    }

    void decideLelink(boolean allow) {
        // A denial ends the request on a separate thread; an approval sets the flag under the
        // session's monitor and notifyAll wakes threads waiting on it.
        LelinkServer.Session pending = lelinkSession;
        if (pending == null) return;
        if (!allow) {
            new Thread(() -> lelink.end(pending, "tvStop"), "lelink-deny").start();
            return;
        }
        synchronized (pending) {
            pending.approved = true;
            pending.notifyAll();
        }
        // Moves to ARMED only if the approved session is still the current one.
        synchronized (coreLock) { if (lelinkSession == pending) state = S.ARMED; }
    }

    // ---- 辅助 ----
    private String localIp() {
        // Returns the first IPv4 address on an up, non-loopback interface in enumeration order, or
        // "" when there is none or enumeration throws.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface ni = en.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (Enumeration<InetAddress> ad = ni.getInetAddresses(); ad.hasMoreElements();) {
                    InetAddress a = ad.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) { }
        return "";
    }

    // ---- 配对 / 权限 ----
    @Override public void peerAuthenticated(String dev, String name, boolean wantsApps) {
        // Records a pending apps request only if this device's choice is still undecided; it
        // replaces any earlier pending request.
        pairing.rememberName(dev, name);
        if (wantsApps && !pairing.appsDecided(dev)) permissionRequest = dev;
    }

    @Override public boolean castAllowed(String dev) { return pairing.castAllowed(dev); }

    boolean foreground() { return activityResumed; }

    String fatalError() { return fatalError; }

    void rename(String name) {
        // Re-registers NSD so the advertised service name and TXT name carry the new TV name.
        pairing.setTvName(name);
        if (nativeLanEnabled()) {
            unregisterNsd();
            registerNsd();
        }
    }

    void refreshPin() {
        // Clearing the PIN forces beginPairingUi to draw a new code; nothing happens without an
        // active session.
        ControlSession cs = activeCs;
        if (cs != null) {
            currentPin = null;
            beginPairingUi(cs);
        }
    }

    void cancelConnection() {
        // Cancellation order: an AirPlay owner is retired first, otherwise a pending lelink
        // session is ended, and only then is the native session stopped.
        synchronized (coreLock) {
            if (airPlayOwner != null) {
                retireAirPlay(airPlayOwner, "tvStop");
                return;
            }
        }
        LelinkServer.Session pending = lelinkSession;
        if (pending != null) {
            LelinkServer service = lelink;
            if (service != null) {
                // The lelink session is ended on its own thread so the caller, often the UI, does
                // not wait on the network.
                new Thread(() -> service.end(pending, "tvStop"), "lelink-stop").start();
            }
            return;
        }
        ControlSession cs;
        synchronized (coreLock) {
            // activeCs is cleared under the lock so the later onControlClosed returns early; the
            // stopped message and close run on a new thread.
            cs = activeCs;
            activeCs = null;
            endPairingUiLocked();
            stopMediaLocked("tvStop");
            state = S.WAITING;
        }
        if (cs != null) {
            new Thread(() -> {
                try {
                    cs.send(Proto.j("t", "stopped", "v", 1, "reason", "tvStop"));
                } finally {
                    cs.close();
                }
            }, "tv-stop-notify").start();
        }
    }

    void revoke(String dev) {
        // After revoking, a pending apps request from that device is dropped and its active
        // session, if any, is cancelled.
        pairing.revoke(dev);
        if (dev.equals(permissionRequest)) permissionRequest = "";
        ControlSession cs = activeCs;
        if (cs != null && dev.equals(cs.peerDev)) cancelConnection();
    }

    void setCastPermission(String dev, boolean allow) {
        // Only a denial ends the device's current session; granting leaves it running.
        pairing.allowCast(dev, allow);
        ControlSession cs = activeCs;
        if (!allow && cs != null && dev.equals(cs.peerDev)) cancelConnection();
    }

    void decideApps(String dev, boolean allow) {
        // A denial also ends that device's app sync in progress.
        pairing.allowApps(dev, allow);
        if (dev.equals(permissionRequest)) permissionRequest = "";
        if (!allow && dev.equals(syncingDevice)) syncingDevice = "";
    }

    synchronized String takeAppError() {
        // Returns the stored error and clears it, so each error reaches the UI once.
        String err = pendingAppError;
        pendingAppError = "";
        return err;
    }

    /**
     * Builds a failed appsResult; only the listed errors are kept for the UI, and "read_failed"
     * also ends the current sync.
     */
    private synchronized JSONObject appsError(String err) {
        // 仅这些错误会留给 UI 显示
        if (Arrays.asList("restricted", "foreground_required", "launch_failed", "timeout", "not_found",
                "read_failed").contains(err)) {
            pendingAppError = err;
        }
        if ("read_failed".equals(err)) syncingDevice = "";
        return Proto.j("t", "appsResult", "v", 1, "ok", false, "err", err);
    }

    @Override public JSONObject companion(JSONObject req) {
        String dev = Proto.str(req, "dev", 32);
        String token = Proto.str(req, "token", 64);
        String op = Proto.str(req, "op", 16);
        // Every operation first checks the device id and token against the pairing store.
        if (!pairing.isPaired(dev, token)) return appsError("unauthorized");
        if ("status".equals(op)) {
            return Proto.j("t", "appsResult", "v", 1, "ok", true, "allowed", pairing.appsAllowed(dev),
                    "pending", permissionRequest.equals(dev), "foreground", activityResumed,
                    "backgroundLaunch", false, "name", deviceName(), "revision", catalog.revision);
        }
        if ("request".equals(op)) {
            synchronized (coreLock) {
                // Permission requests need the activity in the foreground, no cast in progress and
                // no other device's request pending; the same device may request again.
                if (!activityResumed) return appsError("foreground_required");
                if (state == S.STREAMING || state == S.ARMED) return appsError("busy");
                if (!permissionRequest.isEmpty() && !permissionRequest.equals(dev)) return appsError("busy");
                permissionRequest = dev;
                return Proto.j("t", "appsResult", "v", 1, "ok", true, "pending", true);
            }
        }
        // Launch, list, icon and ack all require apps permission for this device.
        if (!pairing.appsAllowed(dev)) return appsError("permission_required");
        if ("launch".equals(op)) {
            String id = Proto.str(req, "id", 512);
            boolean endCast = req.optBoolean("endCast", false);
            // 在主线程启动应用，最多等待 3 秒
            FutureTask<JSONObject> task = new FutureTask<>(() -> {
                // Runs on the main looper and re-checks pairing, permission and foreground there,
                // since they may have changed since the request arrived; endCast allows stopping a
                // cast before the launch.
                synchronized (pairing) {
                    if (!pairing.isPaired(dev, token) || !pairing.appsAllowed(dev)) return appsError("unauthorized");
                    if (!activityResumed) return appsError("foreground_required");
                    if ((state == S.STREAMING || state == S.ARMED) && !endCast) return appsError("casting");
                    catalog.refresh();
                    AppCatalog.Entry entry = catalog.find(id);
                    if (entry == null) return appsError("not_found");
                    if (!catalog.error.isEmpty()) return appsError("read_failed");
                    try {
                        if (state == S.STREAMING || state == S.ARMED) cancelConnection();
                        catalog.launch(entry);
                        catalog.phoneLaunchAccepted(entry);
                        return Proto.j("t", "appsResult", "v", 1, "ok", true, "result", "requested",
                                "verified", false);
                    } catch (SecurityException e) {
                        return appsError("restricted");
                    } catch (Exception e) {
                        return appsError("launch_failed");
                    }
                }
            });
            main.post(task);
            try {
                return task.get(3, TimeUnit.SECONDS);
            } catch (Exception e) {
                // cancel(false) keeps a task that has not started from running later; one already
                // running finishes but its result is discarded.
                task.cancel(false);
                return appsError("timeout");
            }
        }
        synchronized (pairing) {
            if (!pairing.isPaired(dev, token) || !pairing.appsAllowed(dev)) return appsError("unauthorized");
            try {
                if ("list".equals(op)) {
                    // Pages of the catalog: offset 0 starts a sync, later pages must repeat the
                    // revision from the first page, and an offset equal to the list size returns
                    // an empty page with next -1.
                    int offset = req.optInt("offset", 0);
                    if (offset < 0) return appsError("invalid_offset");
                    if (offset == 0) syncingDevice = dev;
                    List<AppCatalog.Entry> list = catalog.refresh();
                    if (!catalog.error.isEmpty()) return appsError("read_failed");
                    String revision = req.optString("revision", "");
                    if (offset > 0 && !revision.equals(catalog.revision)) return appsError("changed");
                    if (offset > list.size()) return appsError("invalid_offset");
                    JSONArray apps = new JSONArray();
                    int i = offset;
                    // 每页最多 4 项，且序列化后不超过 3500 字节
                    while (i < list.size() && i < offset + 4) {
                        // Adds up to 4 entries while the serialized array stays within 3500 bytes;
                        // with 10 small entries from offset 0 this returns 4 and next 4, and if
                        // the third entry pushes past the limit it is removed and next is 2.
                        AppCatalog.Entry entry = list.get(i);
                        // Names longer than 80 characters are cut to 80 before the size check.
                        String name = entry.name.length() > 80 ? entry.name.substring(0, 80) : entry.name;
                        apps.put(Proto.j("id", entry.id, "name", name, "launch", "foreground",
                                "backgroundLaunch", false));
                        if (apps.toString().getBytes(StandardCharsets.UTF_8).length <= 3500) {
                            i++;
                            continue;
                        }
                        apps.remove(apps.length() - 1);
                        // If even the first entry of a page is too large, the page cannot advance,
                        // so an error is returned instead of an empty page.
                        if (i == offset) return appsError("entry_too_large");
                        break;
                    }
                    return Proto.j("t", "appsResult", "v", 1, "ok", true, "revision", catalog.revision,
                            "total", list.size(), "next", i < list.size() ? i : -1, "apps", apps);
                }
                if ("icon".equals(op)) {
                    AppCatalog.Entry entry = catalog.find(Proto.str(req, "id", 512));
                    if (entry == null) return appsError("not_found");
                    // The icon is sent as unwrapped Base64 in 2048-character slices; for 5000
                    // characters the offsets 0, 2048 and 4096 return slices ending at 2048, 4096
                    // and 5000, the last with next -1.
                    String data = Base64.encodeToString(catalog.iconBytes(entry), Base64.NO_WRAP);
                    int offset = req.optInt("offset", 0);
                    if (offset < 0 || offset > data.length()) return appsError("invalid_offset");
                    int end = Math.min(data.length(), offset + 2048);
                    return Proto.j("t", "appsResult", "v", 1, "ok", true, "data", data.substring(offset, end),
                            "next", end < data.length() ? end : -1);
                }
                // An ack counts only for the current revision and ends this device's sync; an ack
                // with another revision falls through to "unsupported".
                if ("ack".equals(op) && catalog.revision.equals(req.optString("revision", ""))) {
                    lastSyncRevision = catalog.revision;
                    lastSyncDevice = dev;
                    lastSyncAt = System.currentTimeMillis();
                    if (dev.equals(syncingDevice)) syncingDevice = "";
                    return Proto.j("t", "appsResult", "v", 1, "ok", true);
                }
                return appsError("unsupported");
            } catch (Exception e) {
                return appsError("read_failed");
            }
        }
    }

    void requestKey() {
        ControlSession cs = activeCs;
        // A key frame is requested only while streaming.
        if (cs != null && state == S.STREAMING) cs.send(Proto.j("t", "needkey", "v", 1));
    }

    /**
     * Fills n bytes from the shared SecureRandom that also draws pairing PINs.
     */
    private byte[] rndBytes(int n) { byte[] b = new byte[n]; rnd.nextBytes(b); return b; }

    private static final String PROBE_LOG_TAG = "airplay-probe";

    static boolean nativeLanEnabled() {
        // While this returns true, native listeners bind on all interfaces and the control service
        // is advertised over NSD.
        return true;
    }

    static InetAddress nativeListenerAddress() {
        // A null address makes InetSocketAddress use the wildcard address; the loopback
        // alternative would accept only local connections.
        return nativeLanEnabled() ? null : InetAddress.getLoopbackAddress();
    }

    boolean configureAirPlayPin() {
        // The one-element holder lets the change callback name the challenge it belongs to.
        AirPlayHapPinChallenge[] owner = new AirPlayHapPinChallenge[1];
        owner[0] = new AirPlayHapPinChallenge(new SecureRandom(), () -> onAirPlayPinState(owner));
        if (airPlayPin != null) airPlayPin.close();
        airPlayPin = owner[0];
        airPlayPersistentAuthorizer = owner[0];
        return true;
    }

    boolean configurePersistentAirPlay(AirPlayHapPersistent.Authorizer authorizer) {
        return false;
    }

    synchronized void startAirPlayLanService() {
        // The LAN watcher builds the endpoint for each usable Wi-Fi or Ethernet address through
        // createAirPlayLanResource; stop() closes it.
        if (!running || airPlayLanNetwork != null) return;
        airPlayLanLifecycle = new AirPlayLanLifecycle(this::createAirPlayLanResource);
        airPlayLanNetwork = new AirPlayLanNetwork(appCtx, main, airPlayLanLifecycle);
        airPlayLanNetwork.start();
    }

    boolean startAirPlayProbe(String serviceName, boolean renderAudio) { return false; }

    boolean startAirPlayProbe(String serviceName, boolean renderAudio,
                              boolean pinGate, boolean hapGate, int windowMs) { return false; }

    void startLelink(String serviceName, boolean renderVideo, boolean renderAudio,
                     int windowMs) {
        synchronized (this) {
            if (!running || lelink != null) return;
            try {
                LelinkServer server = new LelinkServer(new LelinkHost(this), nativeListenerAddress(), null,
                        pairing.deviceId(), serviceName, 0, false, false, null, windowMs);
                lelinkDiscovery = new LelinkDiscovery();
                lelink = server;
                server.start();
                NsdServiceInfo info = new NsdServiceInfo();
                info.setServiceName(serviceName);
                info.setServiceType("_lelink._tcp.");
                info.setPort(server.port());
                lelinkNsd = new LelinkDiscoveryListener(this);
                ((NsdManager) appCtx.getSystemService(Context.NSD_SERVICE))
                        .registerService(info, NsdManager.PROTOCOL_DNS_SD, lelinkNsd);
            } catch (IOException e) {
                Log.w("lelink", "lelink_start_failed " + e.getMessage());
            }
        }
    }

    /**
     * Render target handed to the AirPlay endpoint: its callbacks prepare and feed the shared
     * sinks, every callback calls requireCurrent and throws once this owner is retired, and the io
     * monitor serializes configuration and audio callbacks against retireAirPlay's sink release.
     */
    private final class AirPlayOwner implements AirPlayHapRenderTarget {
        final Object io = new Object();
        final MediaStallGate stall = new MediaStallGate();
        /**
         * Reset on each video configuration; the watchdog retires the owner if it is still ARMED
         * 20 s after this time.
         */
        volatile long armedAtMs = SystemClock.uptimeMillis();
        /**
         * Fixed when the owner is created: 0 when metadata was not requested, in which case
         * metadata stays OFF for its whole life.
         */
        final long metadataOwner = pipelineMetadataRequested ? AirPlayHapPipelineMetadata.newOwner() : 0L;
        volatile AirPlayHapPipelineMetadata metadata = AirPlayHapPipelineMetadata.OFF;
        /**
         * epoch stays -1 until onConfig sets it, and onAccessUnit refuses video until then.
         */
        long epoch = -1; boolean audioConfigured; AirPlayHapAudioFormat audioFormat; AirPlaySharedClock sharedClock;
        AirPlayHapEvents keyEvents;
        final boolean requestKeys = false, injectDrop = false;
        final int injectAfter = keyFrameAfterPresented;
        final AirPlayHapOwnerGate.Lease lease; final AirPlayProbeServer source; final Runnable closeSession;
        AirPlayOwner(AirPlayHapOwnerGate.Lease lease, AirPlayProbeServer source, Runnable close) {
            this.lease = lease; this.source = source; closeSession = close;
        }
        @Override public AirPlayHapPipelineMetadata pipelineMetadata() { return metadata; }
        /**
         * A shared clock may be set only once per owner; a second one is rejected as a duplicate.
         */
        @Override public void onSharedClock(AirPlaySharedClock clock) throws IOException {
            synchronized (io) {
                requireCurrent();
                if (sharedClock != null) throw new IOException("shared_clock_duplicate");
                sharedClock = clock;
            }
        }

        private void requireCurrent() throws IOException {
            // Throws once the receiver stops, the probe changes or the lease is no longer current,
            // which tells the endpoint to stop feeding this owner.
            synchronized (coreLock) {
                if (!running || airPlayProbe != source ||
                        airPlayOwner != this || !airPlayOwners.current(lease))
                    throw new IOException("airplay_owner_retired");
            }
        }
        @Override public void setKeyFrameEvents(AirPlayHapEvents events) throws IOException {
            requireCurrent(); keyEvents = events;
        }
        private void requestKeyFrame(long decoderGeneration) {
            // Forwards a key frame request only if the decoder generation that asked is still
            // current; requests from a replaced decoder are dropped, and the request itself is
            // made outside coreLock.
            AirPlayHapEvents events;
            synchronized (coreLock) {
                if (airPlayOwner != this || !airPlayOwners.current(lease) ||
                        videoSink.decoderGeneration() != decoderGeneration) return;
                events = keyEvents;
            }
            if (events != null) events.request(decoderGeneration);
        }
        @Override public void onConfig(int w, int h) throws IOException {
            // Releases and rebuilds the video decoder on the shared clock; audio is kept if
            // already configured, so a video reconfiguration does not interrupt sound.
            synchronized (io) {
                requireCurrent();
                videoSink.release(); if (!audioConfigured) audioSink.release();
                // Checked again after the release, because the owner may have been retired while
                // the sinks were being released.
                requireCurrent();
                try {
                    videoSink.prepareShared(w, h, sharedClock);
                    if (telemetry != null) telemetry.bind(this, videoSink);
                } catch (RuntimeException prepare) { throw new IOException("airplay_decoder_prepare"); }
                AirPlayHapPipelineMetadata old = metadata;
                old.close(); if (old.enabled()) main.post(() -> logPipelineMetadata(old, true));
                // Each configuration gets new metadata tied to the new decoder generation, and the
                // old metadata is closed and logged first.
                metadata = metadataOwner == 0L ? AirPlayHapPipelineMetadata.OFF :
                        new AirPlayHapPipelineMetadata(metadataOwner, videoSink.decoderGeneration(),
                                true, System::nanoTime);
                videoSink.setPipelineMetadata(videoSink.inputEpoch(), metadata);
                final AirPlayHapEvents events;
                synchronized (coreLock) {
                    requireCurrent(); epoch = videoSink.inputEpoch(); armedAtMs = SystemClock.uptimeMillis();
                    mediaStartedMs = 0; state = S.ARMED;
                    UiListener ui = uiListener;
                    // The size update is posted only if this owner and the same listener are still
                    // current when it runs on the main looper.
                    if (ui != null) main.post(() -> {
                        synchronized (coreLock) {
                            if (airPlayOwner != this || !airPlayOwners.current(lease) ||
                                    uiListener != ui) return;
                        }
                        ui.onStreamSize(w, h);
                    });
                }
                // With key frame events set, the decoder's recovery hooks forward key frame
                // requests, injections and decode or present timings to them.
                if ((events = keyEvents) != null) {
                    events.activate(videoSink.decoderGeneration(), requestKeys, injectDrop, injectAfter);
                    videoSink.setRecovery(epoch, new VideoSink.Recovery() {
                        @Override public void request(long decoderGeneration) {
                            requestKeyFrame(decoderGeneration);
                        }
                        @Override public boolean inject(long pts, long sequence) {
                            return events.injectOnce(pts, sequence);
                        }
                        @Override public void decoded(long pts, boolean keyFrame, long elapsedNs) {
                            events.decoded(pts, keyFrame, elapsedNs);
                        }
                        @Override public void presented(long pts, long frameIndex, long elapsedNs) {
                            events.presented(pts, frameIndex, elapsedNs);
                        }
                    });
                }
                Log.i(PROBE_LOG_TAG, "probe_render_configured_shared_clock");
            }
        }
        @Override public void onAccessUnit(byte[] data, boolean keyframe, long elapsedNs) throws IOException {
            long generation;
            synchronized (coreLock) {
                // The first access unit moves the receiver to STREAMING and starts the first-frame
                // clock; each unit also feeds the stall gate.
                requireCurrent(); generation = epoch;
                if (generation < 0) throw new IOException("airplay_config_missing");
                state = S.STREAMING;
                if (mediaStartedMs == 0) mediaStartedMs = SystemClock.uptimeMillis();
                stall.onVideoInput(SystemClock.uptimeMillis());
            }
            // The frame is passed on outside coreLock, tagged with the epoch so frames from an
            // older configuration can be told apart.
            videoSink.onOwnedAccessUnit(data, keyframe, elapsedNs, generation);
        }
        @Override public void onAudioConfig(AirPlayHapAudioFormat format) throws IOException {
            // Accepts one audio configuration at a time; the jitter profile is the legacy one and
            // the shared clock is attached when present.
            synchronized (io) {
                requireCurrent();
                if (audioConfigured) throw new IOException("hap_audio_duplicate");
                audioSink.release(); requireCurrent();
                audioSink.prepare(format.rate, format.channels,
                        format.objectType == 39, ReceiverJitterProfile.legacy());
                if (sharedClock != null) audioSink.setSharedClock(sharedClock);
                // An audio decoder failure retires this owner only if the failed sink session and
                // the lease are still current.
                audioSink.fatalDelegate = failedSession -> {
                    synchronized (coreLock) {
                        if (audioSink.isCurrentSession(failedSession) &&
                                airPlayOwner == this && airPlayOwners.current(lease))
                            retireAirPlay(this, "audioDecoderFatal");
                    }
                };
                byte[] asc = format.asc();
                try {
                    audioSink.onConfig(asc); requireCurrent();
                    audioConfigured = true; audioFormat = format;
                } catch (RuntimeException prepare) {
                    throw new IOException("hap_audio_decoder_prepare");
                } finally { Arrays.fill(asc, (byte) 0); }
                Log.i(PROBE_LOG_TAG, "probe_audio_sink_configured codec=" +
                        format.objectType + " rate=" + format.rate + " channels=" +
                        format.channels + " spf=" + format.spf + " shared_clock=" +
                        (sharedClock != null));
            }
        }
        @Override public void onAudioDiscontinuity() throws IOException {
            // Re-runs configuration with the saved format; audioConfigured is cleared first so the
            // duplicate check passes, and io is reentrant for the nested call.
            synchronized (io) {
                requireCurrent();
                if (!audioConfigured || audioFormat == null)
                    throw new IOException("hap_audio_sink_closed");
                audioConfigured = false;
                onAudioConfig(audioFormat);
            }
        }
        @Override public void onAudioStop() throws IOException {
            // Releases only audio, so video keeps playing; it fails if the audio workers are still
            // busy right after the release.
            synchronized (io) {
                requireCurrent(); audioConfigured = false; audioFormat = null;
                audioSink.release();
                requireCurrent();
                if (!audioSink.workersQuiescent())
                    throw new IOException("hap_audio_retirement_pending");
                Log.i(PROBE_LOG_TAG, "probe_audio_sink_retired_video_preserved");
            }
        }
        @Override public void onAudioPacket(byte[] data, long elapsedNs) throws IOException {
            // Packets arriving before configuration, or refused by the sink, fail the call so the
            // endpoint can react.
            synchronized (io) {
                requireCurrent();
                if (!audioConfigured || !audioSink.onBorrowedFrame(data, elapsedNs))
                    throw new IOException("hap_audio_sink_closed");
            }
        }
        /**
         * Closing and failure both go through retireAirPlay, which ignores repeated calls.
         */
        @Override public void close() { retireAirPlay(this, "control_closed"); }
        @Override public void fail(String reason) { retireAirPlay(this, reason); }
    }

    /**
     * Captures the control session, media generation and a 250 ms deadline when created; the
     * timeout re-enters expireNativeStopLocked under coreLock.
     */
    private final class NativeStopConfirmation {
        final ControlSession control;
        final long generation;
        final long deadlineMs;
        ScheduledFuture<?> future;
        final Runnable timeout = () -> {
            synchronized (coreLock) { expireNativeStopLocked(this); }
        };
        NativeStopConfirmation(ControlSession control) {
            this.control = control;
            this.generation = nativeMediaGeneration;
            this.deadlineMs = SystemClock.uptimeMillis() + NATIVE_STOP_CONFIRM_MS;
        }
    }

    private NsdManager nsd; private NsdManager.RegistrationListener nsdListener;
    NsdManager.RegistrationListener raopNsd;
    private NsdManager.RegistrationListener airPlayNsd;

    /**
     * Set while a lelink request or session holds the receiver; joinSession, armMedia and
     * claimAirPlay refuse work while it is non-null.
     */
    volatile LelinkServer.Session lelinkSession;
    private volatile LelinkDiscovery lelinkDiscovery;
    volatile LelinkServer lelink;
    private NsdManager.RegistrationListener lelinkNsd;
    /**
     * Eight threads shared by control sessions and catalog refreshes; with all eight sessions
     * running, refreshes wait in the queue.
     */
    private final ExecutorService clients = Executors.newFixedThreadPool(8);
    private final Semaphore clientSlots = new Semaphore(8);
    /**
     * Runs the refresh on the pool because onReceive is called on the main thread.
     */
    private final BroadcastReceiver packageChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            clients.execute(catalog::refresh);
        }
    };
    /**
     * Main-looper handler for uiTick, UI callbacks, PIN state checks and locator retries; stop()
     * clears everything posted through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Guards session, media, pairing-PIN and state transitions; also handed to AirPlayHapOwnerGate
     * so owner leases change under the same lock.
     */
    final Object coreLock = new Object();
    volatile boolean running; private volatile boolean activityResumed;
    private volatile long uiSurfaceRevision; private SurfaceHolder uiHolder; private ServerSocket controlServer; private Thread acceptThread;
    private UiListener uiListener;
    final AirPlayHapOwnerGate airPlayOwners = new AirPlayHapOwnerGate(coreLock);
    /**
     * Single daemon thread, so decoder and AirPlay retirements run one at a time in submission
     * order.
     */
    private final ExecutorService airPlayRetirement = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "airplay-retire");
        thread.setDaemon(true); return thread;
    });
    volatile AirPlayProbeServer airPlayProbe;
    private AirPlayLanNetwork airPlayLanNetwork;
    private AirPlayLanLifecycle airPlayLanLifecycle;
    private AirPlayHapPinChallenge airPlayPin;
    private AirPlayHapPersistent.Authorizer airPlayPersistentAuthorizer;
    private volatile AirPlayOwner airPlayOwner;
    private Runnable raopLocatorRetry;
    private volatile boolean pipelineMetadataRequested;
    private volatile boolean keyFrameRequests;
    private volatile boolean keyFrameDropOnce;
    /**
     * Copied into each new AirPlayOwner's injectAfter when it is created.
     */
    private volatile int keyFrameAfterPresented = 300;
    /**
     * Session that sent bye, so its later close is reported as "bye" instead of "peerLost".
     */
    private ControlSession byeControl; volatile ControlSession activeCs;
    private volatile MediaChannel activeMedia;
    private volatile ServerSocket mediaServer;
    private volatile Thread mediaAccept;
    private ScheduledExecutorService nativeStopTimer;
    private NativeStopConfirmation pendingNativeStop;
    /**
     * Incremented on each native arm under coreLock; stop confirmations compare against it.
     */
    private long nativeMediaGeneration;
    private volatile String armSid; // 当前 arm 的 sid
    private volatile boolean nsdOk;
    /**
     * 0 means no payload or frame input yet; the watchdog's first-frame check measures from this
     * time.
     */
    volatile long mediaStartedMs;

    // 应用目录同步 / 权限请求状态
    volatile String permissionRequest = "";
    volatile String lastSyncRevision = "";
    volatile String lastSyncDevice = "";
    volatile long lastSyncAt;
    volatile String syncingDevice = "";
    volatile String pendingAppError = "";
    private String fatalError = "";
    /**
     * Set only by stop paths, and by stopMediaLocked only while ARMED or STREAMING.
     */
    volatile String lastStopReason = "";

    private final SecureRandom rnd = new SecureRandom();

    volatile S state = S.WAITING;
    /** PIN 仅在 S.PAIRING 期间显示。 */
    private volatile String currentPin; private volatile long pinExpiresMs;
    /**
     * Per-device PIN lockout deadlines, guarded by coreLock.
     */
    private final Map<String, Long> pinLocks = new HashMap<>();

    private volatile long clockOffsetUs = 0; // 时钟偏移（微秒）
    /**
     * Set by the first offset sample; cleared again when an AirPlay owner is claimed.
     */
    volatile boolean haveOffset = false;

    /**
     * The video sink receives this core so it can report decoder faults back through
     * onVideoDecoderFatal.
     */
    final VideoSink videoSink = new VideoSink(this);
    final AudioSink audioSink = new AudioSink();
    /**
     * Touched only from uiTick on the main looper.
     */
    private long lastHudLogMs = 0;
    /**
     * Set while a decoder fault teardown is running; cleared only after both sinks' workers have
     * stopped.
     */
    volatile boolean videoFatalRetiring;
}
