/*
 * Validates, authenticates and decrypts whole RTP datagrams sealed with ChaCha20-Poly1305 under
 * one 32-byte key, returning the header fields and plaintext as a Packet. decrypt clones the
 * datagram, checks the fixed RTP header and opens it through authenticate. Only then does it
 * consult and update the stream state: the SSRC pinned by the first accepted packet, a 1024-slot
 * sliding replay bitmap keyed by the 64-bit trailing nonce, and the highest 16-bit sequence number
 * used to classify ordering. A rejected packet leaves that state untouched, while crypto or
 * internal failures close the instance and wipe the key.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/** Authenticates and opens complete AirPlay HAP ChaCha datagrams. */
public final class AirPlayHapAudioRtpCipher implements AutoCloseable {
    /**
     * 36 = 12 header bytes + 16-byte tag + 8-byte trailing nonce, so a minimum-size datagram
     * carries an empty payload.
     */
    public static final int MIN_DATAGRAM_BYTES = 36;
    /**
     * Largest UDP payload over IPv4.
     */
    public static final int MAX_DATAGRAM_BYTES = 65507;
    public static final int HEADER_BYTES = 12;
    /**
     * Number of nonces tracked by the replay bitmap; slots are picked by masking with
     * REPLAY_WINDOW - 1, so it must stay a power of two and a multiple of 64.
     */
    public static final int REPLAY_WINDOW = 1024;

    public enum Reason {
        CLOSED,
        LENGTH,
        RTP_VERSION,
        RTP_HEADER_UNSUPPORTED,
        REDUNDANT_UNSUPPORTED,
        AUTHENTICATION,
        STREAM_CHANGED,
        REPLAY,
        TOO_OLD
    }

    /**
     * Ordering of a packet relative to the highest accepted sequence number; it is only reported,
     * and no status causes rejection.
     */
    public enum SequenceStatus {
        FIRST, NEXT, GAP, JUMP, OUT_OF_ORDER, OLD, SAME, AMBIGUOUS
    }

    /**
     * Refusal of a single datagram; decrypt rethrows it without closing the cipher, unlike other
     * IOExceptions.
     */
    public static final class PacketRejectedException extends IOException {
        public final Reason reason;
        private PacketRejectedException(Reason reason) {
            super("hap_audio_" + reason.name());
            this.reason = reason;
        }
    }

    /** RTP metadata plus mutable clear bytes; close wipes the clear bytes. */
    public static final class Packet implements AutoCloseable {
        public final int sequence;
        public final int payloadType;
        public final boolean marker;
        public final long timestamp;
        public final long ssrc;
        public final SequenceStatus sequenceStatus;
        private final byte[] clear;
        private boolean closed;

        private Packet(byte[] datagram, byte[] clear, SequenceStatus status) {
            this.sequence = u16(datagram, 2);
            this.payloadType = datagram[1] & 0x7f;
            this.marker = (datagram[1] & 0x80) != 0;
            this.timestamp = u32(datagram, 4);
            this.ssrc = u32(datagram, 8);
            this.sequenceStatus = status;
            this.clear = clear;
        }

        /**
         * Returns the internal array itself, so the caller's writes are visible and close zeroes
         * the array the caller holds.
         */
        public synchronized byte[] plaintext() {
            if (closed) throw new IllegalStateException("hap_audio_packet_closed");
            return clear;
        }
        @Override public synchronized void close() {
            closed = true;
            wipe(clear);
        }
    }

    private final byte[] key;
    /**
     * One bit per slot (nonce mod 1024) across 16 longs; the word index is slot >>> 6 and the bit
     * is slot & 63.
     */
    private final long[] seen = new long[REPLAY_WINDOW / Long.SIZE];
    private boolean initialized;
    private boolean closed;
    /**
     * Compared as an unsigned 64-bit value throughout.
     */
    private long highestNonce;
    private long streamSsrc;
    private int highestSequence;

    public AirPlayHapAudioRtpCipher(byte[] controlKey) {
        if (controlKey == null || controlKey.length != 32) {
            throw new IllegalArgumentException("hap_audio_key_length");
        }
        // Copied so that close wipes only this instance's key.
        key = controlKey.clone();
    }

    public synchronized Packet decrypt(byte[] datagram) throws IOException {
        if (closed) throw reject(Reason.CLOSED);
        byte[] clear = null;
        byte[] input = null;
        try {
            if (datagram == null || datagram.length < MIN_DATAGRAM_BYTES || datagram.length > MAX_DATAGRAM_BYTES) {
                throw reject(Reason.LENGTH);
            }
            // Works on a copy that finally wipes, leaving the caller's array unchanged.
            input = datagram.clone();
            // Byte 0 must carry version 2 (top bits 10), and its low six bits (padding, extension,
            // CSRC count) must be zero, so the header is exactly 12 bytes.
            if ((input[0] & 0xc0) != 0x80) throw reject(Reason.RTP_VERSION);
            if ((input[0] & 0x3f) != 0) throw reject(Reason.RTP_HEADER_UNSUPPORTED);
            if ((input[1] & 0x7f) == 97) throw reject(Reason.REDUNDANT_UNSUPPORTED);
            // Authentication happens before any state check, so unauthenticated bytes cannot move
            // the SSRC, replay or sequence state.
            clear = authenticate(input);
            long nonce = le64(input, input.length - 8);
            long ssrc = u32(input, 8);
            // The first accepted packet pins the SSRC; later packets with another SSRC are
            // rejected.
            if (initialized && ssrc != streamSsrc) throw reject(Reason.STREAM_CHANGED);
            checkReplay(nonce);
            int sequence = u16(input, 2);
            SequenceStatus status = sequenceStatus(sequence);
            // Packet reads its header fields from input here, before finally wipes it.
            Packet packet = new Packet(input, clear, status);
            // State is committed only after every check has passed, so a rejected packet changes
            // nothing.
            commitNonce(nonce);
            if (!initialized || forwardSequence(sequence)) highestSequence = sequence;
            streamSsrc = ssrc;
            initialized = true;
            // The packet now owns the clear bytes.
            clear = null;
            return packet;
        } catch (PacketRejectedException error) {
            throw error;
        } catch (IOException error) {
            close();
            throw error;
        } catch (RuntimeException error) {
            close();
            throw new IOException("hap_audio_crypto_failure");
        } catch (Error error) {
            close();
            throw error;
        } finally {
            // After success clear is null here, so only the input copy is wiped.
            wipe(input);
            wipe(clear);
        }
    }

    /**
     * The nonce is 4 zero bytes followed by the trailing 8 bytes, the AAD is bytes 4..11
     * (timestamp and SSRC), and ciphertext plus tag runs from byte 12 up to the nonce. Example: a
     * 100-byte datagram feeds 80 bytes in and yields 64 clear bytes.
     */
    private byte[] authenticate(byte[] p) throws IOException {
        byte[] nonceBytes = new byte[12];
        KeyParameter keyParameter = null;
        ChaCha20Poly1305 cipher = null;
        byte[] clear = new byte[p.length - MIN_DATAGRAM_BYTES];
        boolean opened = false;
        try {
            System.arraycopy(p, p.length - 8, nonceBytes, 4, 8);
            keyParameter = new KeyParameter(key);
            cipher = new ChaCha20Poly1305();
            cipher.init(false, new AEADParameters(keyParameter, 128, nonceBytes));
            cipher.processAADBytes(p, 4, 8);
            int n = cipher.processBytes(p, HEADER_BYTES, p.length - 20, clear, 0);
            // A length mismatch is raised as a plain IOException rather than a rejection, so
            // decrypt closes the cipher.
            if (n + cipher.doFinal(clear, n) != clear.length) {
                throw new IOException("hap_audio_clear_length");
            }
            opened = true;
        } catch (InvalidCipherTextException error) {
            throw reject(Reason.AUTHENTICATION);
        } finally {
            // Failed attempts wipe all material and reset the cipher before propagating.
            if (!opened) {
                wipe(clear);
                wipe(nonceBytes);
                if (keyParameter != null) wipe(keyParameter.getKey());
                if (cipher != null) {
                    try {
                        cipher.init(false, new AEADParameters(
                                new KeyParameter(new byte[32]), 128, new byte[12]));
                        cipher.reset();
                    } catch (RuntimeException error) {
                        wipe(clear);
                        throw new IOException("hap_audio_crypto_cleanup");
                    } catch (Error error) {
                        wipe(clear);
                        throw error;
                    }
                }
            }
        }
        // On success the nonce and the key parameter's bytes are wiped, and the cipher is
        // re-initialised with throwaway parameters before reset, replacing its key state.
        wipe(nonceBytes);
        wipe(keyParameter.getKey());
        try {
            cipher.init(false, new AEADParameters(
                    new KeyParameter(new byte[32]), 128, new byte[12]));
            cipher.reset();
        } catch (RuntimeException error) {
            wipe(clear);
            throw new IOException("hap_audio_crypto_cleanup");
        } catch (Error error) {
            wipe(clear);
            throw error;
        }
        return clear;
    }

    private void checkReplay(long nonce) throws PacketRejectedException {
        // Nonces above the highest one seen are always new. Example: with highest 2000, nonce 976
        // gives delta 1024 > 1023 and is TOO_OLD, while a second 2000 finds its bit set and is a
        // REPLAY.
        if (initialized && !unsignedGreater(nonce, highestNonce)) {
            long delta = highestNonce - nonce;
            if (unsignedGreater(delta, REPLAY_WINDOW - 1L)) {
                throw reject(Reason.TOO_OLD);
            }
            int index = (int) (nonce & (REPLAY_WINDOW - 1L));
            if ((seen[index >>> 6] & (1L << (index & 63))) != 0) throw reject(Reason.REPLAY);
        }
    }

    /**
     * Runs only after all checks pass; it slides the window when needed, then marks the nonce's
     * slot.
     */
    private void commitNonce(long nonce) {
        if (!initialized) {
            highestNonce = nonce;
        } else if (unsignedGreater(nonce, highestNonce)) {
            // Advancing clears the slots of nonces highestNonce+1..nonce, which still hold bits
            // from nonces 1024 lower. Example: highest 1000 and new 1003 clear slots 1001-1003,
            // then 1003 is set; a jump of 1024 or more clears everything.
            long delta = nonce - highestNonce;
            if (unsignedGreater(delta, REPLAY_WINDOW - 1L)) {
                Arrays.fill(seen, 0);
            } else {
                // The (int) cast is exact because delta is at most 1023 on this branch.
                for (int offset = 1; offset <= (int) delta; offset++) {
                    int stale = (int) ((highestNonce + offset) & (REPLAY_WINDOW - 1));
                    seen[stale >>> 6] &= ~(1L << (stale & 63));
                }
            }
            highestNonce = nonce;
        }
        int index = (int) (nonce & (REPLAY_WINDOW - 1L));
        seen[index >>> 6] |= 1L << (index & 63);
    }

    /**
     * True when sequence is 1..32767 ahead modulo 65536, so 0 after 65535 counts as forward.
     */
    private boolean forwardSequence(int sequence) {
        int delta = (sequence - highestSequence) & 0xffff;
        return delta != 0 && delta < 0x8000;
    }

    /**
     * Example with highest 65535: 0 gives NEXT, 10 gives GAP (delta 11), 65530 gives OUT_OF_ORDER
     * (5 behind) and 32767 gives AMBIGUOUS (exactly half the space). The GAP/JUMP and
     * OUT_OF_ORDER/OLD boundaries reuse REPLAY_WINDOW.
     */
    private SequenceStatus sequenceStatus(int sequence) {
        if (!initialized) return SequenceStatus.FIRST;
        int delta = (sequence - highestSequence) & 0xffff;
        if (delta == 0) return SequenceStatus.SAME;
        if (delta == 1) return SequenceStatus.NEXT;
        if (delta == 0x8000) return SequenceStatus.AMBIGUOUS;
        if (delta < 0x8000) return delta < REPLAY_WINDOW ? SequenceStatus.GAP : SequenceStatus.JUMP;
        return 0x10000 - delta < REPLAY_WINDOW ? SequenceStatus.OUT_OF_ORDER : SequenceStatus.OLD;
    }

    /**
     * Flipping the sign bit maps unsigned order onto signed order, so -1 (the unsigned maximum)
     * compares above 1.
     */
    private static boolean unsignedGreater(long left, long right) {
        return (left ^ Long.MIN_VALUE) > (right ^ Long.MIN_VALUE);
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * Big-endian; returns a long so values of 2^31 and above stay positive.
     */
    private static long u32(byte[] data, int offset) {
        return ((long) u16(data, offset) << 16) | u16(data, offset + 2);
    }

    /**
     * Little-endian, unlike the big-endian RTP fields.
     */
    private static long le64(byte[] data, int offset) {
        long value = 0;
        for (int index = 0; index < 8; index++) value |= ((long) data[offset + index] & 0xff) << (index * 8);
        return value;
    }

    private static PacketRejectedException reject(Reason reason) {
        return new PacketRejectedException(reason);
    }

    private static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    /**
     * After this, decrypt rejects with CLOSED; packets already returned keep their own clear
     * bytes.
     */
    @Override
    public synchronized void close() {
        closed = true;
        initialized = false;
        streamSsrc = 0;
        highestNonce = 0;
        highestSequence = 0;
        wipe(key);
        Arrays.fill(seen, 0);
    }
}
