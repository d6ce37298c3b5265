/*
 * Keeps one AirPlay LAN resource (the endpoint and its registrations) bound to one LAN snapshot.
 * Each refresh with a different snapshot retires the old resource and, for a usable snapshot,
 * builds and starts a new one under a new generation; a build failure returns false so the
 * network watcher retries. close retires the resource for good.
 */
package cn.selvilin.tv;

import android.util.Log;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Objects;

final class AirPlayLanLifecycle implements AutoCloseable {
    interface Resource extends AutoCloseable {
        void start() throws IOException;
        @Override void close();
    }

    interface Factory { Resource create(Snapshot snapshot, long generation) throws IOException; }

    /** One IPv4 address on one Wi-Fi or Ethernet interface. */
    static final class Snapshot {
        final long network;
        final String iface;
        final InetAddress address;
        final int prefix;

        Snapshot(long network, String iface, InetAddress address, int prefix) throws IOException {
            if (!(address instanceof Inet4Address) || address.isLoopbackAddress() || address.isLinkLocalAddress()
                    || prefix < 1 || prefix > 32) throw new IOException("lan_address_unusable");
            this.network = network; this.iface = iface; this.address = address; this.prefix = prefix;
        }

        /** Whether a peer address lies in this snapshot's subnet. */
        boolean accepts(InetAddress peer) {
            if (!(peer instanceof Inet4Address)) return false;
            int mask = prefix == 32 ? -1 : ~(-1 >>> prefix);
            return (bits(peer) & mask) == (bits(address) & mask);
        }

        private static int bits(InetAddress a) {
            byte[] b = a.getAddress();
            return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof Snapshot)) return false;
            Snapshot s = (Snapshot) o;
            return network == s.network && prefix == s.prefix && Objects.equals(iface, s.iface) && address.equals(s.address);
        }

        @Override public int hashCode() { return Objects.hash(network, iface, address, prefix); }
    }

    private final Factory factory;
    private Snapshot snapshot;
    private Resource resource;
    private long generation;
    private boolean closed;

    AirPlayLanLifecycle(Factory factory) { this.factory = factory; }

    /** True once the resource matches the snapshot (or none is needed); false asks for a retry. */
    synchronized boolean refresh(Snapshot next) {
        if (closed) return true;
        if (resource != null && Objects.equals(snapshot, next)) return true;
        retire();
        snapshot = next;
        if (next == null) return true;
        long g = ++generation;
        try {
            Resource created = factory.create(next, g);
            resource = created;
            created.start();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w("airplay-lan", "lan_resource_failed " + e.getMessage());
            retire();
            return false;
        }
    }

    /** Whether generation and snapshot still describe the live resource. */
    synchronized boolean current(long generation, Snapshot snapshot) {
        return !closed && resource != null && this.generation == generation && snapshot.equals(this.snapshot);
    }

    private void retire() {
        Resource old = resource;
        resource = null;
        generation++;
        if (old != null) old.close();
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        retire();
    }
}
