/*
 * Watches Wi-Fi and Ethernet networks and gives the lifecycle object a snapshot of the chosen LAN
 * interface, or null when none is usable. Every connectivity callback goes to schedule, which
 * merges bursts of callbacks into one refresh on the handler. refresh takes a snapshot and, when
 * the lifecycle returns false, tries again every second until it accepts or close runs. start must
 * be called to begin observing, and it re-posts itself after a failed registration. retry forces a
 * null-then-fresh cycle, and close cancels queued work, unregisters the callback and closes the
 * lifecycle.
 */
package cn.selvilin.tv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

final class AirPlayLanNetwork implements AutoCloseable {
    private final ConnectivityManager manager;
    private final Handler handler;
    private final AirPlayLanLifecycle life;
    /**
     * Keeping one stored instance per task lets removeCallbacks cancel exactly what was posted
     * earlier.
     */
    private final Runnable refresh = this::refresh;
    private final Runnable restart = this::restart;
    private final Runnable observe = this::start;
    private boolean closed;
    private boolean registered;
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { schedule(); }
        @Override public void onLost(Network network) { schedule(); }
        @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { schedule(); }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { schedule(); }
    };

    AirPlayLanNetwork(Context context, Handler handler, AirPlayLanLifecycle life) {
        this.manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.handler = handler;
        this.life = life;
    }

    void start() {
        // These guards make repeated calls harmless once the callback is registered or the object
        // is closed, including the delayed observe repost.
        if (closed || registered) return;
        if (manager == null) {
            life.refresh(null);
            return;
        }
        try {
            // The request matches networks with either transport; VPNs are filtered out later, in
            // snapshot.
            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).build();
            manager.registerNetworkCallback(request, callback, handler);
            registered = true;
            // Publishes the current state at once instead of waiting for the first callback.
            schedule();
        } catch (RuntimeException e) {
            // After a failure it reports no network now and tries to register again one second
            // later.
            life.refresh(null);
            Log.w("airplay-lan", "network_observer_failed");
            handler.postDelayed(observe, 1_000L);
        }
    }

    private void restart() {
        if (closed) return;
        // The null goes out first, so the lifecycle sees the old address dropped before the
        // re-read snapshot arrives.
        life.refresh(null);
        refresh();
    }

    void retry() {
        // Removing the pending restart first merges calls: several calls within a second collapse
        // into one restart.
        handler.removeCallbacks(restart);
        handler.postDelayed(restart, 1_000L);
    }

    private void schedule() {
        // close cannot cancel this lambda, so the closed check inside it is what stops it after
        // close.
        handler.post(() -> {
            if (closed) return;
            // Dropping any queued or delayed refresh and posting one at once turns a burst of
            // callbacks into a single refresh and cuts short the one-second retry wait.
            handler.removeCallbacks(refresh);
            handler.post(refresh);
        });
    }

    private void refresh() {
        if (!closed && !life.refresh(snapshot())) handler.postDelayed(refresh, 1_000L);
    }

    AirPlayLanLifecycle.Snapshot snapshot() {
        if (manager == null || closed) return null;
        try {
            Network active = manager.getActiveNetwork();
            Network[] candidates = manager.getAllNetworks();
            // The active network sorts first and the rest follow by ascending handle; for example,
            // active 500 with others 700 and 300 gives the order 500, 300, 700.
            Arrays.sort(candidates, Comparator.comparingLong(network -> network.equals(active) ? Long.MIN_VALUE : network.getNetworkHandle()));
            for (Network network : candidates) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                LinkProperties properties = manager.getLinkProperties(network);
                if (capabilities == null || properties == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue;
                for (LinkAddress address : properties.getLinkAddresses()) {
                    try {
                        // The first address whose Snapshot builds is returned; an IOException from
                        // the constructor moves on to the next address, then to the next network.
                        return new AirPlayLanLifecycle.Snapshot(network.getNetworkHandle(), properties.getInterfaceName(), address.getAddress(), address.getPrefixLength());
                    } catch (IOException e) {
                        // try the next address
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w("airplay-lan", "network_snapshot_failed");
        }
        return null;
    }

    @Override
    public void close() {
        // This is set first so that any refresh or schedule task already queued returns without
        // acting.
        closed = true;
        handler.removeCallbacks(refresh);
        handler.removeCallbacks(restart);
        handler.removeCallbacks(observe);
        if (registered) {
            try {
                manager.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
            }
        }
        // Cleared even when unregistering throws; after this, the closed flag alone keeps start
        // from registering again.
        registered = false;
        life.close();
    }
}
