/*
 * Decides whether a peer may connect: it must be IPv4, must match sessionPeer when one is set, and
 * must be loopback or a site-local address.
 */
package cn.selvilin.tv;

import java.net.Inet4Address;
import java.net.InetAddress;

/** Allows the session's IPv4 peer when it is loopback-to-loopback or a site-local address on a current network. */
final class LelinkPeerPolicy {
    static boolean allowed(InetAddress localAddress, String sessionPeer, InetAddress peer,
            LelinkDiscovery.AddressResolver resolver) {
        if (!(peer instanceof Inet4Address)) return false;
        // A null sessionPeer lets any address through to the checks below, except loopback.
        if (sessionPeer != null && !sessionPeer.equals(peer.getHostAddress())) return false;
        if (peer.isLoopbackAddress()) {
            // A loopback peer passes only when the local address is IPv4 loopback too and a
            // session peer is fixed.
            return localAddress instanceof Inet4Address && localAddress.isLoopbackAddress() && sessionPeer != null;
        }
        if (!peer.isSiteLocalAddress()) return false;
        try {
            // A resolver exception counts as a refusal.
            return resolver.currentAddress(peer) != null;
        } catch (Exception notCurrentNetworkPeer) {
            return false;
        }
    }
}
