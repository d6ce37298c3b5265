/*
 * Tracks the Android NSD registration of the RAOP locator service for one AirPlayProbeServer,
 * checking each result against ReceiverCore while holding the core's monitor. A success that
 * arrives after the core stopped, or after it moved on to another probe or listener, undoes that
 * registration. A failure for the current registration clears core.raopNsd and asks the core to
 * retry with the same probe.
 */
package cn.selvilin.tv;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

class AirPlayLocatorListener implements NsdManager.RegistrationListener {
    AirPlayLocatorListener(final ReceiverCore core, final AirPlayProbeServer probe,
            final NsdManager manager) {
        this.core = core;
        this.probe = probe;
        this.manager = manager;
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo info) {
        synchronized (core) {
            if (core.airPlayProbe != probe || core.raopNsd != this || !core.running) {
                // The stale registration is withdrawn; any exception from unregisterService is
                // ignored.
                try { manager.unregisterService(this); } catch (Exception ignored) { }
                return;
            }
            Log.i("airplay-probe", "raop_locator_ready");
        }
    }
    @Override public void onServiceUnregistered(NsdServiceInfo info) {}

    @Override
    public void onRegistrationFailed(NsdServiceInfo info, int error) {
        synchronized (core) {
            if (core.airPlayProbe != probe || core.raopNsd != this || !core.running) return;
            // Once raopNsd no longer points here, any later callback on this listener fails the
            // identity check.
            core.raopNsd = null;
            Log.w("airplay-probe", "raop_locator_failed=" + error);
            core.retryRaopLocator(probe);
        }
    }

    @Override public void onUnregistrationFailed(NsdServiceInfo info, int error) {}

    private final ReceiverCore core;
    private final AirPlayProbeServer probe;
    private final NsdManager manager;
}
