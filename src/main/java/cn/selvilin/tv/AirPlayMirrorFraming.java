/*
 * Reads framed mirror packets from a stream: a fixed 128-byte header, then a payload. The payload
 * size is the little-endian 32-bit value in header bytes 0-3, capped at 3 MiB. Buffers are zeroed
 * whenever a read fails and when a Packet is closed. read wraps readPacket and keeps a copied
 * payload only for types 0 and 1, then wipes the packet.
 */
package cn.selvilin.tv;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class AirPlayMirrorFraming {
    static final int HEADER = 128;
    static final int MAX_PAYLOAD = 3 * 1024 * 1024;

    /**
     * Thrown only when the stream ends cleanly before any header byte, so callers can tell a
     * normal end from a truncated packet.
     */
    static final class StreamEnd extends EOFException {}

    static final class Packet implements AutoCloseable {
        final byte[] header;
        final byte[] payload;
        final int type;
        final long timestamp;

        Packet(byte[] header, byte[] payload) {
            this.header = header;
            this.payload = payload;
            // Header byte 4 is the packet type; bytes 8-15 hold a little-endian 64-bit timestamp.
            type = header[4] & 0xff;
            long timestamp = 0L;
            for (int i = 15; i >= 8; i--) timestamp = timestamp << 8 | header[i] & 0xffL;
            this.timestamp = timestamp;
        }

        @Override
        public void close() {
            wipe(header);
            wipe(payload);
        }
    }

    static final class Frame {
        final int type;
        final long timestamp;
        final byte[] payload;

        Frame(int type, long timestamp, byte[] payload) {
            this.type = type;
            this.timestamp = timestamp;
            this.payload = payload;
        }
    }

    static Packet readPacket(InputStream input) throws IOException {
        byte[] header = exact(input, HEADER, true);
        try {
            long length = 0L;
            // Byte 3 ends up most significant, so bytes 00 10 00 00 give 0x1000, a 4096-byte
            // payload. The value is unsigned and at most MAX_PAYLOAD after the check, so the int
            // cast below cannot go negative.
            for (int i = 3; i >= 0; i--) length = length << 8 | header[i] & 0xffL;
            if (length > MAX_PAYLOAD) throw new IOException("mirror_payload_limit");
            return new Packet(header, exact(input, (int) length));
        } catch (IOException | RuntimeException e) {
            wipe(header);
            throw e;
        }
    }

    static Frame read(InputStream input) throws IOException {
        try (Packet packet = readPacket(input)) {
            int type = packet.type;
            return new Frame(type, packet.timestamp,
                    (type == 0 || type == 1) ? packet.payload.clone() : new byte[0]);
        }
    }

    private static byte[] exact(InputStream input, int length) throws IOException {
        return exact(input, length, false);
    }

    private static byte[] exact(InputStream input, int length, boolean headerBoundary)
            throws IOException {
        byte[] data = new byte[length];
        int offset = 0;
        try {
            while (offset < length) {
                int count = input.read(data, offset, length - offset);
                if (count < 0) {
                    // End of stream at header offset zero is a clean stream end; end of stream
                    // anywhere else means a truncated packet.
                    if (headerBoundary && offset == 0) throw new StreamEnd();
                    throw new EOFException();
                }
                // A zero-byte read for a nonzero request is treated as an error instead of looping
                // forever.
                if (count == 0) throw new IOException("mirror_read_stalled");
                offset += count;
            }
            return data;
        } catch (IOException | RuntimeException e) {
            wipe(data);
            throw e;
        }
    }

    private static void wipe(byte[] value) {
        Arrays.fill(value, (byte) 0);
    }
}
