/*
 * Places a 48-cell strip in a 16-by-3 grid (10–90% of the width, 70–86% of the height from the
 * top) and decodes 48 sampled RGBA pixels into a 24-bit ID. Each pixel needs high alpha and must
 * be clearly dark (bit 0) or bright (bit 1); anything else rejects the read.
 */
package cn.selvilin.tv;

import java.nio.ByteBuffer;

final class FrameIdMarker {
    static final int INVALID = -1;
    static final int MAX_ID = 0xffffff;
    static final int CELLS = 48;
    static final int BLACK_MAX = 64;
    static final int WHITE_MIN = 192;

    static double centerX(int index) { return 0.10 + ((index % 16) + 0.5) * 0.80 / 16; }
    static double centerYTop(int index) { return 0.70 + ((index / 16) + 0.5) * 0.16 / 3; }
    /**
     * Converts the top-based row to one counted from the bottom, e.g. index 0 at height 1080:
     * 0.7267 × 1080 gives row 784, so 1079 − 784 = 295.
     */
    static int displayedFboY(int index, int height) {
        return height - 1 - (int) Math.floor(centerYTop(index) * height);
    }
    static int ringY(int index, int height) { return (int) Math.floor(centerYTop(index) * height); }
    static int ringX(int index, int width) { return (int) Math.floor(centerX(index) * width); }

    static int decode(ByteBuffer b) {
        if (b == null || b.remaining() != CELLS * 4) return INVALID;
        int p = b.position(); long v = 0;
        for (int i = 0; i < CELLS; i++) {
            int q = p + i * 4, r = Byte.toUnsignedInt(b.get(q)), g = Byte.toUnsignedInt(b.get(q + 1)), c = Byte.toUnsignedInt(b.get(q + 2));
            if (Byte.toUnsignedInt(b.get(q + 3)) < 192) return INVALID;
            int bit;
            if (r <= BLACK_MAX && g <= BLACK_MAX && c <= BLACK_MAX) bit = 0;
            else if (r >= WHITE_MIN && g >= WHITE_MIN && c >= WHITE_MIN) bit = 1;
            else return INVALID;
            v = (v << 1) | bit;
        }
        int id = (int) ((v >>> 16) & MAX_ID);
        // Bits are packed first cell first: bits 47–40 must be 0xa5, 39–16 a nonzero ID, 15–8 its
        // crc, and 7–0 0x5a.
        return (v >>> 40) == 0xa5L && (v & 0xffL) == 0x5aL && id > 0
                && (int) ((v >>> 8) & 0xffL) == crc(id) ? id : INVALID;
    }
    /**
     * CRC-8 with polynomial 0x07 and a zero start value, over the ID's three bytes, high byte
     * first.
     */
    static int crc(int v) { int c = 0; for (int s = 16; s >= 0; s -= 8) { c ^= (v >>> s) & 0xff;
        for (int i = 0; i < 8; i++) c = ((c & 0x80) != 0 ? 0x07 : 0) ^ (c << 1); c &= 0xff; } return c; }
}
