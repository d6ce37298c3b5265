/*
 * Picks one of three shared, immutable tuning presets and derives audio pre-roll, track buffer
 * size, queue thresholds and video ring sizing from its two flags. forSession returns the
 * deep-buffer preset only for an "ios" sender whose frame area is at most 1920×1080; any other
 * session gets the shallow legacy preset. lelink() returns a third preset that keeps shallow
 * buffering but sets the audio clock fallback. The presets never change after construction.
 */
package cn.selvilin.tv;

final class ReceiverJitterProfile {
    private static final long GPU_BUDGET_BYTES = 350L * 1024L * 1024L;
    private static final ReceiverJitterProfile LEGACY = new ReceiverJitterProfile(false);
    private static final ReceiverJitterProfile IOS_1080 = new ReceiverJitterProfile(true);
    private static final ReceiverJitterProfile LELINK = new ReceiverJitterProfile(false, true);
    final boolean stableIos;
    final boolean audioClockFallback;

    /**
     * The single-flag form copies stable into audioClockFallback, so IOS_1080 has both flags true
     * and LEGACY has both false; LELINK needs the two-argument form to get fallback without deep
     * buffering.
     */
    private ReceiverJitterProfile(boolean stable) { this(stable, stable); }

    private ReceiverJitterProfile(boolean stable, boolean audioClockFallback) {
        stableIos = stable;
        this.audioClockFallback = audioClockFallback;
    }

    static ReceiverJitterProfile legacy() { return LEGACY; }

    static ReceiverJitterProfile lelink() { return LELINK; }

    static ReceiverJitterProfile forSession(String senderKind, int width, int height) {
        // The long cast keeps the area product from overflowing int, and zero or negative sizes
        // fall to LEGACY. For example, 1280×720 from "ios" gets IOS_1080, while 2560×1440 gets
        // LEGACY.
        boolean ios1080 = "ios".equals(senderKind)
            && width > 0 && height > 0 && (long) width * height <= 1920L * 1080L;
        return ios1080 ? IOS_1080 : LEGACY;
    }

    long preRollFrames(int sampleRate) {
        long millis = stableIos ? 700L : 45L;
        // Frames are rate × ms / 1000. At 48000 Hz this gives 33600 frames for the stable preset
        // or 2160 otherwise; the long millis keeps the product from overflowing.
        return sampleRate * millis / 1000L;
    }

    long decoderPreRollFrames(int sampleRate) {
        long millis = stableIos ? 700L
            : 30L;
        return sampleRate * millis / 1000L;
    }

    int trackBufferBytes(int sampleRate, int channels, int minimumFrameBytes) {
        // The floor is twice the minimum frame bytes, never under 8192. The stable preset raises
        // it to rate × channels × 2200 / 1000, so 48000 Hz stereo gives 211200 bytes; Math.min
        // clamps the long back into int range.
        long floor = Math.max(minimumFrameBytes * 2L, 8192L);
        if (!stableIos) return (int) floor;
        long merged = Math.max(floor, sampleRate * (long) channels * 2200L / 1000L);
        return (int) Math.min(Integer.MAX_VALUE, merged);
    }

    long audioTargetMs() { return stableIos ? 700L : 45L; }

    long queueTriggerUs() { return stableIos ? 900_000L : 180_000L; }

    long queueRetainUs() { return stableIos ? 700_000L : 80_000L; }

    int videoQueueSlots() { return stableIos ? 64 : 8; }

    int videoQueueBytes() { return stableIos ? 12 * 1024 * 1024 : 6 * 1024 * 1024; }

    int ringSlots(int width, int height) {
        long frameBytes = Math.max(0L, (long) width * height * 4L); // 每像素 4 字节。
        // Slots are how many 4-byte frames fit in the 350 MiB budget, clamped to 6..24, or 6..32
        // for stable. A 1920×1080 frame is 8294400 bytes, so 367001600 / 8294400 = 44, clamped to
        // 32 or 24. 3840×2160 gives 11 slots, and a zero size gives 6.
        int byBudget = frameBytes <= 0L ? 6 : (int) (GPU_BUDGET_BYTES / frameBytes);
        int max = stableIos ? 32 : 24;
        return Math.max(6, Math.min(max, byBudget));
    }
}
