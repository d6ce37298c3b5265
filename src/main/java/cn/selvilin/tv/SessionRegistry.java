/*
 * Holds at most one current audio session; install replaces it, clear empties it, and isCurrent
 * compares by identity, so a replaced session reads as not current.
 */
package cn.selvilin.tv;

import java.util.concurrent.atomic.AtomicReference;

/** Single current transport-session authority. */
final class SessionRegistry {
    private final AtomicReference<AudioSession> current = new AtomicReference<>();

    void install(AudioSession session) {
        current.set(session);
    }

    void clear() {
        current.set(null);
    }

    boolean isCurrent(AudioSession session) {
        return current.get() == session;
    }

    AudioSession peek() {
        return current.get();
    }
}
