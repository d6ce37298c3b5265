/*
 * Runs the receiver side of a pairing handshake. An optional setup call pins the client's Ed25519
 * key. A first verify message carries the client's X25519 and Ed25519 keys and gets back a fresh
 * X25519 key plus an encrypted Ed25519 signature. A second message must carry the client's
 * encrypted signature over both X25519 keys. The X25519 shared secret keys the AES-CTR cipher of
 * both stages and feeds deriveMaster, which works only after the second stage succeeds. Every
 * state-changing method is synchronized, each verify failure wipes the handshake state, and after
 * close every guarded call throws.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

final class AirPlayPairing implements AutoCloseable {
    private final SecureRandom random;
    private final Ed25519PrivateKeyParameters identity;
    /**
     * X25519 shared secret; it survives a successful verify because deriveMaster needs it, and
     * clearVerification zeroes it.
     */
    private byte[] shared;
    private byte[] clientX;
    private byte[] clientEd;
    private byte[] serverX;
    private byte[] setupEd;
    private boolean verified;
    private boolean closed;

    AirPlayPairing(SecureRandom random, Ed25519PrivateKeyParameters identity) {
        this.random = random;
        this.identity = identity;
    }

    static Ed25519PrivateKeyParameters newIdentity(SecureRandom random) {
        return new Ed25519PrivateKeyParameters(random);
    }

    byte[] publicKey() { return identity.generatePublicKey().getEncoded(); }

    /**
     * Any setup restarts pairing: old verification and the pinned key are wiped before the length
     * check, so a wrong-length key leaves nothing pinned.
     */
    synchronized byte[] setup(byte[] ed) throws IOException {
        requireOpen(); clearVerification(); wipe(setupEd);
        setupEd = null;
        if (ed == null || ed.length != 32) throw new IOException("pair_setup_shape");
        setupEd = Arrays.copyOf(ed, ed.length);
        return publicKey();
    }

    synchronized boolean verified() { return verified; }

    synchronized byte[] verify(byte[] data) throws Exception {
        requireOpen();
        // Both stages use 68 bytes: byte 0 picks the stage (1 starts, 0 finishes) and bytes 1 to 3
        // must be zero; the start stage holds the client X25519 key in bytes 4 to 35 and its
        // Ed25519 key in 36 to 67, the finish stage holds a 64-byte encrypted signature in bytes 4
        // to 67.
        if (data == null || data.length != 68 || data[1] != 0 || data[2] != 0 || data[3] != 0) {
            clearVerification();
            throw new IOException("pair_shape");
        }
        if (data[0] == 1) {
            clearVerification();
            // Constant-time match against the key pinned by setup; without a setup call any client
            // Ed25519 key passes.
            if (setupEd != null && !MessageDigest.isEqual(
                setupEd, Arrays.copyOfRange(data, 36, 68)
            )) throw new IOException("pair_setup_identity");
            try {
                clientX = Arrays.copyOfRange(data, 4, 36);
                clientEd = Arrays.copyOfRange(data, 36, 68);
                X25519PrivateKeyParameters key = new X25519PrivateKeyParameters(random);
                serverX = key.generatePublicKey().getEncoded();
                shared = new byte[32];
                key.generateSecret(new X25519PublicKeyParameters(clientX, 0), shared, 0);
                // ORs all bytes together so an all-zero shared secret is refused.
                int reduced = 0; for (byte item : shared) reduced |= item;
                if (reduced == 0) throw new IOException("pair_weak_key");
                Ed25519Signer signer = new Ed25519Signer();
                signer.init(true, identity);
                // The server signs its own X25519 key followed by the client's; the reply is 96
                // bytes: that key, then the 64-byte encrypted signature.
                byte[] material = join(serverX, clientX);
                signer.update(material, 0, material.length);
                byte[] signature = signer.generateSignature();
                byte[] encrypted = cipher().doFinal(signature);
                Arrays.fill(material, (byte) 0);
                return join(serverX, encrypted);
            } catch (Exception error) {
                clearVerification(); throw error;
            }
        }
        // A finish needs keys left by a start; a repeated finish after success fails here because
        // success nulls serverX and clientEd.
        if (data[0] != 0 || shared == null || serverX == null || clientEd == null) {
            clearVerification();
            throw new IOException("pair_stage");
        }
        try {
            // A fresh cipher restarts the same CTR keystream, so the 64 bytes used for the
            // server's signature are skipped first; in CTR mode encrypting also decrypts.
            Cipher cipher = cipher(); cipher.update(new byte[64]);
            byte[] signature = cipher.doFinal(data, 4, 64);
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(false, new Ed25519PublicKeyParameters(clientEd, 0));
            // The client signs the keys in the opposite order to the server: its own X25519 key
            // first.
            byte[] material = join(clientX, serverX);
            signer.update(material, 0, material.length);
            boolean ok = signer.verifySignature(signature);
            Arrays.fill(signature, (byte) 0); Arrays.fill(material, (byte) 0);
            if (!ok) throw new IOException("pair_signature");
            // Public keys are dropped after success but shared stays for deriveMaster; the empty
            // array is the finish reply.
            wipe(clientX); clientX = null; wipe(clientEd); clientEd = null;
            wipe(serverX); serverX = null; verified = true;
            return new byte[0];
        } catch (Exception error) {
            clearVerification(); throw error;
        }
    }

    /**
     * Hashes the 16-byte key and then the shared secret with SHA-512 and keeps the first 16 bytes;
     * the input copy and full digest are zeroed on every path.
     */
    synchronized byte[] deriveMaster(byte[] key) throws IOException {
        requireOpen();
        if (!verified || shared == null) throw new IOException("pair_unverified");
        if (key == null || key.length != 16) throw new IOException("sap_key_shape");
        byte[] clientCopy = key.clone();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(clientCopy); digest.update(shared);
            byte[] full = digest.digest(); byte[] master = Arrays.copyOf(full, 16);
            Arrays.fill(full, (byte) 0);
            return master;
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("sha512_unavailable", error);
        } finally {
            wipe(clientCopy);
        }
    }

    private void requireOpen() throws IOException { if (closed) throw new IOException("pair_closed"); }
    private static void wipe(byte[] data) { if (data != null) Arrays.fill(data, (byte) 0); }
    private void clearVerification() {
        verified = false; wipe(shared); shared = null; wipe(clientX); clientX = null;
        wipe(clientEd); clientEd = null; wipe(serverX); serverX = null;
    }
    @Override public synchronized void close() { clearVerification(); wipe(setupEd); setupEd = null; closed = true; }
    private Cipher cipher() throws Exception {
        // Key and IV are each the first 16 bytes of SHA-512 over an ASCII label then the secret,
        // so both stages rebuild identical ciphers.
        byte[] key = digest("Pair-Verify-AES-Key", shared), iv = digest("Pair-Verify-AES-IV", shared);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
    private static byte[] digest(String label, byte[] secret) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.update(label.getBytes(StandardCharsets.US_ASCII)); digest.update(secret);
        return Arrays.copyOf(digest.digest(), 16);
    }
    private static byte[] join(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length); return out;
    }
}
