/*
 * Tracks one audio playback session: its worker thread, closeable resources, fatal-error callback
 * and PCM statistics. retire marks the session finished once and interrupts the worker, after
 * which fatal reports and new resources are ignored. closeFromExitPath closes every registered
 * resource once. PcmMetrics counts written bytes, decodes 16-bit little-endian samples into
 * nonzero and peak figures, and freezes once finish is called.
 */
package cn.selvilin.tv;

import java.io.Closeable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class AudioSession {
    final static class PcmMetrics {
        private static final AtomicLong IDS = new AtomicLong();

        /**
         * A process-wide increasing id that tells metric instances apart.
         */
        final long diagnosticGeneration = IDS.incrementAndGet();
        private long acceptedBytes;
        private long samples16;
        private long nonzeroSamples16;
        private int peakAbs16;
        /**
         * Holds the low byte of a sample split across writes, or -1 when none is waiting.
         */
        private int pendingLow = -1;
        private boolean pcm16 = true;
        private boolean finalized;
        private long playedFrames;

        synchronized void format16(boolean value) {
            pcm16 = value;
            // A half sample is dropped so bytes from the old format are never paired with the new
            // one.
            pendingLow = -1;
        }

        synchronized boolean isPcm16() {
            return pcm16;
        }

        synchronized void accepted(byte[] value, int offset, int count) {
            if (finalized || count <= 0) return;
            if (offset < 0 || count > value.length - offset) {
                throw new IllegalArgumentException("pcm_write_bounds");
            }
            acceptedBytes += count;
            if (!pcm16) return;
            // Bytes pair as low then high, so a 3-byte write leaves one byte waiting for the next
            // call. Math.abs of -32768 as an int is 32768, so the peak can exceed Short.MAX_VALUE.
            for (int index = offset; index < offset + count; index++) {
                if (pendingLow < 0) {
                    pendingLow = value[index] & 0xff;
                    continue;
                }
                short sample = (short) (pendingLow | ((value[index] & 0xff) << 8));
                pendingLow = -1;
                samples16++;
                if (sample != 0) nonzeroSamples16++;
                peakAbs16 = Math.max(peakAbs16, Math.abs((int) sample));
            }
        }

        synchronized void played(long frames) {
            // Keeps the largest count reported, so a smaller later value never lowers it.
            if (!finalized) playedFrames = Math.max(playedFrames, frames);
        }

        synchronized long[] snapshot() {
            // Order: accepted bytes, 16-bit samples, nonzero samples, peak magnitude, played
            // frames.
            return new long[]{acceptedBytes, samples16, nonzeroSamples16, peakAbs16,
                    playedFrames};
        }

        /**
         * Returns true only on the first call; after it, accepted and played change nothing.
         */
        boolean finish() {
            synchronized (this) {
                if (finalized) return false;
                finalized = true;
                return true;
            }
        }
    }

    volatile Runnable fatal;
    volatile PcmMetrics pcmMetrics;

    private final CopyOnWriteArrayList<Closeable> resources = new CopyOnWriteArrayList<>();
    private final AtomicReference<Thread> workerRef = new AtomicReference<>();
    private final AtomicBoolean retired = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();

    AudioSession(Closeable... initialResources) {
        for (Closeable resource : initialResources) resources.add(resource);
    }

    void bindWorker(Thread value) {
        workerRef.set(value);
    }

    Thread worker() {
        return workerRef.get();
    }

    boolean retired() {
        return retired.get();
    }

    void retire() {
        // Only the first call interrupts, and only a worker bound before that call.
        if (!retired.compareAndSet(false, true)) return;
        Thread value = workerRef.get();
        if (value != null) value.interrupt();
    }

    boolean reportFatal() {
        // Once retired, returns false without running the callback.
        if (retired.get()) return false;
        Runnable value = fatal;
        if (value != null) value.run();
        return true;
    }

    void addResource(Closeable resource) {
        if (!retired.get()) resources.add(resource);
    }

    void closeFromExitPath() {
        // The compare-and-set makes this run once. Close failures are swallowed so the remaining
        // resources still close, and iteration walks a snapshot of the list.
        if (!closed.compareAndSet(false, true)) return;
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (Exception ignored) {
            }
        }
    }

    boolean closed() {
        return closed.get();
    }

    int resourceCount() {
        return resources.size();
    }

    static void joinBounded(Thread worker, long millis) {
        // Skips a self-join, which would just wait the full timeout. An interrupt ends the wait
        // early, and its status stays cleared.
        if (worker == null || Thread.currentThread() == worker) return;
        try {
            worker.join(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
