/*
 * The LAN check of the Lelink receiver: a peer is on the LAN when one of this device's IPv4
 * interfaces that is up shares its subnet; that interface's address is the one the receiver
 * answers on. ReceiverCore owns one instance per running receiver and closes it on stop.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class LelinkDiscovery implements AutoCloseable {
    /** Finds this device's address on the peer's LAN, or null when the peer is not on one. */
    interface AddressResolver { InetAddress currentAddress(InetAddress peer) throws Exception; }

    /** The local IPv4 address whose subnet holds peer, or null. */
    static InetAddress currentLanAddress(InetAddress peer) throws SocketException {
        if (!(peer instanceof Inet4Address)) return null;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp() || nif.isLoopback()) continue;
            for (InterfaceAddress a : nif.getInterfaceAddresses()) {
                try {
                    // Snapshot refuses what is no LAN address (IPv6, loopback, link-local).
                    if (new AirPlayLanLifecycle.Snapshot(0, nif.getName(), a.getAddress(),
                            a.getNetworkPrefixLength()).accepts(peer)) return a.getAddress();
                } catch (IOException notLan) {
                    // try the next address
                }
            }
        }
        return null;
    }

    /** The LAN check holds no resource; ReceiverCore.stop closes the instance it started. */
    @Override public void close() { }
}
