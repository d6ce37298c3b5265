/*
 * Runs the app against a local HTTP server that answers the telemetry upload path, reached by
 * rerouting https requests for the two region hosts to it. The test answers 500 first so events
 * stay in the outbox directory, then 200 after advancing the clock so the outbox empties, and
 * checks the accepted batch's fields. It then turns usage off through the settings pages and
 * confirms that no new events are queued or posted. The static URL handler and the test share
 * receiver, answer and posted.
 */
package cn.selvilin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Usage events are uploaded from the on-device outbox while usage is on; the settings toggle turns it off. */
@RunWith(RobolectricTestRunner.class)
public class UsageTelemetryTest {
    private static volatile HttpServer receiver;
    private static volatile int answer;
    private static final List<String> posted = new CopyOnWriteArrayList<>();
    private MainActivity activity;

    static {
        // The app's region host is answered by the receiver on this machine; no other HTTPS is made here.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (receiver == null || !url.getHost().matches("tv-report-(cn|ai)\\.telemetry\\.example")) throw new IOException("unknown_host " + url.getHost());
                return new URL("http", "127.0.0.1", receiver.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
    }

    /**
     * Outbox files are named as 16 hex digits, a dash, 32 hex digits and .json; listFiles returns
     * null when the directory does not exist, which becomes an empty array.
     */
    private static File[] pending() {
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tv-usage")
                .listFiles((dir, name) -> name.matches("[0-9a-f]{16}-[0-9a-f]{32}\\.json"));
        return files == null ? new File[0] : files;
    }

    /**
     * Up to 300 rounds of draining the main looper and sleeping 10 ms, about three seconds at
     * most; on timeout it returns quietly and the following assert reports the failure.
     */
    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
    }

    private void click(String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After public void reset() throws Exception {
        Hosted.stopCore();
        // Clearing the server makes the static handler refuse connections once this test has
        // ended.
        receiver.stop(0);
        receiver = null;
    }

    @Test
    public void eventsAreUploadedWhileUsageIsOnAndNoneAfterTheToggle() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/v1/tv/events", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        receiver.start();
        answer = 500;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReceiverCore core = ReceiverCoreHolder.get(activity);
        core.start();
        // app_open is uploaded at once; refused with 500, it stays in the outbox beside receiver_start.
        settle(() -> !posted.isEmpty() && pending().length >= 2);
        assertEquals(2, pending().length);

        // Past the back-off, the next upload is answered 200 and empties the outbox.
        answer = 200;
        // Index of the first post made after switching to 200, so posted.get(refused) is the first
        // accepted batch.
        int refused = posted.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        core.telemetry.appOpen();
        settle(() -> pending().length == 0);
        assertEquals(0, pending().length);
        JSONObject batch = new JSONObject(posted.get(refused));
        assertEquals(1, batch.getInt("schema_version"));
        // The batch's install_id begins with the diagnostic id the telemetry reports.
        assertTrue(batch.getString("install_id").startsWith(core.telemetry.diagnosticId()));
        assertEquals(BuildConfig.TV_APP_BUILD, batch.getString("app_build"));
        String uploaded = String.join("\n", posted.subList(refused, posted.size()));
        assertTrue(uploaded, uploaded.contains("\"event_type\":\"receiver_start\"") && uploaded.contains("\"event_type\":\"app_open\""));

        click("secondary"); // "Later" on the overlay guide that a first start shows
        click("settings.entry");
        click("setting.4");   // diagnostics
        click("secondary");   // version and privacy, where the usage toggle is
        click("usage.toggle");
        assertTrue(!core.telemetry.enabled());
        // Turning usage off must also empty the outbox.
        settle(() -> pending().length == 0);
        assertEquals(0, pending().length);
        int sent = posted.size();
        core.telemetry.appOpen();
        core.telemetry.error("internal");
        // The pause gives any upload time to reach the server before the counts are compared, so
        // neither new files nor new posts may appear.
        Thread.sleep(200);
        assertEquals(0, pending().length);
        assertEquals(sent, posted.size());
    }
}
