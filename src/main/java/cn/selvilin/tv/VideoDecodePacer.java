package cn.selvilin.tv;

/**
 * Holds compressed units back from the decoder until they are due: a unit is decoded once its PTS
 * is within the profile's queue trigger of the presentation clock.
 */
final class VideoDecodePacer {
    private final long leadUs;

    VideoDecodePacer(ReceiverJitterProfile profile) { leadUs = profile.queueTriggerUs(); }

    /** An unknown clock or the first keyframe never waits. */
    boolean shouldDecode(long ptsUs, long clockUs, boolean firstKeyframe) {
        return firstKeyframe || clockUs == Long.MIN_VALUE || ptsUs - clockUs <= leadUs;
    }
}
