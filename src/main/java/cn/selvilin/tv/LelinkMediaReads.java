/*
 * Reads media framing from sockets: it tells video heartbeat headers apart from others, and it
 * reads 12-byte audio headers and exact-length payloads, logging failures with coarse byte-count
 * ranges.
 */
package cn.selvilin.tv;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class LelinkMediaReads {
    /** Returns whether a supported 128-byte video header is a heartbeat, rejecting malformed ones. */
    static boolean videoHeartbeat(byte[] header, boolean supported) throws LelinkFailure {
        // Headers that are unsupported, not 128 bytes long, or without 0x05 at byte 4 are not
        // heartbeats and are left to the caller. Once byte 4 is 0x05, the other fixed bytes among
        // the first eight must match or the header fails.
        if (!supported || header.length != 128 || (header[4] & 0xff) != 0x05) {
            return false;
        }
        if (header[0] != 0 || header[1] != 0 || header[2] != 0 || header[3] != 0 || header[5] != 0
                || (header[6] & 0xff) != 0x06 || (header[7] & 0xff) != 0x01) {
            throw new LelinkFailure("video_heartbeat_shape");
        }
        return true;
    }

    static byte[] audioHeader(InputStream stream, BooleanSupplier cancelled) throws IOException {
        return audioHeader(stream, cancelled, value -> { });
    }

    /**
     * Read timeouts on the first byte are retried until cancelled, and only the first one is
     * logged. Once a byte arrives, the other 11 go through audioExact, where a timeout is fatal.
     * Cancellation is checked only between reads and ends as EOFException.
     */
    static byte[] audioHeader(InputStream stream, BooleanSupplier cancelled, Consumer<String> logger)
            throws IOException {
        boolean timedOut = false;
        while (!cancelled.getAsBoolean()) {
            int first;
            try {
                first = stream.read();
            } catch (SocketTimeoutException waitingForClock) {
                if (!timedOut) logger.accept("audio_read phase=first_byte read_bucket=0 reason=read_timeout");
                timedOut = true;
                continue;
            }
            if (first < 0) {
                throw new EOFException();
            }
            byte[] header = new byte[12];
            header[0] = (byte) first;
            byte[] remaining = audioExact(stream, 11, "header_remainder", logger);
            System.arraycopy(remaining, 0, header, 1, remaining.length);
            return header;
        }
        throw new EOFException();
    }

    /**
     * Reads until length bytes are in. The EOFException for end of stream is thrown inside the
     * try, so it is logged like any other IOException before it propagates.
     */
    static byte[] audioExact(InputStream stream, int length, String phase, Consumer<String> logger)
            throws IOException {
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            try {
                int read = stream.read(data, offset, length - offset);
                if (read < 0) throw new EOFException();
                if (read == 0) continue;
                offset += read;
            } catch (IOException socketFailure) {
                logger.accept("audio_read phase=" + phase + " read_bucket=" + bucket(offset)
                        + " expected_bucket=" + bucket(length) + " reason=" + LelinkFirstInput.reason(socketFailure));
                throw socketFailure;
            }
        }
        return data;
    }

    /** Maps a byte count to a coarse range for logging. */
    private static String bucket(int value) {
        // Anything above 1023 is labelled 1024_8192 whatever its size. An 11-byte header remainder
        // logs as 8_11.
        if (value == 0) return "0";
        if (value <= 3) return "1_3";
        if (value <= 7) return "4_7";
        if (value <= 11) return "8_11";
        if (value <= 63) return "12_63";
        if (value <= 255) return "64_255";
        if (value <= 1023) return "256_1023";
        return "1024_8192";
    }
}
