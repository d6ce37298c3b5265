/*
 * Holds a one-time four-digit code and moves it through the State values, bumping revision and
 * running the change callback on each transition. start() issues a code valid for two minutes.
 * begin() lends that code to one attempt as a Ticket, whose claim(), complete() and close() lead
 * to VERIFYING, COMPLETE, CANCELLED or LOCKED, or free the code for another ticket. generation
 * rises with each new code, expiry, cancel and close, which leaves tickets from earlier codes
 * inert. All fields are guarded by the instance monitor, including the code inside tickets.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.LongSupplier;

final class AirPlayHapPinChallenge implements AirPlayHapPersistent.Authorizer, AutoCloseable {
    enum State {
        WAITING, CODE, VERIFYING, COMPLETE, CANCELLED, EXPIRED, LOCKED, CLOSED
    }

    static final long TTL_NS = 120_000_000_000L;
    static final long COOLDOWN_NS = 30_000_000_000L;
    private final SecureRandom random;
    private final LongSupplier clock;
    private final Runnable changed;
    private State state = State.WAITING;
    /**
     * Also bumped when a failed attempt leaves the state at CODE, so observers see a change even
     * when the state itself stays the same.
     */
    private long revision;
    private char[] code;
    private int attempts;
    private long deadline;
    private long blockedUntil;
    private long generation;
    /**
     * Set while a ticket of the current generation holds the code, so there is only one live
     * ticket per code at a time.
     */
    private boolean leased;

    AirPlayHapPinChallenge(SecureRandom random, Runnable changed) {
        this(random, System::nanoTime, changed);
    }

    AirPlayHapPinChallenge(SecureRandom random, LongSupplier clock, Runnable changed) {
        this.random = random;
        this.clock = clock;
        this.changed = changed;
    }

    /**
     * A live code is kept rather than replaced, and VERIFYING refuses. From any other open state,
     * including LOCKED once the cooldown has passed, a fresh code is issued.
     */
    synchronized void start() throws IOException {
        refresh();
        if (state == State.CLOSED) {
            throw new IOException("pin_closed");
        }
        if (attempts >= 3 && clock.getAsLong() < blockedUntil) {
            throw new IOException("pin_locked");
        }
        if (state == State.CODE) {
            return;
        }
        if (state == State.VERIFYING) {
            throw new IOException("pin_verifying");
        }
        wipe();
        code = new char[4];
        // Digits fill from the right and keep leading zeros: 42 becomes 0042.
        int value = random.nextInt(10_000);
        for (int index = 3; index >= 0; index--) {
            code[index] = (char) ('0' + value % 10);
            value /= 10;
        }
        // The three-failure lockout counts against a single code, because attempts resets with
        // each new code.
        attempts = 0;
        leased = false;
        deadline = clock.getAsLong() + TTL_NS;
        generation++;
        set(State.CODE);
    }

    @Override
    public synchronized AirPlayHapPersistent.Ticket begin() throws IOException {
        refresh();
        if (state != State.CODE || leased || code == null) {
            throw new IOException("pin_not_ready");
        }
        leased = true;
        // The ticket goes inert once generation moves on, whether through a new code, expiry,
        // cancel or close.
        long owner = generation;
        return new AirPlayHapPersistent.Ticket() {
            boolean closed;
            boolean claimed;
            boolean confirmed;

            @Override
            public char[] code() throws IOException {
                synchronized (AirPlayHapPinChallenge.this) {
                    if (!live()) {
                        throw new IOException("pin_expired");
                    }
                    return code.clone();
                }
            }

            @Override
            public boolean live() {
                synchronized (AirPlayHapPinChallenge.this) {
                    refresh();
                    return !closed && !claimed && owner == generation && leased && state == State.CODE && code != null;
                }
            }

            @Override
            public boolean claim() {
                synchronized (AirPlayHapPinChallenge.this) {
                    if (!live()) {
                        return false;
                    }
                    claimed = true;
                    // Claiming wipes the code, so code() cannot return it again.
                    wipe();
                    leased = false;
                    set(State.VERIFYING);
                    return true;
                }
            }

            @Override
            public void complete() {
                synchronized (AirPlayHapPinChallenge.this) {
                    // A cancel between claim and complete bumps generation, so a late complete
                    // does nothing.
                    if (!closed && claimed && owner == generation && state == State.VERIFYING) {
                        confirmed = true;
                        set(State.COMPLETE);
                    }
                }
            }

            // A stale ticket changes nothing. A claimed ticket that was never completed cancels
            // the challenge. An unclaimed ticket closed while the code is live counts as a failed
            // attempt: the third one locks new codes out for thirty seconds, and earlier ones free
            // the code for another ticket. For example, attempts at 2 becomes 3 and the state
            // turns LOCKED.
            @Override
            public void close() {
                synchronized (AirPlayHapPinChallenge.this) {
                    if (closed) {
                        return;
                    }
                    closed = true;
                    // An expired code moves generation on, so it counts as no attempt.
                    refresh();
                    if (owner != generation) {
                        return;
                    }
                    if (claimed) {
                        if (!confirmed) {
                            wipe();
                            set(State.CANCELLED);
                        }
                        return;
                    }
                    if (state != State.CODE) {
                        return;
                    }
                    leased = false;
                    attempts++;
                    if (attempts >= 3) {
                        blockedUntil = clock.getAsLong() + COOLDOWN_NS;
                        wipe();
                        set(State.LOCKED);
                    } else {
                        revision++;
                        changed.run();
                    }
                }
            }
        };
    }

    synchronized State state() {
        refresh();
        return state;
    }

    synchronized long revision() {
        refresh();
        return revision;
    }

    /**
     * Rounds up to whole seconds: with 1.2 s left, (1_200_000_000 + 999_999_999) / 1_000_000_000 =
     * 2.
     */
    synchronized int remainingSeconds() {
        refresh();
        return state == State.CODE
                ? (int) Math.max(0, (deadline - clock.getAsLong() + 999_999_999) / 1_000_000_000)
                : 0;
    }

    synchronized char[] copyCode() {
        refresh();
        return state == State.CODE && code != null ? code.clone() : null;
    }

    /**
     * Bumping generation makes any outstanding ticket inert.
     */
    boolean cancel() {
        synchronized (this) {
            if (state != State.CODE && state != State.VERIFYING) {
                return false;
            }
            generation++;
            leased = false;
            wipe();
            set(State.CANCELLED);
            return true;
        }
    }

    /**
     * Expiry is lazy: it happens only when a synchronized method calls this, so callers must hold
     * the monitor.
     */
    private void refresh() {
        if (state == State.CODE && clock.getAsLong() >= deadline) {
            generation++;
            leased = false;
            wipe();
            set(State.EXPIRED);
        }
    }

    private void set(State value) {
        state = value;
        revision++;
        changed.run();
    }

    private void wipe() {
        if (code != null) {
            Arrays.fill(code, '\0');
        }
        code = null;
    }

    /**
     * Final: after this, start() fails with pin_closed.
     */
    @Override
    public synchronized void close() {
        generation++;
        leased = false;
        wipe();
        set(State.CLOSED);
    }
}
