/* Maps the stop reason of an AirPlay cast to the detail that the disconnected page explains. */
package cn.selvilin.tv;

final class AirPlayHapStopUi {
    enum Detail { FIRST_FRAME_TIMEOUT, VIDEO_STALLED, DECODER_ERROR, CONFIG_INVALID, SETUP_FAILED, MEDIA_INVALID, SURFACE_LOST }

    private AirPlayHapStopUi() {}

    /** The detail for a stop reason, or null when the page keeps its general text. */
    static Detail detail(String reason) {
        if (reason == null) return null;
        switch (reason) {
            case "first_frame_timeout": return Detail.FIRST_FRAME_TIMEOUT;
            case "video_stalled": return Detail.VIDEO_STALLED;
            case "decoder_error": return Detail.DECODER_ERROR;
            case "airplay_config_invalid": return Detail.CONFIG_INVALID;
            case "airplay_setup_failed": return Detail.SETUP_FAILED;
            case "airplay_media_invalid": return Detail.MEDIA_INVALID;
            case "surface_lost": case "surface_changed": return Detail.SURFACE_LOST;
            default: return null;
        }
    }
}
