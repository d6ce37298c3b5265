/*
 * Sends "forceKeyFrame" commands over an established HAP-encrypted RTSP channel and frames the
 * encrypted replies that come back. Callers drive a per-generation cycle: activate sets the
 * generation, request marks a round pending, and the daemon writer thread, once both connected and
 * pending hold, builds a POST /command with the next CSeq and writes it as AEAD-sealed records.
 * feed reassembles inbound length-prefixed records, decrypts them with readKey and a receive
 * counter, and parseClear and readHeader match each RTSP reply to the written command's CSeq and
 * generation. decoded and then presented close a round once an accepted IDR reaches the screen.
 * All mutable state is guarded by lock, and any read or write failure calls close, which wipes
 * keys and buffers.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/** Request-only, bounded RTSP event channel for one established HAP session. */
final class AirPlayHapEvents implements AutoCloseable {
    /**
     * Output sink: write receives one sealed record packet at a time, and cancel is called by
     * close after the lock is released, followed by interrupting the writer thread.
     */
    interface Wire {
        void write(byte[] value) throws IOException;
        void cancel();
    }

    /**
     * Caps the Content-Length that decimal accepts, and also sizes the body part of the response
     * buffer.
     */
    private static final int MAX_BODY = 4096;
    /**
     * Header bytes buffered before the blank line is found are capped at this many bytes.
     */
    private static final int MAX_HEADER = 8192;
    /**
     * Caps the plaintext length a record prefix may declare; the ciphertext passed to aead is that
     * length plus 16 bytes.
     */
    private static final int MAX_RECORD = 16384;

    private final Object lock = new Object();
    private final byte[] readKey;
    private final byte[] writeKey;
    private final Wire wire;
    private final Consumer<String> log;
    /**
     * Holds one inbound record: the 2-byte length prefix and then length + 16 bytes, so MAX_RECORD
     * + 18 fits the largest allowed record.
     */
    private final byte[] record = new byte[MAX_RECORD + 18];
    /**
     * Gathers the decrypted bytes of one response, which may span several records.
     */
    private final byte[] response = new byte[MAX_HEADER + MAX_BODY];
    private final Thread writer;

    private int recordUsed;
    /**
     * Starts at 2 to read the length prefix first; it becomes length + 18 once the prefix is
     * known.
     */
    private int recordNeed = 2;
    private int responseUsed;
    /**
     * -1 means the header terminator has not been seen yet for the current response.
     */
    private int headerSize = -1;
    private int bodySize;
    /**
     * -1 means the current response has no CSeq header.
     */
    private long responseCseq = -1L;
    private String responseProtocol = "unknown";
    private int responseStatus;
    private boolean headerFieldsScanned;
    private boolean headerCseqSeen;
    private boolean headerLengthSeen;
    private int headerFieldCount;
    private long receiveCounter;
    private long sendCounter;
    /**
     * Starts at Long.MIN_VALUE because activate accepts only strictly larger values.
     */
    private long generation = Long.MIN_VALUE;
    private long round;
    /**
     * injectOnce compares the presented count against this; activate clamps it to 1..36000.
     */
    private long afterPresented = 300L;
    private long decodedPts;
    /**
     * commandGeneration and commandCseq identify the command last taken by the writer; writtenCseq
     * is set only once all its records have been written.
     */
    private long commandGeneration = Long.MIN_VALUE;
    private long commandCseq;
    private long writtenCseq;
    /**
     * Last CSeq used; the writer stops at 0xFFFFFFFF, the same cap decimal enforces on response
     * CSeq values.
     */
    private long cseq;
    private long requests;
    private long responses;
    private long unsequencedResponses;
    private long invalidResponses;
    private long recoveries;
    private long authenticatedIdrs;
    private long decodedIdrs;
    private boolean connected;
    private boolean enabled;
    private boolean inject;
    private boolean injected;
    private boolean requested;
    private boolean pending;
    private boolean replied;
    private boolean decoded;
    private boolean closed;

    /**
     * Both keys must be exactly 32 bytes and are cloned, so close wipes only these copies; the
     * writer thread starts here but blocks until connected and pending are both true.
     */
    AirPlayHapEvents(byte[] key, byte[] outbound, Wire output, Consumer<String> logger) {
        if (key == null || outbound == null || key.length != 32 || outbound.length != 32
                || output == null || logger == null) {
            throw new IllegalArgumentException("event_parameters");
        }
        readKey = key.clone();
        writeKey = outbound.clone();
        wire = output;
        log = logger;
        writer = new Thread(this::writeLoop, "hap-event-write");
        writer.setDaemon(true);
        writer.start();
    }

    /**
     * Wakes the writer; a request made before this call stays pending and is sent afterwards.
     */
    void connected() {
        synchronized (lock) {
            if (!closed) {
                connected = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Only a strictly increasing generation is taken. old holds when a round is outstanding whose
     * command was fully written and is not pending again, e.g. requested, commandCseq 5,
     * writtenCseq 5; that round is kept and rebound to the new generation so its late reply still
     * matches. Otherwise the round is dropped. Clearing pending also makes an in-flight write
     * abandon itself at its next record.
     */
    void activate(long value, boolean enableRequest, boolean perform, long gate) {
        synchronized (lock) {
            if (closed || value <= generation) return;
            boolean old = requested && !pending && commandCseq > 0L && writtenCseq == commandCseq;
            generation = value;
            enabled = enableRequest;
            inject = perform;
            // Clamp example: gate 0 becomes 1 and gate 100000 becomes 36000.
            afterPresented = Math.max(1L, Math.min(36000L, gate));
            pending = false;
            requested = old;
            decoded = false;
            if (old) {
                commandGeneration = value;
                note("reconfigured", value, "");
            } else {
                replied = false;
                commandCseq = 0L;
                commandGeneration = Long.MIN_VALUE;
            }
        }
    }

    /** Performs the diagnostic injection at most once. */
    boolean injectOnce(long value, long presented) {
        // injected is never cleared, so this returns true at most once per object, not once per
        // generation. With afterPresented 300, presented 299 returns false and 300 returns true.
        synchronized (lock) {
            if (closed || value != generation || !inject || injected || presented < afterPresented) {
                return false;
            }
            injected = true;
            note("injected", value, " count=1 presented=" + presented);
            return true;
        }
    }

    /**
     * Returns true only when a new round starts. While a round is outstanding, a repeat call only
     * clears decoded, so a fresh accepted IDR is needed before presented can finish the round.
     * When disabled, the round is counted and logged as suppressed but not sent, yet it still
     * completes through decoded and presented.
     */
    boolean request(long value) {
        synchronized (lock) {
            if (closed || value != generation) return false;
            if (requested) {
                decoded = false;
                return false;
            }
            requested = true;
            decoded = false;
            replied = false;
            // No command of this round is written yet, so neither activate nor a late reply
            // takes an earlier round's command for it.
            commandCseq = 0L;
            round++;
            note(enabled ? "requested" : "suppressed", value, " count=" + round);
            if (enabled) {
                pending = true;
                lock.notifyAll();
            }
            return true;
        }
    }

    void authenticatedIdr() {
        synchronized (lock) {
            // Only the first few IDRs seen while a request is outstanding are logged.
            if (!closed && requested && ++authenticatedIdrs <= 4L) {
                note("authenticated_idr", generation, " count=" + authenticatedIdrs);
            }
        }
    }

    /**
     * Only the first accepted IDR of a round is recorded; its pts becomes the threshold presented
     * waits for.
     */
    void decoded(long value, boolean acceptedIdr, long pts) {
        synchronized (lock) {
            if (closed || value != generation || !requested || !acceptedIdr || decoded) return;
            decoded = true;
            decodedPts = pts;
            note("decoder_accepted", value, " count=" + ++decodedIdrs);
        }
    }

    /**
     * Finishes the round when a frame at or after the decoded pts is shown. With decodedPts 9000,
     * renderedPts 8000 is ignored and 9000 completes the round, so the next request starts a new
     * one.
     */
    void presented(long value, long renderedPts, long swapNanos) {
        synchronized (lock) {
            if (closed || value != generation || !requested || !decoded || renderedPts < decodedPts) {
                return;
            }
            recoveries++;
            note("presented_recovery", value, " count=" + recoveries + " swap_ns=" + swapNanos);
            requested = false;
            pending = false;
            decoded = false;
        }
    }

    /**
     * Every caller holds lock, so the logger runs while the lock is held.
     */
    private void note(String event, long value, String suffix) {
        log.accept("probe_keyframe_" + event + " generation=" + value + " round=" + round
                + " monotonic_ns=" + System.nanoTime() + suffix);
    }

    /**
     * Runs on the writer thread for the object's lifetime, sending one command for each consumed
     * pending flag.
     */
    private void writeLoop() {
        loop:
        while (true) {
            byte[] key = null;
            byte[] body = null;
            byte[] frame = null;
            try {
                long value;
                long sequence;
                synchronized (lock) {
                    while (!closed && (!pending || !connected)) lock.wait();
                    if (closed) return;
                    // Checked before incrementing; exhaustion is handled as a write failure and
                    // closes the object.
                    if (cseq == 0xFFFF_FFFFL) throw new IOException("event_cseq_exhausted");
                    pending = false;
                    value = generation;
                    sequence = ++cseq;
                    commandGeneration = value;
                    commandCseq = sequence;
                    // Encryption runs outside the lock on a private copy of the key, wiped in
                    // finally, independent of close wiping writeKey.
                    key = writeKey.clone();
                }
                body = AirPlaySetupReply.encode(LelinkPlist.map("type", "forceKeyFrame"));
                String header = "POST /command RTSP/1.0\r\nCSeq: " + sequence
                        + "\r\nContent-Type: application/x-apple-binary-plist\r\nContent-Length: "
                        + body.length + "\r\n\r\n";
                byte[] headerBytes = header.getBytes(StandardCharsets.US_ASCII);
                frame = new byte[headerBytes.length + body.length];
                System.arraycopy(headerBytes, 0, frame, 0, headerBytes.length);
                System.arraycopy(body, 0, frame, headerBytes.length, body.length);
                Arrays.fill(headerBytes, (byte) 0);
                // The frame is cut into chunks of at most 1024 bytes, each sealed with its 2-byte
                // little-endian length as additional data. A 300-byte frame becomes one record
                // with prefix 0x2C 0x01.
                for (int offset = 0; offset < frame.length;) {
                    int count = Math.min(1024, frame.length - offset);
                    byte[] plain = Arrays.copyOfRange(frame, offset, offset + count);
                    byte[] length = {(byte) count, (byte) (count >>> 8)}, cipher = null, packet = null, nonce = null;
                    try {
                        synchronized (lock) {
                            if (closed) return;
                            // A newer generation drops this command and waits for the next request.
                            if (value != generation) continue loop;
                            if (sendCounter == Long.MAX_VALUE) throw new IOException("event_counter_exhausted");
                            // The nonce counter advances under the lock once per record, so each
                            // record gets a distinct nonce in send order.
                            nonce = AirPlayHapChannel.nonce(sendCounter++);
                        }
                        cipher = AirPlayHapCrypto.aead(true, key, nonce, length, plain);
                        packet = new byte[2 + cipher.length];
                        System.arraycopy(length, 0, packet, 0, 2);
                        System.arraycopy(cipher, 0, packet, 2, cipher.length);
                        wire.write(packet);
                        offset += count;
                    } finally {
                        AirPlayHapCrypto.wipe(plain);
                        AirPlayHapCrypto.wipe(length);
                        AirPlayHapCrypto.wipe(cipher);
                        AirPlayHapCrypto.wipe(packet);
                        AirPlayHapCrypto.wipe(nonce);
                    }
                }
                // Marked written only if no activate reset commandCseq to 0 meanwhile; a dropped
                // command is neither counted nor logged as sent.
                synchronized (lock) {
                    if (!closed && commandCseq == sequence) {
                        writtenCseq = sequence;
                        requests++;
                        note("sent", value, " cseq=" + sequence + " count=" + requests);
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                close();
                return;
            } catch (IOException | RuntimeException ex) {
                synchronized (lock) {
                    if (!closed) note("write_failed", generation, "");
                }
                close();
                return;
            } finally {
                AirPlayHapCrypto.wipe(key);
                AirPlayHapCrypto.wipe(body);
                AirPlayHapCrypto.wipe(frame);
            }
        }
    }

    /**
     * Input may split records anywhere; bytes collect until recordNeed is reached. A prefix of
     * 0x2C 0x01 gives length 300, so recordNeed becomes 318 and 316 ciphertext bytes go to aead.
     */
    void feed(byte[] buffer) throws IOException {
        String phase = "record_header";
        String detail = "";
        try {
            synchronized (lock) {
                if (closed) throw new IOException("event_closed");
                try {
                    for (int offset = 0; offset < buffer.length;) {
                        int count = Math.min(recordNeed - recordUsed, buffer.length - offset);
                        System.arraycopy(buffer, offset, record, recordUsed, count);
                        recordUsed += count;
                        offset += count;
                        if (recordUsed != recordNeed) continue;
                        if (recordNeed == 2) {
                            int length = (record[0] & 0xFF) | ((record[1] & 0xFF) << 8);
                            // Zero-length and oversized records are rejected before any buffering
                            // past the prefix.
                            if (length < 1 || length > MAX_RECORD) throw new IOException("event_record_length");
                            recordNeed = length + 18;
                            continue;
                        }
                        byte[] aad = Arrays.copyOf(record, 2);
                        byte[] cipher = Arrays.copyOfRange(record, 2, recordNeed);
                        byte[] plain = null, nonce = null;
                        try {
                            if (receiveCounter == Long.MAX_VALUE) throw new IOException("event_counter_exhausted");
                            nonce = AirPlayHapChannel.nonce(receiveCounter);
                            phase = "record_authentication";
                            plain = AirPlayHapCrypto.aead(false, readKey, nonce, aad, cipher);
                            // The counter advances only after a record authenticates, keeping it
                            // aligned with the sender's record sequence.
                            receiveCounter++;
                            phase = "rtsp_response";
                            parseClear(plain);
                            phase = "record_header";
                        } finally {
                            AirPlayHapCrypto.wipe(aad);
                            AirPlayHapCrypto.wipe(cipher);
                            AirPlayHapCrypto.wipe(plain);
                            AirPlayHapCrypto.wipe(nonce);
                            // Each complete record resets the framing state, whether it decrypted
                            // or failed.
                            Arrays.fill(record, (byte) 0);
                            recordUsed = 0;
                            recordNeed = 2;
                        }
                    }
                } catch (IOException | RuntimeException ex) {
                    // Taken before wipePending so the diagnostics still see the buffered response
                    // size and header flags.
                    detail = responseFailureMetadata(ex);
                    wipePending();
                    // Use a fixed category for the exception text;
                    // the detailed, already bounded cause is logged below.
                    throw new IOException("event_response_invalid");
                }
            }
        } catch (IOException ex) {
            synchronized (lock) {
                if (!closed) {
                    note("read_failed", generation, " phase=" + phase + detail);
                }
            }
            close();
            throw ex;
        }
    }

    /**
     * Processes one byte at a time, so a response may span records and one record may hold several
     * responses. Fresh per-response diagnostics are set when a new response begins.
     */
    private void parseClear(byte[] data) throws IOException {
        for (byte value : data) {
            if (responseUsed == 0) {
                responseProtocol = "unknown";
                responseStatus = 0;
                headerFieldsScanned = false;
                headerCseqSeen = false;
                headerLengthSeen = false;
                headerFieldCount = 0;
            }
            // Before the header ends, more than MAX_HEADER bytes fail; e.g. 8192 bytes without a
            // blank line reject the next byte.
            if (responseUsed >= response.length || headerSize < 0 && responseUsed >= MAX_HEADER)
                throw new IOException("event_response_limit");
            response[responseUsed++] = value;
            // headerSize becomes non-negative inside readHeader, so it runs once per response.
            if (headerSize < 0 && responseUsed >= 4 && response[responseUsed - 4] == '\r'
                    && response[responseUsed - 3] == '\n' && response[responseUsed - 2] == '\r'
                    && response[responseUsed - 1] == '\n') readHeader();
            // A response is complete at header plus Content-Length bytes; with no Content-Length
            // it completes right at the blank line.
            if (headerSize >= 0 && responseUsed == headerSize + bodySize) {
                // RTSP reply association is bound to the requested CSeq and the
                // current request generation. An unmatched response is only logged.
                if (responseCseq < 0L) {
                    if (++unsequencedResponses <= 4L) {
                        note("response_unsequenced", generation, " status=" + responseStatus
                                + " body_bytes=" + bodySize + " count=" + unsequencedResponses);
                    }
                } else if (commandCseq <= 0L || responseCseq != commandCseq
                        || commandGeneration != generation || replied) {
                    if (++invalidResponses <= 4L) note("unmatched_response", generation, "");
                } else {
                    replied = true;
                    responses++;
                    note("response", generation, " cseq=" + responseCseq + " status="
                            + responseStatus + " body_bytes=" + bodySize + " count=" + responses);
                }
                // The buffer is zeroed and framing reset so the next byte starts a new response.
                Arrays.fill(response, (byte) 0);
                responseUsed = 0;
                headerSize = -1;
                bodySize = 0;
                responseCseq = -1L;
            }
        }
    }

    /**
     * Only printable ASCII plus CR, LF and tab are allowed. String.split drops trailing empty
     * strings, so the final blank line yields no field line.
     */
    private void readHeader() throws IOException {
        for (int index = 0; index < responseUsed; index++) {
            int value = response[index] & 0xFF;
            if ((value < 0x20 && value != '\r' && value != '\n' && value != '\t') || value > 0x7E)
                throw new IOException("event_header_ascii");
        }
        String[] lines = new String(response, 0, responseUsed, StandardCharsets.US_ASCII).split("\r\n");
        // The protocol label is taken before validation, only for failure diagnostics.
        if (lines[0].startsWith("RTSP/")) responseProtocol = "rtsp";
        else if (lines[0].startsWith("HTTP/")) responseProtocol = "http";
        else if (lines[0].startsWith("POST ") || lines[0].startsWith("GET ")) responseProtocol = "request";
        else responseProtocol = "other";
        // A status line with no header fields is rejected.
        if (lines.length < 2) throw new IOException("event_status");
        // For example "RTSP/1.0 200 OK" matches, and the regex guarantees the second
        // space-separated token is three digits for parseInt.
        if (!lines[0].matches("(?:RTSP/1\\.0|HTTP/1\\.[01]) [1-5][0-9][0-9](?: [ -~]*)?"))
            throw new IOException("event_status");
        responseStatus = Integer.parseInt(lines[0].split(" ")[1]);
        bodySize = 0;
        boolean seenCseq = false;
        boolean seenLength = false;
        for (int index = 1; index < lines.length; index++) {
            headerFieldCount++;
            int delimiter = lines[index].indexOf(':');
            // Rejects a line with no colon or an empty field name.
            if (delimiter < 1) throw new IOException("event_header");
            String name = lines[index].substring(0, delimiter).toLowerCase(Locale.ROOT);
            String value = lines[index].substring(delimiter + 1).trim();
            if (name.equals("transfer-encoding")) throw new IOException("event_chunked_unsupported");
            if (name.equals("cseq")) {
                headerCseqSeen = true;
                if (seenCseq) throw new IOException("event_duplicate_cseq");
                responseCseq = decimal(value, 0xFFFF_FFFFL);
                seenCseq = true;
            }
            if (name.equals("content-length")) {
                headerLengthSeen = true;
                if (seenLength) throw new IOException("event_duplicate_length");
                bodySize = (int) decimal(value, MAX_BODY);
                seenLength = true;
            }
        }
        headerFieldsScanned = true;
        // A response must carry CSeq or Content-Length; a missing Content-Length means an empty
        // body.
        if (!seenCseq && !seenLength) throw new IOException("event_unframed_response");
        // headerSize includes the blank line, so the body starts right after it.
        headerSize = responseUsed;
    }

    /**
     * Known messages from this class pass through unchanged. The result appends a snapshot of the
     * parser state for the read_failed log.
     */
    private String responseFailureMetadata(Exception failure) {
        String cause = failure.getMessage();
        if (cause == null) {
            cause = "internal_error";
        } else {
            switch (cause) {
                case "event_response_limit", "event_record_length", "event_status", "event_header_ascii",
                     "event_header", "event_chunked_unsupported", "event_duplicate_cseq", "event_number",
                     "event_unframed_response", "event_duplicate_length", "event_missing_cseq", "event_counter_exhausted" -> {
                }
                // All unrecognized exceptions collapse here, so the log cannot
                // carry response bytes or library messages.
                default -> cause = "authentication_or_internal";
            }
        }
        return " cause=" + cause
                + " protocol=" + responseProtocol
                + " status=" + responseStatus
                + " fields_scanned=" + headerFieldsScanned
                + " cseq_present=" + headerCseqSeen
                + " content_length_present=" + headerLengthSeen
                + " header_fields=" + headerFieldCount
                + " buffered_bytes=" + responseUsed;
    }

    /**
     * Accepts only 1 to 10 ASCII digits, so no sign, space or long overflow can occur; the bound
     * is checked after each digit. With max 4096, "4097" fails at its last digit and "0012" yields
     * 12.
     */
    private static long decimal(String value, long max) throws IOException {
        if (value.isEmpty() || value.length() > 10) throw new IOException("event_number");
        long result = 0L;
        for (int index = 0; index < value.length(); index++) {
            char digit = value.charAt(index);
            if (digit < '0' || digit > '9') throw new IOException("event_number");
            result = result * 10L + digit - '0';
            if (result > max) throw new IOException("event_number");
        }
        return result;
    }

    /**
     * Called at end of stream: a partially read record or response means the peer stopped
     * mid-message. This does not close the object.
     */
    void eof() throws IOException {
        synchronized (lock) {
            if (recordUsed != 0 || responseUsed != 0) throw new IOException("event_truncated");
        }
    }

    /**
     * Drops buffered inbound bytes and resets both record and response framing; counters and keys
     * stay untouched.
     */
    private void wipePending() {
        Arrays.fill(record, (byte) 0);
        Arrays.fill(response, (byte) 0);
        recordUsed = 0;
        recordNeed = 2;
        responseUsed = 0;
        headerSize = -1;
        bodySize = 0;
    }

    /**
     * True once the writer thread has exited, which happens only after close or a write failure.
     */
    boolean quiescent() {
        return !writer.isAlive();
    }

    /**
     * Order is requests sent, matched responses, recoveries, unmatched responses.
     */
    long[] counts() {
        synchronized (lock) {
            return new long[]{requests, responses, recoveries, invalidResponses};
        }
    }

    /**
     * Idempotent. Keys and buffers are wiped under the lock; wire.cancel and the writer interrupt
     * run after it is released, and later feed calls throw event_closed.
     */
    @Override
    public void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            note("closed", generation, " sent=" + requests + " replies=" + responses
                    + " unsequenced=" + unsequencedResponses + " recovered=" + recoveries);
            pending = false;
            requested = false;
            wipePending();
            AirPlayHapCrypto.wipe(readKey);
            AirPlayHapCrypto.wipe(writeKey);
            lock.notifyAll();
        }
        wire.cancel();
        writer.interrupt();
    }
}
