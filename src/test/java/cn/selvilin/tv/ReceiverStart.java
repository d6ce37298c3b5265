package cn.selvilin.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host; not a test. It launches MainActivity as the launcher does, starts
 * the ReceiverService that the activity asks for, and keeps the main looper running for
 * -Dseconds, printing each page that the TV shows. -Dpress lists view tags to press, one a
 * second (for example "secondary" leaves the first start's overlay guide). Clients on this
 * machine may connect meanwhile:
 *
 *     mvn -q test -Dtest=ReceiverStart -Dseconds=60 -Dpress=secondary
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverStart {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ReceiverService.class, service).create().startCommand(0, 1);
        String[] press = System.getProperty("press", "").split(",");
        long started = System.currentTimeMillis(), end = started + 1000L * Long.getLong("seconds", 30);
        String shown = "";
        int pressed = 0;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String text = text(activity.getWindow().getDecorView(), new StringBuilder()).toString();
            // A ticking countdown alone does not print the page again.
            if (!text.replaceAll("[0-9]", "").equals(shown.replaceAll("[0-9]", "")))
                System.out.println("--- page " + Hosted.page(activity) + "\n" + (shown = text));
            if (pressed < press.length && System.currentTimeMillis() - started > 1000L * (pressed + 1)) {
                View button = activity.getWindow().getDecorView().findViewWithTag(press[pressed++]);
                if (button != null) button.performClick();
            }
        }
        activity.finish();
    }

    /** The text of every shown TextView, one per line. */
    private static StringBuilder text(View view, StringBuilder out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
