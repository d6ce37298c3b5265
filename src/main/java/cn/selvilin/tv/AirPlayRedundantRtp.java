/*
 * Parses RTP packets that carry redundant audio blocks, in two stages, and tracks every object it
 * hands out. parseHeader checks the fixed 12-byte header and the chain of block headers. It
 * returns an Envelope holding copies of the header and of the still-encrypted payload plus
 * trailer, with one Descriptor per block. Envelope.splitAuthenticated takes the plaintext of that
 * payload, of exactly the recorded length, and cuts it into per-block copies inside a Packet.
 * Envelopes and Packets share the parser's monitor and closed flag, count together against
 * MAX_OUTSTANDING, and zero their arrays when closed; closing the parser closes all of them.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public final class AirPlayRedundantRtp implements AutoCloseable {
    public static final int MAX_PLAINTEXT_BYTES = 8192;
    /**
     * Largest accepted datagram: the 12-byte RTP header, two 4-byte redundant headers, the 1-byte
     * primary header, 8192 payload bytes and a 24-byte trailer, so 12 + 8 + 1 + 8192 + 24 = 8237.
     */
    public static final int MAX_WIRE_BYTES = 8237;
    /**
     * Caps the redundant block headers per packet; parseHeader sizes its offset and length arrays
     * from it.
     */
    public static final int MAX_REDUNDANT_BLOCKS = 2;
    /**
     * Upper bound on open Envelopes plus open Packets across this parser, checked by
     * requireCapacity before each new one is created.
     */
    public static final int MAX_OUTSTANDING = 8;

    private final int outerPayloadType;
    private final int innerPayloadType;
    private final int samplesPerFrame;
    /**
     * Outstanding envelopes and packets, compared by reference; entries leave only through their
     * closeLocked, which is what frees capacity.
     */
    private final Set<Envelope> envelopes =
            Collections.newSetFromMap(new IdentityHashMap<Envelope, Boolean>());
    private final Set<Packet> packets =
            Collections.newSetFromMap(new IdentityHashMap<Packet, Boolean>());
    /**
     * Set once by close; every view accessor checks it, so no Envelope or Packet is readable after
     * the parser closes.
     */
    private boolean closed;

    /**
     * Position and size of one block inside the decrypted payload; redundant blocks come first in
     * wire order, and the primary block, with offset 0 and primary true, comes last.
     */
    public static final class Descriptor {
        public final int payloadType, timestampOffset, length;
        public final boolean primary;

        private Descriptor(int payloadType, int timestampOffset, int length, boolean primary) {
            this.payloadType = payloadType;
            this.timestampOffset = timestampOffset;
            this.length = length;
            this.primary = primary;
        }
    }

    public final class Packet implements AutoCloseable {
        public final int sequence;
        public final long timestamp, ssrc;
        public final boolean marker;
        private final byte[] header;
        private final List<Block> blocks;
        private boolean released;

        /**
         * Reads the header fields big-endian from the 12-byte copy and pairs each descriptor with
         * the split at the same index, so splits must match descriptors in count and order. A
         * block's timestamp is the packet timestamp minus its offset, wrapped to 32 bits:
         * timestamp 100 with offset 480 gives 4294966916.
         */
        private Packet(byte[] header, List<Descriptor> d, List<byte[]> splits) {
            this.header = header;
            sequence = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
            timestamp = u32(header, 4);
            ssrc = u32(header, 8);
            marker = (header[1] & 0x80) != 0;
            List<Block> result = new ArrayList<>(d.size());
            for (int i = 0; i < d.size(); i++) {
                Descriptor x = d.get(i);
                result.add(new Block(this, x, 0xffffffffL & (timestamp - x.timestampOffset),
                        splits.get(i)));
            }
            blocks = Collections.unmodifiableList(result);
        }

        /**
         * Views fail once the packet is released or the parser is closed, because both cases have
         * zeroed the arrays.
         */
        private void checkView() {
            if (released || closed) throw new IllegalStateException("packet_closed");
        }

        /**
         * Returns the held array itself rather than a copy, so its bytes become zeros after close.
         */
        public byte[] header() {
            synchronized (AirPlayRedundantRtp.this) {
                checkView();
                return header;
            }
        }

        public List<Block> blocks() {
            synchronized (AirPlayRedundantRtp.this) {
                checkView();
                return blocks;
            }
        }

        /**
         * Repeat calls return early, so both close and the parser's close can reach it; removing
         * the entry from the set frees one unit of the outstanding budget.
         */
        private void closeLocked() {
            if (released) return;
            released = true;
            wipe(header);
            for (Block b : blocks) wipe(b.body);
            packets.remove(this);
        }

        @Override
        public void close() {
            synchronized (AirPlayRedundantRtp.this) {
                closeLocked();
            }
        }
    }

    /**
     * One block of a Packet; its body stays readable only while the owning packet is open, since
     * body() checks the packet's state.
     */
    public final class Block {
        public final int payloadType, timestampOffset;
        public final long timestamp;
        public final boolean primary;
        private final Packet packet;
        private final byte[] body;

        private Block(Packet packet, Descriptor d, long timestamp, byte[] body) {
            this.packet = packet;
            payloadType = d.payloadType;
            timestampOffset = d.timestampOffset;
            this.timestamp = timestamp;
            primary = d.primary;
            this.body = body;
        }

        public byte[] body() {
            synchronized (AirPlayRedundantRtp.this) {
                packet.checkView();
                return body;
            }
        }
    }

    /**
     * Validated but not yet split packet: a header copy, the encrypted payload plus any trailer,
     * and the block layout. It can be turned into a Packet at most once.
     */
    public final class Envelope implements AutoCloseable {
        private final byte[] header;
        private final byte[] body;
        private final List<Descriptor> descriptors;
        /**
         * Length of the encrypted payload without the trailer; the plaintext given to
         * splitAuthenticated must have exactly this length.
         */
        private final int clearLength;
        private boolean released;
        private boolean consumed;

        private Envelope(byte[] header, byte[] body, List<Descriptor> descriptors,
                         int clearLength) {
            this.header = header;
            this.body = body;
            this.descriptors = Collections.unmodifiableList(descriptors);
            this.clearLength = clearLength;
        }

        private void checkView() {
            if (released || closed) throw new IllegalStateException("envelope_closed");
        }

        public byte[] header() {
            synchronized (AirPlayRedundantRtp.this) {
                checkView();
                return header;
            }
        }

        /**
         * Holds the payload followed by the trailer, so its length is plaintextLength() plus the
         * trailer length given to parseHeader.
         */
        public byte[] encryptedBody() {
            synchronized (AirPlayRedundantRtp.this) {
                checkView();
                return body;
            }
        }

        public int plaintextLength() {
            synchronized (AirPlayRedundantRtp.this) {
                checkView();
                return clearLength;
            }
        }

        public List<Descriptor> descriptors() {
            synchronized (AirPlayRedundantRtp.this) {
                checkView();
                return descriptors;
            }
        }

        /**
         * Cuts plaintext into one fresh array per descriptor, in descriptor order, and wraps them
         * with a header copy in a new Packet. After success the envelope stays open and counted
         * until the caller closes it.
         */
        public Packet splitAuthenticated(byte[] plaintext) throws IOException {
            synchronized (AirPlayRedundantRtp.this) {
                byte[] copiedHeader = null;
                List<byte[]> splits = new ArrayList<>(descriptors.size());
                Packet packet = null;
                try {
                    requireOpen();
                    if (released) throw reject("envelope_closed");
                    if (consumed) throw reject("envelope_consumed");
                    // Marked before the length check, so even a rejected plaintext uses up the
                    // envelope.
                    consumed = true;
                    if (plaintext == null || plaintext.length != clearLength)
                        throw reject("authenticated_length");
                    // This envelope is still counted here, so the new packet needs a free slot
                    // alongside it.
                    requireCapacity();
                    copiedHeader = header.clone();
                    int position = 0;
                    for (Descriptor d : descriptors) {
                        // Descriptor lengths sum to clearLength by construction in parseHeader, so
                        // the last split ends exactly at the end of plaintext: lengths 256, 100
                        // and 43 over 399 bytes give ranges 0–256, 256–356 and 356–399.
                        splits.add(Arrays.copyOfRange(plaintext, position, position + d.length));
                        position += d.length;
                    }
                    packet = new Packet(copiedHeader, descriptors, splits);
                    packets.add(packet);
                    return packet;
                } catch (Throwable error) {
                    if (packet != null) packets.remove(packet);
                    wipe(copiedHeader);
                    for (byte[] split : splits) wipe(split);
                    closeLocked();
                    throw error;
                }
            }
        }

        /**
         * Zeroes both copies and drops the envelope from the outstanding set; repeat calls do
         * nothing.
         */
        private void closeLocked() {
            if (released) return;
            released = true;
            wipe(header);
            wipe(body);
            envelopes.remove(this);
        }

        @Override
        public void close() {
            synchronized (AirPlayRedundantRtp.this) {
                closeLocked();
            }
        }
    }

    public AirPlayRedundantRtp(int outerPayloadType, int innerPayloadType) {
        this(outerPayloadType, innerPayloadType, 0);
    }

    /**
     * Payload types must be distinct 7-bit values. samplesPerFrame 0 turns off the
     * redundant-offset checks; otherwise it must be 480, 512 or 1024.
     */
    public AirPlayRedundantRtp(int outerPayloadType, int innerPayloadType, int samplesPerFrame) {
        if (outerPayloadType < 0 || outerPayloadType > 127
                || innerPayloadType < 0 || innerPayloadType > 127
                || outerPayloadType == innerPayloadType)
            throw new IllegalArgumentException("payload_type_policy");
        if (samplesPerFrame != 0 && samplesPerFrame != 480 && samplesPerFrame != 512
                && samplesPerFrame != 1024)
            throw new IllegalArgumentException("spf_policy");
        this.outerPayloadType = outerPayloadType;
        this.innerPayloadType = innerPayloadType;
        this.samplesPerFrame = samplesPerFrame;
    }

    /**
     * Walks the block headers after the 12-byte RTP header. Each header byte must carry the inner
     * payload type; a set top bit marks a 4-byte redundant header, and a clear one marks the
     * single-byte primary header, after which everything up to the trailer is the encrypted
     * payload. trailerLength may be 0 or 24.
     */
    public synchronized Envelope parseHeader(byte[] wire, int trailerLength) throws IOException {
        requireOpen();
        if (trailerLength != 0 && trailerLength != 24) throw reject("trailer_policy");
        // Minimum is the trailer plus 14 bytes: 12 header bytes, one primary block header and at
        // least one payload byte.
        if (wire == null || wire.length < trailerLength + 14 || wire.length > MAX_WIRE_BYTES)
            throw reject("wire_length");
        // Requires the first byte to be exactly 0x80, meaning version 2 with no padding, extension
        // or CSRC entries, so block headers always start at byte 12.
        if ((wire[0] & 0xFF) != 0x80) throw reject("rtp_header");
        // The marker bit is masked off; only the 7-bit payload type is compared.
        if ((wire[1] & 0x7F) != outerPayloadType) throw reject("outer_payload_type");
        int position = 12, redundantTotal = 0, redundantCount = 0;
        int[] offsets = new int[MAX_REDUNDANT_BLOCKS];
        int[] lengths = new int[MAX_REDUNDANT_BLOCKS];
        while (position < wire.length - trailerLength) {
            int header = wire[position] & 0xFF;
            if ((header & 0x7F) != innerPayloadType) throw reject("inner_payload_type");
            if ((header & 0x80) == 0) {
                position++;
                // Payload size excludes the trailer: a 420-byte wire with two redundant headers
                // and no trailer gives 420 - 21 = 399.
                int encryptedLength = wire.length - position - trailerLength;
                if (encryptedLength < 1 || encryptedLength > MAX_PLAINTEXT_BYTES)
                    throw reject("payload_budget");
                // The primary block takes whatever the redundant lengths leave: with 399 payload
                // bytes and redundant lengths 256 and 100 it gets 43, while a sum of 399 or more
                // rejects the packet.
                int primaryLength = encryptedLength - redundantTotal;
                if (primaryLength < 1) throw reject("red_lengths");
                // Checked before any copy is made, so an over-budget packet leaves nothing behind.
                requireCapacity();
                List<Descriptor> descriptors = new ArrayList<>(redundantCount + 1);
                for (int i = 0; i < redundantCount; i++)
                    descriptors.add(new Descriptor(innerPayloadType, offsets[i], lengths[i], false));
                descriptors.add(new Descriptor(innerPayloadType, 0, primaryLength, true));
                byte[] copiedHeader = null, copiedBody = null;
                Envelope envelope = null;
                try {
                    copiedHeader = Arrays.copyOfRange(wire, 0, 12);
                    // The body keeps the trailer that follows the encrypted payload.
                    copiedBody = Arrays.copyOfRange(wire, position, wire.length);
                    envelope = new Envelope(copiedHeader, copiedBody, descriptors, encryptedLength);
                    envelopes.add(envelope);
                    return envelope;
                } catch (Throwable error) {
                    if (envelope != null) envelopes.remove(envelope);
                    wipe(copiedHeader);
                    wipe(copiedBody);
                    throw error;
                }
            }
            // A third redundant header is rejected before it is read.
            if (redundantCount == MAX_REDUNDANT_BLOCKS) throw reject("red_block_count");
            // A redundant header needs all 4 bytes before the trailer starts.
            if (wire.length - trailerLength - position < 4) throw reject("red_header_truncated");
            // Redundant block header: 14-bit timestamp offset and 10-bit block length.
            int offset = ((wire[position + 1] & 0xFF) << 6)
                    | ((wire[position + 2] & 0xFF) >>> 2);
            // Bytes 0x07, 0x81, 0x00 after the header byte decode to offset 7 << 6 | 0x81 >>> 2 =
            // 480 and length (0x81 & 3) << 8 = 256.
            int length = ((wire[position + 2] & 0x3) << 8) | (wire[position + 3] & 0xFF);
            // Zero-length redundant blocks are refused; the 10-bit field allows at most 1023.
            if (length == 0) throw reject("red_empty_block");
            // With a frame size set, offsets must be positive multiples of it, no larger than two
            // frames, and unique: for 480, only 480 and 960 pass.
            if (samplesPerFrame != 0) {
                if (offset == 0 || offset % samplesPerFrame != 0
                        || offset > samplesPerFrame * 2)
                    throw reject("red_offset_policy");
                for (int i = 0; i < redundantCount; i++) if (offsets[i] == offset)
                    throw reject("red_offset_duplicate");
            }
            offsets[redundantCount] = offset;
            lengths[redundantCount] = length;
            redundantTotal += length;
            position += 4;
            redundantCount++;
        }
        // Reached when the bytes before the trailer run out without a primary header, for example
        // a packet made only of redundant headers.
        throw reject("red_header_truncated");
    }

    /**
     * One-step path with no trailer, using the envelope's payload directly as the plaintext. The
     * envelope closes on exit, which zeroes its arrays but not the Packet's separate copies; while
     * both exist they each count, so this needs two free slots.
     */
    public synchronized Packet parse(byte[] wire) throws IOException {
        try (Envelope envelope = parseHeader(wire, 0)) {
            return envelope.splitAuthenticated(envelope.encryptedBody());
        }
    }

    private void requireOpen() throws IOException {
        if (closed) throw reject("parser_closed");
    }

    /**
     * Counts both kinds together; at eight outstanding, new envelopes and packets are refused
     * until something is closed.
     */
    private void requireCapacity() throws IOException {
        if (envelopes.size() + packets.size() >= MAX_OUTSTANDING)
            throw reject("outstanding_budget");
    }

    private static IOException reject(String reason) {
        return new IOException(reason);
    }

    /**
     * Null is ignored so cleanup paths can pass arrays that were never allocated.
     */
    private static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    /**
     * Big-endian unsigned 32-bit read, returned in a long so values of 2^31 and above stay
     * positive.
     */
    private static long u32(byte[] value, int offset) {
        return ((long) (value[offset] & 0xFF) << 24)
                | ((long) (value[offset + 1] & 0xFF) << 16)
                | ((long) (value[offset + 2] & 0xFF) << 8)
                | (value[offset + 3] & 0xFF);
    }

    /**
     * Marks closed first so views fail at once, then closes each outstanding object. The loops
     * take a fresh iterator each round because closeLocked removes the entry from the set being
     * drained.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        while (!envelopes.isEmpty()) envelopes.iterator().next().closeLocked();
        while (!packets.isEmpty()) packets.iterator().next().closeLocked();
    }
}
