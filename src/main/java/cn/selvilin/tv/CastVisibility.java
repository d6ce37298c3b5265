package cn.selvilin.tv;

/**
 * A cast may be heard only while it can be seen: audio plays while the receiver's screen is in
 * front and video has shown a frame, and a stream that shows no frame in time is ended.
 */
final class CastVisibility {
    /** How long a started stream may run without a displayed frame. */
    static final long FIRST_FRAME_WINDOW_MS = 20_000;

    private CastVisibility() {}

    static boolean audioAllowed(boolean activityResumed, long displayedFrames) {
        return activityResumed && displayedFrames > 0;
    }

    static boolean firstFrameExpired(long startedMs, long nowMs, long displayedFrames) {
        return displayedFrames == 0 && nowMs - startedMs > FIRST_FRAME_WINDOW_MS;
    }
}
