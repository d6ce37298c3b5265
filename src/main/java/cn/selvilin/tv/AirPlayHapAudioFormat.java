/*
 * Checks an audio SETUP dictionary, whose integers must be Long values, for stream type 96 and
 * picks one of four formats by index 22 to 25. Even indexes are 44100 Hz and odd ones 48000 Hz; 22
 * and 23 use object type 2 with ct 4, while 24 and 25 use object type 39 with ct 8. Conflicting
 * rate, channel, ct or spf fields are rejected with an IOException prefixed hap_audio_. asc()
 * builds the matching decoder config bytes, and metadata() describes the dictionary for logging,
 * giving only kinds, integers and the shk length.
 */
package cn.selvilin.tv;

import java.io.IOException;
import java.util.Map;

final class AirPlayHapAudioFormat {
    final int index;
    final int rate;
    final int channels;
    final int spf;
    final int objectType;
    final int controlPort;
    final boolean redundancy;
    /**
     * True when the dictionary had no spf entry and the default was used.
     */
    final boolean defaultSpf;

    private AirPlayHapAudioFormat(int index, int rate, int spf, int objectType,
            boolean defaultSpf, boolean redundancy, int controlPort) {
        this.index = index;
        this.rate = rate;
        this.channels = 2;
        this.spf = spf;
        this.controlPort = controlPort;
        this.objectType = objectType;
        this.defaultSpf = defaultSpf;
        this.redundancy = redundancy;
    }

    static AirPlayHapAudioFormat parse(Map<?, ?> setup) throws IOException {
        // Must be exactly Long 96; an Integer 96 does not match.
        if (!Long.valueOf(96L).equals(setup.get("type"))) throw error("type");
        if (setup.containsKey("streamConnections")) throw error("connections");
        if (setup.containsKey("ekey") || setup.containsKey("eiv")
                || setup.containsKey("legacykey") || setup.containsKey("et")) {
            throw error("legacy_key");
        }
        Object redundant = setup.get("redundantAudio");
        // Only 2 turns redundancy on; false, 0 or no entry mean off, and any other value is
        // rejected.
        boolean redundancy = Long.valueOf(2).equals(redundant);
        if (setup.containsKey("redundantAudio")
                && !redundancy && !Boolean.FALSE.equals(redundant)
                && !Long.valueOf(0L).equals(redundant)) {
            throw error("redundant");
        }
        long ct = integer(setup, "ct", true, 0);
        long index = integer(setup, "audioFormatIndex", false, -1);
        long format = integer(setup, "audioFormat", false, -1);
        // Without an explicit index, the index is the single bit set in audioFormat; e.g. 1 << 24
        // gives 24, and any other value leaves -1 and fails.
        if (index == -1) {
            for (int candidate = 22; candidate <= 25; candidate++) {
                if (format == 1L << candidate) index = candidate;
            }
        }
        if (index < 22 || index > 25) throw error("format");
        // When both fields are present they must name the same index.
        if (format != -1 && format != 1L << index) throw error("format_conflict");
        boolean aac = index >= 24;
        int expectedCt = aac ? 8 : 4;
        if (ct != expectedCt) throw error("ct_conflict");
        boolean high = (index & 1) != 0;
        int expectedRate = high ? 48_000 : 44_100;
        for (String key : new String[] {"sampleRate", "sr"}) {
            if (setup.containsKey(key) && integer(setup, key, true, 0) != expectedRate) {
                throw error("rate_conflict");
            }
        }
        for (String key : new String[] {"channels", "ch"}) {
            if (setup.containsKey(key) && integer(setup, key, true, 0) != 2) {
                throw error("channels_conflict");
            }
        }
        boolean defaultSpf = !setup.containsKey("spf");
        // Defaults to 480 for the AAC indexes and 1024 for the others; AAC also accepts 512.
        long spf = integer(setup, "spf", false, aac ? 480 : 1024);
        if (aac ? (spf != 480 && spf != 512) : spf != 1024) throw error("spf");
        long port = integer(setup, "controlPort", false, 0);
        if (port < 0 || port > 65_535) throw error("control_port");
        return new AirPlayHapAudioFormat((int) index, expectedRate, (int) spf,
                aac ? 39 : 2, defaultSpf, redundancy, (int) port);
    }

    /**
     * Builds an MPEG-4 AudioSpecificConfig with sampling-frequency index 4 for 44100 and 3 for
     * 48000. E.g. object type 2, 44100, stereo: 0x1000 | 0x200 | 0x10 = 0x1210, bytes 0x12 0x10.
     * The four-byte form sets the frequency at bit 17, channels at bit 13 and bit 12 when spf is
     * 480.
     */
    byte[] asc() {
        int frequency = rate == 44_100 ? 4 : 3;
        if (objectType == 2) {
            int value = 0x1000 | (frequency << 7) | (channels << 3);
            return new byte[] {(byte) (value >>> 8), (byte) value};
        }
        int value = 0xF8E00000 | (frequency << 17) | (channels << 13)
                | (spf == 480 ? 1 << 12 : 0);
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16),
                (byte) (value >>> 8), (byte) value};
    }

    /**
     * Returns the default only when the key is absent and not required; a missing required key, a
     * null value or a non-Long value throws field_type.
     */
    static long integer(Map<?, ?> setup, String key, boolean required,
            long defaultValue) throws IOException {
        Object value = setup.get(key);
        if (value == null && !setup.containsKey(key) && !required) return defaultValue;
        if (!(value instanceof Long)) throw error("field_type");
        return (Long) value;
    }

    private static IOException error(String reason) {
        return new IOException("hap_audio_" + reason);
    }

    /**
     * One log line per setup: the kind of each listed field plus its value when it is a Long.
     */
    static String metadata(Map<?, ?> setup) {
        StringBuilder out = new StringBuilder("probe_audio_setup_metadata");
        for (String key : new String[] {"type", "ct", "audioFormatIndex",
                "audioFormat", "spf", "sampleRate", "sr", "channels", "ch",
                "controlPort"}) {
            Object value = setup.get(key);
            out.append(' ').append(key).append("_kind=").append(kind(value));
            if (value instanceof Long) out.append(' ').append(key)
                    .append('=').append((Long) value);
        }
        Object shk = setup.get("shk");
        Object stream = setup.get("streamConnectionID");
        // For shk only the kind and byte length are written, and the stream ID is reduced to
        // whether it is a non-zero integer.
        out.append(" shk_kind=").append(kind(shk))
                .append(" shk_length=").append(shk instanceof byte[]
                        ? ((byte[]) shk).length : 0)
                .append(" stream_id_kind=").append(kind(stream))
                .append(" stream_id_nonzero=").append(stream instanceof Long
                        && ((Long) stream) != 0)
                .append(" stream_connections_present=")
                .append(setup.containsKey("streamConnections"));
        Object redundant = setup.get("redundantAudio");
        out.append(" redundant_kind=").append(kind(redundant));
        if (redundant instanceof Boolean || redundant instanceof Long) {
            out.append(" redundant=").append(redundant);
        }
        return out.toString();
    }

    /**
     * Maps a value to absent, integer, data, boolean or other.
     */
    private static String kind(Object value) {
        if (value == null) return "absent";
        if (value instanceof Long) return "integer";
        if (value instanceof byte[]) return "data";
        if (value instanceof Boolean) return "boolean";
        return "other";
    }
}
