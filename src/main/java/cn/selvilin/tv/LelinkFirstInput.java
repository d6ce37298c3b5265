/*
 * Test diagnostics of a Lelink connection: wraps its input, counts what the peer sent before the
 * connection ended and reports, on finish, the class of its first bytes (HTTP/RTSP text or
 * binary). request and reason shorten a request line or a failure to a loggable label without
 * paths or payload.
 */
package cn.selvilin.tv;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.function.Consumer;

final class LelinkFirstInput extends FilterInputStream {
    private final Consumer<String> diagnostic;
    private long bytes;
    private int first = -1;
    private boolean finished;

    LelinkFirstInput(InputStream in, Consumer<String> diagnostic) {
        super(in);
        this.diagnostic = diagnostic;
    }

    @Override public int read() throws IOException {
        int b = super.read();
        if (b >= 0) { if (first < 0) first = b; bytes++; }
        return b;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        if (n > 0) { if (first < 0) first = buffer[offset] & 0xff; bytes += n; }
        return n;
    }

    /** Reports once: the first byte's class and the byte count. */
    synchronized void finish() {
        if (finished) return;
        finished = true;
        String kind = first < 0 ? "none" : first >= 'A' && first <= 'Z' ? "text" : "binary";
        diagnostic.accept("first_input class=" + kind + " bytes=" + bytes);
    }

    /** Method and protocol of a request line, or the status of a response line. */
    static String request(String start) {
        if (start == null || start.isEmpty()) return "empty";
        String[] parts = start.split(" ");
        if (parts[0].startsWith("HTTP/") || parts[0].startsWith("RTSP/"))
            return "response " + parts[0] + (parts.length > 1 ? " " + parts[1] : "");
        return parts[0] + (parts.length > 2 ? " " + parts[parts.length - 1] : "");
    }

    static String reason(Throwable failure) {
        if (failure instanceof LelinkFailure) return ((LelinkFailure) failure).code;
        if (failure instanceof SocketTimeoutException) return "timeout";
        if (failure instanceof EOFException) return "eof";
        return failure == null ? "none" : failure.getClass().getSimpleName();
    }
}
