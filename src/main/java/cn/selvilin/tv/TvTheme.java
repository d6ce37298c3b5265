/*
 * Fixes one color per theme role from the light flag at construction; blue is the same in both
 * modes.
 */
package cn.selvilin.tv;

/** Theme color tokens for light and dark modes. */
final class TvTheme {
    final boolean light;
    final int bg;
    final int surface;
    final int raised;
    final int text;
    final int muted;
    final int line;
    final int blue = 0xFF0A5BFF;
    final int link;
    final int success;
    final int warning;
    final int networkWarning;
    final int danger;

    TvTheme(boolean light) {
        this.light = light;
        // Every constant has FF as its top byte, which is full alpha when read as an ARGB int.
        bg = light ? 0xFFF2F4F8 : 0xFF060A12;
        surface = light ? 0xFFFFFFFF : 0xFF151A24;
        raised = light ? 0xFFE4E9F2 : 0xFF202A3B;
        text = light ? 0xFF172033 : 0xFFF4F6FC;
        muted = light ? 0xFF53617A : 0xFFA4AEC1;
        line = light ? 0xFFCCD4E1 : 0xFF2B3546;
        link = light ? 0xFF175CD3 : 0xFF78AFFF;
        success = light ? 0xFF137C59 : 0xFF69DEB0;
        warning = light ? 0xFF946000 : 0xFFF3C67A;
        // Network warnings reuse the ordinary warning color, so the two always match.
        networkWarning = warning;
        danger = light ? 0xFFB42338 : 0xFFFF8B8B;
    }
}
