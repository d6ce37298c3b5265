/*
 * Forwards parsed H.264 and AAC output into existing video and audio sinks, but only while the
 * adapter is open and the owner check passes; otherwise each call throws an IOException.
 * Configuration calls and audio frames run entirely under the shared core lock, and each config
 * call releases and re-prepares its sink. For video access units, only the recorded input epoch is
 * read under the lock; the unit is handed to the sink outside it.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.util.function.BooleanSupplier;

final class AirPlayMediaToSinks
        implements AirPlayH264Media.Output, AirPlayAacRtp.Output, AutoCloseable {
    private final Object coreLock;
    private final BooleanSupplier current;
    private final VideoSink video;
    private final AudioSink audio;
    private volatile boolean closed;
    /**
     * -1 means no video config has arrived yet; onConfig stores the sink's epoch after preparing,
     * so later access units are tagged with it.
     */
    private volatile long videoEpoch = -1L;

    AirPlayMediaToSinks(Object coreLock, BooleanSupplier current,
                        VideoSink video, AudioSink audio) {
        if (coreLock == null || current == null || video == null || audio == null) {
            throw new IllegalArgumentException("media owner and existing sinks required");
        }
        this.coreLock = coreLock;
        this.current = current;
        this.video = video;
        this.audio = audio;
    }

    private void requireOwner() throws IOException {
        if (closed || !current.getAsBoolean()) {
            throw new IOException("airplay_media_owner_retired");
        }
    }

    @Override public void onConfig(int width, int height) throws IOException {
        synchronized (coreLock) {
            requireOwner();
            video.release();
            video.prepare(width, height);
            videoEpoch = video.inputEpoch();
        }
    }

    @Override public void onAccessUnit(byte[] data, boolean key, long pts) throws IOException {
        final long epoch;
        synchronized (coreLock) {
            requireOwner();
            epoch = videoEpoch;
            // Access units that arrive before any video onConfig are refused rather than pushed to
            // an unprepared sink.
            if (epoch < 0L) throw new IOException("airplay_video_not_configured");
        }
        // This call runs outside the lock, so a concurrent onConfig may re-prepare the sink; the
        // epoch passed is the one read under the lock.
        video.onAccessUnit(data, key, pts, true, epoch);
    }

    @Override public void onConfig(byte[] config, int rate, int channels, boolean eld)
            throws IOException {
        synchronized (coreLock) {
            requireOwner();
            audio.release();
            audio.prepare(rate, channels, eld);
            try {
                audio.onConfig(config);
            } catch (RuntimeException e) {
                // Wrapped so that callers see every failure of this method as an IOException.
                throw new IOException("airplay_audio_decoder_config", e);
            }
        }
    }

    @Override public void onFrame(byte[] data, long sequence) throws IOException {
        synchronized (coreLock) {
            requireOwner();
            audio.onFrame(data, sequence);
        }
    }

    @Override public void close() {
        synchronized (coreLock) {
            if (closed) return;
            closed = true;
            // Sinks are released only while this adapter is still current; a retired adapter
            // leaves them untouched.
            if (current.getAsBoolean()) {
                video.release();
                audio.release();
            }
        }
    }
}
