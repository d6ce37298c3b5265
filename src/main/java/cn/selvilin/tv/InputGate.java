/*
 * Decides whether each frame goes to the decoder. After a drop, non-IDR frames are discarded until
 * an IDR arrives. An IDR is always fed, but only one with a sequence beyond the latest gap reopens
 * the gate. onInit re-arms or clears the gate depending on the queue head.
 */
package cn.selvilin.tv;

final class InputGate {
    enum Decision { FEED, DROP }

    private boolean awaitingIdr = false;
    private long gapSeq = Long.MIN_VALUE;

    synchronized Decision onServe(boolean isIdr, long seq) {
        if (!awaitingIdr) return Decision.FEED;
        if (!isIdr) return Decision.DROP;

        // An IDR at or before the gap is fed, but the gate stays closed.
        if (seq > gapSeq) awaitingIdr = false;
        return Decision.FEED;
    }

    synchronized void onDrop(long firstAffectedSeq) {
        awaitingIdr = true;
        if (firstAffectedSeq > gapSeq) gapSeq = firstAffectedSeq;
    }

    synchronized void onInit(long queueHeadSeq) {
        if (gapSeq > queueHeadSeq) awaitingIdr = true;
        else { awaitingIdr = false; gapSeq = queueHeadSeq; }
    }

    synchronized boolean awaitingIdr() { return awaitingIdr; }

    synchronized void reset() {
        awaitingIdr = false;
        gapSeq = Long.MIN_VALUE;
    }
}
