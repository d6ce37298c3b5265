package cn.selvilin.tv;

final class BuildConfig {
    static final String TV_APP_BUILD = "8e32b541";
    static final String TV_BUILD_VARIANT = "release";
    static final boolean TEST_ONLY = false;
    static final boolean LELINK_RELEASE_ENABLED = false;
    static final boolean NATIVE_LAN_DEVICE_TEST = false;
    static final boolean AIRPLAY_RESEARCH_ENABLED = false;
    static final String TV_USAGE_ENDPOINT = "";
}
