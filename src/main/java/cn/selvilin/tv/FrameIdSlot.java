/*
 * Immutable pairing of an epoch with an int id.
 */
package cn.selvilin.tv;

final class FrameIdSlot {
    final long epoch;
    final int id;

    FrameIdSlot(long epoch, int id) {
        this.epoch = epoch;
        this.id = id;
    }
}
