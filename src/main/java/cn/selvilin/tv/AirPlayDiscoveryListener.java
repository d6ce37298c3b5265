/*
 * Logs the outcome of registering the RAOP discovery service under the airplay-probe tag; unlike
 * the locator listener it never retries or unregisters, and its unregistration callbacks do
 * nothing.
 */
package cn.selvilin.tv;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

class AirPlayDiscoveryListener implements NsdManager.RegistrationListener {
    AirPlayDiscoveryListener(ReceiverCore core) { this.core = core; }

    @Override
    public void onServiceRegistered(NsdServiceInfo info) {
        Log.i("airplay-probe", "raop_discovery_ready");
    }

    @Override public void onServiceUnregistered(NsdServiceInfo info) {}

    @Override
    public void onRegistrationFailed(NsdServiceInfo info, int error) {
        Log.w("airplay-probe", "raop_discovery_failed=" + error);
    }

    @Override public void onUnregistrationFailed(NsdServiceInfo info, int error) {}

    private final ReceiverCore core;
}
