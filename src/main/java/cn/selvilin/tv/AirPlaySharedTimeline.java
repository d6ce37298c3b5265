/*
 * Maps AirPlay video timestamps and RTP audio frames onto one microsecond axis whose zero is the
 * first accepted video timestamp. The first video payload fixes that origin. Each 20-byte announce
 * pairs an RTP frame with a network time and becomes an anchor: the first becomes the active
 * anchor, and later ones wait as pending until their apply frame is reached. Audio frames are
 * widened from 32 bits onto a continuous axis around the last announce, matched to the pending,
 * active or a retained history anchor, and converted relative to the origin. Public methods
 * synchronize on the instance, and every call after close except close itself throws.
 */
package cn.selvilin.tv;

public final class AirPlaySharedTimeline implements AutoCloseable {
    /**
     * Largest allowed gap, in seconds, between any timestamp and the video origin; it also sets
     * the session-wide bound on extended RTP frames.
     */
    private static final long AXIS_SECONDS = 86_400L;
    private static final long ANCHOR_SECONDS = 120L;
    private static final long APPLY_SECONDS = 10L;
    private static final long REORDER_SECONDS = 2L;
    private static final long MASK = 0xffff_ffffL;
    private static final long MOD = 1L << 32;
    private static final long HALF = 1L << 31;
    private static final long NTP_EPOCH = 2_208_988_800L;
    private static final long MICROS = 1_000_000L;

    /**
     * Superseded anchors kept so reordered late packets still resolve. The first historyCount
     * slots are filled, oldest first by start.
     */
    private final Anchor[] history = new Anchor[32];
    private int historyCount;
    private int sampleRate;
    private int ntpEra;
    private long originSeconds;
    private long originFraction;
    private boolean hasOrigin;
    private Anchor active;
    private Anchor pending;
    private long pendingApply;
    private boolean pendingReset;
    /**
     * RTP value of the first announce since the last audio clear; boundedExtended keeps every
     * later extended frame within about a day of it.
     */
    private long audioEpochRtp;
    /**
     * Highest extended frame timed so far; packets more than two seconds of frames below it are
     * refused.
     */
    private long packetHigh;
    private boolean hasPacketHigh;
    /**
     * Time and extended RTP of the latest accepted announce, used to order new announces and to
     * widen packet frames.
     */
    private long lastSeconds;
    private long lastFraction;
    private long lastRtp;
    private boolean hasAnnounce;
    private boolean closed;

    public AirPlaySharedTimeline(int sampleRate, int ntpEra) throws TimelineException {
        if (sampleRate != 44100 && sampleRate != 48000) throw error("sample_rate");
        if (ntpEra != 0 && ntpEra != 1) throw error("ntp_era");
        this.sampleRate = sampleRate;
        this.ntpEra = ntpEra;
    }

    /**
     * Reads a little-endian 64-bit value at bytes 8–15 of a 128-byte payload, taking the upper
     * half as seconds and the lower half as a 2^-32 fraction. The first call stores it as the
     * origin and returns 0. Later calls return microseconds from that origin.
     */
    public long authenticatedVideoPtsUs(byte[] payload) throws TimelineException {
        synchronized (this) {
            live();
            if (payload == null || payload.length != 128) throw error("video_length");
            if ((payload[4] & 0xff) != 0) throw error("video_type");
            long nominal = 0;
            for (int i = 0; i < 8; i++) nominal |= (payload[8 + i] & 0xffL) << (8 * i);
            long seconds = nominal >>> 32;
            long fraction = nominal & 0xffff_ffffL;
            if (hasOrigin) {
                withinAxis(seconds, fraction, originSeconds, originFraction);
                return relativeMicros(seconds, fraction, 0);
            }
            // Announces may arrive before any video, so anchors that already exist must fit within
            // a day of the new origin.
            if (active != null) withinAxis(active.seconds, active.fraction, seconds, fraction);
            if (pending != null) withinAxis(pending.seconds, pending.fraction, seconds, fraction);
            originSeconds = seconds;
            originFraction = fraction;
            hasOrigin = true;
            return 0;
        }
    }

    /**
     * Validates an announce and installs it as the active or pending anchor. Byte 0 holds flags
     * (0x80, or 0x90 when the 0x10 reset bit is set) and byte 1 the type. Big-endian 32-bit fields
     * follow: announce RTP at 4, NTP seconds at 8, fraction at 12 and apply RTP at 16.
     */
    public synchronized void boundPeerD4(byte[] payload) throws TimelineException {
        live();
        // Type 0xd7 is checked before the length, so it gets its own category at any length of two
        // or more bytes.
        if (payload != null && payload.length >= 2 && (payload[1] & 0xff) == 0xd7) throw error("d7_unsupported");
        if (payload == null || payload.length != 20) throw error("d4_length");
        int flags = payload[0] & 0xff;
        if (flags != 0x80 && flags != 0x90) throw error("d4_flags");
        if ((payload[1] & 0xff) != 0xd4) throw error("d4_type");
        long announceRtp = be32(payload, 4);
        // The era adds 2^32 seconds for NTP rollover, and subtracting the epoch offset moves the
        // value from NTP's 1900 base to the Unix 1970 base.
        long seconds = be32(payload, 8) + ((long) ntpEra << 32) - NTP_EPOCH;
        long fraction = be32(payload, 12);
        if (seconds < -AXIS_SECONDS || seconds > MASK) throw error("network_range");
        if (hasOrigin) withinAxis(seconds, fraction, originSeconds, originFraction);
        // The apply frame may be at most ten seconds of frames after the announce frame: 0 to
        // 480000 frames at 48000 Hz.
        long deltaFrames = delta32(be32(payload, 16), announceRtp);
        if (deltaFrames < 0 || deltaFrames > sampleRate * APPLY_SECONDS) throw error("apply_window");
        if (hasAnnounce) {
            // Each later announce must be strictly later in time, at most 120 s after the previous
            // one, and must advance RTP by 1 to rate×120 frames.
            if (compareTime(seconds, fraction, lastSeconds, lastFraction) <= 0) throw error("announce_stale");
            if (differenceBeyond(seconds, fraction, lastSeconds, lastFraction, ANCHOR_SECONDS)) {
                throw error("announce_gap");
            }
            long delta = delta32(announceRtp, lastRtp & MASK);
            if (delta <= 0) throw error("announce_rtp_order");
            if (delta > sampleRate * ANCHOR_SECONDS) throw error("rtp_window");
            // Extend the 32-bit RTP value onto the session's continuous axis.
            announceRtp = boundedExtended(lastRtp + delta);
        }
        // The first announce skips the session bound because audioEpochRtp is only set from it
        // below.
        long localRtp = hasAnnounce ? boundedExtended(announceRtp + deltaFrames) : announceRtp + deltaFrames;
        if (active != null) {
            // A new apply point must lie beyond every packet already timed, so earlier results
            // stay under the anchor that produced them. An announce before the pending apply frame
            // is refused while that anchor is still waiting.
            if (hasPacketHigh && localRtp <= packetHigh) throw error("apply_expired");
            if (pending != null && announceRtp < pendingApply) throw error("pending_busy");
        }
        // Any waiting anchor is promoted now, with this announce's frame as the present for
        // history pruning. The capacity check runs first, so a full history throws before any
        // state changes.
        if (pending != null) {
            checkPromotionCapacity(announceRtp);
            promotePending(announceRtp);
        }
        Anchor anchor = new Anchor(announceRtp, seconds, fraction);
        if (active == null) {
            active = anchor;
            audioEpochRtp = announceRtp;
            // The first anchor governs every frame below its successor's start, hence the minimal
            // start.
            active.start = Long.MIN_VALUE;
        } else {
            pending = anchor;
            pending.start = localRtp;
            pendingApply = localRtp;
            // The reset bit decides whether promoting this anchor discards history and the
            // outgoing active instead of retaining it.
            pendingReset = (flags & 0x10) != 0;
        }
        lastSeconds = seconds;
        lastFraction = fraction;
        lastRtp = announceRtp;
        hasAnnounce = true;
    }

    /**
     * Maps a 32-bit RTP frame to microseconds from the video origin. Example: with last announce
     * RTP 4294967290 and rtpFrame 10, delta32 gives 16 and the extended frame is 4294967306, so
     * wraparound continues the axis instead of jumping back.
     */
    public synchronized long authenticatedAudioPtsUs(long rtpFrame) throws TimelineException {
        live();
        if (!hasOrigin) throw error("video_origin_missing");
        if (active == null) throw error("audio_anchor_missing");
        if (rtpFrame < 0 || rtpFrame > MASK) throw error("rtp_range");
        long low = rtpFrame & MASK;
        long delta = delta32(low, lastRtp & MASK);
        if (delta < -sampleRate * ANCHOR_SECONDS || delta > sampleRate * ANCHOR_SECONDS) {
            throw error("rtp_window");
        }
        long extended = boundedExtended(lastRtp + delta);
        // Late packets are allowed only within two seconds of frames below the highest frame seen.
        if (hasPacketHigh && extended < packetHigh - sampleRate * REORDER_SECONDS) {
            throw error("packet_too_late");
        }
        // At or past the pending apply frame, the pending anchor is used and then promoted. Below
        // the active start, the newest history anchor whose start is not above the frame is used.
        boolean promote = pending != null && extended >= pendingApply;
        Anchor anchor = pending;
        if (!promote) {
            if (extended < active.start) {
                anchor = null;
                for (int i = historyCount - 1; i >= 0; i--) {
                    if (extended >= history[i].start) {
                        anchor = history[i];
                        break;
                    }
                }
                if (anchor == null) throw error("packet_history_expired");
            } else {
                anchor = active;
            }
        }
        long frameOffset = extended - anchor.rtp;
        if (frameOffset < -sampleRate * ANCHOR_SECONDS || frameOffset > sampleRate * ANCHOR_SECONDS) {
            throw error("rtp_window");
        }
        long micros = relativeMicros(anchor.seconds, anchor.fraction, frameOffset);
        // The result must stay within ±86400 s, written in microseconds.
        if (micros < -86_400_000_000L || micros > 86_400_000_000L) throw error("network_window");
        // Promotion happens only after every check has passed, so a rejected packet leaves the
        // anchors unchanged.
        if (promote) {
            checkPromotionCapacity(extended);
            promotePending(extended);
        }
        // The highest frame only rises, so reordered packets never pull back the late-packet
        // limit.
        if (!hasPacketHigh || extended > packetHigh) {
            packetHigh = extended;
            hasPacketHigh = true;
        }
        return micros;
    }

    /**
     * Drops all anchors and RTP state but keeps the video origin.
     */
    public synchronized void resetAudio() throws TimelineException {
        live();
        clearAudio();
    }

    /**
     * Like resetAudio(), but also switches the sample rate used by every later frame window and
     * conversion.
     */
    public synchronized void resetAudio(int rate) throws TimelineException {
        live();
        if (rate != 44100 && rate != 48000) throw error("sample_rate");
        clearAudio();
        sampleRate = rate;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        clearAudio();
        hasOrigin = false;
        originSeconds = 0;
        originFraction = 0;
        ntpEra = 0;
        sampleRate = 0;
        closed = true;
    }

    private void clearAudio() {
        if (active != null) active.wipe();
        if (pending != null) pending.wipe();
        clearHistory();
        active = null;
        pending = null;
        pendingApply = 0;
        pendingReset = false;
        audioEpochRtp = 0;
        packetHigh = 0;
        hasPacketHigh = false;
        lastSeconds = 0;
        lastFraction = 0;
        lastRtp = 0;
        hasAnnounce = false;
    }

    private void clearHistory() {
        for (int i = 0; i < historyCount; i++) {
            history[i].wipe();
            history[i] = null;
        }
        historyCount = 0;
    }

    // Number of leading history anchors whose successor already starts before the reorder floor.
    private int expiredHistory(long now) {
        // History is oldest first, so entry i covers frames up to the start of entry i+1, or up to
        // the active start for the last entry. Once that boundary is at or below the floor, all
        // its frames lie below now minus two seconds. Example at 48000 Hz: now 1,000,000 gives
        // floor 904,000, so an entry followed by a start of 900,000 is dropped.
        long floor = now - sampleRate * REORDER_SECONDS;
        int dropped = 0;
        while (dropped < historyCount && (dropped + 1 < historyCount
                ? history[dropped + 1].start : active.start) <= floor) {
            dropped++;
        }
        return dropped;
    }

    private boolean retainActive(long now) {
        // The outgoing active is kept only if no reset was requested, its range from start to
        // pendingApply is non-empty, and that range ends above the reorder floor.
        return !pendingReset && active.start != pendingApply
                && pendingApply > now - sampleRate * REORDER_SECONDS;
    }

    private void checkPromotionCapacity(long now) throws TimelineException {
        // Throws only when the active would be kept and the 32 slots remain full after pruning.
        // Callers run it before promotePending, so a failure leaves the state untouched.
        if (pendingReset || !retainActive(now)) return;
        if (historyCount - expiredHistory(now) == history.length) throw error("history_capacity");
    }

    private void promotePending(long now) {
        // Without reset, expired entries are wiped, the rest move down to index 0 in order, and
        // the outgoing active is appended if retained. With reset, all history and the active are
        // wiped.
        if (!pendingReset) {
            int dropped = expiredHistory(now);
            for (int i = 0; i < dropped; i++) history[i].wipe();
            for (int i = dropped; i < historyCount; i++) history[i - dropped] = history[i];
            for (int i = historyCount - dropped; i < historyCount; i++) history[i] = null;
            historyCount -= dropped;
            if (retainActive(now)) history[historyCount++] = active;
            else active.wipe();
        } else {
            clearHistory();
            active.wipe();
        }
        // The promoted anchor's start is its apply frame, so frames below it resolve through
        // history.
        active = pending;
        pending = null;
        pendingApply = 0;
        pendingReset = false;
    }

    private long boundedExtended(long value) throws TimelineException {
        // The allowed range is ±(86400+120)×rate frames around audioEpochRtp, which is
        // 4,152,960,000 frames at 48000 Hz.
        long maximumFrames = sampleRate * (AXIS_SECONDS + ANCHOR_SECONDS);
        if (value < audioEpochRtp - maximumFrames || value > audioEpochRtp + maximumFrames) {
            throw error("rtp_session_window");
        }
        return value;
    }

    private void live() throws TimelineException {
        if (closed) throw error("closed");
    }

    private static TimelineException error(String category) {
        return new TimelineException(category);
    }

    private static long be32(byte[] value, int offset) {
        return ((value[offset] & 0xffL) << 24) | ((value[offset + 1] & 0xffL) << 16)
                | ((value[offset + 2] & 0xffL) << 8) | (value[offset + 3] & 0xffL);
    }

    /**
     * Returns the signed shortest distance from reference to value modulo 2^32, strictly between
     * −2^31 and 2^31. Example: value 5 with reference 0xFFFFFFFE gives 7. A difference of exactly
     * 2^31 has no defined sign and is rejected.
     */
    private static long delta32(long value, long reference) throws TimelineException {
        long raw = (value - reference) & MASK;
        if (raw == HALF) throw error("rtp_half_range");
        return raw < HALF ? raw : raw - MOD;
    }

    private static int compareTime(long leftSeconds, long leftFraction,
                                   long rightSeconds, long rightFraction) {
        if (leftSeconds != rightSeconds) return Long.compare(leftSeconds, rightSeconds);
        return Long.compare(leftFraction, rightFraction);
    }

    private static boolean differenceBeyond(long leftSeconds, long leftFraction,
                                            long rightSeconds, long rightFraction,
                                            long seconds) {
        // True only when left is later than right by more than the limit; fractions decide only
        // when the whole-second gap equals the limit.
        long high = leftSeconds - rightSeconds;
        return high > seconds || high == seconds && leftFraction > rightFraction;
    }

    private static void withinAxis(long seconds, long fraction, long originSeconds,
                                   long originFraction) throws TimelineException {
        if (differenceBeyond(seconds, fraction, originSeconds, originFraction, AXIS_SECONDS)
                || differenceBeyond(originSeconds, originFraction, seconds, fraction, AXIS_SECONDS)) {
            throw error("network_window");
        }
    }

    // Microseconds from the video origin, combining NTP fraction and RTP frame remainders exactly.
    private long relativeMicros(long seconds, long fraction, long rtpFrames) throws TimelineException {
        // Keeping the seconds gap within a day also keeps every product below far from long
        // overflow.
        withinAxis(seconds, fraction, originSeconds, originFraction);
        long secondsPart = (seconds - originSeconds) * MICROS;
        long fractionDifference = (fraction - originFraction) * MICROS;
        long rtpMicros = rtpFrames * MICROS;
        // Each term is split into a floored whole part and a remainder. Fraction units are 2^-32 s
        // and frames are 1/rate s. Scaled to the common denominator rate×2^32, the two remainders
        // sum to less than twice it, so carry is 0 or 1. Example at 44100 Hz: a fraction
        // difference of 2^31 and 22050 frames each give 500000 with no remainder, adding exactly
        // one second.
        long fractionWhole = Math.floorDiv(fractionDifference, MOD);
        long fractionRemainder = Math.floorMod(fractionDifference, MOD);
        long rtpWhole = Math.floorDiv(rtpMicros, sampleRate);
        long rtpRemainder = Math.floorMod(rtpMicros, sampleRate);
        long remainder = fractionRemainder * sampleRate + rtpRemainder * MOD;
        long carry = remainder / (sampleRate * MOD);
        return secondsPart + fractionWhole + rtpWhole + carry;
    }

    /**
     * The category names the check that failed and is also the exception message.
     */
    public static final class TimelineException extends Exception {
        public final String category;

        private TimelineException(String category) {
            super(category);
            this.category = category;
        }
    }

    /**
     * Pairs an extended RTP frame with its network time. start is the first extended frame the
     * anchor governs.
     */
    private static final class Anchor {
        long rtp;
        long seconds;
        long fraction;
        long start;

        Anchor(long rtp, long seconds, long fraction) {
            this.rtp = rtp;
            this.seconds = seconds;
            this.fraction = fraction;
        }

        void wipe() {
            rtp = seconds = fraction = start = 0;
        }
    }
}
