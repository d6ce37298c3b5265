/*
 * Serializes a nested map of strings, small integers, lists and maps into a binary property list
 * that uses 1-byte object references. object() gives each value an id in depth-first order,
 * reserving a parent's id before its children, and stores the encoded bytes. encode() then writes
 * the magic, those objects in id order, a table of 4-byte offsets, and the 32-byte trailer naming
 * the root and the table.
 */
package cn.selvilin.tv;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Minimal binary-plist encoder for AirPlay setup replies. */
final class AirPlaySetupReply {
    /**
     * Encoded objects indexed by id; a slot is null only while that object's children are still
     * being encoded.
     */
    private final List<byte[]> objects = new ArrayList<>();

    static byte[] encode(Map<String, Object> root) throws IOException {
        AirPlaySetupReply builder = new AirPlaySetupReply();
        int rootId = builder.object(root, 0);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOut);
        output.write("bplist00".getBytes(StandardCharsets.US_ASCII));
        List<Integer> offsets = new ArrayList<>();
        for (byte[] object : builder.objects) {
            offsets.add(byteOut.size());
            output.write(object);
        }
        int offsetTableOffset = byteOut.size();
        for (int offset : offsets) output.writeInt(offset);
        // Trailer: six unused bytes, offset size 4, reference size 1, then object count, root id
        // and table offset as 8-byte values. For {"port": 7000}, objects d1 01 02, 54 "port" and
        // 11 1b 58 sit at offsets 8, 11 and 16, with the table at 19.
        output.write(new byte[6]);
        output.writeByte(4);
        output.writeByte(1);
        output.writeLong(builder.objects.size());
        output.writeLong(rootId);
        output.writeLong(offsetTableOffset);
        return byteOut.toByteArray();
    }

    private int object(Object value, int depth) throws IOException {
        // Ids must fit the 1-byte references, so there are at most 128 objects; the root is depth
        // 0 and nesting stops past depth 4.
        if (depth > 4 || objects.size() >= 128) throw new IOException("setup_reply_limit");
        int id = objects.size();
        objects.add(null);
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(object);
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Counts below 15 fit in the marker's low nibble, so larger collections are refused
            // rather than given an extended count.
            if (map.size() >= 15) throw new IOException("setup_reply_limit");
            output.writeByte(0xd0 | map.size());
            List<Integer> keys = new ArrayList<>(), values = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String))
                    throw new IOException("setup_reply_key");
                // Keys are not shared, so a key string repeated across maps is encoded as a
                // separate object each time.
                keys.add(object(entry.getKey(), depth + 1));
                values.add(object(entry.getValue(), depth + 1));
            }
            for (int key : keys) output.writeByte(key);
            for (int item : values) output.writeByte(item);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            if (list.size() >= 15) throw new IOException("setup_reply_limit");
            output.writeByte(0xa0 | list.size());
            for (Object item : list) output.writeByte(object(item, depth + 1));
        } else if (value instanceof String) {
            String text = (String) value;
            if (!text.matches("[A-Za-z]{1,64}"))
                throw new IOException("setup_reply_string");
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            // Strings of 15 or more bytes use the 0x5f marker followed by a 1-byte integer length;
            // the pattern caps them at 64 letters.
            if (bytes.length < 15) output.writeByte(0x50 | bytes.length);
            else { output.writeByte(0x5f); output.writeByte(0x10); output.writeByte(bytes.length); }
            output.write(bytes);
        } else if (value instanceof Integer || value instanceof Long) {
            long number = ((Number) value).longValue();
            if (number < 0 || number > 0xffff)
                throw new IOException("setup_reply_integer");
            // Every integer is written as a 2-byte big-endian value, which is why only 0 to 65535
            // is accepted.
            output.writeByte(0x11);
            output.writeShort((int) number);
        } else throw new IOException("setup_reply_type");
        objects.set(id, object.toByteArray());
        return id;
    }
}
