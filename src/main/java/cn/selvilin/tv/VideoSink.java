/*
 * Accepts H.264 access units from transport callers, checks each against the current input epoch
 * and puts it on a bounded queue; a per-generation input worker paces each unit and feeds it to a
 * MediaCodec decoder. The decoder is built lazily from the first keyframe carrying SPS and PPS. A
 * per-generation drain thread then either releases output to a GL pipeline surface or times its
 * release directly to the UI surface. Every prepare and release increments the generation;
 * threads, callbacks and stat updates capture it and stop or ignore themselves once it moves on.
 * prepare must run before input is accepted, and it refuses while threads retired by release are
 * still alive. Presentation callbacks feed the fps, audio-skew and latency windows that the stats
 * getters read.
 */
package cn.selvilin.tv;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/** H.264 access units to MediaCodec, rendered through the GL ring or directly to the surface. */
final class VideoSink {
    /**
     * Width of the sliding window behind presentedFps: present times older than this, relative to
     * the newest present or to now, are evicted, so the deque size is frames per second.
     */
    private static final int FPS_WINDOW_MS = 1000;
    private static final String TAG = "tpy-video";

    // Samples kept for the service-time, skew and latency windows.
    private static final int LAT_WINDOW = 512;

    /**
     * Notified from onPresented with the running displayed-frame count and the stream size;
     * cleared by prepare and release.
     */
    interface PresentationObserver {
        void presented(long generation, long frames, int width, int height);
    }

    /**
     * request replaces core.requestKey for keyframe requests. decoded is called after a unit is
     * queued to the codec while the gate is not waiting for a keyframe. presented is called on
     * every present of the current generation.
     */
    interface Recovery {
        void request(long generation);
        void decoded(long generation, boolean key, long pts);
        void presented(long generation, long pts, long nanos);
        boolean inject(long generation, long walltimeUs);
    }

    private final ReceiverCore core;

    VideoSink(ReceiverCore c) { core = c; }

    private int width, height;
    /**
     * Snapshotted into each Au at enqueue and once by each drain loop at its start, so a later
     * swap only affects new work.
     */
    private volatile AirPlayHapPipelineMetadata metadata = AirPlayHapPipelineMetadata.OFF;

    /** Adopts metadata only for the current generation; enabled stale metadata is rejected. */
    synchronized void setPipelineMetadata(
            long currentGeneration,
            AirPlayHapPipelineMetadata next) {
        // Stale target: either the sink is released, the transport generation is no longer
        // current, or the metadata was built for another generation. Disabled metadata is ignored
        // quietly, but enabled metadata throws so the caller learns its trace was refused.
        if (released || !inQ.current(currentGeneration)
                || next.generation != generation) {
            if (next.enabled()) throw new IllegalStateException(
                    "metadata_generation");
            return;
        }
        metadata = next;
    }
    private MediaCodec codec;
    private GlPipeline gl;                       // GL ring + FrameSync
    /**
     * Starts at 8 slots and 6 MiB until prepare reconfigures it from the profile; it also carries
     * the transport epoch that enqueue and setRecovery check.
     */
    private final VideoInputQueue<Au> inQ = new VideoInputQueue<>(8, 6 * 1024 * 1024);
    // Guards returning codec output buffers against codec teardown.
    private final Object outputLeaseLock = new Object();
    /**
     * Threads of the current generation; release moves them into retiredInput and retiredDrain so
     * workersQuiescent can wait for them to exit.
     */
    private Thread inWorker, drainThread;
    private volatile Thread retiredInput, retiredDrain;
    private volatile GlPipeline retiredGl;
    /**
     * True when the decoder renders straight to the UI surface with DirectVideoOutput timing
     * instead of going through the GL ring.
     */
    private volatile boolean nativeDirect;
    private volatile DirectVideoOutput direct;
    /**
     * UI surface revision captured when a direct-mode decoder starts; renderDirect fails the
     * generation once core reports a different revision.
     */
    private volatile long directSurfaceRevision;
    private volatile boolean started;
    /**
     * Starts true so no input is accepted before the first prepare.
     */
    private volatile boolean released = true;
    private volatile boolean inRunning;
    /**
     * Incremented by prepare and release; every thread and callback captures it and treats any
     * change as its own retirement.
     */
    private volatile long generation;

    /**
     * Reads the hook under the lock but calls it outside, so the recovery or core callback runs
     * without the sink's monitor; requests for a generation that is no longer current are dropped.
     */
    private void requestKey(long requested) {
        Recovery r;
        synchronized (this) {
            if (released || generation != requested) return;
            r = recovery;
        }
        if (r != null) r.request(requested);
        else core.requestKey();
    }

    /**
     * One queued access unit; seq is a sink-wide increasing number handed to InputGate, and owned
     * marks a private copy whose bytes close zeroes once processing ends.
     */
    private static final class Au implements AutoCloseable {
        final byte[] data; final boolean key; final long ptsUs; final long seq; final boolean owned;
        AirPlayHapPipelineMetadata trace =
                AirPlayHapPipelineMetadata.OFF;
        /**
         * Start token of the QUEUE_WAIT stage, finished by the input worker when it polls this
         * unit.
         */
        long queuedNs;
        Au(byte[] d, boolean k, long p, long s, boolean owned) {
            data = d;
            key = k;
            ptsUs = p;
            seq = s;
            this.owned = owned;
        }

        @Override public void close() {
            if (owned) Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Source of Au.seq: the first unit gets 1 and release never resets it, so sequence numbers
     * keep increasing across generations.
     */
    private final AtomicLong inSeq = new AtomicLong();
    /**
     * Told about drops, decoder init and each served unit; onServe decides whether a unit reaches
     * the codec, and release resets it.
     */
    private final InputGate gate = new InputGate();

    boolean directOutput() { return nativeDirect; }
    int streamHeight() { return height; }
    int streamWidth() { return width; }

    private volatile boolean benchmarkFrameIds;
    /** Frame ids stay off; a live pipeline gets them disabled. */
    synchronized void setBenchmarkFrameIds(boolean enabled) {
        benchmarkFrameIds = false;
        GlPipeline current = gl;
        if (!benchmarkFrameIds && current != null) current.disableFrameIds();
    }
    private PresentationObserver presentationObserver;
    private volatile Recovery recovery;
    long decoderGeneration() { return generation; }
    /**
     * Generation that decoderFatal already retired, so one failure is reported only once;
     * Long.MIN_VALUE means none.
     */
    private volatile long fatalGeneration = Long.MIN_VALUE;
    /**
     * Set only by prepareShared; when present it replaces the audio-derived clock for pacing,
     * direct render timing, the GL audio clock and skew sampling.
     */
    private volatile AirPlaySharedClock sharedClock;
    private volatile ReceiverJitterProfile jitterProfile =
            ReceiverJitterProfile.legacy();
    private volatile VideoDecodePacer decodePacer =
            new VideoDecodePacer(ReceiverJitterProfile.legacy());
    private volatile VideoPresentationClock presentationClock =
            new VideoPresentationClock(ReceiverJitterProfile.legacy());
    private long diagnosticAt;
    /**
     * Last LAT_WINDOW serviceAu durations in ms, guarded by its own monitor; inputStats reports
     * their p95.
     */
    private final ArrayDeque<Long> inSvcMs = new ArrayDeque<>();
    /**
     * inQueued counts offers that were accepted or reported full while their transport generation
     * was current; inSvcMaxMs is the largest service time; vInitMs is the time taken to build the
     * decoder.
     */
    volatile long inQueued, inSvcMaxMs, vInitMs;
    private long startedAtMs;

    /**
     * framesIn counts units queued to the codec; dropCompressed counts units lost to a full queue
     * or a missing or too small codec buffer; dropNoIdr counts units discarded before the decoder
     * existed or while the gate waited.
     */
    volatile long framesIn, dropCompressed, dropNoIdr;
    /**
     * PTS of the last unit the codec accepted; -1 before any.
     */
    volatile long lastPtsUs = -1L;
    volatile long displayedFrames, lastPresentedAtMs;
    /** Last present-PTS minus played audio PTS in ms, or Long.MIN_VALUE when unknown. */
    volatile long lastRawAudioSkewMs = Long.MIN_VALUE;
    /**
     * latenciesMs and syncSkewMs hold the last LAT_WINDOW samples each; latSamples and skewSamples
     * count every sample since the last release and are reported capped at 100,000,000.
     */
    private final ArrayDeque<Long> latenciesMs = new ArrayDeque<>();
    private final ArrayDeque<Long> syncSkewMs = new ArrayDeque<>();
    private long latSamples, skewSamples;
    private final ArrayDeque<Long> presentTimesMs = new ArrayDeque<>();

    synchronized void setPresentationObserver(PresentationObserver next) {
        presentationObserver = next;
    }

    /**
     * Throws instead of ignoring a retired caller, so a hook is never left attached to a dead
     * generation unnoticed.
     */
    synchronized void setRecovery(long currentGeneration, Recovery next) {
        if (released || !inQ.current(currentGeneration))
            throw new IllegalStateException("video_recovery_retired");
        recovery = next;
    }

    /**
     * Same as prepare with nativeDirect set: the decoder later renders to the UI surface itself
     * and no GL pipeline is built.
     */
    synchronized void prepareNative(int width, int height, ReceiverJitterProfile profile) {
        prepare(width, height, profile, true);
    }

    synchronized void prepare(int width, int height) {
        prepare(width, height, ReceiverJitterProfile.legacy());
    }

    synchronized void prepare(int width, int height, ReceiverJitterProfile profile) {
        prepare(width, height, profile, false);
    }

    /** Opens a new generation; refuses while retired workers are still running. */
    synchronized void prepare(int width, int height, ReceiverJitterProfile profile, boolean nativeDirect) {
        // Threads left by a release would otherwise run beside the new generation's threads; the
        // exception lets the caller retry once they have exited.
        if (!workersQuiescent())
            throw new IllegalStateException("video_workers_retiring");
        // Every per-generation field is reset before released is cleared and the queue is opened,
        // so the first enqueue of the new generation sees a fresh pacer, clock and profile.
        inQ.reconfigure(profile.videoQueueSlots(), profile.videoQueueBytes());
        sharedClock = null;
        this.nativeDirect = nativeDirect;
        direct = nativeDirect ? new DirectVideoOutput() : null;
        this.width = width;
        this.height = height;
        jitterProfile = profile;
        decodePacer = new VideoDecodePacer(profile);
        presentationClock = new VideoPresentationClock(profile);
        generation++;
        // The observer and recovery belong to the previous generation; callers attach new ones
        // after prepare, using the current input epoch.
        presentationObserver = null;
        recovery = null;
        fatalGeneration = Long.MIN_VALUE;
        released = false;
        inQ.open();
    }

    synchronized void prepareVideoOnly(int width, int height) {
        prepare(width, height, ReceiverJitterProfile.forSession("ios", width, height));
        // Replaces the clock prepare just built with a video-only clock for the same session
        // profile; onPresented then records no skew samples.
        presentationClock = new VideoPresentationClock(jitterProfile, true);
    }

    synchronized void prepareShared(int width, int height, AirPlaySharedClock clock) {
        if (clock == null) throw new IllegalArgumentException("shared_clock_required");
        prepare(width, height, ReceiverJitterProfile.legacy());
        // Set after prepare because prepare clears sharedClock.
        sharedClock = clock;
    }

    synchronized boolean workersQuiescent() {
        // True when each thread retired by release has exited and any retired GL pipeline reports
        // quiescent; a null field means nothing was retired there.
        return (retiredInput == null || !retiredInput.isAlive())
                && (retiredDrain == null || !retiredDrain.isAlive())
                && (retiredGl == null || retiredGl.quiescent());
    }

    long inputEpoch() {
        return inQ.epoch();
    }

    void onAccessUnit(byte[] data, boolean key, long ptsUs) {
        // Unowned input in the queue's current epoch: the offer never waits for a slot and the
        // caller's array is not zeroed afterwards.
        onAccessUnit(data, key, ptsUs, false, inQ.epoch());
    }

    void onAccessUnit(byte[] data, boolean key, long ptsUs, boolean ownedAir, long transportGeneration) {
        enqueue(data, key, ptsUs, ownedAir, transportGeneration, false);
    }

    void onOwnedAccessUnit(byte[] data, boolean key, long ptsUs, long transportGeneration) {
        // Clones the array so the caller may reuse its buffer; the copy is zeroed when the unit
        // closes, and the offer may wait for a slot.
        enqueue(data.clone(), key, ptsUs, true, transportGeneration, true);
    }

    private void enqueue(
            byte[] data,
            boolean key,
            long ptsUs,
            boolean ownedAir,
            long transportGeneration,
            boolean copied) {
        // Built before any check, so seq advances even for input that is rejected; copied decides
        // whether close zeroes the bytes.
        Au au = new Au(data, key, ptsUs, inSeq.incrementAndGet(), copied);
        au.trace = metadata;
        long enqueueStarted = 0L;
        boolean accepted = false;
        boolean full = false;
        long generationNow = -1L;
        try {
            synchronized (this) {
                // Under the lock: reject a released sink or a stale transport generation, feed
                // this PTS to the presentation clock, and start the input worker lazily on the
                // first unit.
                if (released || !inQ.current(transportGeneration)) return;
                generationNow = generation;
                presentationClock.observeVideo(ptsUs, System.nanoTime());
                ensureWorker();
            }
            // Tracing starts outside the lock, tagged with the generation seen under it; -1 stays
            // when the unit was rejected early.
            enqueueStarted = au.trace.start(
                    AirPlayHapPipelineMetadata.Stage.ENQUEUE,
                    generationNow);
            au.queuedNs = au.trace.start(
                    AirPlayHapPipelineMetadata.Stage.QUEUE_WAIT,
                    generationNow);
            // Owned input may wait for a slot; a full queue asks for a keyframe.
            VideoInputQueue.Result result = inQ.offer(au, data.length,
                    transportGeneration, ownedAir ? 1000L : 0L);
            // Only ACCEPTED hands the unit to the queue; any other result leaves it to be closed
            // in finally.
            accepted = result == VideoInputQueue.Result.ACCEPTED;
            synchronized (this) {
                // Checked again because the generation may have been retired while offer was
                // waiting.
                if (result == VideoInputQueue.Result.RETIRED
                        || !inQ.current(transportGeneration))
                    return;
                inQueued++;
                // Dropping a unit from a full queue means later units may be undecodable, so the
                // gate is told and a keyframe is requested after the lock is released.
                if (result == VideoInputQueue.Result.FULL) {
                    gate.onDrop(au.seq);
                    dropCompressed++;
                    diagnostic("queue_full", key, data.length, au.seq);
                    full = true;
                }
            }
            if (full) requestKey(generationNow);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the unit was not accepted, so finally
            // closes it.
            Thread.currentThread().interrupt();
        } finally {
            au.trace.finish(AirPlayHapPipelineMetadata.Stage.ENQUEUE,
                    generationNow, enqueueStarted);
            if (!accepted) au.close();
        }
    }

    private synchronized void ensureWorker() {
        // At most one input worker per generation; inWorker is cleared only by release, and a
        // released sink never starts one.
        if (inWorker != null || released) return;
        // Set before start so the new loop does not exit on its first check.
        inRunning = true;
        long g = generation;
        inWorker = new Thread(() -> inputLoop(g), "tpy-vin");
        inWorker.setDaemon(true);
        inWorker.start();
    }

    private void inputLoop(long g) {
        // Polls with a timeout so a cleared inRunning or a bumped generation is noticed even when
        // the queue is empty; each polled unit is closed in finally, also when the worker returns
        // mid-unit.
        while (inRunning && generation == g) {
            Au au;
            try { au = inQ.poll(100); }
            catch (InterruptedException e) { return; }
            if (au == null) continue;
            try {
                au.trace.finish(
                        AirPlayHapPipelineMetadata.Stage.QUEUE_WAIT,
                        g, au.queuedNs);
                long awaitStarted = au.trace.start(
                        AirPlayHapPipelineMetadata.Stage.AWAIT, g);
                try {
                    // A false pacer wait or a retired generation ends the worker entirely, not
                    // just this unit.
                    if (!awaitDecodeWindow(au) || released || generation != g)
                        return;
                } finally {
                    au.trace.finish(
                            AirPlayHapPipelineMetadata.Stage.AWAIT,
                            g, awaitStarted);
                }
                long t0 = SystemClock.uptimeMillis();
                serviceAu(au, g);
                long svc = SystemClock.uptimeMillis() - t0;
                // Service time covers decoder build on the first keyframe plus the codec input
                // wait, so one slow init shows up in the max and p95.
                synchronized (inSvcMs) {
                    inSvcMs.addLast(svc);
                    if (inSvcMs.size() > LAT_WINDOW) inSvcMs.removeFirst();
                }
                if (svc > inSvcMaxMs) inSvcMaxMs = svc;
            } finally {
                au.close();
            }
        }
    }

    /** Waits until the pacer admits this access unit; false when the worker should stop. */
    private boolean awaitDecodeWindow(Au au) {
        ReceiverJitterProfile profile = jitterProfile;
        // Pacing applies only to a stable iOS profile, and only after the decoder started or for a
        // keyframe, and not while the gate waits for a keyframe. Example: before start a P frame
        // passes straight through so serviceAu can drop it and request a keyframe.
        if (!profile.stableIos || !(started || au.key) || gate.awaitingIdr())
            return true;
        while (inRunning && !released) {
            if (gate.awaitingIdr()) return true; // Serve performs the authoritative recheck.
            long now = System.nanoTime();
            long clock = presentationClockAt(now);
            // Polls every 5 ms comparing the unit's PTS with the presentation clock; the first
            // keyframe before start is flagged so the pacer can admit it.
            if (decodePacer.shouldDecode(au.ptsUs, clock, !started && au.key))
                return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Presentation clock: the shared clock when set, otherwise the audio-derived clock. */
    private long presentationClockAt(long now) {
        AirPlaySharedClock owner = sharedClock;
        if (owner != null) return owner.presentation(now);
        AudioSink a = core.audioSink();
        // Audio-derived clock from the played audio PTS and the starvation state at this instant.
        return presentationClock.resolve(
                a.playedPtsAtNanos(now), a.videoClockStarvedAt(now), now);
    }

    /**
     * Builds the decoder on the first usable keyframe, then sends the unit through the gate and
     * into a codec input buffer; every failure either counts a drop and requests a keyframe or
     * retires the generation.
     */
    private void serviceAu(Au au, long g) {
        if (released || generation != g) return;
        // Build GL + codec together after the first keyframe; P AUs before that are dropped.
        if (!started) {
            // While a retired GL pipeline is still stopping, the unit is dropped without counting
            // it or requesting a keyframe.
            if (retiredGl != null && !retiredGl.quiescent()) return;
            if (!au.key) { dropNoIdr++; requestKey(g); return; }   // need SPS+PPS first
            // Once extracted, the SPS and PPS copies are zeroed on every exit path.
            byte[][] spsPps = extractSpsPps(au.data);
            if (spsPps == null) { dropNoIdr++; requestKey(g); return; }
            // The revision is read before and after fetching the holder; a change in between means
            // the holder may belong to another surface.
            long uiGen = core.uiSurfaceRevision();
            SurfaceHolder uiHolder = core.uiHolder();
            // The surface must be unchanged and valid.
            if (uiGen != core.uiSurfaceRevision() || uiHolder == null
                    || uiHolder.getSurface() == null
                    || !uiHolder.getSurface().isValid()) {
                Arrays.fill(spsPps[0], (byte) 0);
                Arrays.fill(spsPps[1], (byte) 0);
                dropNoIdr++;
                requestKey(g);
                return;
            }
            long tInit = SystemClock.uptimeMillis();
            GlPipeline pipe = null;
            MediaCodec codec = null;
            boolean committed = false;
            try {
                if (released || generation != g) return;
                // Snapshot so the whole build uses one output mode.
                boolean nativeNow = nativeDirect;
                if (!nativeNow) {
                    pipe = new GlPipeline(width, height, jitterProfile);
                    Rect frame = uiHolder.getSurfaceFrame();
                    // The first supplier lets the pipeline check that the UI surface is still the
                    // captured one; the second reports pipeline failures as decoderFatal for this
                    // generation.
                    pipe.setWindowTarget(frame.width(), frame.height(),
                            () -> core.uiSurfaceRevision() == uiGen,
                            () -> decoderFatal(g));
                    pipe.configureFrameIds(benchmarkFrameIds, g);
                    pipe.setPipelineMetadata(metadata);
                    // Captured now so the GL audio clock keeps using this generation's clock
                    // objects after a later prepare replaces the fields.
                    VideoPresentationClock derived = presentationClock;
                    AirPlaySharedClock fixed = sharedClock;
                    pipe.setAudioClock(() -> {
                        long now = System.nanoTime();
                        if (fixed != null) return fixed.presentation(now);
                        return derived.resolve(
                                core.audioSink().playedPtsAtNanos(now),
                                core.audioSink().videoClockStarvedAt(now),
                                now);
                    });
                }
                H264ColorInfo colorInfo = H264ColorInfo.INVALID;
                // Direct mode only records the surface revision; GL mode starts its pipeline first
                // because configure needs the pipeline's codec surface.
                if (nativeNow) directSurfaceRevision = uiGen;
                else pipe.start(uiHolder.getSurface(),
                        (t, n) -> onPresented(g, t, n));
                // Checked again after the pipeline start, which may take a while.
                if (released || generation != g) return;
                MediaFormat f = MediaFormat.createVideoFormat("video/avc", width, height);
                f.setByteBuffer("csd-0", ByteBuffer.wrap(spsPps[0]));
                f.setByteBuffer("csd-1", ByteBuffer.wrap(spsPps[1]));
                // A >1080p 16:9 canvas needs a named hardware decoder.
                boolean landscape16x9 =
                        VideoCanvas.landscape16by9(width, height);
                String hardwareName = landscape16x9 && (width > 1920 || height > 1080)
                        ? ReceiverVideoCapabilities.decoderName(
                        width, height, 30)
                        : null;
                if (landscape16x9 && (width > 1920 || height > 1080)
                        && hardwareName == null)
                    throw new IllegalStateException("hardware_canvas_unsupported");
                if (hardwareName == null) {
                    codec = MediaCodec.createDecoderByType("video/avc");
                } else {
                    codec = MediaCodec.createByCodecName(hardwareName);
                }
                StringBuilder decoderLog =
                        new StringBuilder("decoder name=")
                                .append(codec.getName())
                                .append(" input=").append(width).append("x").append(height)
                                .append(" ringSlots=")
                                .append(jitterProfile.ringSlots(width, height));
                Log.i("tpy-resolution", decoderLog.toString());
                // Output goes straight to the UI surface in direct mode, otherwise into the GL
                // pipeline's input surface.
                codec.configure(f, nativeNow ? uiHolder.getSurface()
                        : pipe.codecSurface(), null, 0);
                if (nativeNow) {
                    DirectVideoOutput out = direct;
                    // Frame-rendered callbacks arrive on the main looper.
                    MediaCodec.OnFrameRenderedListener listener =
                            (mediaCodec, mediaPtsUs, renderTimeNanos) -> {
                                // Ignore callbacks from a replaced output, generation or surface.
                                if (out == null || direct != out || released
                                        || generation != g
                                        || core.uiSurfaceRevision() != uiGen
                                        || !out.rendered(mediaPtsUs,
                                        renderTimeNanos)) return;
                                onPresented(g, mediaPtsUs, renderTimeNanos);
                            };
                    codec.setOnFrameRenderedListener(
                            listener,
                            new Handler(Looper.getMainLooper()));
                    // drainLoop sets scale-to-fit again on every output format change.
                    codec.setVideoScalingMode(
                            MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                }
                codec.start();
                // Published under the lock with a last generation check; if stale, committed stays
                // false and finally tears down the codec and pipeline.
                synchronized (this) {
                    if (released || generation != g) return;
                    gl = pipe;
                    this.codec = codec;
                    started = true;
                    committed = true;
                    // The gate learns the seq of the keyframe that built the decoder before that
                    // unit is served below.
                    gate.onInit(au.seq);
                    startedAtMs = SystemClock.uptimeMillis();
                    // One decoder → one drain thread keyed to this generation.
                    MediaCodec c = this.codec;
                    GlPipeline p = this.gl;
                    // The drain thread captures this codec, generation and pipeline, so it never
                    // touches a later generation's decoder; false selects surface rendering rather
                    // than YUV copies.
                    Runnable drain = () -> drainLoop(c, g, p, false);
                    drainThread = new Thread(drain, "tpy-vdrain");
                    drainThread.setDaemon(true);
                    drainThread.start();
                    vInitMs = SystemClock.uptimeMillis() - tInit;
                }
                Log.i(TAG, "decoder(" + (nativeDirect ? "native_video_layer" : "GL ring")
                        + ") started " + width + "x"
                        + height + " initMs=" + vInitMs);
            } catch (Exception e) {
                // A failure in a generation that is already retired is only cleaned up by finally
                // and is not reported.
                if (generation != g || released) return;
                decoderFatal(g);
                return;
            } finally {
                Arrays.fill(spsPps[0], (byte) 0);
                Arrays.fill(spsPps[1], (byte) 0);
                if (!committed) {
                    // Nothing was published; tear down the half-built codec and pipeline.
                    if (codec != null) {
                        try { codec.stop(); } catch (Exception ignore) { }
                        try { codec.release(); } catch (Exception ignore) { }
                    }
                    if (pipe != null) {
                        // Recorded as retired before stop so workersQuiescent and the next build
                        // wait for it to finish.
                        retiredGl = pipe;
                        pipe.stop();
                    }
                }
            }
        }
        if (released || generation != g) return;
        // Snapshotted before gating so decoded reaches the hook that was current when this unit
        // was served.
        Recovery recoveryAtServe = recovery;
        // A dropped unit was already followed by a keyframe request at drop time, so none is
        // issued here.
        if (gate.onServe(au.key, au.seq) == InputGate.Decision.DROP) {
            dropNoIdr++;
            diagnostic("gate_wait_idr", au.key, au.data.length, au.seq);
            return;   // no re-request here; wait passively
        }
        long inputStarted = au.trace.start(
                AirPlayHapPipelineMetadata.Stage.CODEC_INPUT, g);
        try {
            // Example: one second after init a P frame waits up to 300,000 us for an input buffer,
            // five seconds after only 50,000 us; a keyframe always waits 300,000 us.
            long sinceInit = SystemClock.uptimeMillis() - startedAtMs;
            // Longer input wait during the first 3 s after init.
            long bankUs = (sinceInit < 3000L ? 300L : 50L) * 1000L;
            // A keyframe always gets the long wait.
            bankUs = au.key ? 300_000L : bankUs;
            int ii = codec.dequeueInputBuffer(bankUs);
            if (ii >= 0) {
                ByteBuffer ib = codec.getInputBuffer(ii);
                // An oversized unit cannot be split, so the buffer goes back with zero length to
                // keep the codec's index accounting balanced, and the loss is counted and a
                // keyframe requested.
                if (ib != null && ib.capacity() >= au.data.length) {
                    ib.clear();
                    ib.put(au.data);
                    codec.queueInputBuffer(ii, 0, au.data.length, au.ptsUs, 0);
                    framesIn++;
                    au.trace.point(
                            AirPlayHapPipelineMetadata.Stage.CODEC_ACCEPT, g);
                    Recovery accepted = recoveryAtServe;
                    // Recovery is not told about units accepted while the gate is waiting for a
                    // keyframe.
                    if (accepted != null && !gate.awaitingIdr())
                        accepted.decoded(g, au.key, au.ptsUs);
                    diagnostic("codec_input_accepted", au.key, au.data.length, au.seq);
                    lastPtsUs = au.ptsUs;
                } else {
                    diagnostic("codec_input_capacity", au.key, au.data.length, au.seq);
                    // Hand the unused buffer back empty.
                    codec.queueInputBuffer(ii, 0, 0, au.ptsUs, 0);
                    gate.onDrop(au.seq);
                    dropCompressed++;
                    requestKey(g);
                }
            } else {
                // No input buffer → the au is lost; the gate waits for the requested IDR.
                diagnostic("codec_input_busy", au.key, au.data.length, au.seq);
                gate.onDrop(au.seq);
                dropCompressed++;
                requestKey(g);
            }
        } catch (Exception e) {
            // Any codec exception retires the generation; decoderFatal closes the queue and stops
            // the worker.
            decoderFatal(g);
        } finally {
            au.trace.finish(
                    AirPlayHapPipelineMetadata.Stage.CODEC_INPUT,
                    g, inputStarted);
        }
    }

    /**
     * The decoded-frame consumer for THIS generation. Exits promptly on release OR a
     * generation bump (so a newly-started decoder isn't shadowed).
     */
    private void drainLoop(
            MediaCodec c,
            long g,
            GlPipeline p,
            boolean submitYuv) {
        AirPlayHapPipelineMetadata trace = metadata;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Exits once started is cleared, the sink is released or the generation moves on.
        while (started && !released && generation == g) {
            try {
                // Waits 5 us for output, then sleeps 2 ms below when nothing was ready.
                int oi = c.dequeueOutputBuffer(info, 5);
                if (oi >= 0) {
                    // Direct mode hands timing to renderDirect; false ends this drain thread.
                    if (nativeDirect) {
                        if (!renderDirect(c, oi, info, g)) return;
                        continue;
                    }
                    // Held so release() cannot stop the codec while a buffer is returned.
                    synchronized (outputLeaseLock) {
                        if (released || generation != g) {
                            return;
                        }
                        // Only non-empty, non-config buffers are frames: they are released with
                        // render to the pipeline surface, or copied out as a YUV image; anything
                        // else is returned unrendered.
                        if (info.size > 0
                                && (info.flags
                                & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            trace.point(
                                    AirPlayHapPipelineMetadata.Stage.CODEC_OUTPUT,
                                    g);
                            if (submitYuv) {
                                Image img = null;
                                try {
                                    img = c.getOutputImage(oi);
                                    if (!released && generation == g)
                                        p.submitYuv(img, info.presentationTimeUs);
                                } finally {
                                    if (img != null) img.close();
                                    // In finally so the output buffer goes back even when the
                                    // image copy or submit fails.
                                    c.releaseOutputBuffer(oi, false);
                                }
                            } else {
                                c.releaseOutputBuffer(oi, true);
                            }
                        } else {
                            c.releaseOutputBuffer(oi, false);
                        }
                    }
                    continue;
                }
                // Logs colour, size and crop of the new output format; direct mode applies
                // scale-to-fit again after each change.
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat output = c.getOutputFormat();
                    if (nativeDirect)
                        c.setVideoScalingMode(
                                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    Log.i("tpy-resolution", "decoder_output generation=" + g
                            + " " + colorFields(output)
                            + " crop=" + formatInt(output, "crop-left")
                            + "," + formatInt(output, "crop-top")
                            + "," + formatInt(output, "crop-right")
                            + "," + formatInt(output, "crop-bottom"));
                }
            } catch (Exception e) {
                if (generation != g || released) return;
                decoderFatal(g);
                return;
            }
            try {
                // Reached when the codec had no frame buffer, including after a format change or
                // other info code.
                Thread.sleep(2);   // no output ready
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** @return false only when the epoch is finished and the caller must not poll again. */
    private boolean renderDirect(MediaCodec codec, int outputIndex,
                                 MediaCodec.BufferInfo info, long epoch)
            throws InterruptedException {
        DirectVideoOutput out = direct;
        // Loops while this generation and this output object are current, re-evaluating the
        // decision about every 2 ms.
        while (!released && generation == epoch && direct == out) {
            // The surface was replaced under this decoder.
            if (core.uiSurfaceRevision() != directSurfaceRevision) {
                decoderFatal(epoch);
                return false;
            }
            long now = System.nanoTime();
            long clock = presentationClockAt(now);
            // The code treats 0 as hold and retry, 2 as drop unrendered, and any other value as
            // render at a timestamp. Example: PTS 1,050,000 us against a clock of 1,000,000 us
            // gives a 50,000 us phase, so the buffer is released for now plus 50 ms.
            int action = DirectVideoOutput.decision(
                    info.presentationTimeUs, clock);
            // Empty and config buffers carry no frame; drop them.
            if (info.size <= 0
                    || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                action = 2;
            if (action == 0) { Thread.sleep(2); continue; }
            // Held so release cannot stop the codec between the generation check and returning the
            // buffer.
            synchronized (outputLeaseLock) {
                if (released || generation != epoch || direct != out)
                    return false;
                if (action == 2) {
                    out.syncDropped++;
                    codec.releaseOutputBuffer(outputIndex, false);
                } else {
                    // An unknown clock renders at now, and a frame already behind the clock gets a
                    // phase of 0 instead of a past timestamp.
                    long phase = clock == Long.MIN_VALUE ? 0
                            : Math.max(0, info.presentationTimeUs - clock);
                    codec.releaseOutputBuffer(outputIndex, now + phase * 1000);
                }
                return true;
            }
        }
        return false;
    }

    /** Retires this generation once and reports the failure to the core. */
    private void decoderFatal(long epoch) {
        synchronized (this) {
            // The fatalGeneration check collapses failures reported by the input worker, drain
            // thread and GL callback into one report.
            if (released || generation != epoch || fatalGeneration == epoch) return;
            fatalGeneration = epoch;
            // Only marks the generation released and closes the queue; stopping the codec and
            // threads is left to release.
            released = true;
            started = false;
            inRunning = false;
            inQ.close();
        }
        Log.e(TAG, "decoder_error");
        // Reported outside the lock so core's handler runs without the sink's monitor.
        core.onVideoDecoderFatal(epoch);
    }

    boolean isCurrentFatalGeneration(long epoch) {
        // True only while the failed generation is still current, i.e. no prepare or release has
        // incremented it since.
        return generation == epoch && fatalGeneration == epoch;
    }

    private static String colorFields(MediaFormat output) {
        return "range=" + formatInt(output, "color-range")
                + " standard=" + formatInt(output, "color-standard")
                + " transfer=" + formatInt(output, "color-transfer")
                + " width=" + formatInt(output, "width")
                + " height=" + formatInt(output, "height");
    }

    private static String formatInt(MediaFormat output, String key) {
        // Absent keys print as unknown instead of throwing from getInteger.
        if (!output.containsKey(key)) return "unknown";
        return Integer.toString(output.getInteger(key));
    }

    /**
     * Called by the GL pipeline or by the direct-mode frame-rendered listener on the main looper;
     * being synchronized, the observer and recovery callbacks run under the sink's monitor.
     */
    private synchronized void onPresented(long epoch, long presentationUs, long renderNanos) {
        // Only the CURRENT generation's present may update stats/latency.
        if (released || generation != epoch) return;
        displayedFrames++;
        PresentationObserver observer = presentationObserver;
        if (observer != null)
            observer.presented(epoch, displayedFrames, width, height);
        Recovery protection = recovery;
        if (protection != null)
            protection.presented(epoch, presentationUs, renderNanos);
        // Fire once on the first real present.
        if (displayedFrames == 1) core.audioSink().updateAudibility();
        long nowMs = SystemClock.uptimeMillis();
        // Back-date to the render time so the fps window tracks real presents.
        long renderAgeMs = Math.max(0L, System.nanoTime() - renderNanos) / 1_000_000L;
        nowMs -= renderAgeMs;
        lastPresentedAtMs = nowMs;
        synchronized (presentTimesMs) {
            presentTimesMs.addLast(nowMs);
            while (!presentTimesMs.isEmpty() && nowMs - presentTimesMs.peekFirst() > FPS_WINDOW_MS)
                presentTimesMs.removeFirst();
        }
        AirPlaySharedClock syncedClock = sharedClock;
        // With a shared clock, audio PTS is sampled only when that clock reports itself
        // synchronized at the render time; otherwise skew stays unknown.
        long a = syncedClock == null || syncedClock.synchronizedAt(renderNanos)
                ? core.audioSink().playedPtsAtNanos(renderNanos) : Long.MIN_VALUE;
        lastRawAudioSkewMs = a == Long.MIN_VALUE ? Long.MIN_VALUE
                : (presentationUs - a) / 1000;
        // One skew sample per frame while audio drives the clock.
        if (a != Long.MIN_VALUE && !presentationClock.videoOnly()) {
            long sk = (presentationUs - a) / 1000;
            // Samples outside plus or minus 10 s are discarded as outliers.
            if (sk > -10000 && sk < 10000) synchronized (syncSkewMs) {
                syncSkewMs.addLast(sk);
                skewSamples++;
                if (syncSkewMs.size() > LAT_WINDOW) syncSkewMs.removeFirst();
            }
        }
        if (core.hasClockOffset()) {
            // Example: a back-dated present at 5,000 ms gives 5,000,000 us; with a 1,000,000 us
            // offset and PTS 5,800,000 us the latency is 200,000 us, stored as 200 ms. Only values
            // between -10 s and 60 s are kept.
            long latUs = nowMs * 1000L + core.clockOffsetUs() - presentationUs;
            if (latUs > -10_000_000L && latUs < 60_000_000L)
                synchronized (latenciesMs) {
                    latenciesMs.addLast(latUs / 1000);
                    latSamples++;
                    if (latenciesMs.size() > LAT_WINDOW) latenciesMs.removeFirst();
                }
        }
    }

    int presentedFps() {
        synchronized (presentTimesMs) {
            // Evicts relative to now, so the rate falls to 0 one window after presents stop.
            long nowMs = SystemClock.uptimeMillis();
            while (!presentTimesMs.isEmpty() && nowMs - presentTimesMs.peekFirst() > FPS_WINDOW_MS)
                presentTimesMs.removeFirst();
            return presentTimesMs.size();
        }
    }

    /** Slots the ring overwrote unrendered. */
    long ringDropped() {
        GlPipeline p = gl;
        return p == null ? 0 : p.ringDropped;
    }

    long clockRecoveryMismatchCount() {
        return presentationClock.recoveryMismatchCount();
    }

    boolean videoOnlyClock() {
        return presentationClock.videoOnly();
    }

    long syncDropped() {
        DirectVideoOutput out = direct;
        if (out != null) return out.syncDropped;
        GlPipeline p = gl;
        return p == null ? 0 : p.syncDropped;
    }
    /** Superseded frames retired by the ring. */
    long readyRetired() {
        GlPipeline p = gl;
        return p == null ? 0 : p.readyRetired;
    }
    long decodedToRing() {
        GlPipeline p = gl;
        return p == null ? 0 : p.decodedToRing;
    }

    long[] pacingStats() {
        DirectVideoOutput out = direct;
        // Direct output wins; with neither output the result is an empty array.
        if (out != null) return out.pacingStats();
        GlPipeline p = gl;
        return p == null ? new long[0] : p.pacingStats();
    }

    /** [audio,video] rates in ppm; empty before pipeline exists. */
    long[] rateStats() {
        GlPipeline p = gl;
        if (p == null) return new long[0];
        return new long[] { p.audioRatePpm, p.videoRatePpm };
    }

    long[] stageStats() {
        GlPipeline p = gl;
        return p == null ? new long[0] : p.stageStats();
    }

    /** [serviceP95,serviceMax,initMs,inputQueued,inputOccupancy]. */
    long[] inputStats() {
        long p95 = -1;
        synchronized (inSvcMs) {
            if (!inSvcMs.isEmpty()) {
                long[] a = new long[inSvcMs.size()];
                int i = 0;
                for (long v : inSvcMs) a[i++] = v;
                Arrays.sort(a);
                // Nearest-rank p95: with 20 samples, ceil(19.0) - 1 gives index 18; -1 is reported
                // when there are no samples.
                p95 = a[(int)Math.min(a.length - 1,
                        (long) Math.ceil(a.length * 0.95) - 1)];
            }
        }
        return new long[] {p95, inSvcMaxMs, vInitMs, inQueued, inQ.size()};
    }

    /** [p50,p95,max,samples] present-wall minus peer-PTS. */
    long[] latencyStats() { return statsOf(latenciesMs, latSamples); }

    /** [p50,|p95|,|max|,samples] present-PTS minus played audio PTS. Signed p50; small is better. */
    long[] syncSkewStats() {
        synchronized (syncSkewMs) {
            if (syncSkewMs.isEmpty()) return new long[0];
            int n = syncSkewMs.size();
            long[] a = new long[n]; int i = 0;
            for (long v : syncSkewMs) a[i++] = v;
            Arrays.sort(a);
            long p50 = a[n / 2];
            long[] abs = new long[n];
            for (i = 0; i < n; i++) abs[i] = Math.abs(a[i]);
            Arrays.sort(abs);
            // p50 is signed, p95 and max are of absolute values. Example: samples -30, 10, 20 give
            // p50 10, and the absolute list 10, 20, 30 gives p95 index ceil(2.85) - 1 = 2, so 30,
            // and max 30.
            return new long[] { p50, abs[(int)Math.min(n - 1, Math.ceil(n * 0.95) - 1)], abs[n - 1], Math.min(skewSamples, 100_000_000L) };
        }
    }
    /**
     * Returns [p50, p95, max, samples], or an empty array with no samples; for an even count n/2
     * picks the upper median, e.g. index 2 of 4.
     */
    private long[] statsOf(ArrayDeque<Long> dq, long samples) {
        synchronized (dq) {
            if (dq.isEmpty()) return new long[0];
            int n = dq.size(); long[] a = new long[n]; int i = 0;
            for (long v : dq) a[i++] = v;
            Arrays.sort(a);
            return new long[] { a[n / 2], a[(int)Math.min(n - 1, Math.ceil(n * 0.95) - 1)], a[n - 1], Math.min(samples, 100_000_000L) };
        }
    }

    boolean isStarted() { return started; }

    /**
     * Close admission and retire live owners before fallible teardown.
     */
    void release() {
        Thread retiredWorker;
        long retiredGeneration;
        synchronized (this) {
            // Generation bump, admission close and flag changes happen first under the lock, so
            // new enqueue calls, callbacks and threads see the retirement before any fallible
            // teardown.
            metadata.close();
            metadata = AirPlayHapPipelineMetadata.OFF;
            retiredGeneration = ++generation; presentationObserver = null;
            direct = null; nativeDirect = false;
            recovery = null; fatalGeneration = Long.MIN_VALUE;
            inRunning = false; released = true; inQ.close();
            retiredWorker = inWorker;
            if (retiredWorker != null) retiredInput = retiredWorker;
            inWorker = null;
        }
        // Interrupted and joined for up to 1.5 s; the join is skipped when release runs on the
        // worker thread itself.
        if (retiredWorker != null && retiredWorker != Thread.currentThread()) {
            retiredWorker.interrupt();
            try { retiredWorker.join(1500); } catch (InterruptedException ignore) { }
        }
        gate.reset();
        // Cleared after the worker stops so the drain loop's condition fails on its next pass.
        started = false;
        Thread retiredDrain = drainThread;
        drainThread = null;
        if (retiredDrain != null) this.retiredDrain = retiredDrain;
        if (retiredDrain != null) retiredDrain.interrupt();
        // Stopped under outputLeaseLock so a drain thread that is returning a buffer finishes
        // first, and later drain checks see the released flag before touching the codec.
        synchronized (outputLeaseLock) {
            try { if (codec != null) codec.stop(); } catch (Exception ignore) { }
            try { if (codec != null) codec.release(); } catch (Exception ignore) { }
            codec = null;
        }
        // Joined after the codec is stopped, so a drain thread blocked on the codec can return.
        if (retiredDrain != null && retiredDrain != Thread.currentThread()) {
            try { retiredDrain.join(1500); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        GlPipeline p = gl;
        // Recorded as retired before stop so the next prepare and build wait for its quiescence.
        if (p != null) { retiredGl = p; gl = null; p.stop(); }
        // Reset so a session profile never leaks to a later stream; a prepare that has already
        // opened the next generation keeps its own.
        synchronized (this) {
            if (generation == retiredGeneration) {
                jitterProfile = ReceiverJitterProfile.legacy();
                decodePacer = new VideoDecodePacer(jitterProfile);
                presentationClock = new VideoPresentationClock(jitterProfile);
            }
        }
        synchronized (latenciesMs) { latenciesMs.clear(); }
        synchronized (syncSkewMs) { syncSkewMs.clear(); }
        synchronized (presentTimesMs) { presentTimesMs.clear(); }
        synchronized (inSvcMs) { inSvcMs.clear(); }
        // Counters and windows start from zero for the next generation.
        dropNoIdr = dropCompressed = framesIn = 0;
        synchronized (this) { displayedFrames = 0; lastPresentedAtMs = 0; }
        lastRawAudioSkewMs = Long.MIN_VALUE;
        skewSamples = latSamples = 0;
        lastPtsUs = -1;
        vInitMs = 0; inSvcMaxMs = 0; inQueued = 0;
    }

    /**
     * Annex-B access unit → {sps, pps}, each with a 4-byte start code. Parses 3- and 4-byte
     * H.264 start codes explicitly; null unless both are present.
     */
    static byte[][] extractSpsPps(byte[] d) {
        int n = d.length;
        byte[] sps = null, pps = null;
        int i = 0;
        // Scans byte by byte for a start code; the 3-byte test fails on 00 00 00 01 because its
        // third byte is 0, so the 4-byte test matches instead. Example: 00 00 00 01 67 gives sc 4
        // and type 0x67 & 0x1F = 7.
        while (i <= n - 4) {
            int sc = (d[i] == 0 && d[i+1] == 0 && d[i+2] == 1) ? 3
                    : (d[i] == 0 && d[i+1] == 0 && d[i+2] == 0 && d[i+3] == 1) ? 4 : 0;
            if (sc == 0) { i++; continue; }
            int nalStart = i + sc;
            // A start code at the very end with no payload ends the scan.
            if (nalStart >= n) break;
            int type = d[nalStart] & 0x1F;
            // Each NAL runs to the next start code or the array end; only the first SPS and first
            // PPS are kept.
            int next = findNextStart(d, nalStart + 1);
            if (type == 7 && sps == null) sps = withStartCode(d, nalStart, next);
            if (type == 8 && pps == null) pps = withStartCode(d, nalStart, next);
            i = next;   // resume AT the next start code
            if (sps != null && pps != null) break;
        }
        return (sps != null && pps != null) ? new byte[][]{ sps, pps } : null;
    }
    /**
     * Index of the next 3- or 4-byte start code at or after from, or the array length when none
     * remains.
     */
    private static int findNextStart(byte[] d, int from) {
        int n = d.length;
        for (int j = from; j <= n - 3; j++) {
            if ((d[j] == 0 && d[j+1] == 0 && d[j+2] == 1)
                    || (j <= n - 4 && d[j] == 0 && d[j+1] == 0 && d[j+2] == 0 && d[j+3] == 1)) return j;
        }
        return n;
    }
    private static byte[] withStartCode(byte[] d, int s, int e) {
        // The new array is zero-filled, so setting byte 3 to 1 yields a 00 00 00 01 prefix;
        // example: a 10-byte NAL becomes 14 bytes.
        byte[] out = new byte[(e - s) + 4];
        out[2] = 0; out[3] = 1; System.arraycopy(d, s, out, 4, e - s);
        return out;
    }

    private void diagnostic(String event, boolean key, int size, long seq) {
    }
}
