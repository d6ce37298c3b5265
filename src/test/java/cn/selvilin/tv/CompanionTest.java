/*
 * Drives the receiver core end to end over loopback TCP, as a phone would. The tests cover
 * JSON-line hello and pair requests, listing and launching an app once apps are allowed, lockout
 * after wrong PINs, and a cast. In the cast, binary media frames reach the sinks, and the cast's
 * end writes usage events to the outbox. Each blocking socket read runs on one client thread while
 * the test thread keeps idling Robolectric's main looper, so the core's main-thread work still
 * runs. The holder's core is shared by the process, so each test starts it through the holder and
 * the After hook stops and forgets it.
 */
package cn.selvilin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A companion on this machine talks to the core that ReceiverCoreHolder creates, on TCP 42666. */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    /** One phone per test: the core is the process's one, and a lockout outlives a test. */
    private static final String DEV = "0123456789abcdef0123456789abcdef", OTHER = "fedcba9876543210fedcba9876543210";
    /**
     * A single thread runs every blocking call that await hands off, so replies are read in
     * request order.
     */
    private final ExecutorService client = Executors.newSingleThreadExecutor();
    /**
     * Set by startedCore, so shownPin polls the same core's snapshot.
     */
    private ReceiverCore core;

    /** A JSON-lines connection; replies are awaited while the main looper runs. */
    private final class Peer implements AutoCloseable {
        /**
         * Connects in the constructor, so the core must already be started before a Peer is made.
         */
        final Socket socket = new Socket("127.0.0.1", 42666);
        final OutputStream out = socket.getOutputStream();
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

        /**
         * A 10 s read timeout bounds each readLine, so a core that never answers fails the test
         * instead of hanging it.
         */
        Peer() throws Exception { socket.setSoTimeout(10_000); }

        JSONObject ask(JSONObject request) throws Exception {
            // Each request is one line: the JSON text, then a newline.
            out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            // The read happens inside await, so the main looper keeps turning while the reply is
            // pending.
            return await(() -> new JSONObject(in.readLine()));
        }

        /**
         * readLine returns null only at end of stream, that is, once the core has closed its end.
         */
        boolean closedByCore() throws Exception { return await(() -> in.readLine() == null); }

        @Override public void close() throws Exception { socket.close(); }
    }

    /**
     * Hands call to the client thread, then idles the main looper every 5 ms on the test thread
     * until the call finishes. There is no deadline beyond the sockets' own timeouts. f.get
     * rethrows a failure from call wrapped in an ExecutionException.
     */
    private <T> T await(Callable<T> call) throws Exception {
        Future<T> f = client.submit(call);
        while (!f.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
        return f.get();
    }

    /**
     * Fetches the holder's core for this test's application and starts it, keeping it in the field
     * that shownPin reads.
     */
    private ReceiverCore startedCore() {
        Context ctx = RuntimeEnvironment.getApplication();
        core = ReceiverCoreHolder.get(ctx);
        core.start();
        return core;
    }

    private JSONObject hello(Peer p, String dev, String token) throws Exception {
        // Without a token, the hello omits the token key altogether instead of sending null.
        return p.ask(token == null ? Proto.j("t", "hello", "v", 1, "dev", dev, "name", "Phone", "os", "android")
                : Proto.j("t", "hello", "v", 1, "dev", dev, "name", "Phone", "os", "android", "token", token));
    }

    /** The PIN that the TV shows once the core has started pairing. */
    private String shownPin() throws Exception {
        // Polls the snapshot off the test thread, so the main looper keeps running while the PIN
        // is awaited.
        return await(() -> {
            String pin;
            while ((pin = core.snapshot().pin) == null) Thread.sleep(5);
            return pin;
        });
    }

    /** Each test has its own application, so the holder's core goes with it. */
    @After public void stop() throws Exception {
        // Clears the holder's core, so the next test's startedCore builds a fresh core for its own
        // application.
        Hosted.stopCore();
        // shutdownNow interrupts a client task that is still sleeping in a poll loop.
        client.shutdownNow();
    }

    @Test
    public void pairsWithTheShownPinThenListsAndLaunchesAnApp() throws Exception {
        String player = "org.example.player";
        // Registers a leanback launcher app in the shadow package manager, so the apps list has a
        // known entry labelled Player.
        Hosted.install(player, "Player");

        ReceiverCore core = startedCore();
        String token;
        try (Peer p = new Peer()) {
            // The first connection carries no token, so the core answers ok but not paired.
            JSONObject welcome = hello(p, DEV, null);
            assertTrue(welcome.getBoolean("ok"));
            assertFalse(welcome.getBoolean("paired"));
            String pin = shownPin();
            // Sends the PIN read from the core's own snapshot. The pairok reply carries the token
            // that later requests reuse.
            JSONObject ok = p.ask(Proto.j("t", "pair", "v", 1, "pin", pin));
            assertEquals("pairok", ok.getString("t"));
            token = ok.getString("token");
        }
        // The TV owner allows apps for this phone on the device page.
        core.pairing.allowApps(DEV, true);
        core.bindUi(org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get());
        // The second connection sends no hello; each apps request carries dev and token itself.
        try (Peer p = new Peer()) {
            JSONObject status = p.ask(Proto.j("t", "apps", "v", 1, "dev", DEV, "token", token, "op", "status"));
            assertTrue(status.getBoolean("ok"));
            assertTrue(status.getBoolean("allowed"));
            JSONObject list = p.ask(Proto.j("t", "apps", "v", 1, "dev", DEV, "token", token, "op", "list"));
            assertTrue(list.toString(), list.getBoolean("ok"));
            JSONArray apps = list.getJSONArray("apps");
            String id = null;
            // Finds the installed app by its label, because the id comes from the core. If several
            // entries match, the last one wins.
            for (int i = 0; i < apps.length(); i++)
                if (apps.getJSONObject(i).getString("name").equals("Player")) id = apps.getJSONObject(i).getString("id");
            assertNotNull(list.toString(), id);
            JSONObject launched = p.ask(Proto.j("t", "apps", "v", 1, "dev", DEV, "token", token, "op", "launch", "id", id));
            assertTrue(launched.toString(), launched.getBoolean("ok"));
            // Other activities may have been started along the way. The queue of started intents
            // is therefore drained until one targets the player's package; null means the launch
            // never reached it.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (started != null && (started.getComponent() == null || !player.equals(started.getComponent().getPackageName()))) {
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertNotNull(started);
        }
    }

    /**
     * Uses the OTHER device, so the lockout it triggers leaves DEV usable in other tests.
     */
    @Test
    public void wrongPinAndWrongTokenAreRefused() throws Exception {
        ReceiverCore core = startedCore();
        try (Peer p = new Peer()) {
            hello(p, OTHER, null);
            String pin = shownPin();
            // Worked example: a shown PIN of 0427 gives 428, formatted as 0428. A PIN of 9999
            // wraps to 0, formatted as 0000. The guess therefore stays four digits and never
            // matches.
            String wrong = String.format("%04d", (Integer.parseInt(pin) + 1) % 10_000);
            JSONObject fail = p.ask(Proto.j("t", "pair", "v", 1, "pin", wrong));
            assertEquals("pairfail", fail.getString("t"));
            // The second and third wrong guesses; their replies are read but not checked.
            p.ask(Proto.j("t", "pair", "v", 1, "pin", wrong));
            p.ask(Proto.j("t", "pair", "v", 1, "pin", wrong));
            // The third wrong PIN locks the phone out and drops the connection.
            assertTrue(p.closedByCore());
        }
        try (Peer p = new Peer()) {
            // A 64-character token this test never obtained, offered for the locked-out device.
            JSONObject welcome = hello(p, OTHER, "ab".repeat(32));
            assertFalse(welcome.getBoolean("paired"));
            // The apps request is judged on dev and token alone, whatever the hello said.
            JSONObject apps = p.ask(Proto.j("t", "apps", "v", 1, "dev", OTHER, "token", "ab".repeat(32), "op", "status"));
            assertEquals("unauthorized", apps.getString("err"));
        }
    }

    /** One media frame: type, flags, payload length and timestamp in a 16-byte header. */
    private static void frame(OutputStream out, int type, int flags, long ts, byte[] body) throws Exception {
        // Little-endian header: type byte, flags byte, two zero bytes, a 4-byte body length and an
        // 8-byte timestamp, 16 bytes in all. The body follows directly.
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put((byte) type).put((byte) flags).putShort((short) 0).putInt(body.length).putLong(ts);
        // Flushes after each frame, so nothing waits in buffered output.
        out.write(h.array()); out.write(body); out.flush();
    }

    @Test
    public void aCastFeedsTheSinksAndItsSessionLandsInTheOutbox() throws Exception {
        ReceiverCore core = startedCore();
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Hosted.giveSurface(core, activity);
        try (Peer p = new Peer()) {
            hello(p, DEV, null);
            // Pairs on this same connection; the start requests that follow carry no token.
            p.ask(Proto.j("t", "pair", "v", 1, "pin", shownPin()));
            JSONObject start = Proto.j("t", "start", "v", 1, "video", Proto.j("w", 1280, "h", 720, "fps", 30),
                    "audio", Proto.j("rate", 44100, "ch", 2, "codec", "aac"));
            // A start before the media connection arrives re-arms: the new arm takes the media port.
            assertEquals("startok", p.ask(start).getString("t"));
            // The second start's reply supplies the mediaPort and sid that are actually used
            // below.
            JSONObject ok = p.ask(start);
            assertEquals(ok.toString(), "startok", ok.getString("t"));
            try (Socket media = new Socket("127.0.0.1", ok.getInt("mediaPort"))) {
                OutputStream out = media.getOutputStream();
                // The media connection first names its session in one JSON line carrying the sid,
                // then switches to binary frames.
                out.write((Proto.j("t", "media", "sid", ok.getString("sid")) + "\n").getBytes(StandardCharsets.UTF_8));
                frame(out, 4, 0, 0, new byte[] {0}); // an AudioSpecificConfig without an object type
                byte[] idr = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, (byte) 0x95, (byte) 0xa8, 0x14, 0x01, 0x6e, 0x40,
                        0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
                // Flags 1 on this frame and 0 on the three after it.
                frame(out, 1, 1, 0, idr);
                // Timestamps step by 33,333: 33,333, 66,666 and 99,999.
                for (int i = 1; i <= 3; i++) frame(out, 1, 0, i * 33_333L, new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9a, (byte) i});
                // Four video frames were sent, so vIn should reach 4. The single one-byte audio
                // config is expected to show up as a cfgDrop of 1.
                await(() -> { while (core.snapshot().vIn < 4) Thread.sleep(5); return null; });
                ReceiverCore.Snap s = core.snapshot();
                assertEquals(4, s.vIn);
                assertEquals(0, s.vDrops);
                assertEquals(1, s.cfgDrop);
            }
            // The closed media connection ends the cast, and with it the usage session.
            java.io.File outbox = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "tv-usage");
            // Polls the outbox until some .json file not named active* contains cast_end. This
            // happens once closing the media socket has ended the cast.
            String events = await(() -> {
                while (true) {
                    StringBuilder all = new StringBuilder();
                    java.io.File[] files = outbox.listFiles((dir, name) -> name.endsWith(".json") && !name.startsWith("active"));
                    for (java.io.File f : files == null ? new java.io.File[0] : files) all.append(TvUsageOutbox.read(f));
                    if (all.indexOf("cast_end") >= 0) return all.toString();
                    Thread.sleep(10);
                }
            });
            // The collected text must also record the cast's start and its protocol.
            assertTrue(events, events.contains("\"cast_start\"") && events.contains("\"protocol\":\"tpy\""));
        }
    }
}
