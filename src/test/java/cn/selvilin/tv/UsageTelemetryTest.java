package cn.selvilin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Usage events land in the on-device outbox while usage is on; the settings toggle turns it off. */
@RunWith(RobolectricTestRunner.class)
public class UsageTelemetryTest {
    private MainActivity activity;

    private static File[] pending() {
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tv-usage")
                .listFiles((dir, name) -> name.matches("[0-9a-f]{16}-[0-9a-f]{32}\\.json"));
        return files == null ? new File[0] : files;
    }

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
    }

    @Test
    public void eventsAreKeptWhileUsageIsOnAndNoneAfterTheToggle() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReceiverCore core = ReceiverCoreHolder.get(activity);
        core.start();
        // app_open and receiver_start, both kept since the endpoint is empty.
        settle(() -> pending().length >= 2);
        assertEquals(2, pending().length);

        click("secondary"); // "Later" on the overlay guide that a first start shows
        click("settings.entry");
        click("setting.4");   // diagnostics
        click("secondary");   // version and privacy, where the usage toggle is
        click("usage.toggle");
        assertTrue(!core.telemetry.enabled());
        settle(() -> pending().length == 0);
        assertEquals(0, pending().length);
        core.telemetry.appOpen();
        core.telemetry.error("internal");
        Thread.sleep(200);
        assertEquals(0, pending().length);
    }
}
