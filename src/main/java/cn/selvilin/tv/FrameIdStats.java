/*
 * onSwap feeds each gapless swap of the matching epoch through three phases. Swaps before the
 * first in-range marker form a prelude, which is moved aside once a marker arrives. Markers
 * 0xf00001–0xf000ff then count as startup until the first other in-range marker switches for good
 * to measurement. snapshot renders every counter and gap histogram as key=value text, and finish
 * takes a terminal snapshot and then closes, after which swaps are ignored.
 */
package cn.selvilin.tv;

import java.util.BitSet;

/**
 * Aggregates accepted marker IDs across the startup and measurement phases.
 * It retains bounded counters and histograms; saturation is reported.
 */
final class FrameIdStats {
    /**
     * Subtracting 0xf00000 yields 1–255, which fits startupSeen's 256 bits.
     */
    private static boolean startupId(int marker) {
        return marker > 0xf00000 && marker <= 0xf000ff;
    }

    /**
     * Millisecond histogram of gaps between successive timestamps; bucket 4096 collects every gap
     * of 4096 ms or more.
     */
    private static final class Gaps {
        final long[] ms = new long[4097];
        long count, maxNs, stalls100, stalls150;
        boolean saturated;

        /**
         * Saturating increment: stops at Long.MAX_VALUE and records the overflow instead of
         * wrapping.
         */
        private long inc(long value) {
            if (value == Long.MAX_VALUE) {
                saturated = true;
                return value;
            }
            return value + 1;
        }

        void add(long gapNs) {
            // Integer division floors, e.g. a 16,700,000 ns gap lands in bucket 16.
            int bucket = (int) Math.min(4096, gapNs / 1_000_000);
            ms[bucket] = inc(ms[bucket]);
            count = inc(count);
            maxNs = Math.max(maxNs, gapNs);
            if (gapNs > 100_000_000) stalls100 = inc(stalls100);
            if (gapNs > 150_000_000) stalls150 = inc(stalls150);
        }

        long pct(int p) {
            if (count == 0) return -1;
            // Computes ceil(count × p / 100) without overflowing, e.g. count 250, p 95: 2×95 +
            // (50×95+99)/100 = 190 + 48 = 238.
            long target = count / 100 * p + (count % 100 * p + 99) / 100;
            long seen = 0;
            for (int i = 0; i < ms.length; i++) {
                // Returns the first bucket where the running total reaches target; comparing with
                // target − seen avoids adding to seen first.
                if (ms[i] >= target - seen) return i;
                seen += ms[i];
            }
            return 4096;
        }

        String summary(String label) {
            return label + "_gap_count=" + count
                    + " " + label + "_gap_p50_ms=" + pct(50)
                    + " " + label + "_gap_p95_ms=" + pct(95)
                    + " " + label + "_gap_p99_ms=" + pct(99)
                    + " " + label + "_gap_ge4096_ms=" + ms[4096]
                    + " " + label + "_gap_max_ns=" + maxNs
                    + " " + label + "_stalls100=" + stalls100
                    + " " + label + "_stalls150=" + stalls150;
        }
    }

    final long epoch;
    /**
     * Indexed directly by marker, so 0x1000000 bits cover every 24-bit ID.
     */
    private final BitSet seen = new BitSet(0x1000000);
    private long unique, duplicates, backward, swaps, invalid,
            startupUnique, startupDuplicates, startupInvalid, startupSwaps, startupLate;
    private boolean closed;
    /**
     * min starts at the largest ID so the first marker lowers it; snapshot hides both bounds while
     * max is still −1. phase is 0 for prelude, 1 for startup and 2 for measurement.
     */
    private int first = -1, last = -1, min = FrameIdMarker.MAX_ID, max = -1,
            startupFirst = -1, startupLast = -1, startupMin = 0xff, startupMax = -1, phase;
    private long firstNs = -1, lastNs = -1, firstUniqueNs = -1, lastUniqueNs = -1,
             startupFirstNs = -1, startupLastNs = -1, totalSwaps, phaseTransitions,
             preludeSwaps, preludeInvalid;
    private Gaps swapGaps = new Gaps();
    private final Gaps uniqueGaps = new Gaps(), startupGaps = new Gaps();
    private Gaps preludeGaps = new Gaps();
    private final BitSet startupSeen = new BitSet(256);
    private boolean saturated;

    FrameIdStats(long epoch) { this.epoch = epoch; }

    /**
     * Saturating add that sets the shared saturated flag instead of wrapping.
     */
    private long plus(long value, long delta) {
        if (delta > Long.MAX_VALUE - value) {
            saturated = true;
            return Long.MAX_VALUE;
        }
        return value + delta;
    }

    /**
     * Before any in-range marker, every swap counted as invalid, so these counts move into prelude
     * fields and the measurement counters restart from zero.
     */
    private void preservePrelude() {
        preludeSwaps = swaps;
        preludeInvalid = invalid;
        preludeGaps = swapGaps;
        swaps = 0; invalid = 0; firstNs = -1; lastNs = -1; swapGaps = new Gaps();
    }

    private void startup(int marker, long ns) {
        startupSwaps = plus(startupSwaps, 1);
        if (startupFirstNs < 0) startupFirstNs = ns;
        // Timestamps that go backwards add no gap but still become the new reference.
        if (startupLastNs >= 0 && ns >= startupLastNs) startupGaps.add(ns - startupLastNs);
        startupLastNs = ns;
        if (!startupId(marker)) {
            startupInvalid = plus(startupInvalid, 1);
            return;
        }
        int id = marker - 0xf00000;
        if (startupFirst < 0) startupFirst = id;
        startupLast = id;
        startupMin = Math.min(startupMin, id);
        startupMax = Math.max(startupMax, id);
        if (startupSeen.get(id)) startupDuplicates = plus(startupDuplicates, 1);
        else { startupSeen.set(id); startupUnique = plus(startupUnique, 1); }
    }

    synchronized void onSwap(long e, int marker, boolean gapless, long ns) {
        // Swaps from another epoch, after close, or not flagged gapless are dropped before any
        // counting.
        if (closed || e != epoch || !gapless) return;
        totalSwaps = plus(totalSwaps, 1);
        boolean present = marker >= 1 && marker <= FrameIdMarker.MAX_ID;
        if (phase == 0 && present) {
            preservePrelude();
            phase = startupId(marker) ? 1 : 2;
            if (phase == 2) phaseTransitions = plus(phaseTransitions, 1);
        }
        if (phase == 1) {
            // Out-of-range markers stay in startup and count there as startup_invalid.
            if (present && !startupId(marker)) {
                phase = 2;
                phaseTransitions = plus(phaseTransitions, 1);
            } else {
                startup(marker, ns);
                return;
            }
        }
        // A startup marker after measurement has begun is counted as late and then treated as
        // invalid.
        if (phase == 2 && startupId(marker)) {
            startupLate = plus(startupLate, 1);
            marker = -1;
        }
        swaps = plus(swaps, 1);
        if (firstNs < 0) firstNs = ns;
        if (lastNs >= 0 && ns >= lastNs) swapGaps.add(ns - lastNs);
        lastNs = ns;
        if (marker < 1 || marker > FrameIdMarker.MAX_ID) {
            invalid = plus(invalid, 1);
            return;
        }
        if (first < 0) first = marker;
        // Counts each marker lower than its predecessor, so the sequence 5, 3 adds one.
        if (last >= 0 && marker < last) backward = plus(backward, 1);
        last = marker;
        min = Math.min(min, marker); max = Math.max(max, marker);
        if (seen.get(marker)) duplicates = plus(duplicates, 1);
        else {
            seen.set(marker);
            unique = plus(unique, 1);
            if (firstUniqueNs < 0) firstUniqueNs = ns;
            if (lastUniqueNs >= 0 && ns >= lastUniqueNs) uniqueGaps.add(ns - lastUniqueNs);
            lastUniqueNs = ns;
        }
    }

    synchronized String snapshot(boolean terminal) {
        // gaps counts IDs missing between min and max, e.g. markers 3, 4, 7 give 7 − 3 + 1 − 3 =
        // 2, and prefix_loss = min − 1 gives 2.
        return "epoch=" + epoch + " terminal=" + terminal
                + " first=" + first + " last=" + last + " min=" + (max < 0 ? -1 : min)
                + " max=" + max + " unique=" + unique + " duplicate=" + duplicates + " backward=" + backward
                + " gaps=" + (max < 0 ? 0 : max - (long) min + 1 - unique)
                + " invalid_marker=" + invalid + " swaps=" + swaps + " first_ns=" + firstNs
                + " last_ns=" + lastNs + " first_unique_ns=" + firstUniqueNs
                + " last_unique_ns=" + lastUniqueNs + " phase="
                + (phase == 0 ? "unknown" : phase == 1 ? "startup" : "measurement")
                + " phase_transitions=" + phaseTransitions + " total_swaps=" + totalSwaps
                + " prelude_swaps=" + preludeSwaps + " prelude_invalid=" + preludeInvalid
                + " startup_swaps=" + startupSwaps + " startup_unique=" + startupUnique
                + " startup_duplicate=" + startupDuplicates
                + " startup_invalid=" + startupInvalid + " startup_late=" + startupLate
                + " startup_first=" + startupFirst + " startup_last=" + startupLast
                + " startup_min=" + (startupMax < 0 ? -1 : startupMin)
                + " startup_max=" + startupMax + " startup_first_ns=" + startupFirstNs
                + " startup_last_ns=" + startupLastNs + " source_total=-1"
                + " prefix_loss=" + (max < 0 ? -1 : min - 1)
                + " saturated=" + (saturated || swapGaps.saturated
                || uniqueGaps.saturated || startupGaps.saturated
                || preludeGaps.saturated)
                + " " + swapGaps.summary("swap") + " " + uniqueGaps.summary("unique")
                + " " + startupGaps.summary("startup")
                + " " + preludeGaps.summary("prelude");
    }

    /**
     * Snapshot and close happen under one lock, so no swap can slip between the final report and
     * closing.
     */
    synchronized String finish() { String result = snapshot(true); close(); return result; }
    /**
     * Clearing the bitsets drops their contents, and the closed flag makes later onSwap calls
     * return at once.
     */
    synchronized void close() { closed = true; seen.clear(); startupSeen.clear(); }

    static boolean enabled(boolean frontLightActive, boolean schedulerRequested) {
        return frontLightActive && schedulerRequested;
    }
}
