/*
 * Lets a fatal error stop playback only if its audio session is still current. It runs the check
 * and the stop under one shared lock, so a stale session cannot stop a newer one. It returns
 * whether the stop ran.
 */
package cn.selvilin.tv;

import java.util.function.Consumer;
import java.util.function.Predicate;

final class FatalGate {
    private final Object lock;
    private final Predicate<AudioSession> isCurrent;
    private final Consumer<String> stopAction;

    FatalGate(Object lock, Predicate<AudioSession> isCurrent, Consumer<String> stopAction) {
        this.lock = lock; this.isCurrent = isCurrent; this.stopAction = stopAction;
    }

    boolean fire(AudioSession s, String reason) {
        synchronized (lock) {
            if (!isCurrent.test(s)) return false;
            stopAction.accept(reason);
            return true;
        }
    }
}
