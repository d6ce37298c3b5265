/*
 * The shared audio output of every cast: AAC (or AAC-ELD) frames are queued in a TimedAudioQueue,
 * decoded by MediaCodec on one worker thread per AudioSession and written as 16-bit PCM to a
 * streaming AudioTrack. The track starts once the buffered audio reaches the AudioHeadroomPolicy
 * target; outputAllowed mutes it while the cast may not be heard. A decoder failure is reported
 * once through the session's fatal callback to fatalDelegate; a bad configuration is counted in
 * cfgDropped and leaves the sink unconfigured.
 */
package cn.selvilin.tv;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class AudioSink {
    private static final String TAG = "tpy-audio";
    /** Attempts at a busy decoder input before the packet is dropped. */
    private static final int INPUT_BUSY_TRIES = 5;

    volatile long framesIn, framesOut, dropped, cfgDropped, queueOverflow, queueStaleDropped;
    volatile long inputBusyRetry, inputBusyDropped, inputFatal;
    /** Asked on each audibility update; null means always audible. */
    volatile BooleanSupplier outputAllowed;
    volatile Consumer<AudioSession> fatalDelegate;

    private final RetiringTracker retiring = new RetiringTracker();
    private volatile AudioSession session;
    private volatile TimedAudioQueue queue;
    private volatile AudioTrack track;
    private ReceiverJitterProfile profile = ReceiverJitterProfile.legacy();
    private int rate = 44100, channels = 2;
    private boolean eld;
    private byte[] config;
    /** PCM bytes written to the track, and the end PTS and time of the last write. */
    private volatile long writtenBytes, lastEndPtsUs = Long.MIN_VALUE, lastWriteNanos;

    void prepare(int rate, int channels, boolean eld) {
        prepare(rate, channels, eld, ReceiverJitterProfile.legacy());
    }

    /** Opens a new session; frames are queued from now on and decoded once onConfig arrives. */
    synchronized void prepare(int rate, int channels, boolean eld, ReceiverJitterProfile profile) {
        release();
        this.rate = rate; this.channels = channels; this.eld = eld; this.profile = profile;
        config = null;
        writtenBytes = 0; lastEndPtsUs = Long.MIN_VALUE; lastWriteNanos = 0;
        AudioSession s = new AudioSession();
        s.fatal = () -> {
            Consumer<AudioSession> delegate = fatalDelegate;
            if (delegate != null) delegate.accept(s);
        };
        queue = new TimedAudioQueue(profile.stableIos ? 256 : 64, profile);
        session = s;
    }

    void setSharedClock(AirPlaySharedClock clock) {
        TimedAudioQueue q = queue;
        // Audio already behind the shared presentation time is dropped as stale.
        if (q != null) q.setPresentationFloor(() -> clock.presentation(System.nanoTime()));
    }

    boolean isCurrentSession(AudioSession s) {
        return s != null && s == session && !s.retired();
    }

    /**
     * Builds the decoder and track from an AudioSpecificConfig and starts the worker; a repeated
     * different config rebuilds the session. A config that is too short, has no object type or
     * that the codec refuses only counts cfgDropped.
     */
    synchronized void onConfig(byte[] asc) {
        AudioSession s = session;
        if (s == null || asc == null || asc.length < 2 || (asc[0] & 0xff) >> 3 == 0) {
            cfgDropped++;
            return;
        }
        if (config != null) {
            if (java.util.Arrays.equals(config, asc)) return;
            prepare(rate, channels, eld, profile);
            s = session;
        }
        MediaCodec codec = null;
        AudioTrack t = null;
        try {
            MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            f.setByteBuffer("csd-0", ByteBuffer.wrap(asc.clone()));
            if (eld) f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(f, null, null, 0);
            codec.start();
            int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minimum = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
            t = new AudioTrack(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build(),
                    new AudioFormat.Builder().setSampleRate(rate).setChannelMask(mask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                    profile.trackBufferBytes(rate, channels, minimum),
                    AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (Exception e) {
            Log.w(TAG, "audio config refused: " + e);
            cfgDropped++;
            if (codec != null) codec.release();
            if (t != null) t.release();
            return;
        }
        config = asc.clone();
        MediaCodec c = codec;
        AudioTrack tr = t;
        s.addResource(c::release);
        s.addResource(tr::release);
        s.pcmMetrics = new AudioSession.PcmMetrics();
        track = tr;
        updateAudibility();
        TimedAudioQueue q = queue;
        AudioSession current = s;
        Thread worker = new Thread(() -> work(current, q, c, tr), "tpy-audio");
        worker.setDaemon(true);
        s.bindWorker(worker);
        worker.start();
    }

    void onFrame(byte[] data, long ptsUs) {
        offer(data, ptsUs, false);
    }

    /** The caller keeps and may wipe data, so it is copied; false when no session takes it. */
    boolean onBorrowedFrame(byte[] data, long ptsUs) {
        return offer(data.clone(), ptsUs, true);
    }

    private boolean offer(byte[] data, long ptsUs, boolean owned) {
        TimedAudioQueue q = queue;
        framesIn++;
        if (q == null || session == null) { dropped++; return false; }
        TimedAudioQueue.Admission a = owned ? q.offerOwned(data, ptsUs) : q.offer(data, ptsUs);
        queueOverflow += a.overflowDropped;
        queueStaleDropped += a.staleDropped;
        dropped += a.overflowDropped + a.staleDropped;
        return true;
    }

    private void work(AudioSession s, TimedAudioQueue q, MediaCodec codec, AudioTrack t) {
        AudioHeadroomPolicy headroom = new AudioHeadroomPolicy(profile);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean playing = false;
        try {
            while (!s.retired()) {
                TimedAudioQueue.Packet p = q.poll(10, TimeUnit.MILLISECONDS);
                if (p != null) {
                    try { feed(codec, p); } finally { p.close(); }
                }
                int oi;
                while (!s.retired() && (oi = codec.dequeueOutputBuffer(info, 0)) >= 0) {
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer out = codec.getOutputBuffer(oi);
                        byte[] pcm = new byte[info.size];
                        out.position(info.offset);
                        out.get(pcm);
                        write(s, t, pcm, info.presentationTimeUs);
                        framesOut++;
                    }
                    codec.releaseOutputBuffer(oi, false);
                }
                if (!playing && aheadMs() >= headroom.targetMs(underruns(), System.nanoTime() / 1_000_000L)) {
                    t.play();
                    playing = true;
                }
            }
        } catch (InterruptedException e) {
            // Interrupted by retire.
        } catch (RuntimeException e) {
            if (!s.retired()) {
                Log.e(TAG, "audio decoder failed: " + e);
                inputFatal++;
                s.reportFatal();
            }
        } finally {
            s.closeFromExitPath();
        }
    }

    private void feed(MediaCodec codec, TimedAudioQueue.Packet p) {
        for (int tries = 0; tries < INPUT_BUSY_TRIES; tries++) {
            int ii = codec.dequeueInputBuffer(2_000);
            if (ii >= 0) {
                ByteBuffer in = codec.getInputBuffer(ii);
                in.clear();
                in.put(p.data);
                codec.queueInputBuffer(ii, 0, p.data.length, p.ptsUs, 0);
                return;
            }
            inputBusyRetry++;
        }
        inputBusyDropped++;
        dropped++;
    }

    private void write(AudioSession s, AudioTrack t, byte[] pcm, long ptsUs) {
        int offset = 0;
        while (offset < pcm.length && !s.retired()) {
            int n = t.write(pcm, offset, pcm.length - offset);
            if (n <= 0) throw new IllegalStateException("audio_track_write=" + n);
            offset += n;
        }
        AudioSession.PcmMetrics metrics = s.pcmMetrics;
        if (metrics != null) metrics.accepted(pcm, 0, offset);
        writtenBytes += offset;
        lastEndPtsUs = ptsUs + offset / (2L * channels) * 1_000_000L / rate;
        lastWriteNanos = System.nanoTime();
    }

    /** Mutes or unmutes the track from outputAllowed. */
    void updateAudibility() {
        AudioTrack t = track;
        BooleanSupplier allowed = outputAllowed;
        if (t == null) return;
        try { t.setVolume(allowed == null || allowed.getAsBoolean() ? 1f : 0f); }
        catch (IllegalStateException released) { /* the session was retired meanwhile */ }
    }

    /** Retires the session; its worker closes the codec and track on its way out. */
    synchronized void release() {
        AudioSession s = session;
        TimedAudioQueue q = queue;
        session = null; queue = null; track = null; config = null;
        if (q != null) q.clear();
        if (s == null) return;
        s.retire();
        if (s.worker() == null) s.closeFromExitPath();
        else {
            retiring.track(s);
            AudioSession.joinBounded(s.worker(), 200);
        }
    }

    boolean workersQuiescent() { return !retiring.hasAlive(); }

    int underruns() {
        AudioTrack t = track;
        try { return t == null ? 0 : t.getUnderrunCount(); }
        catch (IllegalStateException released) { return 0; }
    }

    int queueDepth() {
        TimedAudioQueue q = queue;
        return q == null ? 0 : q.size();
    }

    long playedFrames() {
        AudioTrack t = track;
        AudioSession s = session;
        if (t == null) return 0;
        long frames;
        try { frames = t.getPlaybackHeadPosition() & 0xffffffffL; }
        catch (IllegalStateException released) { return 0; }
        AudioSession.PcmMetrics metrics = s == null ? null : s.pcmMetrics;
        if (metrics != null) metrics.played(frames);
        return frames;
    }

    /** Milliseconds of PCM written to the track and not yet played. */
    long aheadMs() {
        long pending = writtenBytes / (2L * channels) - playedFrames();
        return Math.max(0, pending) * 1000L / rate;
    }

    /** PTS now audible, or Long.MIN_VALUE before any PCM reached the track. */
    long playedPtsAtNanos(long nanos) {
        long end = lastEndPtsUs;
        if (end == Long.MIN_VALUE || track == null) return Long.MIN_VALUE;
        return end - aheadMs() * 1000L;
    }

    /**
     * With the profile's clock fallback, audio counts as starved once no PCM was written for
     * longer than the headroom target, so video stops following it.
     */
    boolean videoClockStarvedAt(long nanos) {
        if (!profile.audioClockFallback) return false;
        long last = lastWriteNanos;
        return last == 0 || nanos - last > profile.audioTargetMs() * 1_000_000L;
    }
}
