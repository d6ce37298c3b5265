package cn.selvilin.tv;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Timing of frames that the decoder renders straight to the UI surface: when to release each
 * output buffer against the presentation clock, and the gaps between rendered frames.
 */
final class DirectVideoOutput {
    static final int HOLD = 0, RENDER = 1, DROP = 2;
    /** A frame more than this ahead of the clock is held; one this far behind is dropped. */
    static final long LEAD_US = 100_000, LATE_US = 100_000;

    volatile long syncDropped;
    private long lastPtsUs = Long.MIN_VALUE, lastRenderNanos;
    private final ArrayDeque<Long> gapsMs = new ArrayDeque<>();

    /** HOLD, DROP or RENDER for a frame at ptsUs against the clock; an unknown clock renders. */
    static int decision(long ptsUs, long clockUs) {
        if (clockUs == Long.MIN_VALUE) return RENDER;
        long phase = ptsUs - clockUs;
        return phase > LEAD_US ? HOLD : phase < -LATE_US ? DROP : RENDER;
    }

    /** Records a rendered frame; false for a frame that is not newer than the last one. */
    synchronized boolean rendered(long ptsUs, long renderNanos) {
        if (ptsUs <= lastPtsUs) return false;
        if (lastPtsUs != Long.MIN_VALUE) {
            gapsMs.addLast(Math.max(0, renderNanos - lastRenderNanos) / 1_000_000L);
            if (gapsMs.size() > 512) gapsMs.removeFirst();
        }
        lastPtsUs = ptsUs; lastRenderNanos = renderNanos;
        return true;
    }

    synchronized long[] pacingStats() { return pacing(gapsMs); }

    /** [p50, p95, p99, max, gaps over 100 ms, gaps over 150 ms, samples], empty with no gap. */
    static long[] pacing(ArrayDeque<Long> gaps) {
        if (gaps.isEmpty()) return new long[0];
        long[] a = new long[gaps.size()];
        int i = 0, over100 = 0, over150 = 0;
        for (long gap : gaps) { a[i++] = gap; if (gap > 100) over100++; if (gap > 150) over150++; }
        Arrays.sort(a);
        int n = a.length;
        return new long[] {a[n / 2], a[(int) Math.ceil(n * 0.95) - 1], a[(int) Math.ceil(n * 0.99) - 1], a[n - 1], over100, over150, n};
    }
}
