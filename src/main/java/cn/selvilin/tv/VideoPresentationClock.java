package cn.selvilin.tv;

/**
 * The clock that video is presented against, in stream microseconds. It follows the played audio
 * PTS; without audio (video-only, or audio starved with the profile's clock fallback) it runs from
 * the first video unit seen, held back by the profile's audio target.
 */
final class VideoPresentationClock {
    private final boolean videoOnly, fallback;
    private final long delayUs;
    private long anchorPtsUs = Long.MIN_VALUE, anchorNanos;
    private long mismatches;

    VideoPresentationClock(ReceiverJitterProfile profile) { this(profile, false); }

    VideoPresentationClock(ReceiverJitterProfile profile, boolean videoOnly) {
        this.videoOnly = videoOnly;
        fallback = profile.audioClockFallback;
        delayUs = profile.audioTargetMs() * 1000L;
    }

    synchronized void observeVideo(long ptsUs, long nanos) {
        if (anchorPtsUs == Long.MIN_VALUE) { anchorPtsUs = ptsUs; anchorNanos = nanos; }
    }

    private long videoClock(long now) {
        return anchorPtsUs == Long.MIN_VALUE ? Long.MIN_VALUE : anchorPtsUs + (now - anchorNanos) / 1000L - delayUs;
    }

    /** Long.MIN_VALUE while no clock is known. */
    synchronized long resolve(long playedAudioPtsUs, boolean audioStarved, long now) {
        if (videoOnly) return videoClock(now);
        boolean audio = playedAudioPtsUs != Long.MIN_VALUE && !audioStarved;
        long video = videoClock(now);
        // Audio and the video-derived clock more than a second apart count as a mismatch.
        if (audio && video != Long.MIN_VALUE && Math.abs(playedAudioPtsUs - video) > 1_000_000L) mismatches++;
        if (audio) return playedAudioPtsUs;
        return fallback ? video : Long.MIN_VALUE;
    }

    boolean videoOnly() { return videoOnly; }

    synchronized long recoveryMismatchCount() { return mismatches; }
}
