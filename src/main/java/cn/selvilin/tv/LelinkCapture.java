/*
 * Test-diagnostic capture of a Lelink mirroring stream: appends its H.264 access units, from the
 * first IDR when asked to, to one .h264 file in the capture directory, up to LIMIT bytes; the owner
 * closes it after 15 seconds. create returns null when diagnostics are off or no file can be made.
 */
package cn.selvilin.tv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

final class LelinkCapture implements AutoCloseable {
    private static final long LIMIT = 32L * 1024 * 1024;
    private final FileOutputStream out;
    private final boolean fromIdr;
    private final Consumer<String> event;
    private boolean started, closed;
    private long written;

    private LelinkCapture(FileOutputStream out, boolean fromIdr, Consumer<String> event) {
        this.out = out; this.fromIdr = fromIdr; this.event = event;
    }

    static LelinkCapture create(boolean enabled, boolean fromIdr, File directory, Consumer<String> event) {
        if (!enabled || directory == null) return null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("capture_directory");
            File file = new File(directory, "lelink-" + System.currentTimeMillis() + ".h264");
            event.accept("capture_started");
            return new LelinkCapture(new FileOutputStream(file), fromIdr, event);
        } catch (IOException e) {
            event.accept("capture_failed");
            return null;
        }
    }

    synchronized void append(byte[] bytes, boolean idr) {
        if (closed || (fromIdr && !started && !idr)) return;
        started = true;
        if (written + bytes.length > LIMIT) { close(); return; }
        try { out.write(bytes); written += bytes.length; }
        catch (IOException e) { event.accept("capture_failed"); close(); }
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        try { out.close(); } catch (IOException ignored) { }
        event.accept("capture_closed bytes=" + written);
    }
}
