/*
 * Derives 16-byte stream keys and IVs. Video material is the first 16 bytes of a SHA-512 digest
 * over an ASCII label, the connection id in unsigned decimal, and then the 16-byte FairPlay key.
 * Audio material is a length-checked copy of its input.
 */
package cn.selvilin.tv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class AirPlayStreamKeys {
    private AirPlayStreamKeys() {
    }

    static byte[] videoKey(byte[] fairPlayKey, long streamConnectionId) {
        return video("AirPlayStreamKey", fairPlayKey, streamConnectionId);
    }

    static byte[] videoIv(byte[] fairPlayKey, long streamConnectionId) {
        return video("AirPlayStreamIV", fairPlayKey, streamConnectionId);
    }

    static byte[] audioKey(byte[] rsaAesKey) {
        return copy16(rsaAesKey, "master");
    }

    static byte[] audioIv(byte[] eiv) {
        return copy16(eiv, "eiv");
    }

    private static byte[] video(String label, byte[] fairPlayKey, long streamConnectionId) {
        byte[] master = copy16(fairPlayKey, "master");
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            // Unsigned formatting means a negative id is hashed as its value plus 2^64.
            sha512.update((label + Long.toUnsignedString(streamConnectionId)).getBytes(
                    StandardCharsets.US_ASCII));
            sha512.update(master);
            byte[] digest = sha512.digest();
            byte[] derived = Arrays.copyOf(digest, 16);
            // The working key copy and the full digest are zero-filled before returning, and the
            // finally block clears the copy on failure too.
            Arrays.fill(digest, (byte) 0);
            return derived;
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-512 unavailable", exception);
        } finally {
            Arrays.fill(master, (byte) 0);
        }
    }

    private static byte[] copy16(byte[] value, String name) {
        // Rejects null or non-16-byte input with an IllegalArgumentException naming the field.
        // Returning a clone means the wiping in video never touches the caller's array.
        if (value == null || value.length != 16) {
            throw new IllegalArgumentException(name + " must be 16 bytes");
        }
        return value.clone();
    }
}
