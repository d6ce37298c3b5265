/*
 * Reports the display's physical size and the H.264 sizes a hardware decoder can take.
 * displayCanvas and describe both pass the current Display.Mode through canvas, which keeps the
 * size only when VideoCanvas accepts it as 16:9 landscape and otherwise yields 0×0. describe has
 * VideoCanvas.modes filter candidate sizes through decoderName. It wraps the surviving sizes into
 * a versioned JSON object, or returns null when none survive or a runtime error occurs.
 */
package cn.selvilin.tv;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Display;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceiverVideoCapabilities {
    static int[] displayCanvas(Display display) {
        try {
            return canvas(display == null ? null : display.getMode());
        } catch (RuntimeException rootCause) {
            return new int[] {0, 0};
        }
    }
    private static int[] canvas(Display.Mode mode) {
        if (mode == null) return new int[] {0, 0};
        int width = mode.getPhysicalWidth();
        int height = mode.getPhysicalHeight();
        return VideoCanvas.landscape16by9(width, height)
            ? new int[] {width, height} : new int[] {0, 0};
    }

    /** Describe the display canvas and the decodable modes derived from it. */
    static JSONObject describe(Display display) {
        try {
            Display.Mode mode = display == null ? null : display.getMode();
            int[] source = canvas(mode);
            // The predicate keeps only sizes for which decoderName finds a qualifying decoder at
            // the fps that modes supplies.
            int[][] canvases = VideoCanvas.modes(source[0], source[1],
                (w, h, fps) -> decoderName(w, h, fps) != null);
            // An empty result means no size passed the decoder probe, so no capabilities are
            // advertised.
            if (canvases.length == 0) return null;

            JSONArray modes = new JSONArray();
            for (int[] candidate : canvases) {
                // Each mode is advertised with a fixed 30 fps.
                modes.put(Proto.j("w", candidate[0], "h", candidate[1], "fps", 30));
            }
            return Proto.j("v", 1, "codec", "h264", "fps", 30,
                "display", Proto.j("w", source[0], "h", source[1],
                    "refreshHz", mode.getRefreshRate()),
                "modes", modes);
        } catch (RuntimeException rootCause) {
            Log.w("tpy-resolution", "capabilities_unavailable", rootCause);
            return null;
        }
    }

    /**
     * Require one hardware, non-secure, non-tunneled AVC decoder that accepts the requested
     * alignment, size and frame rate.
     */
    static String decoderName(int width, int height, int fps) {
        try {
            for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .getCodecInfos()) {
                // Encoders, software decoders and alias entries are skipped, so each hardware
                // decoder is considered once under its own name.
                if (codecInfo.isEncoder() || !codecInfo.isHardwareAccelerated()
                        || codecInfo.isAlias()) continue;
                for (String type : codecInfo.getSupportedTypes()) {
                    if (!MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) continue;
                    try {
                        MediaCodecInfo.CodecCapabilities codecCapabilities =
                            codecInfo.getCapabilitiesForType(type);
                        // Only decoders that require secure or tunneled playback are rejected; a
                        // decoder that merely supports those features still qualifies.
                        if (codecCapabilities.isFeatureRequired(
                                MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)
                            || codecCapabilities.isFeatureRequired(
                                MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                            continue;
                        }
                        MediaCodecInfo.VideoCapabilities video = codecCapabilities.getVideoCapabilities();
                        // Size must be a multiple of the decoder's alignment before the size/rate
                        // check. For example, a height of 1080 fails a 16-pixel height alignment
                        // because 1080 % 16 = 8.
                        if (video == null
                            || width % video.getWidthAlignment() != 0
                            || height % video.getHeightAlignment() != 0
                            || !video.areSizeAndRateSupported(width, height, fps)) continue;
                        // The first qualifying decoder in list order wins.
                        return codecInfo.getName();
                    } catch (IllegalArgumentException ignored) {
                        // Keep probing other codec info entries.
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // A failure while listing codecs is treated the same as finding no decoder.
            return null;
        }
        return null;
    }
}
