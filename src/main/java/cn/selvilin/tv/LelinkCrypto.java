/*
 * Byte and crypto helpers of the Lelink receiver, on BouncyCastle and the JDK: UTF-8, joining,
 * little-endian reads, exact stream reads, the handshake TLV, Ed25519 signatures, the AES-CTR
 * cipher that hides the handshake signatures, the AES-CBC cipher of mirrored IDR slices and the
 * AES-GCM record layer (Direction) that the control channel switches to after verify. The key
 * derivations (SHA-512 over the X25519 secret, the nonces and a label) are this project's own.
 */
package cn.selvilin.tv;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

final class LelinkCrypto {
    private LelinkCrypto() {}

    static byte[] utf(String value) { return value.getBytes(StandardCharsets.UTF_8); }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    static byte[] exact(InputStream in, int length) throws IOException {
        if (length < 0) throw new LelinkFailure("length");
        byte[] b = in.readNBytes(length);
        if (b.length != length) throw new EOFException();
        return b;
    }

    /** Parses handshake TLV8; a value split over consecutive items is joined. */
    static Map<Integer, byte[]> tlv(byte[] body) throws LelinkFailure {
        try { return AirPlayHapTlv.parse(body); }
        catch (IOException e) { throw new LelinkFailure("tlv_shape"); }
    }

    /** A handshake reply: method 1, the given state and one field. */
    static byte[] tlv(int state, int type, byte[] value) {
        return AirPlayHapTlv.encode(1, new byte[] {1}, 2, new byte[] {(byte) state}, type, value);
    }

    static byte[] sign(Ed25519PrivateKeyParameters key, byte[] message) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, key);
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    static void verify(byte[] publicKey, byte[] message, byte[] signature) throws LelinkFailure {
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        verifier.update(message, 0, message.length);
        if (signature.length != 64 || !verifier.verifySignature(signature)) throw new LelinkFailure("verify_signature");
    }

    /**
     * AES-128-CTR over a handshake signature, keyed from the shared secret; fromReceiver picks the
     * receiver's or the sender's key, so each side encrypts with its own.
     */
    static byte[] signatureCipher(boolean encrypt, byte[] shared, byte[] data, boolean fromReceiver) throws LelinkFailure {
        byte[] k = derive(shared, fromReceiver ? "lelink-verify-receiver" : "lelink-verify-sender");
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(k, 16, 32)));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) { throw new LelinkFailure("signature_cipher"); }
        finally { Arrays.fill(k, (byte) 0); }
    }

    /** {key, nonce prefix} of the control channel after verify. */
    static byte[][] controlKeys(byte[] shared, byte[] clientNonce, byte[] nonce) {
        byte[] k = derive(cat(shared, clientNonce, nonce), "lelink-control");
        try { return new byte[][] {Arrays.copyOf(k, 16), Arrays.copyOfRange(k, 16, 20)}; }
        finally { Arrays.fill(k, (byte) 0); }
    }

    private static byte[] derive(byte[] secret, String label) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-512");
            sha.update(utf(label));
            return sha.digest(secret);
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /** AES-128-CBC without padding over whole 16-byte blocks. */
    static byte[] aes(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /**
     * One direction of the encrypted control channel: records of a 2-byte little-endian length,
     * then that many AES-GCM bytes and the 16-byte tag, with the length as associated data and a
     * nonce of the 4-byte prefix and a 64-bit record counter.
     */
    static final class Direction {
        private static final int RECORD = 1024;
        private final SecretKeySpec key;
        private final byte[] prefix;
        private long counter;

        Direction(byte[] key, byte[] prefix) { this.key = new SecretKeySpec(key, "AES"); this.prefix = prefix.clone(); }

        synchronized byte[] seal(byte[] plain) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int at = 0; at < plain.length || at == 0; at += RECORD) {
                int n = Math.min(RECORD, plain.length - at);
                byte[] length = {(byte) n, (byte) (n >> 8)};
                out.write(length, 0, 2);
                byte[] sealed = run(Cipher.ENCRYPT_MODE, length, Arrays.copyOfRange(plain, at, at + n));
                out.write(sealed, 0, sealed.length);
                if (plain.length == 0) break;
            }
            return out.toByteArray();
        }

        synchronized byte[] open(InputStream in) throws IOException {
            byte[] length = exact(in, 2);
            int n = (length[0] & 0xff) | (length[1] & 0xff) << 8;
            if (n > RECORD) throw new LelinkFailure("frame_length");
            return run(Cipher.DECRYPT_MODE, length, exact(in, n + 16));
        }

        private byte[] run(int mode, byte[] aad, byte[] data) throws IOException {
            byte[] nonce = new byte[12];
            System.arraycopy(prefix, 0, nonce, 0, 4);
            for (int i = 0; i < 8; i++) nonce[4 + i] = (byte) (counter >>> (8 * i));
            counter++;
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(mode, key, new GCMParameterSpec(128, nonce));
                c.updateAAD(aad);
                return c.doFinal(data);
            } catch (GeneralSecurityException e) { throw new LelinkFailure("frame_authentication"); }
        }
    }
}
