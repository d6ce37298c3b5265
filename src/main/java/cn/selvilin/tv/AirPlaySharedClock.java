/*
 * Ties audio stream generations and a video-derived origin to one timing clock, turning video and
 * audio timestamps into presentation times and host-time deadlines. The first accepted 128-byte
 * video header fixes the clock id, the network-time origin and the host arrival time; later
 * headers must repeat that id. Audio methods take the generation returned by startAudio and fail
 * once a newer start, a matching stop or close has retired it. Audio timestamps and deadlines need
 * a ready domain; presentation then extrapolates from its last good reading, and presentationAt
 * returns Long.MIN_VALUE. Every non-private method locks this instance.
 */
package cn.selvilin.tv;

import java.io.IOException;

final class AirPlaySharedClock implements AutoCloseable {
    /**
     * Margin added between a video timestamp and its network time; presentation subtracts it, and
     * the fallback starts at minus this value.
     */
    static final long RESERVE_US = 150_000L;
    final AirPlayNtpClock timing = new AirPlayNtpClock();
    private final AirPlaySharedTimeline timeline;
    private long clockId, firstVideoHost;
    private long originUs, fallbackPts, fallbackHost;
    private boolean video, closed;
    /**
     * Incremented by startAudio, by a matching stopAudio and by close; audio calls carrying an
     * older value fail as retired.
     */
    private long audioGeneration;

    AirPlaySharedClock() throws IOException {
        try { timeline = new AirPlaySharedTimeline(44_100, 0); }
        catch (AirPlaySharedTimeline.TimelineException e) { throw wrap(e); }
    }

    /**
     * Resets the timeline's audio state for the new rate and returns a new generation, retiring
     * any earlier one.
     */
    synchronized long startAudio(int sampleRate) throws IOException {
        open();
        try { timeline.resetAudio(sampleRate); }
        catch (AirPlaySharedTimeline.TimelineException e) { throw wrap(e); }
        return ++audioGeneration;
    }

    synchronized void stopAudio(long generation) throws IOException {
        open();
        // A stale generation is ignored here rather than rejected, so a late stop cannot end a
        // newer stream.
        if (generation != audioGeneration) return;
        try { timeline.resetAudio(); }
        catch (AirPlaySharedTimeline.TimelineException e) { throw wrap(e); }
        audioGeneration++;
    }

    /**
     * Requires the current generation, and clears audio state while keeping that generation valid.
     */
    synchronized void flushAudio(long generation) throws IOException {
        current(generation);
        try { timeline.resetAudio(); }
        catch (AirPlaySharedTimeline.TimelineException e) { throw wrap(e); }
    }

    synchronized void d4(long generation, byte[] peerD4) throws IOException {
        current(generation);
        try { timeline.boundPeerD4(peerD4); }
        catch (AirPlaySharedTimeline.TimelineException e) {
            // Only announce_gap and rtp_window failures trigger one audio reset and retry; any
            // other category, or a second failure, is raised as shared_ plus the category.
            if (!"announce_gap".equals(e.category) && !"rtp_window".equals(e.category)) throw wrap(e);
            try { timeline.resetAudio(); timeline.boundPeerD4(peerD4); }
            catch (AirPlaySharedTimeline.TimelineException second) { throw wrap(second); }
        }
    }

    synchronized long video(byte[] header, long nowHost) throws IOException {
        open();
        if (header == null || header.length != 128) throw new IOException("shared_video_length");
        long id = 0;
        // Clock id is read little-endian from bytes 40 to 47; once video has started it may not
        // change.
        for (int i = 7; i >= 0; i--) id = (id << 8) | (0xFFL & header[40 + i]);
        if (video && id != clockId) throw new IOException("shared_clock_id_change");
        long pts;
        try { pts = timeline.authenticatedVideoPtsUs(header); }
        catch (AirPlaySharedTimeline.TimelineException e) { throw wrap(e); }
        // Only the first accepted header sets the origin; a header the timeline rejects leaves
        // video unset.
        if (!video) {
            long ntp = 0; for (int i = 7; i >= 0; i--) ntp = (ntp << 8) | (header[8 + i] & 0xFFL);
            // Bytes 8 to 15, little-endian, form 32.32 fixed-point seconds converted to
            // microseconds: seconds 2 with fraction 0x80000000 give 2_000_000 + 500_000 =
            // 2_500_000.
            originUs = ((ntp >>> 32) * 1_000_000L)
                    + (((ntp & 0xFFFF_FFFFL) * 1_000_000L) >>> 32);
            firstVideoHost = nowHost;
            fallbackHost = nowHost; fallbackPts = -RESERVE_US;
            clockId = id; video = true;
        }
        return pts;
    }

    /** Diagnostic description of the video clock origin. */
    synchronized String videoOriginMetadata() {
        return "network_us=" + originUs + " arrival_monotonic_ns=" + firstVideoHost
                + " clock_id_present=" + (clockId != 0);
    }

    synchronized long audio(long generation, long pts, long nowHost) throws IOException {
        current(generation);
        if (!domainReady(nowHost)) throw new IOException("shared_clock_not_ready");
        try { return timeline.authenticatedAudioPtsUs(pts); }
        catch (AirPlaySharedTimeline.TimelineException e) { throw wrap(e); }
    }

    synchronized long deadline(long videoPtsUs, long nowHost) throws IOException {
        open();
        if (!domainReady(nowHost)) throw new IOException("shared_clock_not_ready");
        // The network deadline is origin plus pts plus reserve, and overflow raises
        // ArithmeticException: origin 2_500_000 and pts 1_000_000 give 3_650_000 µs before host
        // conversion.
        long network = Math.addExact(originUs, Math.addExact(videoPtsUs, RESERVE_US));
        return timing.hostNsAt(network, nowHost);
    }

    long presentation(long nowHost) {
        synchronized (this) {
            if (closed || !video) return Long.MIN_VALUE;
            // Any IOException, from readiness or from the conversion, falls through to
            // extrapolation: fallbackPts 100_000 recorded at host 5_000_000_000 and queried at
            // 5_020_000_000 gives 120_000, with negative elapsed time clamped to zero.
            try {
                if (!domainReady(nowHost)) throw new IOException("shared_domain_unavailable");
                // Each successful reading becomes the new fallback base.
                long pts = timing.networkUsAt(nowHost) - originUs - RESERVE_US;
                fallbackHost = nowHost; fallbackPts = pts;
                return pts;
            } catch (IOException e) {
                // Without a ready clock domain, extrapolate from the last good presentation time.
                return fallbackPts + Math.max(0, nowHost - fallbackHost) / 1_000;
            }
        }
    }

    /** Presentation time at the given host time, or Long.MIN_VALUE when the clock domain is not ready. */
    synchronized long presentationAt(long hostNs, long domainHost) {
        if (closed || !video || !domainReady(domainHost)) return Long.MIN_VALUE;
        try { return timing.networkUsAt(hostNs, domainHost) - originUs - RESERVE_US; }
        catch (IOException e) { return Long.MIN_VALUE; }
    }

    /** Whether the shared clock domain is ready at the given host time. */
    synchronized boolean synchronizedAt(long nowHost) { return !closed && domainReady(nowHost); }

    /**
     * Ready only after the first video header, while the timing clock reports ready and maps the
     * origin back to a host time within 10_000_000_000 ns of that header's arrival; a conversion
     * failure counts as not ready.
     */
    private boolean domainReady(long nowHost) {
        if (!video || !timing.ready(nowHost)) return false;
        try { long d = timing.hostNsAt(originUs, nowHost); return Math.abs(d - firstVideoHost) <= 10_000_000_000L; }
        catch (IOException e) { return false; }
    }

    private static IOException wrap(AirPlaySharedTimeline.TimelineException e) {
        return new IOException("shared_" + e.category);
    }

    /**
     * Checks open first, so a closed clock reports shared_clock_closed rather than
     * shared_audio_retired.
     */
    private void current(long generation) throws IOException { open(); if (generation != audioGeneration) throw new IOException("shared_audio_retired"); }
    private void open() throws IOException { if (closed) throw new IOException("shared_clock_closed"); }
    /**
     * Repeat calls do nothing. Closes both collaborators, clears the origin state and bumps the
     * generation so any held audio generation is retired.
     */
    @Override public synchronized void close() { if (closed) return; closed = true; timing.close(); timeline.close(); clockId = firstVideoHost = fallbackHost = 0; fallbackPts = originUs = 0; audioGeneration++; }
}
