/*
 * The paired controllers of the AirPlay receiver and its own Ed25519 identity, kept in one file:
 * an "identity" line with the key seed and the accessory identifier, then one "peer" line per
 * controller id with its long-term public key, all in hex. The file is created on first use and
 * rewritten whole through a temporary file on each save.
 */
package cn.selvilin.tv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.util.encoders.Hex;

final class AirPlayHapTrustStore {
    private final File file;
    private final Ed25519PrivateKeyParameters identity;
    private final String identifier;
    /** Controller id (hex) to its public key. */
    private final Map<String, byte[]> peers = new LinkedHashMap<>();

    AirPlayHapTrustStore(File file, SecureRandom random) throws IOException {
        this.file = file;
        Ed25519PrivateKeyParameters key = null;
        String id = null;
        if (file.exists()) {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
            try {
                for (String line : lines) {
                    String[] f = line.trim().split(" ");
                    if (f[0].equals("identity") && f.length == 3) { key = new Ed25519PrivateKeyParameters(Hex.decode(f[1]), 0); id = f[2]; }
                    else if (f[0].equals("peer") && f.length == 3) peers.put(f[1], Hex.decode(f[2]));
                }
            } catch (RuntimeException e) { throw new IOException("trust_store_corrupt", e); }
        }
        if (key == null) {
            key = new Ed25519PrivateKeyParameters(random);
            id = UUID.randomUUID().toString().toUpperCase();
            identity = key; identifier = id;
            write();
        } else { identity = key; identifier = id; }
    }

    Ed25519PrivateKeyParameters identity() { return identity; }

    String identifier() { return identifier; }

    /** A copy of the controller's pinned key, or null when it is not paired. */
    synchronized byte[] find(byte[] controllerId) throws IOException {
        byte[] key = peers.get(Hex.toHexString(controllerId));
        return key == null ? null : key.clone();
    }

    synchronized void save(byte[] controllerId, byte[] publicKey) throws IOException {
        peers.put(Hex.toHexString(controllerId), publicKey.clone());
        write();
    }

    private void write() throws IOException {
        StringBuilder out = new StringBuilder("identity ").append(Hex.toHexString(identity.getEncoded()))
                .append(' ').append(identifier).append('\n');
        for (Map.Entry<String, byte[]> e : peers.entrySet())
            out.append("peer ").append(e.getKey()).append(' ').append(Hex.toHexString(e.getValue())).append('\n');
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), out.toString().getBytes(StandardCharsets.US_ASCII));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
