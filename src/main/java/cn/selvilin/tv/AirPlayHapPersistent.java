/*
 * Runs the accessory side of a one-time HAP pairing over the AirPlay control connection: an
 * SRP-based pair-setup that checks a short numeric code and pins the controller's Ed25519 key,
 * then an X25519 pair-verify that checks the controller against that pinned key. setup and verify
 * are driven one request at a time, and each call advances a stage counter that the next message
 * must match. Any failure closes the object for good and wipes its secrets. Once verify finishes,
 * the shared X25519 secret stays on as the root for deriveKey, while every other secret is wiped
 * as soon as its step is done.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * One explicit HAP pair-setup followed by pair-verify on the AirPlay control connection.
 */
final class AirPlayHapPersistent implements AutoCloseable {
    /**
     * Called once, on the first setup message, to obtain the ticket that holds the pairing code.
     */
    interface Authorizer {
        Ticket begin() throws IOException;
    }
    /**
     * Lifecycle as used here: the code is read once at setup state 1, live() is checked before
     * every later setup step, and claim() must succeed before the peer is saved. complete() then
     * close() run on success, and close() alone runs through this object's close() on failure.
     */
    interface Ticket extends AutoCloseable { char[] code() throws IOException; boolean live(); boolean claim(); default void complete() {} @Override void close(); }
    /**
     * 90 seconds, counted from construction, and it covers both setup and verify together.
     */
    private static final long SETUP_TIMEOUT_NANOS = 90_000_000_000L;
    private final SecureRandom random;
    private final AirPlayHapTrustStore trust;
    private final Authorizer authorizer;
    private final LongSupplier clock;
    /**
     * Timestamp from the same clock, taken at construction; live() compares against it.
     */
    private final long born;
    private Ticket ticket;
    /**
     * Each counter holds the state number of the last reply sent (setup 0, 2, 4, 6; verify 0, 2,
     * 4), so the next request must carry that value plus one.
     */
    private int setupStage, verifyStage;
    private boolean closed;
    /**
     * The SRP values (salt, privateB, publicB, verifier) live only between setup states 1 and 3,
     * setupKey between 3 and 5, and verifyKey, clientX and serverX only inside verify; shared,
     * peerId and peerPublic outlive verify.
     */
    private byte[] salt, privateB, publicB, setupKey, clientX, serverX, shared, verifyKey, peerId, peerPublic;
    private BigInteger verifier;
    AirPlayHapPersistent(SecureRandom random, AirPlayHapTrustStore trust, Authorizer authorizer) {
        this(random, trust, authorizer, System::nanoTime);
    }
    /** Takes the clock used for the cumulative setup deadline. */
    AirPlayHapPersistent(SecureRandom random, AirPlayHapTrustStore trust, Authorizer authorizer, LongSupplier clock) {
        this.random = Objects.requireNonNull(random);
        this.trust = Objects.requireNonNull(trust);
        this.authorizer = Objects.requireNonNull(authorizer);
        this.clock = Objects.requireNonNull(clock);
        this.born = clock.getAsLong();
    }
    /**
     * Gate at the top of every step; once verifyStage reaches 4 the deadline no longer applies,
     * but a closed object always fails.
     */
    private void live() throws IOException {
        if (closed) throw new IOException("hap_persistent_closed");
        if (verifyStage != 4 && clock.getAsLong() - born > SETUP_TIMEOUT_NANOS) throw new IOException("hap_persistent_timeout");
    }
    /**
     * The store is read again on every call, so a peer removed from it or re-pinned with a
     * different key stops counting as verified; a store read error closes the object.
     */
    boolean verified() {
        if (closed || verifyStage != 4 || shared == null) return false;
        byte[] pinned = null;
        boolean match;
        try {
            pinned = trust.find(peerId);
            match = pinned != null && MessageDigest.isEqual(pinned, peerPublic);
        } catch (IOException clean) {
            close();
            return false;
        } finally {
            AirPlayHapCrypto.wipe(pinned);
        }
        return match;
    }
    /**
     * Handles one pair-setup request and returns the encoded reply. The message's state field (TLV
     * type 6) must match setupStage: state 1 at stage 0, 3 at stage 2, 5 at stage 4.
     */
    byte[] setup(byte[] body) throws IOException {
        Map<Integer, byte[]> tlv = null;
        byte[] expected = null;
        try {
            live();
            // Setup is refused once verify has begun, so a session cannot be re-paired midway.
            if (verifyStage != 0) throw new IOException("hap_persistent_repair");
            tlv = AirPlayHapTlv.parse(body);
            int state = AirPlayHapTlv.require(tlv, 6, 1)[0] & 0xff;
            // State 1: only method 0 is accepted, and any flags must be 1, 2, 4 or 8 zero bytes.
            // The code must be 4 to 16 ASCII digits; it is turned into an SRP verifier with a
            // fresh 16-byte salt and then wiped. privateB is redrawn until it is nonzero.
            if (setupStage == 0 && state == 1) { only(tlv, 0, 6, 0x13); if (AirPlayHapTlv.require(tlv, 0, 1)[0] != 0) throw new IOException("hap_method"); byte[] flags = tlv.get(0x13); if (flags != null) { if (flags.length != 1 && flags.length != 2 && flags.length != 4 && flags.length != 8) throw new IOException("hap_flags"); for (byte b : flags) if (b != 0) throw new IOException("hap_nontransient_flags"); } ticket = authorizer.begin(); if (ticket == null || !ticket.live()) throw new IOException("hap_challenge_unavailable"); char[] code = ticket.code(); try { if (code == null || code.length < 4 || code.length > 16) throw new IOException("hap_challenge_shape"); for (char c : code) if (c < '0' || c > '9') throw new IOException("hap_challenge_shape"); salt = new byte[16]; privateB = new byte[32]; random.nextBytes(salt); do random.nextBytes(privateB); while (AirPlayHapCrypto.number(privateB).signum() == 0); verifier = AirPlayHapCrypto.verifier(code, salt); } finally { if (code != null) Arrays.fill(code, '\0'); }
                // publicB is kept for state 3, where it goes into the server secret and the client
                // proof.
                byte[] B = AirPlayHapCrypto.pad(AirPlayHapCrypto.publicB(verifier, AirPlayHapCrypto.number(privateB)));
                publicB = B;
                setupStage = 2;
                return AirPlayHapTlv.encode(6, new byte[]{2}, 2, salt, 3, B);
            }
            // Every step after the first needs the ticket to be live, which also rejects state 3
            // or 5 arriving before state 1.
            if (ticket == null || !ticket.live()) throw new IOException("hap_challenge_expired");
            if (setupStage == 2 && state == 3) {
                only(tlv, 6, 3, 4);
                // The client's public value must be 384 bytes and its proof 64 bytes.
                byte[] A = AirPlayHapTlv.require(tlv, 3, 384);
                byte[] proof = AirPlayHapTlv.require(tlv, 4, 64);
                BigInteger client = AirPlayHapCrypto.number(A);
                BigInteger server = AirPlayHapCrypto.number(publicB);
                // The session key is derived from A, B, the verifier and privateB; a wrong code
                // yields a mismatched proof and the compare below fails.
                setupKey = AirPlayHapCrypto.sessionKey(AirPlayHapCrypto.serverSecret(client, server, verifier, AirPlayHapCrypto.number(privateB)));
                expected = AirPlayHapCrypto.clientProof("Pair-Setup", salt, client, server, setupKey);
                if (!MessageDigest.isEqual(expected, proof)) throw new IOException("hap_proof_rejected");
                AirPlayHapCrypto.wipe(expected); expected = AirPlayHapCrypto.serverProof(client, proof, setupKey);
                // The SRP inputs are wiped here because state 5 only needs setupKey.
                setupStage = 4; clearSrp(); return AirPlayHapTlv.encode(6, new byte[]{4}, 4, expected);
            }
            if (setupStage != 4 || state != 5) throw new IOException("hap_stage");
            only(tlv, 6, 5);
            // State 5 carries only the sealed payload, 16 to 2048 bytes.
            byte[] sealed = bounded(tlv, 5, 16, 2048);
            byte[] key = derive(setupKey, "Pair-Setup-Encrypt"), decrypted = null;
            byte[] result;
            // The nonce is four zero bytes followed by the eight ASCII bytes of the tag, under a
            // key derived from setupKey.
            try { decrypted = AirPlayHapCrypto.aead(false, key, nonce("PS-Msg05"), new byte[0], sealed);
            Map<Integer, byte[]> inner = AirPlayHapTlv.parse(decrypted);
            try { only(inner, 1, 3, 10);
                byte[] remoteId = bounded(inner, 1, 1, 128), remoteKey = AirPlayHapTlv.require(inner, 3, 32), remoteSig = AirPlayHapTlv.require(inner, 10, 64);
                // The controller signs a derived key, its identifier and its 32-byte public key
                // joined in that order.
                byte[] proofKey = derive(setupKey, "Pair-Setup-Controller-Sign"), signed = join(proofKey, remoteId, remoteKey);
                try { verifySignature(remoteKey, signed, remoteSig); } finally { AirPlayHapCrypto.wipe(proofKey); AirPlayHapCrypto.wipe(signed); }
                // The ticket is claimed only after the signature checks out, and before anything
                // is written to the trust store.
                if (!ticket.claim()) throw new IOException("hap_challenge_expired");
                // From here the controller's key is pinned, and verify and verified() compare
                // against it.
                trust.save(remoteId, remoteKey);
                byte[] accessoryId = AirPlayHapCrypto.ascii(trust.identifier()), accessoryKey = trust.identity().generatePublicKey().getEncoded(), accessoryProof = derive(setupKey, "Pair-Setup-Accessory-Sign"), accessorySigned = join(accessoryProof, accessoryId, accessoryKey);
                byte[] accessorySig = null, responseInner = null, response = null;
                try { accessorySig = sign(trust.identity(), accessorySigned); responseInner = AirPlayHapTlv.encode(1, accessoryId, 3, accessoryKey, 10, accessorySig);
                // Setup ends: the ticket is completed and released and setupKey is wiped, so only
                // verify can follow.
                response = AirPlayHapCrypto.aead(true, key, nonce("PS-Msg06"), new byte[0], responseInner); setupStage = 6; ticket.complete(); ticket.close(); ticket = null; AirPlayHapCrypto.wipe(setupKey); setupKey = null; result = AirPlayHapTlv.encode(6, new byte[]{6}, 5, response);
                } finally { AirPlayHapCrypto.wipe(accessoryProof); AirPlayHapCrypto.wipe(accessorySigned); AirPlayHapCrypto.wipe(accessorySig); AirPlayHapCrypto.wipe(responseInner); AirPlayHapCrypto.wipe(response); }
                return result;
            } finally { AirPlayHapTlv.wipe(inner); } } finally { AirPlayHapCrypto.wipe(key); AirPlayHapCrypto.wipe(decrypted); }
        } catch (IOException | RuntimeException error) { close(); if (error instanceof IOException) throw (IOException) error; throw new IOException("hap_persistent_rejected"); }
        finally { AirPlayHapCrypto.wipe(expected); if (tlv != null) AirPlayHapTlv.wipe(tlv); }
    }
    /**
     * Handles one pair-verify request. It is allowed with no setup at all (a peer pinned earlier)
     * or after a finished setup, but not during one.
     */
    byte[] verify(byte[] body) throws IOException {
        Map<Integer, byte[]> tlv = null;
        try {
            live();
            if (setupStage != 0 && setupStage != 6) throw new IOException("hap_setup_incomplete");
            tlv = AirPlayHapTlv.parse(body);
            int state = AirPlayHapTlv.require(tlv, 6, 1)[0] & 0xff;
            // State 1: a fresh ephemeral X25519 key is made on each run, and the client's 32-byte
            // key is copied because the parsed TLV is wiped afterwards.
            if (verifyStage == 0 && state == 1) { only(tlv, 6, 3); clientX = AirPlayHapTlv.require(tlv, 3, 32).clone(); X25519PrivateKeyParameters key = new X25519PrivateKeyParameters(random); serverX = key.generatePublicKey().getEncoded(); shared = new byte[32];
                try { key.generateSecret(new X25519PublicKeyParameters(clientX, 0), shared, 0); } catch (IllegalStateException weak) { throw new IOException("hap_weak_key"); }
                // A failed agreement or an all-zero shared secret is rejected as hap_weak_key
                // before any key is derived from it.
                int any = 0; for (byte b : shared) any |= b; if (any == 0) throw new IOException("hap_weak_key");
                // The accessory signs its own X, its identifier and the client's X, in that order;
                // the signature and identifier go back encrypted under verifyKey.
                verifyKey = derive(shared, "Pair-Verify-Encrypt"); byte[] local = AirPlayHapCrypto.ascii(trust.identifier()), transcript = join(serverX, local, clientX); byte[] signature = null, inner = null, encrypted = null;
                byte[] response;
                try { signature = sign(trust.identity(), transcript); inner = AirPlayHapTlv.encode(1, local, 10, signature);
                encrypted = AirPlayHapCrypto.aead(true, verifyKey, nonce("PV-Msg02"), new byte[0], inner);
                verifyStage = 2; response = AirPlayHapTlv.encode(6, new byte[]{2}, 3, serverX, 5, encrypted); } finally { AirPlayHapCrypto.wipe(transcript); AirPlayHapCrypto.wipe(signature); AirPlayHapCrypto.wipe(encrypted); AirPlayHapCrypto.wipe(inner); } return response; }
            // State 3 is accepted only after this object sent state 2.
            if (verifyStage != 2 || state != 3) throw new IOException("hap_verify_stage");
            only(tlv, 6, 5); byte[] sealed = bounded(tlv, 5, 16, 2048), decrypted = null;
            byte[] result;
            try { decrypted = AirPlayHapCrypto.aead(false, verifyKey, nonce("PV-Msg03"), new byte[0], sealed); Map<Integer, byte[]> inner = AirPlayHapTlv.parse(decrypted);
                // The identifier must already be pinned; unknown controllers fail here rather than
                // at the signature check.
                try { only(inner, 1, 10); byte[] remoteId = bounded(inner, 1, 1, 128), remoteSig = AirPlayHapTlv.require(inner, 10, 64), pinned = trust.find(remoteId);
                if (pinned == null) throw new IOException("hap_unknown_peer");
                // The controller's transcript mirrors the accessory's: client X, its identifier,
                // then server X.
                byte[] signed = join(clientX, remoteId, serverX);
                // On success the peer identity is recorded for verified(), and the per-run values
                // are wiped; shared is kept for deriveKey.
                try { verifySignature(pinned, signed, remoteSig); peerId = remoteId.clone(); peerPublic = pinned.clone(); verifyStage = 4; AirPlayHapCrypto.wipe(verifyKey); verifyKey = null; AirPlayHapCrypto.wipe(clientX); clientX = null; AirPlayHapCrypto.wipe(serverX); serverX = null; result = AirPlayHapTlv.encode(6, new byte[]{4}); } finally { AirPlayHapCrypto.wipe(pinned); AirPlayHapCrypto.wipe(signed); } return result;
                } finally { AirPlayHapTlv.wipe(inner); } } finally { AirPlayHapCrypto.wipe(decrypted); }
        } catch (IOException | RuntimeException error) { close(); if (error instanceof IOException) throw (IOException) error; throw new IOException("hap_verify_rejected"); }
        finally { if (tlv != null) AirPlayHapTlv.wipe(tlv); }
    }
    /**
     * Each call re-runs verified(), so keys stop being handed out once the peer is no longer
     * pinned or the object is closed.
     */
    byte[] deriveKey(byte[] salt, byte[] info, int length) throws IOException {
        if (!verified()) throw new IOException("hap_verify_required");
        return AirPlayHapCrypto.hkdf(shared, salt, info, length);
    }
    /**
     * HKDF giving 32 bytes, with salt and info formed from the prefix; for example
     * "Pair-Verify-Encrypt" becomes salt "Pair-Verify-Encrypt-Salt" and info
     * "Pair-Verify-Encrypt-Info".
     */
    private static byte[] derive(byte[] secret, String prefix) throws IOException { return AirPlayHapCrypto.hkdf(secret, AirPlayHapCrypto.ascii(prefix + "-Salt"), AirPlayHapCrypto.ascii(prefix + "-Info"), 32); }
    private static byte[] nonce(String tag) { byte[] value = new byte[12], ascii = AirPlayHapCrypto.ascii(tag); System.arraycopy(ascii, 0, value, 4, 8); return value; }
    /**
     * Returns the field itself, not a copy; a missing field fails the same way as a wrong length.
     */
    private static byte[] bounded(Map<Integer, byte[]> tlv, int type, int min, int max) throws IOException { byte[] value = tlv.get(type); if (value == null || value.length < min || value.length > max) throw new IOException("hap_tlv_field"); return value; }
    /**
     * Rejects any TLV type outside the allowed set; it does not require the allowed types to be
     * present.
     */
    private static void only(Map<Integer, byte[]> tlv, int... allowed) throws IOException { for (Integer key : tlv.keySet()) { boolean known = false; for (int type : allowed) known |= type == key; if (!known) throw new IOException("hap_tlv_unsupported"); } }
    /**
     * Concatenates in argument order; for example 32 + 5 + 32 bytes gives a 69-byte array.
     */
    private static byte[] join(byte[]... parts) { int length = 0; for (byte[] part : parts) length += part.length; byte[] all = new byte[length]; int at = 0; for (byte[] part : parts) { System.arraycopy(part, 0, all, at, part.length); at += part.length; } return all; }
    private static byte[] sign(Ed25519PrivateKeyParameters key, byte[] message) { Ed25519Signer signer = new Ed25519Signer(); signer.init(true, key); signer.update(message, 0, message.length); return signer.generateSignature(); }
    /**
     * Throws IOException when the signature does not verify, so callers can rely on the exception
     * alone.
     */
    private static void verifySignature(byte[] public32, byte[] message, byte[] signature) throws IOException { Ed25519Signer signer = new Ed25519Signer(); signer.init(false, new Ed25519PublicKeyParameters(public32, 0)); signer.update(message, 0, message.length); if (!signer.verifySignature(signature)) throw new IOException("hap_signature_rejected"); }
    /**
     * verifier is a BigInteger and cannot be wiped, so only its reference is dropped.
     */
    private void clearSrp() { AirPlayHapCrypto.wipe(salt); salt = null; AirPlayHapCrypto.wipe(privateB); privateB = null; AirPlayHapCrypto.wipe(publicB); publicB = null; verifier = null; }
    /**
     * Marks the object closed so every later step fails in live(), releases any ticket, and wipes
     * and nulls every secret and peer value.
     */
    @Override public void close() { closed = true; if (ticket != null) { ticket.close(); ticket = null; } clearSrp(); AirPlayHapCrypto.wipe(setupKey); setupKey = null; AirPlayHapCrypto.wipe(verifyKey); verifyKey = null; AirPlayHapCrypto.wipe(shared); shared = null; AirPlayHapCrypto.wipe(clientX); clientX = null; AirPlayHapCrypto.wipe(serverX); serverX = null; AirPlayHapCrypto.wipe(peerId); peerId = null; AirPlayHapCrypto.wipe(peerPublic); peerPublic = null; }
}
