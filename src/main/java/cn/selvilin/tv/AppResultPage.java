/*
 * Maps an error code to a page name, with unknown or null codes giving "error".
 */
package cn.selvilin.tv;

final class AppResultPage {
    static String forError(String error) {
        if ("restricted".equals(error)) return "restricted";
        if ("foreground_required".equals(error)) return "background_limited";
        return "error";
    }
}
