/*
 * Accepts connections on a listener until one arrives from the owner's IPv4 address, closing every
 * other peer, and then closes the listener so that only one socket is handed out. Another thread
 * may call close() or raise the cancel flag. The synchronized checks before and after each accept
 * make a late candidate get closed instead of returned. awaitOptionalOwner repeats the whole wait
 * after timeouts while video stays authenticated.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Accepts one media socket from the owner peer; close() also closes the socket being checked. */
final class LelinkMediaAcceptor implements AutoCloseable {
    /**
     * Supplies each connection; the one-argument constructor uses listener::accept.
     */
    interface Accept { Socket next() throws IOException; }

    private final ServerSocket listener;
    private final Accept source;
    /**
     * Holds the socket under check so that close() can close it. After a successful return it
     * still refers to the returned socket, so a later close() closes that socket too.
     */
    private Socket current;
    private boolean closed;

    LelinkMediaAcceptor(ServerSocket listener) { this(listener, listener::accept); }

    LelinkMediaAcceptor(ServerSocket listener, Accept source) {
        this.listener = listener;
        this.source = source;
    }

    Socket awaitOwner(String ownerHost, BooleanSupplier cancelled, long timeoutMs, Consumer<String> logger)
            throws IOException, InterruptedException {
        // The deadline is absolute, so time spent rejecting foreign peers counts against
        // timeoutMs.
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        int foreign = 0;
        while (true) {
            synchronized (this) {
                if (closed || cancelled.getAsBoolean()) {
                    throw new SocketException("media_accept_closed");
                }
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new SocketTimeoutException("media_owner_accept_timeout");
            }
            // Remaining nanoseconds are rounded up to whole milliseconds and clamped to at least
            // 1, because a timeout of 0 would block forever. 1.5 ms becomes 2, and 1 ns becomes 1.
            listener.setSoTimeout((int) Math.max(1, Math.min(Integer.MAX_VALUE, (remaining + 999_999) / 1_000_000)));
            Socket candidate = source.next();
            // Checked again because close() or cancellation may have happened while accept was
            // blocked.
            synchronized (this) {
                if (closed || cancelled.getAsBoolean()) {
                    candidate.close();
                    throw new SocketException("media_accept_closed");
                }
                current = candidate;
                // The text form of the address must match ownerHost exactly, and IPv6 peers are
                // always rejected.
                if (candidate.getInetAddress() instanceof Inet4Address
                        && ownerHost.equals(candidate.getInetAddress().getHostAddress())) {
                    listener.close();
                    return candidate;
                }
                candidate.close();
                current = null;
            }
            // Only the first foreign peer is logged. The 20 ms pause limits how fast the loop
            // accepts and drops connections.
            if (foreign++ == 0) logger.accept("media_foreign_peer_rejected_waiting_owner");
            Thread.sleep(20);
        }
    }

    /** Keeps waiting past accept timeouts for as long as video stays authenticated. */
    Socket awaitOptionalOwner(String ownerHost, BooleanSupplier cancelled, long timeoutMs,
            BooleanSupplier videoAuthenticated, Consumer<String> logger)
            throws IOException, InterruptedException {
        // Each retry gets a fresh timeoutMs window and a new foreign-peer count. Cancellation and
        // close still surface as SocketException from awaitOwner.
        boolean reported = false;
        while (true) {
            try {
                return awaitOwner(ownerHost, cancelled, timeoutMs, logger);
            } catch (SocketTimeoutException waiting) {
                if (cancelled.getAsBoolean() || !videoAuthenticated.getAsBoolean()) throw waiting;
                if (!reported) {
                    logger.accept("audio_accept_deferred_active_video");
                    reported = true;
                }
            }
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        try {
            if (current != null) current.close();
        } catch (IOException ignored) {
        }
        current = null;
    }
}
