package cn.selvilin.tv;

import java.util.ArrayList;
import java.util.List;

/** Sizes of the video canvas: the 16:9 stream modes and the aspect-fit viewport on screen. */
final class VideoCanvas {
    /** Decides whether a decoder takes w × h at fps. */
    interface Probe { boolean accepts(int width, int height, int fps); }

    private static final int[][] STANDARD = {{3840, 2160}, {2560, 1440}, {1920, 1080}, {1280, 720}};

    private VideoCanvas() {}

    static boolean landscape16by9(int width, int height) {
        return width > 0 && height > 0 && (long) width * 9 == (long) height * 16;
    }

    /**
     * The standard 16:9 sizes that fit the display canvas and that the probe accepts at 30 fps,
     * largest first; without a 16:9 display canvas the limit is 1920 × 1080.
     */
    static int[][] modes(int displayWidth, int displayHeight, Probe probe) {
        boolean known = landscape16by9(displayWidth, displayHeight);
        int maxWidth = known ? displayWidth : 1920, maxHeight = known ? displayHeight : 1080;
        List<int[]> out = new ArrayList<>();
        for (int[] size : STANDARD)
            if (size[0] <= maxWidth && size[1] <= maxHeight && probe.accepts(size[0], size[1], 30)) out.add(size.clone());
        return out.toArray(new int[0][]);
    }

    /** {x, y, width, height} of a w × h picture fitted whole into the container and centred. */
    static int[] viewport(int w, int h, int containerW, int containerH) {
        if (w <= 0 || h <= 0) return new int[] {0, 0, containerW, containerH};
        int width = containerW, height = (int) ((long) containerW * h / w);
        if (height > containerH) { height = containerH; width = (int) ((long) containerH * w / h); }
        return new int[] {(containerW - width) / 2, (containerH - height) / 2, width, height};
    }

    /** True when the window's buffer has the requested stream size. */
    static boolean windowMatches(int requestedW, int requestedH, int windowW, int windowH) {
        return requestedW == windowW && requestedH == windowH;
    }
}
