package cn.selvilin.tv;

/** What the tests share about the app in its host: the process's one core, the page on screen and a display surface. */
final class Hosted {
    private Hosted() {}

    /** Stops the process's core and forgets it, since each test has its own application. */
    static void stopCore() throws Exception {
        java.lang.reflect.Field held = ReceiverCoreHolder.class.getDeclaredField("core");
        held.setAccessible(true);
        ReceiverCore core = (ReceiverCore) held.get(null);
        if (core != null) core.stop();
        held.set(null, null);
    }

    static String page(MainActivity activity) throws Exception {
        java.lang.reflect.Field page = MainActivity.class.getDeclaredField("page");
        page.setAccessible(true);
        return String.valueOf(page.get(activity));
    }

    /** Robolectric's SurfaceView holds no surface; the display's surface is given as surfaceChanged gives it. */
    static void giveSurface(ReceiverCore core, MainActivity activity) {
        android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(false));
        core.attachUi(activity, new org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public android.view.Surface getSurface() { return surface; }
            @Override public android.graphics.Rect getSurfaceFrame() { return new android.graphics.Rect(0, 0, 1920, 1080); }
        });
    }

    /** A TV app on the leanback launcher, whose one exported activity is pkg.Main. */
    static void install(String pkg, String label) {
        android.content.pm.ApplicationInfo app = new android.content.pm.ApplicationInfo();
        app.packageName = pkg; app.name = label; app.nonLocalizedLabel = label; app.enabled = true;
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg; info.applicationInfo = app;
        org.robolectric.shadows.ShadowPackageManager packages =
                org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo(); ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main"; ri.activityInfo.applicationInfo = app;
        ri.activityInfo.exported = true; ri.nonLocalizedLabel = label;
        packages.addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LEANBACK_LAUNCHER), ri);
    }

    /** Runs call on the client's thread while the main looper's clock advances, for at most 30 s. */
    static <T> T await(java.util.concurrent.ExecutorService client, java.util.concurrent.Callable<T> call) throws Exception {
        java.util.concurrent.Future<T> f = client.submit(call);
        for (long end = System.currentTimeMillis() + 30_000; !f.isDone() && System.currentTimeMillis() < end; Thread.sleep(5))
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return f.get(1, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
