/*
 * Tracks the time of the latest video input and the start of the current unbroken input run;
 * stalled combines these with presentation times from the caller.
 */
package cn.selvilin.tv;

/**
 * 显示停滞门闩的判定逻辑。
 * 判停 = 视频输入仍在进、解码输出已久未前进。
 */
final class MediaStallGate {
    /** 最近一次视频输入须在此窗口内才算输入仍在进 */
    static final long RECENT_VIDEO_MS = 3_000;
    /** 无显示持续此久才判停 */
    static final long MAX_NO_PRESENT_MS = 10_000;

    private long lastVideoInputMs;
    private long videoRunStartedMs;

    synchronized void onVideoInput(long nowMs) {
        // 首次输入、时钟回退或停顿超过 RECENT_VIDEO_MS 时重新起算一段连续输入
        if (lastVideoInputMs == 0 || nowMs < lastVideoInputMs
                || nowMs - lastVideoInputMs > RECENT_VIDEO_MS) {
            videoRunStartedMs = nowMs;
        }
        lastVideoInputMs = nowMs;
    }

    synchronized boolean stalled(long nowMs, long lastPresentMs, long firstDisplayedMs) {
        // A time of zero or less means that event has not happened yet, so nothing is judged
        // stalled.
        if (firstDisplayedMs <= 0 || lastPresentMs <= 0 || videoRunStartedMs <= 0) return false;
        // Counting from the run start gives resumed input a full window: last present 5000, run
        // started 8000, input at 17500, now 18000 is stalled, but now 17999 is not.
        long since = Math.max(lastPresentMs, videoRunStartedMs);
        return nowMs - since >= MAX_NO_PRESENT_MS
                && nowMs - lastVideoInputMs <= RECENT_VIDEO_MS
                && nowMs - lastVideoInputMs >= 0; // 负值表示时钟回退，不算证据
    }
}
