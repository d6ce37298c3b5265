/*
 * Turns successive heartbeat timestamps into gap reports; the first call, or a clock that goes
 * backwards, only resets the baseline.
 */
package cn.selvilin.tv;

/** 心跳间隙判别：间隙 ≥100ms 时返回间隙毫秒数，报告至少间隔 200ms，否则返回 0。 */
final class MediaHeartbeatGate {
    private static final long GAP_MS = 100L;
    private static final long REPORT_MS = 200L;
    private long lastNs;
    private long lastReportNs;

    long observe(long nowNs) {
        if (lastNs == 0L || nowNs < lastNs) {
            lastNs = nowNs;
            return 0L;
        }
        // Ticks at 1,000,000,000 and 1,150,000,000 ns give a 150 ms gap, returned unless a report
        // was made under 200 ms earlier.
        long gap = (nowNs - lastNs) / 1_000_000L;
        lastNs = nowNs;
        if (gap < GAP_MS) return 0L;
        if (lastReportNs != 0L && nowNs - lastReportNs < REPORT_MS * 1_000_000L) return 0L;
        lastReportNs = nowNs;
        return gap;
    }
}
