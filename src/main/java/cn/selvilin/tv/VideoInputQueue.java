package cn.selvilin.tv;

import java.util.ArrayDeque;

/**
 * Bounded queue of compressed video units between the transports and the decoder worker, limited
 * by count and bytes. Each open starts a new epoch; an offer tagged with another epoch, or made
 * while the queue is closed, is RETIRED. Closing closes the units still queued.
 */
final class VideoInputQueue<T extends AutoCloseable> {
    enum Result { ACCEPTED, FULL, RETIRED }

    private final ArrayDeque<T> items = new ArrayDeque<>();
    private final ArrayDeque<Integer> sizes = new ArrayDeque<>();
    private int slots, maxBytes, bytes;
    private long epoch;
    private boolean open;

    VideoInputQueue(int slots, int maxBytes) { this.slots = slots; this.maxBytes = maxBytes; }

    synchronized void reconfigure(int slots, int maxBytes) { this.slots = slots; this.maxBytes = maxBytes; }

    synchronized long epoch() { return epoch; }

    synchronized boolean current(long generation) { return open && generation == epoch; }

    synchronized void open() { epoch++; open = true; notifyAll(); }

    synchronized void close() {
        open = false;
        for (T item : items) try { item.close(); } catch (Exception ignored) { }
        items.clear(); sizes.clear(); bytes = 0;
        notifyAll();
    }

    synchronized int size() { return items.size(); }

    private boolean full(int length) { return items.size() >= slots || (!items.isEmpty() && bytes + length > maxBytes); }

    /** Waits up to waitMs for room; FULL when there is still none. */
    synchronized Result offer(T item, int length, long generation, long waitMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMs;
        while (current(generation) && full(length)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return Result.FULL;
            wait(left);
        }
        if (!current(generation)) return Result.RETIRED;
        items.addLast(item); sizes.addLast(length); bytes += length;
        notifyAll();
        return Result.ACCEPTED;
    }

    /** The oldest unit, or null after timeoutMs without one. */
    synchronized T poll(long timeoutMs) throws InterruptedException {
        if (items.isEmpty()) wait(timeoutMs);
        T item = items.pollFirst();
        if (item != null) { bytes -= sizes.removeFirst(); notifyAll(); }
        return item;
    }
}
