/*
 * Holds timestamped audio packets in a fixed-capacity queue, evicts the oldest packets on
 * overflow, then trims backlog measured as the span from the newest to the oldest PTS. offerPacket
 * trims in one of three ways: against a presentation floor if one is set, by the profile's
 * thresholds for the stable-iOS profile, or by elastic catch-up otherwise. It returns the drop
 * counts. Offers and clear run under the object lock, while poll does not take it; consumedPackets
 * lets the producer see whether the consumer is advancing. Every dropped or cleared packet is
 * closed, which zeroes owned buffers.
 */
package cn.selvilin.tv;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Bounded queue of timestamped audio. Backlog uses elastic low latency: short bursts keep a
 * modest jitter margin, while sustained backlog is drained to a smaller margin.
 */
final class TimedAudioQueue {
    private static final long CATCHUP_TRIGGER_US = 180_000L;
    private static final long CATCHUP_RETAIN_US = 80_000L;
    private static final long SHORT_BURST_RETAIN_US = 140_000L;
    private static final long SUSTAINED_BACKLOG_US = 70_000L;

    private final ArrayBlockingQueue<Packet> packets;
    private final AtomicLong consumedPackets = new AtomicLong();
    /**
     * The catch-up flags and snapshots are read and written only inside the synchronized methods.
     */
    private boolean catchingUp;
    // PTS at which the consumer was last seen making progress during catch-up.
    private long catchupStartedPtsUs;
    /**
     * This is the value of consumedPackets at the last catch-up check; a different count means the
     * consumer polled in between.
     */
    private long pollsAtCatchupCheck;
    private boolean sustainedCatchup;
    private boolean iosCatchingUp;
    /**
     * When set, floor trimming replaces both profile-based trimming paths.
     */
    private volatile LongSupplier presentationFloor;
    private volatile ReceiverJitterProfile profile;

    void setPresentationFloor(LongSupplier floor) { presentationFloor = floor; }

    TimedAudioQueue(int capacity, ReceiverJitterProfile strategy) {
        packets = new ArrayBlockingQueue<>(capacity);
        profile = strategy;
    }

    TimedAudioQueue(int capacity) { this(capacity, ReceiverJitterProfile.legacy()); }

    /**
     * Clearing first keeps packets and catch-up flags from the old profile from carrying over; the
     * floor is dropped as well and must be set again.
     */
    void setProfile(ReceiverJitterProfile value) {
        clear();
        profile = value;
        presentationFloor = null;
    }

    Admission offer(byte[] data, long ptsUs) {
        return offerPacket(new Packet(data, ptsUs));
    }

    Admission offerOwned(byte[] data, long ptsUs) {
        return offerPacket(new Packet(data, ptsUs, true));
    }

    private synchronized Admission offerPacket(Packet packet) {
        long ptsUs = packet.ptsUs;
        int overflow = 0;
        // An empty queue means the consumer has caught up, so every catch-up flag resets before
        // the new packet is judged.
        if (packets.isEmpty()) {
            catchingUp = false;
            iosCatchingUp = false;
            sustainedCatchup = false;
        }
        // When the queue is full, the oldest packets are evicted until the new one fits; the null
        // check covers a concurrent poll that emptied the queue first.
        while (!packets.offer(packet)) {
            Packet dropped = packets.poll();
            if (dropped != null) { dropped.close(); overflow++; }
        }
        // The head is read after insertion, so the backlog is the new PTS minus the head PTS; this
        // is 0 when the new packet is the only one.
        Packet oldest = packets.peek();
        int stale = 0;
        LongSupplier floor = presentationFloor;
        // Every head older than the floor is dropped, possibly including the new packet itself.
        if (floor != null) {
            long minimum = floor.getAsLong();
            for (;;) {
                Packet head = packets.peek();
                if (head == null || head.ptsUs >= minimum) break;
                Packet dropped = packets.poll();
                if (dropped != null) { dropped.close(); stale++; }
            }
            return new Admission(stale, overflow);
        }
        if (profile.stableIos) {
            // Once the span exceeds queueTriggerUs, the flag stays set until the queue is seen
            // empty or cleared, and each offer trims to queueRetainUs. For example, with a head at
            // 0 and a new packet at 950000, heads are dropped until the span is at most 700000.
            if (oldest != null && ptsUs - oldest.ptsUs > profile.queueTriggerUs()) iosCatchingUp = true;
            while (iosCatchingUp) {
                Packet head = packets.peek();
                if (head == null || ptsUs - head.ptsUs <= profile.queueRetainUs()) break;
                Packet dropped = packets.poll();
                if (dropped != null) { dropped.close(); stale++; }
            }
            return new Admission(stale, overflow);
        }
        // Catch-up starts when the span exceeds 180 ms, recording the new PTS and the current poll
        // count as the stall reference.
        if (oldest != null && ptsUs - oldest.ptsUs > CATCHUP_TRIGGER_US && !catchingUp) {
            catchingUp = true;
            catchupStartedPtsUs = ptsUs;
            pollsAtCatchupCheck = consumedPackets.get();
        }
        // If the consumer polled since the last check, the reference PTS moves forward. Otherwise,
        // 70 ms of newer audio arriving without a poll marks the backlog as sustained; for
        // example, starting at 1000000, a packet at 1070000 with no polls sets it.
        if (catchingUp && !sustainedCatchup) {
            long polls = consumedPackets.get();
            if (polls != pollsAtCatchupCheck) {
                pollsAtCatchupCheck = polls;
                catchupStartedPtsUs = ptsUs;
            } else if (ptsUs - catchupStartedPtsUs >= SUSTAINED_BACKLOG_US) sustainedCatchup = true;
        }
        if (catchingUp) {
            // A short burst keeps 140 ms of audio, while sustained backlog keeps 80 ms.
            long retainUs = sustainedCatchup ? CATCHUP_RETAIN_US : SHORT_BURST_RETAIN_US;
            for (;;) {
                Packet head = packets.peek();
                if (head == null || ptsUs - head.ptsUs <= retainUs) break;
                Packet dropped = packets.poll();
                if (dropped != null) { dropped.close(); stale++; }
            }
        }
        return new Admission(stale, overflow);
    }

    Packet poll() {
        Packet packet = packets.poll();
        // The counter advances only when a packet is actually returned, so the producer's stall
        // check sees real progress.
        if (packet != null) consumedPackets.incrementAndGet();
        return packet;
    }

    Packet poll(long timeout, TimeUnit unit) throws InterruptedException {
        Packet packet = packets.poll(timeout, unit);
        if (packet != null) consumedPackets.incrementAndGet();
        return packet;
    }

    int size() { return packets.size(); }

    /**
     * Long.MIN_VALUE signals an empty queue.
     */
    long oldestPtsUs() { Packet packet = packets.peek(); return packet == null ? Long.MIN_VALUE : packet.ptsUs; }

    synchronized void clear() {
        Packet packet;
        while ((packet = packets.poll()) != null) packet.close();
        catchingUp = false;
        iosCatchingUp = false;
        sustainedCatchup = false;
    }

    static final class Packet implements AutoCloseable {
        final byte[] data;
        final long ptsUs;
        private final boolean owned;
        Packet(byte[] data, long ptsUs) { this(data, ptsUs, false); }
        Packet(byte[] data, long ptsUs, boolean owned) {
            this.data = data;
            this.ptsUs = ptsUs;
            this.owned = owned;
        }
        @Override public void close() {
            // Only owned buffers are wiped; arrays passed through offer are left untouched.
            if (owned) Arrays.fill(data, (byte) 0);
        }
    }

    static final class Admission {
        /**
         * staleDropped counts floor or backlog trims, and overflowDropped counts capacity
         * evictions.
         */
        final int staleDropped;
        final int overflowDropped;
        Admission(int stale, int overflow) {
            staleDropped = stale;
            overflowDropped = overflow;
        }
    }
}
