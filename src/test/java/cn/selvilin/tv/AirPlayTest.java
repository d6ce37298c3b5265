package cn.selvilin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** A sender on this machine speaking AirPlay's pairing through the project's own classes. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {
    private final ExecutorService client = Executors.newCachedThreadPool();
    private MainActivity activity;
    private ReceiverCore core;

    @After public void reset() throws Exception {
        Hosted.stopCore();
        client.shutdownNow();
    }

    private <T> T await(Callable<T> call) throws Exception { return Hosted.await(client, call); }

    /** The Wi-Fi network that Robolectric reports carries this machine's LAN address. */
    private static InterfaceAddress lanAddress(Context context) throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp() || nif.isLoopback()) continue;
            for (InterfaceAddress a : nif.getInterfaceAddresses()) {
                if (!(a.getAddress() instanceof Inet4Address) || a.getAddress().isLinkLocalAddress()) continue;
                ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
                Network network = cm.getActiveNetwork();
                NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
                shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                shadowOf(cm).setNetworkCapabilities(network, wifi);
                LinkProperties link = new LinkProperties();
                link.setInterfaceName(nif.getName());
                link.addLinkAddress(new LinkAddress(a.getAddress(), a.getNetworkPrefixLength()));
                shadowOf(cm).setLinkProperties(network, link);
                return a;
            }
        }
        throw new AssertionError("no LAN address on this machine");
    }

    /** One RTSP connection to the AirPlay endpoint, plain until pair-verify switches it to the HAP channel. */
    private static final class Sender implements AutoCloseable {
        final Socket socket;
        InputStream in;
        OutputStream out;
        int cseq;

        Sender(InetAddress address, int port) throws Exception {
            socket = new Socket(address, port);
            socket.setSoTimeout(20_000);
            in = socket.getInputStream(); out = socket.getOutputStream();
        }

        /** The status and body of the answer, or status 0 when the TV hangs up. */
        Object[] ask(String method, String path, byte[] body) throws Exception {
            out.write((method + " " + path + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(body); out.flush();
            String status = line();
            if (status == null) return new Object[] {0, new byte[0]};
            int length = 0;
            for (String h; !(h = line()).isEmpty(); )
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            return new Object[] {Integer.parseInt(status.split(" ")[1]), in.readNBytes(length)};
        }

        private String line() throws Exception {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n'; ) { if (c < 0) return null; if (c != '\r') b.write(c); }
            return b.toString(StandardCharsets.US_ASCII.name());
        }

        byte[] step(String path, byte[] body) throws Exception {
            Object[] answer = ask("POST", path, body);
            assertEquals(path, 200, answer[0]);
            return (byte[]) answer[1];
        }

        /** Pair-setup's SRP rounds with a PIN; the session key, or null when the TV refuses it. */
        byte[] srp(String pin) throws Exception {
            Map<Integer, byte[]> m2 = AirPlayHapTlv.parse(step("/pair-setup", AirPlayHapTlv.encode(0, new byte[] {0}, 6, new byte[] {1})));
            byte[] salt = m2.get(2);
            BigInteger b = AirPlayHapCrypto.number(m2.get(3)), a = new BigInteger(256, new SecureRandom());
            BigInteger A = AirPlayHapCrypto.G.modPow(a, AirPlayHapCrypto.N), u = AirPlayHapCrypto.scrambling(A, b);
            BigInteger x = AirPlayHapCrypto.number(AirPlayHapCrypto.hash(salt, AirPlayHapCrypto.hash(AirPlayHapCrypto.ascii("Pair-Setup:" + pin))));
            BigInteger base = b.subtract(AirPlayHapCrypto.multiplier().multiply(AirPlayHapCrypto.G.modPow(x, AirPlayHapCrypto.N))).mod(AirPlayHapCrypto.N);
            byte[] key = AirPlayHapCrypto.sessionKey(base.modPow(a.add(u.multiply(x)), AirPlayHapCrypto.N));
            Object[] m4 = ask("POST", "/pair-setup", AirPlayHapTlv.encode(6, new byte[] {3}, 3, AirPlayHapCrypto.pad(A),
                    4, AirPlayHapCrypto.clientProof("Pair-Setup", salt, A, b, key)));
            return (int) m4[0] == 200 ? key : null;
        }

        @Override public void close() throws Exception { socket.close(); }
    }

    private static byte[] derive(byte[] secret, String prefix) throws Exception {
        return AirPlayHapCrypto.hkdf(secret, AirPlayHapCrypto.ascii(prefix + "-Salt"), AirPlayHapCrypto.ascii(prefix + "-Info"), 32);
    }

    private static byte[] nonce(String tag) {
        byte[] value = new byte[12];
        System.arraycopy(AirPlayHapCrypto.ascii(tag), 0, value, 4, 8);
        return value;
    }

    /** Asks for a PIN and reads it off the TV's PIN page. */
    private String shownPin(Sender sender) throws Exception {
        assertEquals(200, sender.ask("POST", "/pair-pin-start", new byte[0])[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("airplay_pin", Hosted.page(activity));
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < 4; i++)
            pin.append(((TextView) activity.getWindow().getDecorView().findViewWithTag("airplay.pin.secret." + i)).getText());
        return pin.toString();
    }

    @Test
    public void aSenderPairsWithTheShownPinVerifiesAndIsLockedOutByWrongOnes() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        InterfaceAddress lan = lanAddress(activity);
        core = ReceiverCoreHolder.get(activity);
        core.start();
        AirPlayProbeServer endpoint = await(() -> { while (core.airPlayProbe == null) Thread.sleep(10); return core.airPlayProbe; });
        assertTrue(endpoint.lanMode());
        // Advertised: the RAOP locator follows once the _airplay._tcp registration has completed.
        android.net.nsd.NsdManager.RegistrationListener locator = await(() -> { while (core.raopNsd == null) Thread.sleep(10); return core.raopNsd; });
        android.net.nsd.NsdServiceInfo raop = shadowOf(activity.getSystemService(android.net.nsd.NsdManager.class)).getRegisteredServiceInfo(locator);
        assertEquals(endpoint.port(), raop.getPort());

        Ed25519PrivateKeyParameters identity = new Ed25519PrivateKeyParameters(new SecureRandom());
        byte[] controller = AirPlayHapCrypto.ascii("test-controller"), key = identity.generatePublicKey().getEncoded();
        try (Sender sender = new Sender(lan.getAddress(), endpoint.port())) {
            String pin = shownPin(sender);
            byte[] session = await(() -> sender.srp(pin));
            assertNotNull(session);
            // M5: the controller's identity, signed; M6: the TV's, which it signed in turn.
            byte[] signed = LelinkCrypto.sign(identity, LelinkCrypto.cat(derive(session, "Pair-Setup-Controller-Sign"), controller, key));
            byte[] sealed = AirPlayHapCrypto.aead(true, derive(session, "Pair-Setup-Encrypt"), nonce("PS-Msg05"), new byte[0],
                    AirPlayHapTlv.encode(1, controller, 3, key, 10, signed));
            byte[] m6 = AirPlayHapTlv.parse(await(() -> sender.step("/pair-setup", AirPlayHapTlv.encode(6, new byte[] {5}, 5, sealed)))).get(5);
            Map<Integer, byte[]> tv = AirPlayHapTlv.parse(AirPlayHapCrypto.aead(false, derive(session, "Pair-Setup-Encrypt"), nonce("PS-Msg06"), new byte[0], m6));
            assertEquals(endpoint.pairingId(), new String(tv.get(1), StandardCharsets.US_ASCII));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("airplay_probe", Hosted.page(activity));

            // Pair-verify, then the encrypted control channel answers.
            X25519PrivateKeyParameters ephemeral = new X25519PrivateKeyParameters(new SecureRandom());
            byte[] ours = ephemeral.generatePublicKey().getEncoded();
            Map<Integer, byte[]> v2 = AirPlayHapTlv.parse(await(() -> sender.step("/pair-verify", AirPlayHapTlv.encode(6, new byte[] {1}, 3, ours))));
            byte[] theirs = v2.get(3), shared = new byte[32];
            ephemeral.generateSecret(new X25519PublicKeyParameters(theirs, 0), shared, 0);
            byte[] proof = LelinkCrypto.sign(identity, LelinkCrypto.cat(ours, controller, theirs));
            byte[] v3 = AirPlayHapCrypto.aead(true, derive(shared, "Pair-Verify-Encrypt"), nonce("PV-Msg03"), new byte[0],
                    AirPlayHapTlv.encode(1, controller, 10, proof));
            await(() -> sender.step("/pair-verify", AirPlayHapTlv.encode(6, new byte[] {3}, 5, v3)));
            AirPlayHapChannel channel = new AirPlayHapChannel(sender.in, sender.out,
                    AirPlayHapCrypto.hkdf(shared, AirPlayHapCrypto.ascii("Control-Salt"), AirPlayHapCrypto.ascii("Control-Read-Encryption-Key"), 32),
                    AirPlayHapCrypto.hkdf(shared, AirPlayHapCrypto.ascii("Control-Salt"), AirPlayHapCrypto.ascii("Control-Write-Encryption-Key"), 32));
            sender.in = channel.input(); sender.out = channel.output();
            assertEquals(200, await(() -> sender.ask("OPTIONS", "*", new byte[0]))[0]);

            // This build gives AirPlay no render owner (ReceiverCore claims with its session gate off), so a SETUP ends the session.
            Hosted.giveSurface(core, activity);
            assertEquals(0, await(() -> sender.ask("SETUP", "rtsp://tv/1", AirPlaySetupReply.encode(LelinkPlist.map("timingProtocol", "NTP"))))[0]);
            assertEquals("WAITING", core.snapshot().state);
        }

        // A wrong PIN is refused; the third wrong one ends the code and locks pairing out.
        String shown = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try (Sender sender = new Sender(lan.getAddress(), endpoint.port())) {
                if (shown == null) shown = shownPin(sender);
                String wrong = String.format("%04d", (Integer.parseInt(shown) + 1) % 10_000);
                assertEquals(null, await(() -> sender.srp(wrong)));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("airplay_pin_ended", Hosted.page(activity));
        try (Sender sender = new Sender(lan.getAddress(), endpoint.port())) {
            assertEquals(0, sender.ask("POST", "/pair-pin-start", new byte[0])[0]);
        }
    }
}
