package cn.selvilin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/** Each page of MainActivity opens from the button or the core state that leads to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PagesTest.RefusingInstrumentation.class)
public class PagesTest {
    private static final String DEV = "00112233445566778899aabbccddeeff";
    private static final String LOCKED = "org.example.locked";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ReceiverCore core;

    @After public void reset() throws Exception {
        Hosted.stopCore();
    }

    private void tick(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    /** The page on screen, checked to show the given text. */
    private void expect(String page, int text, Object... args) throws Exception {
        assertEquals(page, Hosted.page(activity));
        String wanted = activity.getString(text, args);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, wanted, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(page + ": " + wanted, false, found.isEmpty());
    }

    private void press(String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, view);
        view.performClick();
        tick(Duration.ofMillis(600));
    }

    /** The system refuses to start the locked app's activity, as a device policy that blocks it does. */
    @Implements(Instrumentation.class)
    public static class RefusingInstrumentation extends ShadowInstrumentation {
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            if (intent.getComponent() != null && LOCKED.equals(intent.getComponent().getPackageName()))
                throw new SecurityException("Permission Denial: " + LOCKED + " is blocked");
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    private void back() { activity.onBackPressed(); tick(Duration.ofMillis(600)); }

    @Test
    public void everyPageOpensFromItsButtonOrState() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        core = ReceiverCoreHolder.get(activity);
        core.start();
        expect("overlay_guide", R.string.overlay_title);
        press("secondary");
        expect("home", R.string.entry_network_title);
        press("network.entry"); expect("network", R.string.local_address);
        press("help"); expect("help", R.string.help_step2);
        press("step2"); expect("diagnostics", R.string.diag_title);
        press("secondary"); expect("about", R.string.usage_title);
        back(); back(); press("step3"); expect("apps", R.string.reread_apps);
        back(); back(); back();
        press("settings.entry"); expect("settings", R.string.appearance);
        press("setting.0"); expect("rename", R.string.tv_name);
        back(); press("setting.1"); expect("appearance", R.string.theme_dark);
        back(); press("setting.2"); expect("devices", R.string.entry_devices_title);
        back(); back(); back(); expect("exit", R.string.exit_title);
        press("primary"); // keep receiving

        // A paired phone: its page, its app permission and its removal.
        core.pairing.newToken(DEV);
        core.pairing.rememberName(DEV, "Phone");
        back(); press("devices.entry"); press("manage");
        expect("device", R.string.allow_cast);
        press("apps.permission"); press("apps.permission"); expect("apps_disabled", R.string.device_off_title);
        back(); press("remove"); expect("remove", R.string.remove_title, "Phone");
        press("secondary"); expect("devices", R.string.devices_empty_desc);

        // A phone that asks for the app list while the TV is idle.
        String token = core.pairing.newToken(DEV);
        core.companion(Proto.j("t", "apps", "v", 1, "dev", DEV, "token", token, "op", "request"));
        tick(Duration.ofSeconds(1)); expect("permission", R.string.perm_title);
        press("allow"); expect("home", R.string.entry_network_title);
        core.companion(Proto.j("t", "apps", "v", 1, "dev", DEV, "token", token, "op", "launch", "id", "gone"));
        tick(Duration.ofSeconds(1)); expect("error", R.string.app_open_failed_title);
        press("primary");

        // Its app list starts a sync over home, which its ack ends; the list reads a locked app too.
        Hosted.install(LOCKED, LOCKED);
        core.companion(Proto.j("t", "apps", "v", 1, "dev", DEV, "token", token, "op", "list"));
        tick(Duration.ofSeconds(1)); expect("syncing", R.string.syncing_title);
        core.companion(Proto.j("t", "apps", "v", 1, "dev", DEV, "token", token, "op", "ack", "revision", core.catalog.revision));
        tick(Duration.ofSeconds(1)); expect("home", R.string.entry_network_title);
        press("apps.open"); press("catalog:" + LOCKED + "/" + LOCKED + ".Main");
        expect("restricted", R.string.restricted_title);
        back(); back();

        // A request while the TV app is in the background is refused, and told when it returns.
        controller.pause();
        core.companion(Proto.j("t", "apps", "v", 1, "dev", DEV, "token", token, "op", "request"));
        controller.resume(); tick(Duration.ofSeconds(1));
        expect("background_limited", R.string.bg_title);
        press("primary");

        // The core reports no address: offline, until a recheck finds this machine's address.
        ReceiverCore.Snap noAddress = core.snapshot(); noAddress.ip = "";
        activity.onUiState(noAddress); expect("offline", R.string.offline_title);
        press("secondary"); expect("home", R.string.entry_network_title);

        // A displayed frame, which the host's codec never reports, turns the page to the video; Back shows its controls.
        ReceiverCore.Snap shown = core.snapshot(); shown.state = "STREAMING"; shown.vOut = 1;
        activity.onUiState(shown); assertEquals("video", Hosted.page(activity));
        activity.onBackPressed(); expect("video", R.string.keep_watching);
        activity.onUiState(core.snapshot()); expect("disconnected", R.string.disc_title);
        press("primary");

        // An unpaired phone says hello: the PIN page, which expires after its two minutes.
        try (Socket phone = new Socket("127.0.0.1", 42666)) {
            OutputStream out = phone.getOutputStream();
            out.write((Proto.j("t", "hello", "v", 1, "dev", "ffeeddccbbaa99887766554433221100", "name", "Tablet", "os", "android") + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 200 && core.snapshot().pin == null; i++) Thread.sleep(10);
            tick(Duration.ofSeconds(1)); expect("pair", R.string.pair_title);
            // The phone keeps pinging, as a waiting phone does, until the PIN runs out.
            for (int i = 0; i < 25; i++) {
                out.write((Proto.j("t", "ping", "v", 1, "c", i) + "\n").getBytes(StandardCharsets.UTF_8));
                Thread.sleep(20);
                tick(Duration.ofSeconds(5));
            }
            expect("expired", R.string.expired_title);
            press("primary"); expect("pair", R.string.pair_title);

            // Paired, it starts a cast and never connects its media: waiting, then disconnected.
            out.write((Proto.j("t", "pair", "v", 1, "pin", core.snapshot().pin) + "\n").getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 200 && !"WAITING".equals(core.snapshot().state); i++) Thread.sleep(10);
            out.write((Proto.j("t", "start", "v", 1, "video", Proto.j("w", 1280, "h", 720, "fps", 30),
                    "audio", Proto.j("rate", 48000, "ch", 2, "codec", "aac")) + "\n").getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 200 && !"ARMED".equals(core.snapshot().state); i++) Thread.sleep(10);
            tick(Duration.ofSeconds(1)); expect("waiting", R.string.waiting_title);
            for (int i = 0; i < 3; i++) {
                out.write((Proto.j("t", "ping", "v", 1, "c", i) + "\n").getBytes(StandardCharsets.UTF_8));
                Thread.sleep(20);
                tick(Duration.ofSeconds(5));
            }
            expect("no_frame", R.string.noframe_title);
            for (int i = 0; i < 100 && !"WAITING".equals(core.snapshot().state); i++) Thread.sleep(100);
            tick(Duration.ofSeconds(1)); expect("disconnected", R.string.disc_title);
        }
    }
}
