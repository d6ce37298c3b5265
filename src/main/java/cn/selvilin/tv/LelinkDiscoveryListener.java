/*
 * Logs, under the lelink tag, whether NSD registration of the Lelink discovery service succeeded
 * or failed with its error code; failures are not retried and unregistration callbacks do nothing.
 */
package cn.selvilin.tv;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

class LelinkDiscoveryListener implements NsdManager.RegistrationListener {
    LelinkDiscoveryListener(ReceiverCore core) { this.core = core; }

        @Override public void onServiceRegistered(NsdServiceInfo info) {
            Log.i("lelink", "discovery_ready");
        }
        @Override public void onServiceUnregistered(NsdServiceInfo info) {}
        @Override public void onRegistrationFailed(NsdServiceInfo info, int error) {
            Log.w("lelink", "discovery_failed=" + error);
        }
        @Override public void onUnregistrationFailed(NsdServiceInfo info, int error) {}

    private final ReceiverCore core;
}
