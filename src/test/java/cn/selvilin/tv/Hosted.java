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
}
