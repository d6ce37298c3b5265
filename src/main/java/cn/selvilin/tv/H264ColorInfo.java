/*
 * fromSps strips an optional start code, requires NAL type 7 and removes emulation-prevention
 * bytes, then walks the SPS fields with a bounded bit reader. readVui picks out the range flag and
 * colour description. Any malformed or out-of-range field yields INVALID. applyTo then maps the
 * stored codes to MediaFormat keys through standard and androidTransfer, leaving unknown codes
 * unset.
 */
package cn.selvilin.tv;

import android.media.MediaFormat;

import java.io.IOException;
import java.util.Arrays;

/** Reads the color description declared by an H.264 sequence parameter set. */
final class H264ColorInfo {
    // 2 is the H.264 VUI code for "unspecified".
    static final H264ColorInfo INVALID = new H264ColorInfo("invalid", 0, 2, 2, 2);

    /**
     * One of "invalid", "absent" (no VUI), "no_signal" (VUI without a video signal type) or
     * "signal".
     */
    final String status;
    final int range;
    final int primaries;
    final int transfer;
    final int matrix;

    private H264ColorInfo(String status, int range, int primaries,
                          int transfer, int matrix) {
        this.status = status;
        this.range = range;
        this.primaries = primaries;
        this.transfer = transfer;
        this.matrix = matrix;
    }

    static H264ColorInfo fromSps(byte[] nal) {
        if (nal == null || nal.length < 4 || nal.length > 65536) return INVALID;
        int header = 0;
        if (nal.length >= 4 && nal[0] == 0 && nal[1] == 0
                && nal[2] == 0 && nal[3] == 1) {
            header = 4;
        } else if (nal[0] == 0 && nal[1] == 0 && nal[2] == 1) {
            header = 3;
        }
        // Mask 0x9f keeps the forbidden bit and nal_unit_type while dropping nal_ref_idc, so only
        // a clean type-7 header passes.
        if (header >= nal.length || (nal[header] & 0x9f) != 7) return INVALID;

        byte[] rbsp = new byte[nal.length - header - 1];
        int rbspLength = 0;
        int zeros = 0;
        try {
            for (int i = header + 1; i < nal.length; i++) {
                int value = nal[i] & 0xff;
                // In 00 00 03 the 03 is dropped; it must be followed by a byte of at most 3, and a
                // trailing 03 is rejected.
                if (zeros == 2 && value == 3) {
                    if (i + 1 >= nal.length || (nal[i + 1] & 0xff) > 3) throw new IOException("sps_escape");
                    zeros = 0;
                    continue;
                }
                rbsp[rbspLength++] = (byte) value;
                zeros = value == 0 ? Math.min(2, zeros + 1) : 0;
            }

            Bits b = new Bits(rbsp, rbspLength);
            // profile_idc, constraint flags and level_idc, then seq_parameter_set_id of at most
            // 31.
            int profile = b.get(8);
            b.get(8);
            b.get(8);
            b.ue(31);
            switch (profile) {
                case 100: case 110: case 122: case 244:
                case 44: case 83: case 86: case 118:
                case 128: case 138: case 139: case 134:
                case 135: case 144: {
                    // High profiles carry chroma_format_idc (3 adds separate_colour_plane_flag),
                    // two bit depths, the bypass flag and optional scaling lists: 8 or 12 lists,
                    // the first six of 16 entries and the rest of 64.
                    int chroma = b.ue(3);
                    if (chroma == 3) b.get(1);
                    b.ue(6);
                    b.ue(6);
                    b.get(1);
                    if (b.get(1) != 0) {
                        for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
                            if (b.get(1) != 0) skipScaling(b, i < 6 ? 16 : 64);
                        }
                    }
                    break;
                }
                case 66: case 77: case 88:
                    break;
                default:
                    return INVALID;
            }
            // log2_max_frame_num, then the picture order count type: 0 has one field, 1 has
            // offsets and a cycle of up to 255 entries, and 2 has none.
            b.ue(12);
            int pocType = b.ue(2);
            if (pocType == 0) {
                b.ue(12);
            } else if (pocType == 1) {
                b.get(1);
                b.se();
                b.se();
                int count = b.ue(255);
                for (int i = 0; i < count; i++) b.se();
            }
            // Reference frame count, gaps flag, frame size in macroblocks, the frame_mbs_only flag
            // with its optional adaptive flag, direct_8x8 and four cropping offsets.
            b.ue(65535);
            b.get(1);
            b.ue(511);
            b.ue(511);
            if (b.get(1) == 0) b.get(1);
            b.get(1);
            if (b.get(1) != 0) {
                for (int i = 0; i < 4; i++) b.ue(8192);
            }

            H264ColorInfo result = new H264ColorInfo("absent", 0, 2, 2, 2);
            if (b.get(1) != 0) result = readVui(b);
            // After the VUI, the stop bit must be 1 and every remaining bit 0, so extra data
            // rejects the SPS.
            if (b.get(1) != 1) throw new IOException("sps_stop_bit");
            while (b.remaining() > 0) {
                if (b.get(1) != 0) throw new IOException("sps_trailing");
            }
            return result;
        } catch (IOException ignored) {
            return INVALID;
        } finally {
            // Zeroes the unescaped copy on every exit path, including parse failures.
            Arrays.fill(rbsp, (byte) 0);
        }
    }

    private static H264ColorInfo readVui(Bits b) throws IOException {
        int range = 0, primaries = 2,
                transfer = 2,
                matrix = 2;
        String status = "no_signal";
        // aspect_ratio_idc 255 means an extended ratio with two explicit 16-bit fields.
        if (b.get(1) != 0 && b.get(8) == 255) {
            b.get(16);
            b.get(16);
        }
        if (b.get(1) != 0) b.get(1);
        if (b.get(1) != 0) {
            // video_format is skipped; range is set from the full-range flag, and the three colour
            // codes are read only if present.
            b.get(3);
            range = b.get(1) != 0 ? MediaFormat.COLOR_RANGE_FULL
                    : MediaFormat.COLOR_RANGE_LIMITED;
            status = "signal";
            if (b.get(1) != 0) {
                primaries = b.get(8);
                transfer = b.get(8);
                matrix = b.get(8);
            }
        }
        if (b.get(1) != 0) {
            b.ue(5);
            b.ue(5);
        }
        if (b.get(1) != 0) {
            // The two 32-bit timing fields are read as 16-bit halves because get accepts at most
            // 24 bits.
            b.get(16);
            b.get(16);
            b.get(16);
            b.get(16);
            b.get(1);
        }
        boolean nalHrd = b.get(1) != 0;
        if (nalHrd) skipHrd(b);
        boolean vclHrd = b.get(1) != 0;
        if (vclHrd) skipHrd(b);
        // low_delay_hrd_flag exists only when either HRD block is present; pic_struct_present_flag
        // follows it.
        if (nalHrd || vclHrd) b.get(1);
        b.get(1);
        if (b.get(1) != 0) {
            b.get(1);
            for (int i = 0; i < 6; i++) b.ue(65535);
        }
        return new H264ColorInfo(status, range, primaries, transfer, matrix);
    }

    private static void skipScaling(Bits b, int size) throws IOException {
        int last = 8, next = 8;
        for (int i = 0; i < size; i++) {
            // Decodes list entries from deltas; once next becomes 0, no more deltas are read, e.g.
            // a delta of −8 from 8 ends the list.
            if (next != 0) next = (last + b.se() + 256) & 0xff;
            if (next != 0) last = next;
        }
    }

    private static void skipHrd(Bits b) throws IOException {
        // cpb_cnt_minus1 ≤ 31 gives 1–32 entries, each with a bit rate, a buffer size and a CBR
        // flag, followed by four 5-bit fields.
        int count = b.ue(31) + 1;
        b.get(4);
        b.get(4);
        for (int i = 0; i < count; i++) {
            b.ue(0xffffff);
            b.ue(0xffffff);
            b.get(1);
        }
        for (int i = 0; i < 4; i++) b.get(5);
    }

    void applyTo(MediaFormat format) {
        if (range != 0) format.setInteger(MediaFormat.KEY_COLOR_RANGE, range);
        int standard = standard();
        if (standard != 0) format.setInteger(MediaFormat.KEY_COLOR_STANDARD, standard);
        int transfer = androidTransfer();
        if (transfer != 0) format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, transfer);
    }

    int standard() {
        // Matches H.264 code pairs, e.g. primaries 5 with matrix 5 or 6 is BT.601 PAL; any other
        // pairing returns 0.
        if (primaries == 1 && matrix == 1) return MediaFormat.COLOR_STANDARD_BT709;
        if (primaries == 5 && (matrix == 5 || matrix == 6)) return MediaFormat.COLOR_STANDARD_BT601_PAL;
        if (primaries == 6 && (matrix == 5 || matrix == 6)) return MediaFormat.COLOR_STANDARD_BT601_NTSC;
        if (primaries == 9 && matrix == 9) return MediaFormat.COLOR_STANDARD_BT2020;
        return 0;
    }

    int androidTransfer() {
        // Codes 1, 6, 14 and 15 are SDR video, 16 is PQ, 18 is HLG and 8 is linear; everything
        // else returns 0.
        if (transfer == 1 || transfer == 6 || transfer == 14 || transfer == 15) {
            return MediaFormat.COLOR_TRANSFER_SDR_VIDEO;
        }
        if (transfer == 16) return MediaFormat.COLOR_TRANSFER_ST2084;
        if (transfer == 18) return MediaFormat.COLOR_TRANSFER_HLG;
        if (transfer == 8) return MediaFormat.COLOR_TRANSFER_LINEAR;
        return 0;
    }

    String summary() {
        return "spsStatus=" + status
                + " vuiRange=" + range
                + " vuiPrimaries=" + primaries
                + " vuiTransfer=" + transfer
                + " vuiMatrix=" + matrix;
    }

    private static final class Bits {
        private final byte[] data;
        private final int limit;
        private int at;

        Bits(byte[] data, int bytes) {
            this.data = data;
            this.limit = bytes * 8;
        }

        int remaining() { return limit - at; }

        int get(int bits) throws IOException {
            // Reads most-significant bit first; at most 24 bits per call keeps the result within a
            // positive int.
            if (bits < 0 || bits > 24 || bits > remaining()) {
                throw new IOException("sps_truncated");
            }
            int out = 0;
            for (int i = 0; i < bits; i++, at++) {
                out = (out << 1) | ((data[at >> 3] >> (7 - (at & 7))) & 1);
            }
            return out;
        }

        int ue(int maximum) throws IOException {
            int zeros = 0;
            while (get(1) == 0) {
                if (++zeros > 24) throw new IOException("sps_ue");
            }
            // Exp-Golomb: n leading zeros, then n bits added to 2^n − 1, e.g. 00101 gives 3 + 1 =
            // 4.
            long value = ((1L << zeros) - 1) + get(zeros);
            if (value > maximum) throw new IOException("sps_bound");
            return (int) value;
        }

        int se() throws IOException {
            long value = ue(0xffffff);
            // Odd codes map to positive and even codes to negative values, e.g. 3 → 2 and 4 → −2.
            return (int) ((value & 1) == 0 ? -(value / 2) : (value + 1) / 2);
        }
    }
}
