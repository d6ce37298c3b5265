/*
 * Runs the server side of a two-round SRP-style pairing, then turns the shared secret into 32-byte
 * keys for specific purposes. Without a persistent helper, exchange() moves stage from 0 to 2 to 4
 * and keeps the salt, private and public values and verifier between its two calls. With a helper,
 * setup, verification and key derivation are handed to it instead. Once verified() holds,
 * channel(), events() and deriveMirrorOutputKey() all derive their keys through deriveSession().
 * Any IOException from the local exchange closes the object and wipes its secrets.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.function.Consumer;

final class AirPlayHapPairing implements AutoCloseable {
    /**
     * Fixed user name used both when computing the verifier and when checking the client proof.
     */
    private static final String USER = "Pair-Setup";
    private final AirPlayHapPersistent persistent;
    private final SecureRandom random;
    private byte[] salt;
    private byte[] privateB;
    private byte[] publicB;
    private byte[] key;
    private BigInteger verifier;
    /**
     * Local progress: 0 before round one, 2 after round one, 4 after an accepted proof; close()
     * resets it to 0.
     */
    private int stage;
    private boolean closed;

    AirPlayHapPairing(SecureRandom random) {
        this.persistent = null;
        this.random = random;
    }

    AirPlayHapPairing(SecureRandom random, AirPlayHapTrustStore trusted, AirPlayHapPersistent.Authorizer authorizer) {
        this.persistent = new AirPlayHapPersistent(random, trusted, authorizer);
        this.random = random;
    }

    byte[] verifyPersistent(byte[] body) throws IOException {
        // Fails with hap_persistent_disabled unless a trust store and authorizer were supplied at
        // construction.
        if (persistent == null) {
            throw new IOException("hap_persistent_disabled");
        }
        return persistent.verify(body);
    }

    boolean verified() {
        // Locally the handshake counts as verified only after round two succeeds and until
        // close(); with a helper, the helper's answer is used.
        return persistent != null ? persistent.verified() : !closed && stage == 4;
    }

    /**
     * Round one needs state 1 at stage 0 and answers state 2 with the salt and public value. Round
     * two needs state 3 at stage 2 and answers state 4 with the server proof. Any other pairing of
     * state and stage throws, and any IOException closes the instance, so a failed handshake
     * cannot be retried on it.
     */
    byte[] exchange(byte[] body) throws IOException {
        if (persistent != null) {
            return persistent.setup(body);
        }
        Map<Integer, byte[]> input = null;
        try {
            if (closed) {
                throw new IOException("hap_closed");
            }
            input = AirPlayHapTlv.parse(body);
            int state = AirPlayHapTlv.require(input, 6, 1)[0] & 0xff;
            if (stage == 0 && state == 1) {
                if (AirPlayHapTlv.require(input, 0, 1)[0] != 0) {
                    throw new IOException("hap_method");
                }
                byte[] flags = input.get(19);
                if (flags != null) {
                    long mask = 0;
                    // Flags must be one to four bytes, read little-endian, and equal 0x10: {0x10}
                    // passes, while {0x00, 0x10} gives 0x1000 and is rejected.
                    if (flags.length < 1 || flags.length > 4) {
                        throw new IOException("hap_flags");
                    }
                    for (int index = 0; index < flags.length; index++) {
                        mask |= ((long) flags[index] & 0xff) << (index * 8);
                    }
                    if (mask != 0x10) {
                        throw new IOException("hap_flags");
                    }
                }
                salt = new byte[16];
                privateB = new byte[32];
                random.nextBytes(salt);
                do {
                    random.nextBytes(privateB);
                } while (AirPlayHapCrypto.number(privateB).signum() == 0);
                verifier = AirPlayHapCrypto.verifier(USER, "3939", salt);
                BigInteger public_ = AirPlayHapCrypto.publicB(verifier, AirPlayHapCrypto.number(privateB));
                if (public_.signum() == 0) {
                    throw new IOException("hap_public_key");
                }
                publicB = AirPlayHapCrypto.pad(public_);
                stage = 2;
                // Flags are echoed only when the client sent them; since any value sent must equal
                // 0x10, the echo is always 0x10.
                if (flags == null) {
                    return AirPlayHapTlv.encode(
                            6, new byte[]{2},
                            2, salt,
                            3, publicB
                    );
                }
                return AirPlayHapTlv.encode(
                        6, new byte[]{2},
                        2, salt,
                        3, publicB,
                        19, new byte[]{0x10}
                );
            }
            // A second state 1 after round one also ends here and closes the instance.
            if (stage != 2 || state != 3) {
                throw new IOException("hap_stage");
            }
            byte[] publicA = AirPlayHapTlv.require(input, 3, 384);
            byte[] proof = AirPlayHapTlv.require(input, 4, 64);
            BigInteger A = AirPlayHapCrypto.number(publicA);
            BigInteger B = AirPlayHapCrypto.number(publicB);
            BigInteger secret = AirPlayHapCrypto.serverSecret(A, B, verifier, AirPlayHapCrypto.number(privateB));
            key = AirPlayHapCrypto.sessionKey(secret);
            byte[] expected = AirPlayHapCrypto.clientProof(USER, salt, A, B, key);
            // The expected proof is compared with MessageDigest.isEqual and wiped before the
            // result is acted on.
            boolean direct = MessageDigest.isEqual(expected, proof);
            AirPlayHapCrypto.wipe(expected);
            if (!direct) {
                throw new IOException("hap_proof_rejected");
            }
            // The SRP inputs are cleared only after the server proof is built, while key is kept
            // for channel(), events() and the media key.
            byte[] hamk = AirPlayHapCrypto.serverProof(A, proof, key);
            try {
                stage = 4;
                clearSrp();
                return AirPlayHapTlv.encode(6, new byte[]{4}, 4, hamk);
            } finally {
                AirPlayHapCrypto.wipe(hamk);
            }
        } catch (IOException error) {
            close();
            throw error;
        } finally {
            // Parsed request values, including the client proof, are wiped on every exit, whether
            // it succeeds or fails.
            if (input != null) AirPlayHapTlv.wipe(input);
        }
    }

    AirPlayHapChannel channel(InputStream input, OutputStream output) throws IOException {
        if (!verified() || persistent == null && key == null) throw new IOException("hap_channel_state");
        // Write and read keys share a salt and differ only in the info label; the finally block
        // wipes both buffers whether the channel is built or a derivation throws.
        byte[] write = deriveSession(AirPlayHapCrypto.ascii("Control-Salt"),
                AirPlayHapCrypto.ascii("Control-Write-Encryption-Key"), 32);
        byte[] read = null;
        try {
            read = deriveSession(AirPlayHapCrypto.ascii("Control-Salt"),
                    AirPlayHapCrypto.ascii("Control-Read-Encryption-Key"), 32);
            return new AirPlayHapChannel(input, output, write, read);
        } finally {
            AirPlayHapCrypto.wipe(write);
            AirPlayHapCrypto.wipe(read);
        }
    }

    AirPlayHapEvents events(AirPlayHapEvents.Wire wire, Consumer<String> detach) throws IOException {
        if (!verified() || persistent == null && key == null) throw new IOException("hap_event_state");
        byte[] initiator = deriveSession(AirPlayHapCrypto.ascii("Events-Salt"),
                AirPlayHapCrypto.ascii("Events-Read-Encryption-Key"), 32);
        byte[] responder = null;
        try {
            responder = deriveSession(AirPlayHapCrypto.ascii("Events-Salt"),
                    AirPlayHapCrypto.ascii("Events-Write-Encryption-Key"), 32);
            return new AirPlayHapEvents(initiator, responder, wire, detach);
        } finally {
            AirPlayHapCrypto.wipe(initiator);
            AirPlayHapCrypto.wipe(responder);
        }
    }

    byte[] deriveMirrorOutputKey(long contextId) throws IOException {
        if (!verified() || persistent == null && key == null) throw new IOException("hap_media_key_state");
        // The context id is appended as an unsigned decimal, so -1 gives the salt
        // DataStream-Salt18446744073709551615.
        String salt = "DataStream-Salt" + Long.toUnsignedString(contextId);
        return deriveSession(AirPlayHapCrypto.ascii(salt),
                AirPlayHapCrypto.ascii("DataStream-Output-Encryption-Key"), 32);
    }

    /**
     * Locally this is HKDF over the session key, which must be non-null; the public callers check
     * for that first.
     */
    byte[] deriveSession(byte[] salt, byte[] info, int length) throws IOException {
        return persistent == null
                ? AirPlayHapCrypto.hkdf(key, salt, info, length)
                : persistent.deriveKey(salt, info, length);
    }

    /**
     * Byte arrays are zero-filled before they are dropped; the BigInteger verifier is immutable
     * and can only be dropped.
     */
    private void clearSrp() {
        AirPlayHapCrypto.wipe(salt);
        salt = null;
        AirPlayHapCrypto.wipe(privateB);
        privateB = null;
        AirPlayHapCrypto.wipe(publicB);
        publicB = null;
        verifier = null;
    }

    @Override
    public void close() {
        if (persistent != null) {
            persistent.close();
        }
        clearSrp();
        AirPlayHapCrypto.wipe(key);
        key = null;
        stage = 0;
        closed = true;
    }
}
