/*
 * The LAN check of the Lelink receiver: a peer is on the LAN when one of this device's IPv4
 * interfaces that is up shares its subnet; that interface's address is the one the receiver
 * answers on. ReceiverCore owns one instance per running receiver and closes it on stop.
 */
package cn.selvilin.tv;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class LelinkDiscovery implements AutoCloseable {
    /** Finds this device's address on the peer's LAN, or null when the peer is not on one. */
    interface AddressResolver { InetAddress currentAddress(InetAddress peer) throws Exception; }

    private volatile boolean closed;

    /** The local IPv4 address whose subnet holds peer, or null. */
    static InetAddress currentLanAddress(InetAddress peer) throws SocketException {
        if (!(peer instanceof Inet4Address)) return null;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp() || nif.isLoopback()) continue;
            for (InterfaceAddress a : nif.getInterfaceAddresses()) {
                InetAddress local = a.getAddress();
                int prefix = a.getNetworkPrefixLength();
                if (!(local instanceof Inet4Address) || prefix < 1 || prefix > 32) continue;
                int mask = prefix == 32 ? -1 : ~(-1 >>> prefix);
                if ((bits(local) & mask) == (bits(peer) & mask)) return local;
            }
        }
        return null;
    }

    private static int bits(InetAddress a) {
        byte[] b = a.getAddress();
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    boolean closed() { return closed; }

    @Override public void close() { closed = true; }
}
