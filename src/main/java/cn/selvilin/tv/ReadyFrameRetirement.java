/*
 * Works lock-free on state shared with other threads: a slot changes only through compareAndSet,
 * and slotDeadlinesNs is read by the same index as slotStates.
 */
package cn.selvilin.tv;

import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Moves every slot still in renderedState whose deadline is at or before the
 * presented deadline to releaseState; returns how many slots were moved.
 */
final class ReadyFrameRetirement {
    private ReadyFrameRetirement() {}

    static int retirePresented(
            AtomicIntegerArray slotStates,
            long[] slotDeadlinesNs,
            int renderedState,
            int releaseState,
            long presentedDeadlineNs
    ) {
        // Long.MIN_VALUE means nothing has been presented yet, so no slot is retired.
        if (presentedDeadlineNs == Long.MIN_VALUE) return 0;
        int retired = 0;
        for (int slot = 0; slot < slotStates.length(); slot++) {
            // Example: three rendered slots with deadlines 10, 20 and 30 and a presented deadline
            // of 20 retire two slots. A slot whose state changes between get and compareAndSet is
            // skipped and not counted.
            if (slotStates.get(slot) == renderedState
                    && slotDeadlinesNs[slot] <= presentedDeadlineNs
                    && slotStates.compareAndSet(slot, renderedState, releaseState)) {
                retired++;
            }
        }
        return retired;
    }
}
