/*
 * Decrypts mirror frames that arrive as a 128-byte header plus payload, using one 32-byte key and
 * a nonce counter that persists across calls. The little-endian header gives the payload length at
 * offset 0, the frame type at byte 4 and, for type 0, a split size at offset 28; a type 0 payload
 * is one or two sealed parts, each authenticated against the whole header and each consuming one
 * nonce in order. Any failure closes the cipher and wipes the key, so later calls fail with
 * hap_mirror_closed. Methods are synchronized, so nonces are consumed in call order.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/** ChaCha20-Poly1305 unwrapper for HAP-paired mirror frames. */
final class AirPlayHapMirrorCipher implements AutoCloseable {

    static final int HEADER_BYTES = 128;
    /**
     * 3 << 20 is 3 MiB, the largest payload accepted.
     */
    static final int MAX_PAYLOAD_BYTES = 3 << 20;
    private static final int TAG_BYTES = 16;

    private final byte[] key;
    private long nextNonce;
    private boolean closed;

    /**
     * Keeps its own copy of the key; close wipes only that copy, not the caller's array.
     */
    AirPlayHapMirrorCipher(byte[] clonedKey) {
        if (clonedKey == null || clonedKey.length != 32) {
            throw new IllegalArgumentException("hap_mirror_key_length");
        }
        key = clonedKey.clone();
    }

    /**
     * Returns the decrypted parts, an empty array, or a copy of the input for type 1; the nonce
     * advances only when every part authenticates.
     */
    synchronized byte[][] decrypt(byte[] frameHeader, byte[] input)
            throws IOException {
        if (closed) {
            throw new IOException("hap_mirror_closed");
        }
        byte[] header = null;
        byte[] ciphertext = null;
        byte[][] clear = null;
        boolean success = false;
        try {
            if (frameHeader == null || frameHeader.length != HEADER_BYTES
                    || input == null) {
                throw new IOException("hap_mirror_frame_shape");
            }
            if (input.length > MAX_PAYLOAD_BYTES) {
                throw new IOException("hap_mirror_payload_limit");
            }
            // Works on a copy so the associated data cannot change mid-decryption; the copy is
            // wiped in finally.
            header = frameHeader.clone();
            if (u32(header, 0) != input.length) {
                throw new IOException("hap_mirror_payload_length");
            }
            int type = header[4] & 255;
            // Types 2 and 5 carry nothing to hand on.
            if (type == 2 || type == 5) {
                success = true;
                return new byte[0][];
            }
            // Type 1 is passed through unencrypted.
            if (type == 1) {
                clear = new byte[][]{input.clone()};
                success = true;
                return clear;
            }
            if (type != 0) {
                throw new IOException("hap_mirror_type_unsupported");
            }

            // The split is the size of the second part at the payload's end, e.g. length 1000 and
            // split 300 give a first part of 700 bytes (684 plain) and a second of 300 (284
            // plain); split 0 means a single part.
            long splitLong = u32(header, 28);
            if (splitLong > input.length) {
                throw new IOException("hap_mirror_split_length");
            }
            int split = (int) splitLong;
            boolean twoParts = splitLong != 0;
            int first = input.length - split;
            int second = split;

            // Reject incomplete AEAD tags before either part can advance nonce
            // state or create a partial plaintext.
            if (first < TAG_BYTES || twoParts && second < TAG_BYTES) {
                throw new IOException("hap_mirror_tag_truncated");
            }
            int frameCount = twoParts ? 2 : 1;
            // Keeps nextNonce + frameCount from overflowing a long.
            if (nextNonce < 0 || nextNonce > Long.MAX_VALUE - frameCount) {
                throw new IOException("hap_mirror_nonce_exhausted");
            }

            ciphertext = input.clone();
            clear = new byte[frameCount][];
            // The first part always takes nextNonce and the second nextNonce + 1, so parts only
            // open if sealed with those sequence numbers.
            clear[0] = decryptPart(header, ciphertext, 0, first, nextNonce);
            if (frameCount == 2) {
                clear[1] = decryptPart(header, ciphertext, first, second,
                        nextNonce + 1);
            }
            nextNonce += frameCount;
            success = true;
            return clear;
        } catch (IOException thrown) {
            // Every failure closes the cipher; a RuntimeException is replaced by a generic
            // IOException without its cause.
            close();
            throw thrown;
        } catch (RuntimeException thrown) {
            close();
            throw new IOException("hap_mirror_crypto_failure");
        } catch (Error thrown) {
            close();
            throw thrown;
        } finally {
            // Plaintext of an already-decrypted part is zeroed when a later step fails.
            if (!success && clear != null) {
                for (byte[] plain : clear) {
                    wipe(plain);
                }
            }
            wipe(header);
            wipe(ciphertext);
        }
    }

    /**
     * Decrypts buffer[offset, offset + length) into a new array 16 bytes shorter, the tag being
     * the part's last 16 bytes.
     */
    private byte[] decryptPart(byte[] aad, byte[] buffer, int offset, int length,
                               long sequence) throws IOException {
        byte[] plain = new byte[length - TAG_BYTES];
        KeyParameter keyParameter = null;
        ChaCha20Poly1305 cipher = null;
        try {
            // The nonce is four zero bytes then the sequence as 8 little-endian bytes, e.g.
            // sequence 1 gives 00 00 00 00 01 followed by seven zero bytes.
            byte[] nonce = new byte[12];
            for (int index = 0; index < 8; index++) {
                nonce[4 + index] = (byte) (sequence >>> (8 * index));
            }
            try {
                keyParameter = new KeyParameter(key);
                cipher = new ChaCha20Poly1305();
                cipher.init(false, new AEADParameters(keyParameter, 128,
                        nonce));
                // The full 128-byte header is the associated data for every part.
                cipher.processAADBytes(aad, 0, HEADER_BYTES);
                int clearLength = cipher.processBytes(buffer, offset, length, plain, 0);
                if (clearLength + cipher.doFinal(plain, clearLength) != plain.length) {
                    throw new IOException("hap_mirror_clear_length");
                }
                return plain;
            } catch (InvalidCipherTextException thrown) {
                throw new IOException("hap_mirror_authentication");
            } finally {
                wipe(nonce);
                if (keyParameter != null) {
                    wipe(keyParameter.getKey());
                }
                if (cipher != null) {
                    try {
                        cipher.init(false, new AEADParameters(
                                new KeyParameter(new byte[32]), 128,
                                new byte[12]));
                        cipher.reset();
                    } catch (RuntimeException thrown) {
                        throw new IOException("hap_mirror_crypto_cleanup");
                    }
                }
            }
        } catch (IOException | RuntimeException thrown) {
            wipe(plain);
            throw thrown;
        } catch (Error thrown) {
            wipe(plain);
            throw thrown;
        }
    }

    /**
     * Reads an unsigned little-endian 32-bit value, e.g. bytes 2C 01 00 00 give 300.
     */
    private static long u32(byte[] data, int offset) {
        return (data[offset] & 0xFFL)
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }

    private static void wipe(byte[] secret) {
        if (secret != null) {
            Arrays.fill(secret, (byte) 0);
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        nextNonce = 0;
        wipe(key);
    }
}
