/*
 * Counts replaced audio sessions whose worker threads may still run; track adds them, and hasAlive
 * drops those with a null or finished worker, also after hasAliveAfterReap joins each.
 */
package cn.selvilin.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps replaced audio workers counted as live audio-owning threads. */
final class RetiringTracker {
    private final CopyOnWriteArrayList<AudioSession> retiring = new CopyOnWriteArrayList<>();

    synchronized void track(AudioSession session) {
        if (session != null) retiring.add(session);
    }

    boolean hasAliveAfterReap(long timeoutMs) {
        List<AudioSession> snapshot;
        synchronized (this) {
            // The joins below run on this copy, outside the lock, so track and hasAlive are not
            // blocked while they wait.
            snapshot = new ArrayList<>(retiring);
        }
        for (AudioSession session : snapshot) {
            AudioSession.joinBounded(session.worker(), timeoutMs);
        }
        return hasAlive();
    }

    synchronized boolean hasAlive() {
        for (AudioSession session : retiring) {
            Thread worker = session.worker();
            // Removing mid-loop is fine because the CopyOnWriteArrayList iterator walks a fixed
            // snapshot.
            if (worker == null || !worker.isAlive()) retiring.remove(session);
        }
        return !retiring.isEmpty();
    }

    synchronized int trackedCount() {
        return retiring.size();
    }
}
