/*
 * TLV8 as pair-setup and pair-verify carry it: a type byte, a length byte and up to 255 value
 * bytes; a longer value is split into consecutive items of the same type, which parse joins again.
 */
package cn.selvilin.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class AirPlayHapTlv {
    private AirPlayHapTlv() {}

    /** Alternating int types and byte[] values, in order. */
    static byte[] encode(Object... typesAndValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < typesAndValues.length; i += 2) {
            int type = (Integer) typesAndValues[i];
            byte[] value = (byte[]) typesAndValues[i + 1];
            int at = 0;
            do {
                int n = Math.min(255, value.length - at);
                out.write(type);
                out.write(n);
                out.write(value, at, n);
                at += n;
            } while (at < value.length);
        }
        return out.toByteArray();
    }

    /** A type that reappears after another type, or a truncated item, is malformed. */
    static Map<Integer, byte[]> parse(byte[] body) throws IOException {
        Map<Integer, byte[]> items = new LinkedHashMap<>();
        int at = 0, last = -1;
        while (at < body.length) {
            if (at + 2 > body.length) throw new IOException("hap_tlv_truncated");
            int type = body[at] & 0xff, n = body[at + 1] & 0xff;
            if (at + 2 + n > body.length) throw new IOException("hap_tlv_truncated");
            byte[] value = Arrays.copyOfRange(body, at + 2, at + 2 + n);
            byte[] previous = items.get(type);
            if (previous != null && type != last) throw new IOException("hap_tlv_duplicate");
            if (previous != null) {
                byte[] joined = Arrays.copyOf(previous, previous.length + n);
                System.arraycopy(value, 0, joined, previous.length, n);
                Arrays.fill(previous, (byte) 0);
                Arrays.fill(value, (byte) 0);
                value = joined;
            }
            items.put(type, value);
            last = type;
            at += 2 + n;
        }
        return items;
    }

    /** The value of type, which must be present with exactly length bytes. */
    static byte[] require(Map<Integer, byte[]> items, int type, int length) throws IOException {
        byte[] value = items.get(type);
        if (value == null || value.length != length) throw new IOException("hap_tlv_field");
        return value;
    }

    static void wipe(Map<Integer, byte[]> items) {
        for (byte[] value : items.values()) Arrays.fill(value, (byte) 0);
        items.clear();
    }
}
