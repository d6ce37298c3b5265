/*
 * Server-side SRP-6a arithmetic over the RFC 5054 3072-bit group, plus SHA-512 hashing, HKDF
 * expansion and ChaCha20-Poly1305 sealing, as static helpers for HAP pairing. A caller builds a
 * verifier from a salt and a secret, derives B from a secret exponent b, then combines the peer's
 * A into the shared secret S, hashes S into the session key K, and builds the two proofs. Integers
 * are hashed either zero-padded to WIDTH bytes (multiplier, scrambling) or in minimal unsigned
 * form (proofs, session key), so each call site must keep its form. Intermediate byte arrays are
 * zeroed once used.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Primitives required by HAP pairing: RFC 5054 3072-bit SRP-6a,
 * HKDF-SHA-512, and ChaCha20-Poly1305.
 */
final class AirPlayHapCrypto {

    /**
     * Byte length of a 3072-bit group element (3072 / 8 = 384); pad fills numbers out to this
     * width.
     */
    static final int WIDTH = 384;
    static final BigInteger N = SRP6StandardGroups.rfc5054_3072.getN();
    static final BigInteger G = SRP6StandardGroups.rfc5054_3072.getG();

    private AirPlayHapCrypto() {
    }

    static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    static void wipe(byte[] packed) {
        if (packed != null) {
            Arrays.fill(packed, (byte) 0);
        }
    }

    /**
     * Hashes the parts concatenated in the given order, so every result is 64 bytes; a missing
     * SHA-512 provider becomes an IOException.
     */
    static byte[] hash(byte[]... parts) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException thrown) {
            throw new IOException("hap_hash", thrown);
        }
    }

    static byte[] unsigned(BigInteger value) {
        // toByteArray adds a leading zero byte when the top bit is set, e.g. 255 gives {0x00,
        // 0xFF}, which is trimmed to {0xFF}; the single byte for the value 0 is kept.
        byte[] signed = value.toByteArray();
        return signed.length > 1 && signed[0] == 0
                ? Arrays.copyOfRange(signed, 1, signed.length) : signed;
    }

    static byte[] pad(BigInteger value) {
        byte[] data = unsigned(value);
        byte[] packed = new byte[WIDTH];
        // Negative values and values wider than 384 bytes are rejected.
        if (data.length > WIDTH || value.signum() < 0) {
            throw new IllegalArgumentException("hap_integer_width");
        }
        // Right-aligns the value behind leading zeros, e.g. the value 2 becomes 383 zero bytes
        // followed by 0x02.
        System.arraycopy(data, 0, packed, WIDTH - data.length, data.length);
        wipe(data);
        return packed;
    }

    static BigInteger number(byte[] data) {
        return new BigInteger(1, data);
    }

    /**
     * SRP verifier v = g^x mod N with x = H(salt | H(identity ":" secret)); any change to the
     * identity, secret or salt yields a different v.
     */
    static BigInteger verifier(String identity, String secret, byte[] salt)
            throws IOException {
        byte[] identityHash = hash(ascii(identity + ":" + secret));
        byte[] invitation = hash(salt, identityHash);
        try {
            return G.modPow(number(invitation), N);
        } finally {
            wipe(identityHash);
            wipe(invitation);
        }
    }

    /**
     * Same verifier with the identity fixed to Pair-Setup and the secret taken as a char array, so
     * it never becomes a String; any non-digit character aborts with hap_challenge_shape.
     */
    static BigInteger verifier(char[] secret, byte[] salt) throws IOException {
        byte[] prefix = ascii("Pair-Setup:");
        byte[] identity = new byte[prefix.length + secret.length];
        System.arraycopy(prefix, 0, identity, 0, prefix.length);
        byte[] identityHash = null;
        byte[] invitation = null;
        try {
            for (int index = 0; index < secret.length; index++) {
                char value = secret[index];
                if (value < '0' || value > '9') {
                    throw new IOException("hap_challenge_shape");
                }
                // Digits are ASCII, so narrowing each char to a byte is exact.
                identity[prefix.length + index] = (byte) value;
            }
            identityHash = hash(identity);
            invitation = hash(salt, identityHash);
            return G.modPow(number(invitation), N);
        } finally {
            wipe(identity);
            wipe(identityHash);
            wipe(invitation);
        }
    }

    /**
     * SRP-6a multiplier k = H(PAD(N) | PAD(g)), recomputed on every call.
     */
    static BigInteger multiplier() throws IOException {
        return number(hash(pad(N), pad(G)));
    }

    /**
     * B = (k * v + g^b) mod N, where v comes from verifier and b is the caller's secret exponent,
     * which serverSecret needs again.
     */
    static BigInteger publicB(BigInteger verifier, BigInteger secretB)
            throws IOException {
        return multiplier().multiply(verifier)
                .add(G.modPow(secretB, N)).mod(N);
    }

    /**
     * u = H(PAD(A) | PAD(B)); padding both to 384 bytes keeps u independent of leading zero bytes.
     */
    static BigInteger scrambling(BigInteger publicA, BigInteger publicB)
            throws IOException {
        return number(hash(pad(publicA), pad(publicB)));
    }

    static BigInteger serverSecret(BigInteger publicA, BigInteger publicB,
                                   BigInteger randomVerifier, BigInteger secretB)
            throws IOException {
        // A must lie in 1..N-1; an A of zero or a multiple of N would make S zero whatever the
        // verifier.
        if (publicA.signum() <= 0 || publicA.compareTo(N) >= 0
                || publicA.mod(N).signum() == 0) {
            throw new IOException("hap_public_key");
        }
        BigInteger scrambler = scrambling(publicA, publicB);
        if (scrambler.signum() == 0) {
            throw new IOException("hap_scrambling");
        }
        // S = (A * v^u)^b mod N, with randomVerifier being the v from verifier.
        BigInteger factor = publicA.multiply(randomVerifier.modPow(scrambler, N))
                .mod(N);
        BigInteger output = factor.modPow(secretB, N);
        if (output.signum() == 0) {
            throw new IOException("hap_secret");
        }
        return output;
    }

    /**
     * K = H(S) over the minimal unsigned bytes of S, not the padded form.
     */
    static byte[] sessionKey(BigInteger secret) throws IOException {
        byte[] data = unsigned(secret);
        try {
            return hash(data);
        } finally {
            wipe(data);
        }
    }

    static byte[] clientProof(String identity, byte[] salt,
                              BigInteger publicA, BigInteger publicB,
                              byte[] session) throws IOException {
        // H(N) and H(g) are both 64 bytes; the loop leaves H(N) xor H(g) in groupHash.
        byte[] groupHash = hash(unsigned(N));
        byte[] generatorHash = hash(unsigned(G));
        for (int index = 0; index < groupHash.length; index++) {
            groupHash[index] ^= generatorHash[index];
        }
        try {
            // M1 = H(H(N) xor H(g) | H(I) | salt | A | B | K), where K is the output of
            // sessionKey.
            return hash(groupHash, hash(ascii(identity)), salt,
                    unsigned(publicA), unsigned(publicB), session);
        } finally {
            wipe(groupHash);
            wipe(generatorHash);
        }
    }

    /**
     * Server proof M2 = H(A | M1 | K).
     */
    static byte[] serverProof(BigInteger publicA, byte[] clientProof,
                              byte[] session) throws IOException {
        return hash(unsigned(publicA), clientProof, session);
    }

    static byte[] hkdf(byte[] key, byte[] salt, byte[] info, int length)
            throws IOException {
        return hkdf("HmacSHA512", key, salt, info, length);
    }

    /**
     * Extracts a key with HMAC keyed by the salt over the input key, then expands blocks T(i) =
     * HMAC(PRK, T(i-1) | info | i) until length bytes exist; with SHA-512's 64-byte blocks, length
     * 100 takes two blocks, copying 64 then 36 bytes.
     */
    static byte[] hkdf(String algorithmName, byte[] key, byte[] salt,
                       byte[] info, int length) throws IOException {
        byte[] previous = new byte[0];
        byte[] pseudorandomKey = null;
        try {
            Mac mac = Mac.getInstance(algorithmName);
            // The counter is written as one byte, so at most 255 blocks can be produced.
            if (length < 1 || length > mac.getMacLength() * 255) {
                throw new IOException("hap_hkdf_length");
            }
            mac.init(new SecretKeySpec(
                    salt.length == 0 ? new byte[mac.getMacLength()] : salt,
                    algorithmName));
            pseudorandomKey = mac.doFinal(key);
            byte[] output = new byte[length];
            int produced = 0;
            for (int counter = 1; produced < length; counter++) {
                mac.init(new SecretKeySpec(pseudorandomKey, algorithmName));
                mac.update(previous);
                mac.update(info);
                mac.update((byte) counter);
                // The prior block is zeroed before being replaced; the first pass feeds the empty
                // array.
                wipe(previous);
                previous = mac.doFinal();
                int copied = Math.min(previous.length, length - produced);
                System.arraycopy(previous, 0, output, produced, copied);
                produced += copied;
            }
            return output;
        } catch (GeneralSecurityException thrown) {
            throw new IOException("hap_hkdf", thrown);
        } finally {
            wipe(pseudorandomKey);
            wipe(previous);
        }
    }

    /**
     * One-shot seal or open with a 128-bit tag: encrypting returns ciphertext plus the 16-byte
     * tag, decrypting returns plaintext. Any failure, a bad tag included, wipes the output and
     * surfaces as hap_cipher_rejected without its cause.
     */
    static byte[] aead(boolean encrypt, byte[] key, byte[] nonce, byte[] aad,
                       byte[] input) throws IOException {
        byte[] output = null;
        try {
            ChaCha20Poly1305 cipher = new ChaCha20Poly1305();
            cipher.init(encrypt, new AEADParameters(new KeyParameter(key),
                    128, nonce, aad));
            output = new byte[cipher.getOutputSize(input.length)];
            int copied = cipher.processBytes(input, 0, input.length, output, 0);
            int closed = cipher.doFinal(output, copied);
            if (copied + closed != output.length) {
                throw new IOException("hap_cipher_size");
            }
            return output;
        } catch (Exception thrown) {
            wipe(output);
            throw new IOException("hap_cipher_rejected");
        }
    }
}
