/*
 * Chooses an audio buffer target in milliseconds from underrun counts over time. Seven or more
 * underruns set the target to 85, and four to six raise it to at least 65. After 500 ms without
 * such pressure, it steps down 5 ms every 200 ms to a 45 floor. A stable iOS profile skips all
 * this and returns its fixed target.
 */
package cn.selvilin.tv;

final class AudioHeadroomPolicy {
    private static final long BASE_MS = 45L;
    private static final long MODERATE_MS = 65L;
    private static final long CRITICAL_MS = 85L;
    private static final long QUIET_BEFORE_DECAY_MS = 500L;
    private static final long DECAY_INTERVAL_MS = 200L;

    private final ReceiverJitterProfile profile;
    private long targetMs = BASE_MS;
    private long lastPressureMs = Long.MIN_VALUE;
    private long lastDecayMs = Long.MIN_VALUE;

    AudioHeadroomPolicy(ReceiverJitterProfile profile) {
        this.profile = profile;
    }

    AudioHeadroomPolicy() {
        this(ReceiverJitterProfile.legacy());
    }

    long targetMs(int underruns, long nowMs) {
        if (profile.stableIos) return profile.audioTargetMs();
        if (underruns >= 7) {
            targetMs = CRITICAL_MS;
            lastDecayMs = nowMs;
            lastPressureMs = nowMs;
        } else if (underruns >= 4) {
            targetMs = Math.max(targetMs, MODERATE_MS);
            lastDecayMs = nowMs;
            lastPressureMs = nowMs;
        } else if (lastPressureMs != Long.MIN_VALUE
                && nowMs - lastPressureMs >= QUIET_BEFORE_DECAY_MS
                && nowMs - lastDecayMs >= DECAY_INTERVAL_MS) {
            targetMs = Math.max(BASE_MS, targetMs - 5L);
            lastDecayMs = nowMs;
        }
        return targetMs;
    }

    /**
     * Starts from the profile's target, not BASE_MS, and forgets pressure timing, so no decay
     * happens until underruns occur again.
     */
    void reset() {
        targetMs = profile.audioTargetMs();
        lastPressureMs = Long.MIN_VALUE;
        lastDecayMs = Long.MIN_VALUE;
    }
}
