/*
 * Turns an H.264 configuration record and length-prefixed access units into Annex B streams,
 * decrypting part of each IDR slice with a key and IV derived from two strings. config() must
 * succeed before video(), which then prefixes every keyframe with the stored SPS/PPS bytes. The iv
 * field is shared state: each decrypted IDR replaces it with its last ciphertext block, so IDRs
 * must go through video() in stream order on one instance. The Clock class maps sender timestamps
 * to local microseconds, and audio is anchored to the latest video time when there is one.
 */
package cn.selvilin.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

final class LelinkMedia {
    static final int MAX = 3145728;
    boolean configured;
    /**
     * key and iv come from material(). iv is replaced after every IDR slice that has encrypted
     * bytes.
     */
    byte[] config, key, iv;

    LelinkMedia(String aesKey, String aesIv) throws Exception {
        key = material(aesKey);
        iv = material(aesIv);
    }

    /**
     * Hashes the bytes from LelinkCrypto.utf with MD5 and XORs each of the 16 digest bytes with
     * 0x78. Text that is null, empty or longer than 1024 characters is rejected.
     */
    static byte[] material(String text) throws Exception {
        if (text == null || text.isEmpty() || text.length() > 1024) {
            throw new LelinkFailure("media_material");
        }
        byte[] raw = MessageDigest.getInstance("MD5").digest(LelinkCrypto.utf(text));
        for (int i = 0; i < raw.length; i++) {
            raw[i] ^= 0x78;
        }
        return raw;
    }

    /**
     * Unsigned big-endian 16-bit read; bytes 0x01 0x02 give 258.
     */
    static int be16(byte[] source, int start) {
        return ((source[start] & 0xff) << 8) | (source[start + 1] & 0xff);
    }

    /**
     * The result is a signed int, so a length of 2^31 or more comes out negative and fails the
     * size < 1 check in video().
     */
    static int be32(byte[] source, int start) {
        return ((source[start] & 0xff) << 24) | ((source[start + 1] & 0xff) << 16)
                | ((source[start + 2] & 0xff) << 8) | (source[start + 3] & 0xff);
    }

    /**
     * Writes the four-byte start code 00 00 00 01 and then the NAL unit.
     */
    static void nal(ByteArrayOutputStream output, byte[] value) throws IOException {
        output.write(new byte[]{0, 0, 0, 1});
        output.write(value);
    }

    /**
     * Parses an avcC record: version byte, three profile/level bytes, length-size byte, SPS count,
     * the SPS units, PPS count and the PPS units, each unit preceded by a 2-byte length. One
     * 4-byte SPS and one 2-byte PPS make a 17-byte record and 14 bytes of output.
     */
    byte[] config(byte[] avcc) throws Exception {
        // 0xff in byte 4 sets the two-bit length-size field to 3, meaning 4-byte NAL lengths,
        // which is what video() reads with be32. The top three bits of byte 5 must also be set.
        if (avcc.length < 7 || avcc[0] != 1 || (avcc[4] & 0xff) != 0xff || (avcc[5] & 0xe0) != 0xe0) {
            throw new LelinkFailure("avcc_format");
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int offset = 6;
        for (int set = 0; set < 2; set++) {
            int count;
            if (set == 0) {
                count = avcc[5] & 0x1f;
            } else {
                if (offset >= avcc.length) {
                    throw new LelinkFailure("avcc_pps");
                }
                // The PPS count is the byte that follows the last SPS.
                count = avcc[offset++] & 0xff;
            }
            if (count == 0 || count > 32) {
                throw new LelinkFailure("avcc_count");
            }
            for (int index = 0; index < count; index++) {
                if (offset + 2 > avcc.length) {
                    throw new LelinkFailure("avcc_length");
                }
                int size = be16(avcc, offset);
                offset += 2;
                // The forbidden-zero bit must be clear, and each unit must have type 7 in the SPS
                // list or type 8 in the PPS list.
                if (size < 1 || size > avcc.length - offset || (avcc[offset] & 0x80) != 0
                        || (avcc[offset] & 0x1f) != (set == 0 ? 7 : 8)) {
                    throw new LelinkFailure("avcc_nal");
                }
                nal(result, Arrays.copyOfRange(avcc, offset, offset + size));
                offset += size;
            }
        }
        // Trailing bytes, such as the extra fields some profiles append, are rejected rather than
        // ignored.
        if (offset != avcc.length) {
            throw new LelinkFailure("avcc_extension");
        }
        // State changes only after the whole record has parsed, so a failed call keeps any earlier
        // config.
        configured = true;
        config = result.toByteArray();
        return config;
    }

    /**
     * Splits value into 4-byte big-endian length-prefixed NAL units, at most 1024 of them, and
     * writes each in Annex B form. nalMask gets bit n for each type n seen, so an IDR with SEI
     * gives 0x60.
     */
    Frame video(byte[] value) throws Exception {
        if (!configured) {
            throw new LelinkFailure("video_before_config");
        }
        ByteArrayOutputStream annexB = new ByteArrayOutputStream();
        int offset = 0, mask = 0, count = 0;
        boolean keyframe = false, slice = false;
        while (offset < value.length) {
            if (offset + 4 > value.length || ++count > 1024) {
                throw new LelinkFailure("nal_header");
            }
            int size = be32(value, offset);
            offset += 4;
            if (size < 1 || size > value.length - offset) {
                throw new LelinkFailure("nal_length");
            }
            byte[] nal = Arrays.copyOfRange(value, offset, offset + size);
            offset += size;
            int type = nal[0] & 0x1f;
            if ((nal[0] & 0x80) != 0 || type < 1 || type > 23) {
                throw new LelinkFailure("nal_type");
            }
            mask |= 1 << type;
            // Types 1 to 5 are coded slices, which set the vcl flag.
            if (type <= 5) {
                slice = true;
            }
            if (type == 5) {
                keyframe = true;
                // Half of the whole 32-byte chunks after the header byte are decrypted. A 100-byte
                // NAL gives 99 / 32 * 16 = 48 bytes; a NAL of 32 bytes or fewer gives 0, and
                // nothing is decrypted.
                int encrypted = (size - 1) / 32 * 16;
                if (encrypted > 0) {
                    byte[] ciphertext = Arrays.copyOfRange(nal, 1, 1 + encrypted);
                    byte[] plain = LelinkCrypto.aes(false, key, iv, ciphertext);
                    iv = Arrays.copyOfRange(ciphertext, ciphertext.length - 16, ciphertext.length);
                    System.arraycopy(plain, 0, nal, 1, plain.length);
                }
            }
            nal(annexB, nal);
        }
        // Keyframes carry the SPS/PPS in front so that a decoder can start at any IDR.
        return new Frame(keyframe ? LelinkCrypto.cat(config, annexB.toByteArray()) : annexB.toByteArray(),
                keyframe, slice, mask, count);
    }

    /**
     * The 32-bit value at offset 12 holds whole seconds and the one at offset 8 holds fractions of
     * 2^-32 s. Seconds 2 with fraction 0x80000000 give 2,000,000 + 500,000 = 2,500,000 µs.
     */
    static long timestamp(byte[] packet) {
        long presentation = Integer.toUnsignedLong(LelinkCrypto.le(packet, 8));
        long seconds = Integer.toUnsignedLong(LelinkCrypto.le(packet, 12));
        return seconds * 1_000_000L + ((presentation * 1_000_000L) >>> 32);
    }

    /** Maps sender timestamps onto the local monotonic clock in microseconds. */
    static final class Clock {
        /**
         * A raw value of -1 means no anchor yet. lastVideo gives audio() its starting point.
         */
        long videoBase, videoRaw = -1, lastVideo = -1, audioBase, audioRaw = -1, lastAudio = -1;
        long udpBase, udpRaw = -1;

        synchronized long video(long raw) {
            long now = System.nanoTime() / 1000;
            // Rebases on the first frame, when the raw time goes backwards, or when sender and
            // local elapsed times drift more than 10 s apart.
            if (videoRaw < 0 || raw < videoRaw || Math.abs(raw - videoRaw - (now - videoBase)) > 10_000_000) {
                videoBase = now;
                videoRaw = raw;
            }
            return lastVideo = videoBase + (raw - videoRaw);
        }

        synchronized long audioMillis(long raw) {
            if (udpRaw < 0) {
                udpRaw = raw;
                udpBase = System.nanoTime() / 1000;
            }
            // Anchored once and never rebased; raw is in milliseconds, so it is scaled by 1000 to
            // microseconds.
            return udpBase + (raw - udpRaw) * 1000;
        }

        /** 44.1 kHz sample timestamps, wrapping at 32 bits; gaps over ten minutes rebase on now. */
        synchronized long audio(long raw) {
            long now = System.nanoTime() / 1000;
            if (audioRaw < 0) {
                audioRaw = raw;
                // Starts at the latest mapped video time so that both streams begin aligned.
                audioBase = lastVideo >= 0 ? lastVideo : now;
            }
            // The mask keeps wrap-around positive: an anchor of 0xFFFFFF00 and a raw of 0x100 give
            // 512 samples, about 11,609 µs. A small backward step instead gives a value near 2^32,
            // which passes the limit below and forces a rebase.
            long elapsed = (raw - audioRaw) & 0xffffffffL;
            if (elapsed > 600L * 44_100L) {
                audioRaw = raw;
                audioBase = now;
                elapsed = 0;
            }
            return lastAudio = audioBase + elapsed * 1_000_000L / 44_100L;
        }
    }

    /** Annex B access unit; IDR frames are prefixed with the SPS/PPS config. */
    static final class Frame {
        final byte[] bytes;
        final boolean idr, vcl;
        /**
         * nalMask has bit n set for each NAL type n present; nalCount is the number of NAL units.
         */
        final int nalMask, nalCount;

        Frame(byte[] bytes, boolean idr, boolean vcl, int nalMask, int nalCount) {
            this.bytes = bytes;
            this.idr = idr;
            this.vcl = vcl;
            this.nalMask = nalMask;
            this.nalCount = nalCount;
        }
    }
}
