/*
 * Grants one owner lease at a time under a caller-supplied lock. A lease goes claim, retire,
 * finish: retire makes current false at once, yet busy stays true until finish clears the owner,
 * blocking new claims in between. Each lease gets a fresh generation number.
 */
package cn.selvilin.tv;

/** Grants at most one owner lease at a time. */
final class AirPlayHapOwnerGate {

    static final class Lease {
        private final long generation;
        private boolean retiring;

        private Lease(long generation) {
            this.generation = generation;
        }
    }

    private final Object lock;
    private Lease owner;
    private long generation;

    AirPlayHapOwnerGate(Object lock) {
        this.lock = lock;
    }

    /**
     * Returns null unless all four preconditions hold, confirmed is false and no lease is held,
     * even a retiring one.
     */
    Lease claim(boolean activeSession, boolean pairSetup,
                boolean verified, boolean selectedSurface,
                boolean confirmed) {
        synchronized (lock) {
            if (!activeSession || !pairSetup || !verified
                    || !selectedSurface || confirmed || owner != null) {
                return null;
            }
            owner = new Lease(++generation);
            return owner;
        }
    }

    boolean current(Lease candidate) {
        synchronized (lock) {
            return candidate != null && owner == candidate
                    && !candidate.retiring;
        }
    }

    boolean busy() {
        synchronized (lock) {
            return owner != null;
        }
    }

    boolean retire(Lease candidate) {
        synchronized (lock) {
            if (!current(candidate)) {
                return false;
            }
            candidate.retiring = true;
            return true;
        }
    }

    /**
     * Finishing works only on the owner already marked by retire.
     */
    boolean finish(Lease candidate) {
        synchronized (lock) {
            if (owner != candidate || candidate == null
                    || !candidate.retiring) {
                return false;
            }
            owner = null;
            return true;
        }
    }
}
