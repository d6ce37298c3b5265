/*
 * Checks that packaged resources resolve through the generated R ids under Robolectric: a plain
 * string, a formatted string with one argument, the banner bitmap, and the application label and
 * banner that the manifest refers to.
 */
package cn.selvilin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void packagedResourcesAnswerRJavaIds() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("TV Receiver", ctx.getString(R.string.app_name));
        assertEquals("Remove Phone?", ctx.getString(R.string.remove_title, "Phone"));
        Drawable banner = ctx.getDrawable(R.drawable.tv_banner);
        assertNotNull(banner);
        // The banner must decode as a BitmapDrawable exactly 320 pixels wide; the cast throws if
        // the drawable is of another kind.
        assertEquals(320, ((BitmapDrawable) banner).getBitmap().getWidth());
        // The packaged manifest names the same resources: the launcher's label and banner.
        android.content.pm.ApplicationInfo app = ctx.getApplicationInfo();
        assertEquals("TV Receiver", app.loadLabel(ctx.getPackageManager()).toString());
        assertEquals(R.drawable.tv_banner, app.banner);
    }
}
