/*
 * Plays a Lelink sender against the receiver core over loopback. A TLV handshake with an Ed25519
 * identity and an X25519 exchange yields control keys; after that, RTSP-style requests are sealed
 * and replies are decrypted. The TV's approval page is clicked through Robolectric to deny one
 * sender and allow the next. The allowed sender's mirroring packets and UDP audio datagrams must
 * show up in the core's counters, while a third sender is refused as busy. Blocking socket work
 * runs on a pool through Hosted.await, so the main looper's clock keeps advancing. A separate test
 * checks real values parsed back from plists.
 */
package cn.selvilin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A sender speaking the Lelink protocol through the project's own classes. */
@RunWith(RobolectricTestRunner.class)
public class LelinkTest {
    /**
     * A cached pool, because a sender's pending SETUP and an await may block at the same time,
     * each needing its own thread.
     */
    private final ExecutorService client = Executors.newCachedThreadPool();
    /**
     * Kept in fields so that decide can read the core's state and click views in the activity.
     */
    private MainActivity activity;
    private ReceiverCore core;

    @After public void reset() throws Exception {
        Hosted.stopCore();
        client.shutdownNow();
    }

    private <T> T await(Callable<T> call) throws Exception { return Hosted.await(client, call); }

    /** One sender connection: the handshake, then the encrypted control channel. */
    private static final class Sender implements AutoCloseable {
        final Socket socket;
        final OutputStream out;
        /**
         * Replaced by a decrypting stream once the handshake finishes.
         */
        InputStream in;
        /**
         * Null during the handshake, so ask sends those requests in the clear; once set, it seals
         * every request.
         */
        LelinkCrypto.Direction tx;
        /**
         * Incremented before each request, so the first CSeq sent is 1.
         */
        int cseq;

        Sender(int port) throws Exception {
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            // Any read may block up to 60 s before a SocketTimeoutException ends the test.
            socket.setSoTimeout(60_000);
            out = socket.getOutputStream(); in = socket.getInputStream();
            Ed25519PrivateKeyParameters identity = new Ed25519PrivateKeyParameters(new SecureRandom());
            byte[] key = identity.generatePublicKey().getEncoded(), clientNonce = new byte[32];
            new SecureRandom().nextBytes(clientNonce);
            // The setup request carries TLV fields 0 to 3. The last is the 32-byte Ed25519 public
            // key followed by a 32-byte random nonce. The first 32 bytes of the reply's field 3
            // are kept as the receiver's key.
            Map<Integer, byte[]> m2 = LelinkCrypto.tlv(ask("POST /lelink-setup HTTP/1.1", AirPlayHapTlv.encode(
                    0, new byte[] {0, 1, 0, 1}, 1, new byte[] {1}, 2, new byte[] {1}, 3, LelinkCrypto.cat(key, clientNonce))).body);
            byte[] receiverKey = java.util.Arrays.copyOf(m2.get(3), 32);
            X25519PrivateKeyParameters ephemeral = new X25519PrivateKeyParameters(new SecureRandom());
            byte[] ours = ephemeral.generatePublicKey().getEncoded();
            // The first verify step sends a fresh X25519 public key together with the identity
            // key. The reply's field 4 holds the receiver's 32-byte ephemeral key, then an
            // encrypted signature in bytes 32 to 96.
            byte[] m4 = LelinkCrypto.tlv(ask("POST /lelink-verify HTTP/1.1",
                    AirPlayHapTlv.encode(1, new byte[] {1}, 2, new byte[] {3}, 4, LelinkCrypto.cat(ours, key))).body).get(4);
            byte[] theirs = java.util.Arrays.copyOf(m4, 32), shared = new byte[32];
            // Both sides arrive at the same 32-byte secret from their X25519 keys.
            ephemeral.generateSecret(new X25519PublicKeyParameters(theirs, 0), shared, 0);
            // Decrypts the receiver's signature and checks it against the key from setup, over
            // their key followed by ours. The sender signs the reverse order, ours then theirs.
            LelinkCrypto.verify(receiverKey, LelinkCrypto.cat(theirs, ours),
                    LelinkCrypto.signatureCipher(false, shared, java.util.Arrays.copyOfRange(m4, 32, 96), true));
            // Our signature is encrypted under the shared secret and sent in field 5. The reply's
            // field 5 is the receiver's nonce.
            byte[] signature = LelinkCrypto.signatureCipher(true, shared, LelinkCrypto.sign(identity, LelinkCrypto.cat(ours, theirs)), false);
            byte[] nonce = LelinkCrypto.tlv(ask("POST /lelink-verify HTTP/1.1",
                    AirPlayHapTlv.encode(1, new byte[] {1}, 2, new byte[] {5}, 5, signature)).body).get(5);
            // The control keys mix the shared secret with both nonces: the client's from setup and
            // the receiver's from the last reply.
            byte[][] keys = LelinkCrypto.controlKeys(shared, clientNonce, nonce);
            // Sending and receiving get separate Direction instances built from the same two keys.
            tx = new LelinkCrypto.Direction(keys[0], keys[1]);
            in = new LelinkWire.EncryptedInput(in, new LelinkCrypto.Direction(keys[0], keys[1]));
        }

        /**
         * Every request carries CSeq and a fixed session id. After the handshake, the whole
         * encoded request is sealed. The reply is read through in, which is plain or decrypting to
         * match.
         */
        LelinkWire.Message ask(String start, byte[] body) throws Exception {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("CSeq", String.valueOf(++cseq));
            headers.put("LeLink-Session-ID", "test-session");
            byte[] request = LelinkWire.encode(start, headers, body);
            out.write(tx == null ? request : tx.seal(request));
            out.flush();
            return LelinkWire.read(in);
        }

        /** SETUP of a mirroring stream, answered once the TV has decided; null when the TV hangs up. */
        LelinkWire.Message setupVideo() throws Exception {
            // A closed or reset socket during SETUP is taken as the TV hanging up and returned as
            // null.
            try { return setup(); } catch (java.io.EOFException | java.net.SocketException closed) { return null; }
        }

        private LelinkWire.Message setup() throws Exception {
            // Stream type 97 asks for the mirroring stream; mst and stream-time are sent with
            // fixed values.
            return ask("SETUP rtsp://127.0.0.1/1 RTSP/1.0", LelinkPlist.encode(LelinkPlist.map(
                    "streams", List.of(LelinkPlist.map("type", 97)), "mst", 2, "stream-time", "0")));
        }

        @Override public void close() throws Exception { socket.close(); }
    }

    /** A mirroring packet: a 128-byte header with the length, the kind and the time in seconds. */
    private static void packet(OutputStream out, int kind, int seconds, byte[] body) throws Exception {
        // The 128-byte little-endian header holds the body length at offset 0, the kind at offset
        // 4 and the seconds at offset 12. Every other byte stays zero.
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(128).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.putInt(0, body.length).put(4, (byte) kind).putInt(12, seconds);
        out.write(header.array()); out.write(body); out.flush();
    }

    /**
     * Waits for LELINK_APPROVAL, then advances the main looper one second so the permission page
     * is shown before the view tagged tag is clicked.
     */
    private void decide(String tag) throws Exception {
        await(() -> { while (!"LELINK_APPROVAL".equals(core.snapshot().state)) Thread.sleep(10); return null; });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("lelink_permission", Hosted.page(activity));
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    /** Reals in a sender's plist: a fractional one written by encode, a negative one in binary. */
    @Test
    public void plistRealsKeepTheirValues() throws Exception {
        // Round-trips 1.5 through encode and parse.
        assertEquals(1.5, ((Map<?, ?>) LelinkPlist.parse(LelinkPlist.encode(LelinkPlist.map("duration", 1.5)))).get("duration"));
        java.nio.ByteBuffer binary = java.nio.ByteBuffer.allocate(50);
        // The binary plist starts with the 8-byte bplist00 magic. Byte 8 is a real marker for an
        // 8-byte double, bytes 9 to 16 hold -1.5, and byte 17 is the offset table, pointing object
        // 0 at offset 8.
        binary.put("bplist00".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).put((byte) 0x23).putDouble(-1.5).put((byte) 8);
        // The 32-byte trailer fills bytes 18 to 49. At offset 24 come 1-byte offsets, 1-byte refs,
        // one object, top object 0, and the offset table at 17.
        binary.position(24).put((byte) 1).put((byte) 1).putLong(1).putLong(0).putLong(17);
        assertEquals(-1.5, LelinkPlist.parse(binary.array()));
    }

    @Test
    public void theTvApprovesOrDeniesASenderAndTurnsAwayOthers() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The core is fetched with the activity as context; start opens its Lelink receiver.
        core = ReceiverCoreHolder.get(activity);
        core.start();
        Hosted.giveSurface(core, activity);
        // This machine's address is not site-local, so no peer here is on the LAN: the receiver
        // that start() opened turns a connection away at once.
        try (Socket stranger = new Socket(InetAddress.getLoopbackAddress(), core.lelink.port())) {
            stranger.setSoTimeout(5_000);
            // A read of -1 shows the receiver closed the connection without sending anything.
            assertEquals(-1, stranger.getInputStream().read());
        }
        // On loopback the receiver admits the one peer that it is given, as LelinkPeerPolicy allows.
        core.lelink.close();
        // A replacement receiver bound to loopback, carrying the pairing device id and the name
        // TV, is started; its port is read afterwards.
        core.lelink = new LelinkServer(new LelinkHost(core), InetAddress.getLoopbackAddress(), "127.0.0.1",
                core.pairing.deviceId(), "TV", 0);
        core.lelink.start();
        // The TV's AAC-ELD decoder, which the Lelink audio path asks MediaCodecList for.
        android.media.MediaFormat eld = android.media.MediaFormat.createAudioFormat(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        android.media.MediaCodecInfo.CodecProfileLevel profile = new android.media.MediaCodecInfo.CodecProfileLevel();
        profile.profile = android.media.MediaCodecInfo.CodecProfileLevel.AACObjectELD;
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("test.aac.decoder").setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(eld).setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {profile}).build()).build());
        int port = core.lelink.port();

        try (Sender denied = new Sender(port)) {
            // setupVideo blocks until the TV decides, so it runs on the pool while decide clicks
            // the page from the test thread.
            Future<LelinkWire.Message> answer = client.submit(denied::setupVideo);
            decide("primary"); // deny
            LelinkWire.Message refused = await(answer::get);
            assertTrue(refused == null || refused.start.contains(" 400 ")); // the TV hangs up or refuses
        }
        // Waits for the core to return to WAITING before the next sender connects.
        await(() -> { while (!"WAITING".equals(core.snapshot().state)) Thread.sleep(10); return null; });

        try (Sender allowed = new Sender(port)) {
            Future<LelinkWire.Message> answer = client.submit(allowed::setupVideo);
            decide("secondary"); // allow
            LelinkWire.Message setup = await(answer::get);
            assertTrue(setup.start, setup.start.contains(" 200 "));
            assertEquals("ARMED", core.snapshot().state);
            // In the reply plist, streams[0].data-port names the TCP port for the mirroring
            // packets.
            int dataPort = ((Number) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) LelinkPlist.parse(setup.body)).get("streams")).get(0)).get("data-port")).intValue();
            try (Socket mirror = new Socket(InetAddress.getLoopbackAddress(), dataPort)) {
                OutputStream video = mirror.getOutputStream();
                byte[] sps = {0x67, 0x42, 0, 0x1f, (byte) 0x95, (byte) 0xa8, 0x14, 0x01, 0x6e, 0x40}, pps = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
                // The kind 1 packet carries the codec configuration: an 8-byte lead-in, then sps
                // and pps, each preceded by its length.
                packet(video, 1, 0, LelinkCrypto.cat(new byte[] {1, 0x42, 0, 0x1f, (byte) 0xff, (byte) 0xe1, 0, (byte) sps.length}, sps,
                        new byte[] {1, 0, (byte) pps.length}, pps));
                // Kind 0 bodies start with a 4-byte big-endian length: 4 for this frame and 3 for
                // the three that follow, matching the bytes after it.
                packet(video, 0, 0, new byte[] {0, 0, 0, 4, 0x65, (byte) 0x88, (byte) 0x84, 0x21});
                // Seconds 1, 2 and 3 go into the header's time field.
                for (int i = 1; i <= 3; i++) packet(video, 0, i, new byte[] {0, 0, 0, 3, 0x41, (byte) 0x9a, (byte) i});
                await(() -> { while (core.snapshot().vIn < 4) Thread.sleep(10); return null; });
                assertEquals("STREAMING", core.snapshot().state);

                // Audio joins the session and arrives over UDP on the port that its SETUP names.
                LelinkWire.Message audio = allowed.ask("SETUP rtsp://127.0.0.1/1 RTSP/1.0",
                        LelinkPlist.encode(LelinkPlist.map("streams", List.of(LelinkPlist.map("type", 96)))));
                assertTrue(audio.start, audio.start.contains(" 200 "));
                int audioPort = ((Number) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) LelinkPlist.parse(audio.body)).get("streams")).get(0)).get("data-port")).intValue();
                try (java.net.DatagramSocket udp = new java.net.DatagramSocket()) {
                    for (int i = 0; i < 5; i++) {
                        java.nio.ByteBuffer datagram = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                        // The sequence number i sits in byte 3, so the five datagrams carry 0 to
                        // 4, and the wait below needs aIn to reach 5.
                        datagram.put((byte) 0x80).put((byte) 96).put((byte) 0).put((byte) i).putLong(System.currentTimeMillis()).putInt(0x01020304);
                        udp.send(new java.net.DatagramPacket(datagram.array(), 16, InetAddress.getLoopbackAddress(), audioPort));
                    }
                    await(() -> { while (core.snapshot().aIn < 5) Thread.sleep(10); return null; });
                }
                // While this sender holds the receiver, another is turned away as busy.
                try (Sender other = new Sender(port)) {
                    // No approval wait here: while the allowed sender is streaming, the third
                    // sender's SETUP is answered with 409.
                    LelinkWire.Message busy = await(other::setupVideo);
                    assertTrue(busy.start, busy.start.contains(" 409 "));
                }
            }
        }
    }
}
