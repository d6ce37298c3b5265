/*
 * Collects latency statistics for each pipeline stage and renders them as one key=value line.
 * Callers bracket work with start() and finish(), or mark instants with point() or pointAt(),
 * passing the generation the work belongs to. Records for another generation, or made after
 * close(), count as stale. Each accepted record updates its stage's row of count, total, max,
 * offsets, largest gap and histogram; long durations or idle gaps log spike events, at most one
 * per second and twenty in all. summary() copies everything under the monitor and formats it
 * outside, at most every two seconds unless terminal; when disabled, as with OFF, nothing reads
 * the clock or records anything.
 */
package cn.selvilin.tv;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

final class AirPlayHapPipelineMetadata {
    enum Stage {PACKET, AUTH, DISPATCH, ENQUEUE, QUEUE_WAIT, AWAIT, CODEC_INPUT, CODEC_ACCEPT,
        CODEC_OUTPUT, IMAGE_COPY, HANDLER_WAIT, READBACK, READY}

    /**
     * Histogram bounds in ns, from 16 ms to 1 s; durations above the last bound fall into an
     * eighth bucket, so rows use indexes 7 to 14. For example, 40 ms passes 16 and 35 ms but not
     * 50 ms, so it lands in bucket 2, row[9].
     */
    private static final long[] BOUNDS = {16_000_000L, 35_000_000L, 50_000_000L, 100_000_000L,
            150_000_000L, 500_000_000L, 1_000_000_000L};
    /**
     * Minimum spacing between kept spike events; SUMMARY_AGE is the minimum spacing between
     * non-terminal summaries.
     */
    private static final long SUMMARY = 1_000_000_000L;
    private static final long SUMMARY_AGE = 2_000_000_000L;
    /**
     * A spike is a duration over 150 ms or a gap over 200 ms between exits of the same stage.
     */
    private static final long SPIKE_FIRST = 150_000_000L;
    private static final long SPIKE_IDLE = 200_000_000L;
    private static final int STAGES = Stage.values().length;
    /**
     * Process-wide owner counter, so newOwner() hands out 1, 2, 3 and so on.
     */
    private static final AtomicLong EPOCH = new AtomicLong();
    static final AirPlayHapPipelineMetadata OFF =
            new AirPlayHapPipelineMetadata(0, 0, false, System::nanoTime);

    static long newOwner() {
        return EPOCH.incrementAndGet();
    }

    final long owner;
    final long generation;
    private final boolean enabled;
    private final LongSupplier clock;
    /**
     * Clock reading at construction; entries before it are invalid, and stored offsets are
     * relative to it.
     */
    private final long origin;
    // Per stage: count, total, max, last start, last exit offset, max gap, last exit, then latency buckets.
    private final long[][] stats = new long[STAGES][15];
    /**
     * Stage ordinals of the first spikes kept; the array never wraps, and once it is full every
     * further spike counts as suppressed.
     */
    private final int[] events = new int[20];
    private long stale;
    private long invalid;
    private long overheadCount;
    private long overheadSum;
    private long overheadMax;
    private long snapshotMax;
    private long eventCount;
    private long suppressed;
    private long lastEvent;
    private long lastSummary;
    private boolean closed;
    private long logCount;
    private long logSum;
    private long logMax;

    AirPlayHapPipelineMetadata(long owner, long generation, boolean enabled, LongSupplier clock) {
        this.owner = owner;
        this.generation = generation;
        this.enabled = enabled;
        this.clock = clock;
        origin = enabled ? clock.getAsLong() : 0;
        lastSummary = origin;
    }

    boolean enabled() {
        return enabled;
    }

    /**
     * Called under the monitor; a wrong generation or a closed recorder counts as stale.
     */
    private boolean accepts(long value) {
        if (!enabled) {
            return false;
        }
        if (closed || value != generation) {
            stale++;
            return false;
        }
        return true;
    }

    /**
     * Returns the start time to hand to finish(); 0 means rejected, and finish() then records
     * nothing. overhead() times the lock wait and the update from this clock reading onward.
     */
    long start(Stage stage, long value) {
        if (!enabled) {
            return 0;
        }
        long now = clock.getAsLong();
        synchronized (this) {
            if (!accepts(value)) {
                return 0;
            }
            stats[stage.ordinal()][3] = Math.max(0, now - origin);
        }
        overhead(now);
        return now;
    }

    void finish(Stage stage, long value, long started) {
        if (enabled && started != 0) {
            record(stage, value, started, clock.getAsLong());
        }
    }

    void point(Stage stage, long value) {
        if (enabled) {
            pointAt(stage, value, clock.getAsLong());
        }
    }

    void pointAt(Stage stage, long value, long time) {
        if (enabled) {
            record(stage, value, time, time);
        }
    }

    private void record(Stage stage, long value, long entered, long exited) {
        long now = clock.getAsLong();
        synchronized (this) {
            if (!accepts(value)) {
                return;
            }
            if (entered < origin || exited < entered) {
                invalid++;
                return;
            }
            long[] row = stats[stage.ordinal()];
            long duration = exited - entered;
            row[0]++;
            row[1] += duration;
            row[2] = Math.max(row[2], duration);
            row[4] = exited - origin;
            // The first record of a stage has gap 0, because row[6] starts at 0. For example,
            // consecutive exits 250 ms apart give a gap above 200 ms, which is a spike.
            long gap = row[6] == 0 ? 0 : exited - row[6];
            row[5] = Math.max(row[5], gap);
            row[6] = exited;
            int bucket = 0;
            while (bucket < BOUNDS.length && duration > BOUNDS[bucket]) {
                bucket++;
            }
            row[7 + bucket]++;
            if (duration > SPIKE_FIRST || gap > SPIKE_IDLE) {
                // A spike is kept only while fewer than 20 are stored and at least one second has
                // passed since the last kept spike; a second spike 0.5 s later is suppressed.
                if (eventCount < events.length && (lastEvent == 0 || exited - lastEvent >= SUMMARY)) {
                    events[(int) eventCount++] = stage.ordinal();
                    lastEvent = exited;
                } else {
                    suppressed++;
                }
            }
        }
        overhead(now);
    }

    private void overhead(long started) {
        long elapsed = Math.max(0, clock.getAsLong() - started);
        synchronized (this) {
            overheadCount++;
            overheadSum += elapsed;
            overheadMax = Math.max(overheadMax, elapsed);
        }
    }

    long logStarted() {
        return enabled ? clock.getAsLong() : 0;
    }

    /**
     * Times the caller's logging separately from the stage statistics; a started value of 0 is
     * ignored.
     */
    void logFinished(long started) {
        if (!enabled || started == 0) return;
        long elapsed = Math.max(0, clock.getAsLong() - started);
        synchronized (this) {
            logCount++;
            logSum += elapsed;
            logMax = Math.max(logMax, elapsed);
        }
    }

    /**
     * Later records count as stale, and only a terminal summary is produced.
     */
    synchronized void close() {
        if (enabled) closed = true;
    }

    String summary(boolean terminal) {
        if (!enabled) {
            return null;
        }
        long now = clock.getAsLong();
        long[][] frozen;
        long staleCount;
        long invalidCount;
        long overheadTotal;
        long overheadNs;
        long overheadPeak;
        long maxSnapshot;
        long eventTotal;
        long suppressedEvents;
        int[] recentEvents;
        boolean closing;
        long loggingCount;
        long loggingSum;
        long loggingMax;
        synchronized (this) {
            // Terminal summaries always proceed, and they also reset the two-second spacing.
            if (!terminal && (closed || now - lastSummary < SUMMARY_AGE)) {
                return null;
            }
            lastSummary = now;
            frozen = new long[stats.length][];
            // Rows are copied so that formatting outside the lock works on one consistent
            // snapshot.
            for (int index = 0; index < frozen.length; index++) frozen[index] = stats[index].clone();
            staleCount = stale;
            invalidCount = invalid;
            overheadTotal = overheadCount;
            overheadNs = overheadSum;
            overheadPeak = overheadMax;
            maxSnapshot = snapshotMax;
            eventTotal = eventCount;
            suppressedEvents = suppressed;
            recentEvents = events.clone();
            closing = closed;
            loggingCount = logCount;
            loggingSum = logSum;
            loggingMax = logMax;
        }
        var text = new StringBuilder();
        text.append("v=1 owner=").append(owner).append(" generation=").append(generation)
                .append(" terminal=").append(terminal).append(" closed=").append(closing)
                .append(" stale=").append(staleCount).append(" invalid=").append(invalidCount)
                .append(" overhead_n=").append(overheadTotal)
                .append(" overhead_sum_ns=").append(overheadNs)
                .append(" overhead_max_ns=").append(overheadPeak)
                .append(" log_n=").append(loggingCount)
                .append(" log_sum_ns=").append(loggingSum)
                .append(" log_max_ns=").append(loggingMax)
                .append(" snapshot_max_ns=").append(maxSnapshot)
                .append(" events=").append(eventTotal)
                .append(" suppressed=").append(suppressedEvents);
        // Each stage prints fourteen numbers: count, total, max, last start offset, last exit
        // offset, max gap, then eight buckets. Index 6, the absolute last exit, is skipped.
        for (var stage : Stage.values()) {
            text.append(" ").append(stage.name()).append("=");
            var row = frozen[stage.ordinal()];
            for (int index = 0; index < row.length; index++) {
                if (index == 6) continue;
                if (index > 0) text.append(",");
                text.append(row[index]);
            }
        }
        text.append(" event_stages=");
        // At most twenty entries, since eventCount stops at the array length.
        for (int index = 0; index < eventTotal; index++) {
            if (index > 0) text.append(",");
            text.append(recentEvents[index]);
        }
        var result = text.toString();
        synchronized (this) {
            // Formatting time of this call, which appears in summaries from the next one on.
            snapshotMax = Math.max(snapshotMax, Math.max(0, clock.getAsLong() - now));
        }
        return result;
    }

    static boolean allowed(boolean current, boolean candidate, boolean persisted) {
        return current && candidate && persisted;
    }
}
