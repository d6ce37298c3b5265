/*
 * Turns AirPlay screen-mirroring frames into H.264 Annex B access units for an Output sink. Frames
 * are either decrypted with an AES-CTR stream or taken as clear payloads. A type 1 frame carries
 * an avcC record: it is validated, the SPS is parsed for the cropped picture size, and the SPS/PPS
 * are stored as start-code-prefixed parameter sets. Each later type 0 frame is split into
 * length-prefixed NAL units and rewritten with start codes, with the parameter sets put in front
 * when it holds an IDR slice. Its timestamp comes from either an NTP clock anchored at the first
 * frame or the caller. Any failure closes the instance and zeroes the stored parameter sets, so
 * later calls throw.
 */
package cn.selvilin.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AirPlayH264Media implements AutoCloseable {
    /**
     * Upper bound on presentation time, one day in microseconds.
     */
    private static final long MAX_DURATION_US = 86_400_000_000L;
    private static final int MAX_AVCC_BYTES = 256 * 1024;
    private static final int MAX_NALS = 256;
    /**
     * Four-byte Annex B start code written before every NAL unit.
     */
    private static final byte[] START = {0, 0, 0, 1};
    /**
     * Null in clear mode; otherwise one CTR stream whose counter runs across update calls, so
     * frames must be decrypted in arrival order and none skipped.
     */
    private final Cipher ctr;
    private final Output output;
    /**
     * Concatenated start-code-prefixed SPS and PPS units from the latest config; null before the
     * first config and after close.
     */
    private byte[] parameterSets;
    /**
     * NAL length-prefix size from the avcC record: 1, 2 or 4.
     */
    private int nalLengthBytes;
    private long firstNtp;
    /**
     * Starts at -1 so the first timestamp, 0 or more, passes the non-decreasing check.
     */
    private long lastPtsUs = -1;
    private boolean clockStarted;
    private boolean closed;

    interface Output {
        void onConfig(int width, int height) throws IOException;
        void onAccessUnit(byte[] annexB, boolean key, long ptsUs) throws IOException;
    }

    AirPlayH264Media(byte[] key, byte[] iv, Output output) throws GeneralSecurityException {
        if (key == null || key.length != 16 || iv == null || iv.length != 16 || output == null) {
            throw new IllegalArgumentException("verified 128-bit key, IV and sink required");
        }
        this.output = output;
        // Copies are handed to the key specs and zeroed in the finally block, whether init
        // succeeds or throws.
        byte[] keyCopy = key.clone();
        byte[] ivCopy = iv.clone();
        try {
            ctr = Cipher.getInstance("AES/CTR/NoPadding");
            ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyCopy, "AES"),
                    new IvParameterSpec(ivCopy));
        } finally {
            Arrays.fill(keyCopy, (byte) 0);
            Arrays.fill(ivCopy, (byte) 0);
        }
    }

    private AirPlayH264Media(Output output) {
        if (output == null) throw new IllegalArgumentException("sink required");
        this.output = output;
        ctr = null;
    }

    static AirPlayH264Media forAuthenticatedClear(Output output) {
        return new AirPlayH264Media(output);
    }

    /**
     * The NTP time goes through pts(), so the first accepted video frame becomes time 0.
     */
    void acceptAuthenticatedClear(int type, long ntpTime, byte[] avcc) throws IOException {
        if (ctr != null) throw new IOException("mirror_clear_mode_required");
        accept(new AirPlayMirrorFraming.Frame(type, ntpTime, avcc));
    }

    /**
     * Any exception from processing closes this instance before it is rethrown.
     */
    void accept(AirPlayMirrorFraming.Frame frame) throws IOException {
        if (closed) throw new IOException("mirror_closed");
        try {
            process(frame, null);
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Here pts is already in microseconds; the check allows equal values, so 5000 after 5000
     * passes but 4999 after 5000 fails.
     */
    void acceptSharedClear(int type, long pts, byte[] avcc) throws IOException {
        if (ctr != null || closed) throw new IOException("mirror_clear_mode_required");
        if (type == 0 && (pts < 0 || pts > MAX_DURATION_US
                || pts < lastPtsUs)) throw new IOException(
                "mirror_pts_nonmonotonic");
        try {
            process(new AirPlayMirrorFraming.Frame(type, 0, avcc),
                    type == 0 ? Long.valueOf(pts) : null);
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    private void process(AirPlayMirrorFraming.Frame frame, Long sharedPts) throws IOException {
        if (frame == null) throw new IOException("mirror_null_frame");
        // Types 2 and 5 are ignored; 1 is config; 0 is video; anything else is an error.
        if (frame.type == 2 || frame.type == 5) return;
        if (frame.type == 1) {
            Config config = parseAvcc(frame.payload);
            try {
                // The sink sees the new size before state changes; if it throws, the new parameter
                // sets are zeroed and the old ones stay until the caller closes.
                output.onConfig(config.width, config.height);
                nalLengthBytes = config.nalLengthBytes;
                if (parameterSets != null) Arrays.fill(parameterSets, (byte) 0);
                parameterSets = config.parameterSets;
            } catch (Throwable e) {
                Arrays.fill(config.parameterSets, (byte) 0);
                throw e;
            }
            return;
        }
        if (frame.type != 0) throw new IOException("mirror_unknown_type");
        if (parameterSets == null) throw new IOException("mirror_config_missing");
        if (frame.payload.length == 0) throw new IOException("mirror_empty_video");
        // CTR keeps the ciphertext length, so any other length means the cipher failed.
        byte[] plain = ctr == null ? frame.payload : ctr.update(frame.payload);
        if (plain == null || plain.length != frame.payload.length) {
            throw new IOException("mirror_decrypt_length");
        }
        try {
            // With no shared pts, the NTP clock may start here even if parsing then fails.
            long pts = sharedPts == null ? pts(frame.timestamp) : sharedPts;
            AccessUnit access = parseAccessUnit(plain, nalLengthBytes, parameterSets);
            try {
                output.onAccessUnit(access.data, access.key, pts);
                // Recorded only after the sink accepts the unit.
                lastPtsUs = pts;
            } finally {
                // In clear mode the built Annex B array is zeroed once the sink returns, so a sink
                // must copy any bytes it keeps; the caller's payload is not touched.
                if (ctr == null) Arrays.fill(access.data, (byte) 0);
            }
        } finally {
            // In CTR mode the decrypted buffer is zeroed instead.
            if (ctr != null) Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Converts a 64-bit unsigned NTP time to microseconds since the first frame, e.g. delta
     * 0x1_8000_0000 gives whole 1, fraction 500000, pts 1500000.
     */
    private long pts(long ntp) throws IOException {
        if (!clockStarted) {
            firstNtp = ntp;
            clockStarted = true;
            return 0;
        }
        // Unsigned compare, since NTP values can have the top bit set.
        if (Long.compareUnsigned(ntp, firstNtp) < 0) throw new IOException("mirror_clock_reversed");
        long delta = ntp - firstNtp;
        // 32.32 fixed-point NTP delta converted to microseconds.
        long whole = delta >>> 32;
        // Caps whole seconds at 86400 so whole * 1000000 cannot overflow.
        if (whole > MAX_DURATION_US / 1_000_000L) throw new IOException("mirror_clock_limit");
        // The 32-bit fraction times 1000000 stays under 2^52, so the product fits in a long.
        long fraction = ((delta & 0xFFFF_FFFFL) * 1_000_000L) >>> 32;
        long pts = whole * 1_000_000L + fraction;
        if (pts > MAX_DURATION_US || pts < lastPtsUs) {
            throw new IOException("mirror_pts_nonmonotonic");
        }
        return pts;
    }

    /**
     * Validates an avcC record and returns the size, NAL length-prefix width and Annex B parameter
     * sets.
     */
    private static Config parseAvcc(byte[] data) throws IOException {
        if (data == null || data.length < 7 || data[0] != 1) {
            throw new IOException("avcc_header");
        }
        if (data.length > MAX_AVCC_BYTES) throw new IOException("avcc_size_limit");
        // Reserved bits must be set: the top six of byte 4 and the top three of byte 5.
        if ((data[4] & 0xFC) != 0xFC || (data[5] & 0xE0) != 0xE0) {
            throw new IOException("avcc_reserved");
        }
        // Low two bits plus one; e.g. 0xFF gives 4, and 0xFE gives 3, which is rejected.
        int nal = (data[4] & 3) + 1;
        if (nal == 3) throw new IOException("avcc_nal_length_size");
        int spsCount = data[5] & 31;
        if (spsCount < 1 || spsCount > 16) throw new IOException("avcc_sps_count");
        int offset = 6;
        byte[] sps = null;
        WipeBuffer out = new WipeBuffer();
        try {
            for (int i = 0; i < spsCount; i++) {
                int length = u16(data, offset);
                offset += 2;
                // Mask 0x9F keeps the forbidden bit and type while dropping nal_ref_idc, so the
                // unit must be type 7 with the forbidden bit clear.
                if (length < 4 || length > 0xFFFF || length > data.length - offset
                        || (data[offset] & 0x9F) != 7) {
                    throw new IOException("avcc_sps");
                }
                // Only the first SPS is used for the profile check and dimensions.
                if (sps == null) sps = Arrays.copyOfRange(data, offset, offset + length);
                out.write(START, 0, START.length);
                out.write(data, offset, length);
                offset += length;
            }
            // The PPS count is a full byte, unlike the 5-bit SPS count.
            if (offset >= data.length) throw new IOException("avcc_pps_count");
            int ppsCount = data[offset++] & 0xFF;
            if (ppsCount < 1 || ppsCount > 16) throw new IOException("avcc_pps_count");
            for (int i = 0; i < ppsCount; i++) {
                int length = u16(data, offset);
                offset += 2;
                if (length < 2 || length > 0xFFFF || length > data.length - offset
                        || (data[offset] & 0x9F) != 8) {
                    throw new IOException("avcc_pps");
                }
                out.write(START, 0, START.length);
                out.write(data, offset, length);
                offset += length;
            }
            int dimensionProfile = data[1] & 0xFF;
            if (dimensionProfile != (sps[1] & 0xFF)) {
                throw new IOException("avcc_profile_mismatch");
            }
            int[] dimensions = dimensions(sps);
            // Trailing bytes are allowed only as the four-byte extension for profiles 100, 110,
            // 122 and 144.
            if (offset < data.length) {
                if (dimensionProfile != 100 && dimensionProfile != 110
                        && dimensionProfile != 122 && dimensionProfile != 144) {
                    throw new IOException("avcc_extension_profile");
                }
                if (data.length - offset < 4) throw new IOException("avcc_extension_truncated");
                // Chroma format byte is not checked.
                offset++;
                // Low three bits of each bit-depth byte; values above 4 are rejected.
                int bitDepthLuma = data[offset++] & 7;
                int bitDepthChroma = data[offset++] & 7;
                if (bitDepthLuma > 4 || bitDepthChroma > 4) {
                    throw new IOException("avcc_extension_depth");
                }
                int spsExtCount = data[offset++] & 0xFF;
                // No SPS extension units are allowed, so the record must end right after the four
                // extension bytes.
                if (spsExtCount != 0) {
                    throw new IOException("avcc_sps_ext_unsupported");
                }
            }
            if (offset != data.length) throw new IOException("avcc_tail_unsupported");
            // toByteArray returns a copy, so wiping the buffer in the finally block leaves the
            // returned sets intact.
            return new Config(dimensions[0], dimensions[1], nal, out.toByteArray());
        } finally {
            if (sps != null) Arrays.fill(sps, (byte) 0);
            out.wipe();
        }
    }

    /**
     * Two passes: the first checks headers, types and limits and sums the output size; the second
     * copies. E.g. 4-byte prefixes 00 00 00 05 then a type 5 unit of 5 bytes give 9 bytes plus the
     * parameter sets.
     */
    private static AccessUnit parseAccessUnit(byte[] access, int nalLengthBytes,
            byte[] parameterSets) throws IOException {
        int offset = 0;
        int nalCount = 0;
        int length = 0;
        boolean key = false;
        while (offset < access.length) {
            // At most 256 NAL units, and the length prefix must fit in what is left.
            if (++nalCount > MAX_NALS || nalLengthBytes > access.length - offset) {
                throw new IOException("avcc_au_header");
            }
            long nalLength = 0;
            // Built in a long so a 4-byte length such as 0xFFFFFFFF stays positive and fails the
            // size check.
            for (int i = 0; i < nalLengthBytes; i++) nalLength = (nalLength << 8) | (access[offset++] & 0xFFL);
            if (nalLength == 0 || nalLength > access.length - offset || nalLength > 3L * 1024 * 1024) {
                throw new IOException("avcc_au_length");
            }
            int type = access[offset] & 31;
            // Only NAL types 1 to 23 are accepted; any type 5 marks the unit as a key frame.
            if (type == 0 || type > 23) throw new IOException("avcc_nal_type");
            if (type == 5) key = true;
            // Output is capped at 3 MiB plus 1 KiB, which also keeps the int total from
            // overflowing.
            if (length + (long) START.length + nalLength > 3L * 1024 * 1024 + 1024) {
                throw new IOException("avcc_au_limit");
            }
            length += START.length + (int) nalLength;
            offset += (int) nalLength;
        }
        if (nalCount == 0) throw new IOException("avcc_au_empty");
        int prefix = key ? parameterSets.length : 0;
        if (prefix + (long) length > 3L * 1024 * 1024 + 1024) {
            throw new IOException("avcc_au_limit");
        }
        byte[] annexB = new byte[length + prefix];
        int out = 0;
        if (key) System.arraycopy(parameterSets, 0, annexB, out, prefix);
        out += prefix;
        offset = 0;
        // The second pass can read lengths as int because the first pass bounded them.
        while (offset < access.length) {
            int nalLength = 0;
            for (int i = 0; i < nalLengthBytes; i++) nalLength = (nalLength << 8) | (access[offset++] & 0xFF);
            System.arraycopy(START, 0, annexB, out, START.length);
            out += START.length;
            System.arraycopy(access, offset, annexB, out, nalLength);
            offset += nalLength;
            out += nalLength;
        }
        return new AccessUnit(annexB, key);
    }

    private static final class Config {
        final int width;
        final int height;
        final int nalLengthBytes;
        final byte[] parameterSets;
        Config(int width, int height, int nalLengthBytes, byte[] parameterSets) {
            this.width = width;
            this.height = height;
            this.nalLengthBytes = nalLengthBytes;
            this.parameterSets = parameterSets;
        }
    }

    private static final class AccessUnit {
        final byte[] data;
        final boolean key;
        AccessUnit(byte[] data, boolean key) {
            this.data = data;
            this.key = key;
        }
    }

    /**
     * Zeroes the whole internal array, including capacity beyond the written count, before
     * resetting.
     */
    private static final class WipeBuffer extends ByteArrayOutputStream {
        void wipe() {
            Arrays.fill(buf, (byte) 0);
            reset();
        }
    }

    /**
     * Big-endian 16-bit read; throws if two bytes are not available.
     */
    private static int u16(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset + 2 > data.length) throw new IOException("avcc_truncated");
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * Parses an SPS for the cropped size. Index 0, the NAL header, is skipped, and any 0x03 after
     * two zero bytes is dropped as an emulation-prevention byte. Fields are read in H.264 SPS
     * order; only width and height are used by the caller.
     */
    private static int[] dimensions(byte[] sps) throws IOException {
        WipeBuffer rbspBuffer = new WipeBuffer();
        int zeros = 0;
        for (int i = 1; i < sps.length; i++) {
            int value = sps[i] & 0xFF;
            if (zeros >= 2 && value == 3) {
                zeros = 0;
                continue;
            }
            rbspBuffer.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        byte[] rbsp = rbspBuffer.toByteArray();
        rbspBuffer.wipe();
        try {
            Bits bits = new Bits(rbsp);
            int profile = bits.get(8);
            bits.get(8);
            bits.get(8);
            bits.ue();
            int chroma = 1;
            int bitDepthLuma = 0;
            int bitDepthChroma = 0;
            // Only these high profiles carry chroma format, bit-depth and scaling-matrix fields.
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244
                    || profile == 44 || profile == 83 || profile == 86 || profile == 118
                    || profile == 128 || profile == 138 || profile == 144) {
                chroma = bits.ue();
                if (chroma > 3) throw new IOException("sps_chroma");
                if (chroma == 3) bits.get(1);
                bitDepthLuma = bits.ue();
                bitDepthChroma = bits.ue();
                if (bitDepthLuma > 4 || bitDepthChroma > 4) {
                    throw new IOException("sps_bit_depth");
                }
                bits.get(1);
                if (bits.get(1) == 1) {
                    // Twelve lists when chroma is 4:4:4, else eight; the first six are 4x4 (16
                    // entries) and the rest 8x8 (64).
                    int lists = chroma == 3 ? 12 : 8;
                    for (int i = 0; i < lists; i++) {
                        if (bits.get(1) == 1) skipScalingList(bits, i < 6 ? 16 : 64);
                    }
                }
            }
            bits.ue();
            int pocType = bits.ue();
            // POC type 0 has one more field, type 1 has a cycle of offsets capped at 256, and type
            // 2 has none.
            if (pocType == 0) bits.ue();
            else if (pocType == 1) {
                bits.get(1);
                bits.se();
                bits.se();
                int cycles = bits.ue();
                if (cycles > 256) throw new IOException("sps_poc_cycles");
                for (int i = 0; i < cycles; i++) bits.se();
            } else if (pocType != 2) throw new IOException("sps_poc_type");
            bits.ue();
            bits.get(1);
            int widthMb = bits.ue() + 1;
            // Height in map units; a frame counts as two fields when frames-only is 0.
            int heightMap = bits.ue() + 1;
            int framesOnly = bits.get(1);
            if (framesOnly == 0) bits.get(1);
            bits.get(1);
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;
            if (bits.get(1) == 1) {
                left = bits.ue();
                right = bits.ue();
                top = bits.ue();
                bottom = bits.ue();
            }
            // Crop units follow chroma subsampling. E.g. 120 MBs wide, 68 map units, frames-only,
            // 4:2:0, bottom crop 4 gives 1920 by 1088 - 8 = 1080.
            int xScale = chroma == 0 || chroma == 3 ? 1 : 2;
            int yScale = chroma == 1 ? 2 : 1;
            // Cropped picture size, limited to 16..8192 on each side.
            long width = widthMb * 16L - (long) (left + right) * xScale;
            long height = (long) heightMap * 16 * (2 - framesOnly)
                    - (long) (top + bottom) * yScale * (2 - framesOnly);
            if (width < 16 || height < 16 || width > 8192 || height > 8192) {
                throw new IOException("sps_dimensions");
            }
            return new int[] {(int) width, (int) height, chroma, bitDepthLuma, bitDepthChroma};
        } finally {
            Arrays.fill(rbsp, (byte) 0);
        }
    }

    /**
     * Reads the delta values only to move the bit position; once next hits zero, no more bits are
     * read.
     */
    private static void skipScalingList(Bits bits, int size) throws IOException {
        int last = 8;
        int next = 8;
        for (int i = 0; i < size; i++) {
            if (next != 0) next = (last + bits.se() + 256) & 0xFF;
            last = next == 0 ? last : next;
        }
    }

    @Override
    public void close() {
        closed = true;
        if (parameterSets != null) Arrays.fill(parameterSets, (byte) 0);
        parameterSets = null;
    }

    /**
     * Most-significant-bit-first reader over the RBSP bytes.
     */
    private static final class Bits {
        private final byte[] data;
        private int at;
        Bits(byte[] data) { this.data = data; }
        int get(int count) throws IOException {
            // Reads of at most 31 bits keep the int result non-negative.
            if (count < 0 || count > 31 || at + count > data.length * 8) {
                throw new IOException("sps_truncated");
            }
            int value = 0;
            for (int i = 0; i < count; i++) {
                value = (value << 1) | ((data[at / 8] >> (7 - (at % 8))) & 1);
                at++;
            }
            return value;
        }
        /**
         * Exp-Golomb: count leading zeros, then read that many bits; e.g. 00111 gives zeros 2,
         * suffix 3, value 6. The 24-zero cap keeps the suffix read within 31 bits.
         */
        int ue() throws IOException {
            int zeros = 0;
            while (get(1) == 0) {
                zeros++;
                if (zeros > 24) throw new IOException("sps_ue_limit");
            }
            return (1 << zeros) - 1 + get(zeros);
        }
        int se() throws IOException {
            int raw = ue();
            // Signed mapping: 1 gives 1, 2 gives -1, 3 gives 2, 0 gives 0.
            return (raw & 1) == 0 ? -(raw / 2) : (raw + 1) / 2;
        }
    }
}
