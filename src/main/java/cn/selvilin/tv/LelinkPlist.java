/*
 * Turns property-list bytes into Java values: binary input marked "bplist00" goes through Binary,
 * and anything else is read as XML. Results are LinkedHashMap, ArrayList, String, Long, Double,
 * Boolean and byte arrays. Going the other way, encode writes maps, lists, booleans, numbers and
 * strings as an XML plist. Both directions cap the byte size at LIMIT, and parsing also caps
 * nesting depth and element count. XML text is screened for entities, DOCTYPE subsets and tag
 * count before a DOM parser sees it. Binary parsing tracks the current reference path so that
 * cyclic references are rejected. The AirPlay entry point switches integers to unsigned reading.
 */
package cn.selvilin.tv;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class LelinkPlist {
    /**
     * Byte cap applied both to parsed input and to the output of encode.
     */
    static final int LIMIT = 65536;

    /**
     * Arguments alternate key then value, so map("a", 1, "b", 2) gives {a=1, b=2} in that order. A
     * key that is not a String, or an odd argument count, throws a runtime exception. A repeated
     * key keeps its last value.
     */
    static Map<String, Object> map(Object... entries) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < entries.length; index += 2) {
            result.put((String) entries[index], entries[index + 1]);
        }
        return result;
    }

    static Object parse(byte[] bytes) throws Exception { return parse(bytes, false); }
    /**
     * Unsigned mode changes only integers: XML integers must be plain digits, and binary integers
     * may be 16 bytes wide.
     */
    static Object parseAirPlay(byte[] bytes) throws Exception { return parse(bytes, true); }

    private static Object parse(byte[] bytes, boolean unsigned) throws Exception {
        // Empty input, or input over 64 KiB, is refused before any decoding.
        if (bytes.length == 0 || bytes.length > LIMIT) throw new LelinkFailure("plist_size");
        if (bytes.length >= 8 && new String(bytes, 0, 8, StandardCharsets.US_ASCII).equals("bplist00")) return new Binary(bytes, unsigned).parse();
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Entity declarations and CDATA sections are refused outright rather than left to the
        // parser.
        if (text.contains("<!ENTITY") || text.contains("<![CDATA[")) throw new LelinkFailure("plist_entity");
        // Removes DOCTYPE declarations that have no bracketed internal subset. Any DOCTYPE still
        // present must therefore carry a subset and is refused next.
        text = text.replaceAll("<!DOCTYPE[^>\\[\\]]*>", "");
        if (text.contains("<!DOCTYPE")) throw new LelinkFailure("plist_doctype");
        // Count elements and nesting before handing the text to the DOM parser.
        Matcher tags = Pattern.compile("<[^>]*>").matcher(text);
        // Depth goes up on each opening tag and down on each closing tag. A self-closing tag
        // counts as a node but leaves depth unchanged.
        int nodeCount = 0;
        int depth = 0;
        while (tags.find()) {
            String tag = tags.group();
            // Processing instructions, comments and declarations are skipped, so they count
            // neither as nodes nor as depth.
            if (tag.startsWith("<?") || tag.startsWith("<!")) continue;
            if (tag.startsWith("</")) { depth--; continue; }
            if (++nodeCount > 2048) throw new LelinkFailure("plist_nodes");
            if (!tag.endsWith("/>")) depth++;
            // Up to 2048 element tags and 18 open levels pass this pre-scan; element() then
            // applies its own tighter limits.
            if (depth > 18) throw new LelinkFailure("plist_depth");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        // Each setFeature failure is ignored, so parser implementations that lack a feature still
        // work with the remaining settings.
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch (ParserConfigurationException ignored) {}
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch (ParserConfigurationException ignored) {}
        try { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); } catch (ParserConfigurationException ignored) {}
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Every external entity or DTD reference resolves to empty input instead of being fetched.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = builder.parse(new InputSource(new StringReader(text)));
        Element root = document.getDocumentElement();
        if (!root.getTagName().equals("plist")) throw new LelinkFailure("plist_root");
        List<Element> roots = children(root);
        // children() skips text and comments, so the plist element must hold exactly one element,
        // which is the top value.
        if (roots.size() != 1) throw new LelinkFailure("plist_root_count");
        // The one-element array acts as a mutable counter shared by every recursive call, so the
        // 2048 cap covers the whole tree.
        return element(roots.get(0), 0, new int[]{0}, unsigned);
    }

    /**
     * Returns only element nodes, in document order, skipping whitespace text and comments between
     * them.
     */
    static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) result.add((Element) child);
        }
        return result;
    }

    /**
     * Depth counts from 0 at the top value, so at most 17 levels are accepted. The text content is
     * read up front but is used only by the scalar cases.
     */
    static Object element(Element element, int depth, int[] count, boolean unsigned) throws Exception {
        if (depth > 16 || ++count[0] > 2048) throw new LelinkFailure("plist_complexity");
        String text = element.getTextContent();
        switch (element.getTagName()) {
            case "dict": {
                List<Element> nodes = children(element);
                // A dict's children alternate key then value, so an odd count means a key has no
                // value.
                if (nodes.size() % 2 != 0) throw new LelinkFailure("plist_dict");
                Map<String, Object> result = new LinkedHashMap<>();
                for (int index = 0; index < nodes.size(); index += 2) {
                    if (!nodes.get(index).getTagName().equals("key")) throw new LelinkFailure("plist_key");
                    String key = nodes.get(index).getTextContent();
                    // A key longer than 256 characters and a repeated key are both refused under
                    // the same code.
                    if (key.length() > 256 || result.containsKey(key)) throw new LelinkFailure("plist_duplicate");
                    result.put(key, element(nodes.get(index + 1), depth + 1, count, unsigned));
                }
                return result;
            }
            case "array": {
                List<Object> result = new ArrayList<>();
                for (Element child : children(element)) result.add(element(child, depth + 1, count, unsigned));
                return result;
            }
            // String content is returned exactly, with no trimming.
            case "string": return text;
            case "integer":
                // In signed mode a malformed number surfaces as NumberFormatException rather than
                // LelinkFailure.
                if (!unsigned) return Long.parseLong(text.trim());
                String value = text.trim();
                // Only unsigned digits up to 20 characters are accepted. Values above 2^64-1
                // overflow and are rethrown as a failure. 18446744073709551615 returns -1L, which
                // is the same 64 bits read as unsigned.
                if (value.isEmpty() || value.length() > 20 || !value.matches("[0-9]+")) throw new LelinkFailure("plist_unsigned_integer");
                try { return Long.parseUnsignedLong(value); }
                catch (NumberFormatException error) { throw new LelinkFailure("plist_unsigned_integer"); }
            case "real":
                // Double.parseDouble accepts "NaN" and "Infinity", so the finiteness check is what
                // rejects them.
                double real = Double.parseDouble(text.trim());
                if (!Double.isFinite(real)) throw new LelinkFailure("plist_real");
                return real;
            case "true": return true;
            case "false": return false;
            // The MIME decoder tolerates the line breaks and indentation common in plist data
            // blocks.
            case "data": return Base64.getMimeDecoder().decode(text);
            // Any other tag, including date, is refused.
            default: throw new LelinkFailure("plist_type");
        }
    }

    static byte[] encode(Object value) throws java.io.IOException {
        // The header carries no DOCTYPE, so the output passes this class's own parser without
        // being stripped.
        StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">");
        write(text, value, 0);
        byte[] result = text.append("</plist>").toString().getBytes(StandardCharsets.UTF_8);
        // The size is checked after the whole document is built, since escaping can make it
        // longer.
        if (result.length > LIMIT) throw new LelinkFailure("plist_size");
        return result;
    }

    static String escape(String text) {
        // The ampersand is replaced first so that the entities added afterwards are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Depth matches element()'s limit of 16. Map keys are cast to String. Null, byte arrays and
     * any other type end in plist_output_type.
     */
    static void write(StringBuilder output, Object value, int depth) throws java.io.IOException {
        if (depth > 16) throw new LelinkFailure("plist_depth");
        if (value instanceof Map) {
            output.append("<dict>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                output.append("<key>").append(escape((String) entry.getKey())).append("</key>");
                write(output, entry.getValue(), depth + 1);
            }
            output.append("</dict>");
        } else if (value instanceof List) {
            output.append("<array>");
            for (Object item : (List<?>) value) write(output, item, depth + 1);
            output.append("</array>");
        } else if (value instanceof Boolean) output.append(((Boolean) value) ? "<true/>" : "<false/>");
        else if (value instanceof Double || value instanceof Float) output.append("<real>").append(value).append("</real>");
        else if (value instanceof Number) output.append("<integer>").append(value).append("</integer>");
        else if (value instanceof String) output.append("<string>").append(escape((String) value)).append("</string>");
        else throw new LelinkFailure("plist_output_type");
    }

    /**
     * Keeps the input and the layout read from the trailer (refSize, offsets). total counts object
     * visits across the whole parse.
     */
    static final class Binary {
        final byte[] data; final boolean unsignedScalars; int refSize; long[] offsets; int total;
        Binary(byte[] data, boolean unsignedScalars) { this.data = data; this.unsignedScalars = unsignedScalars; }
        /**
         * Reads size bytes big-endian, so bytes 01 00 give 256. The bounds test subtracts instead
         * of adding to avoid int overflow. Only an 8-byte value with its top bit set can come out
         * negative, and that is refused.
         */
        long number(int offset, int size) throws java.io.IOException {
            if (size < 1 || size > 8 || offset < 0 || offset > data.length - size) throw new LelinkFailure("bplist_bounds");
            long result = 0;
            for (int index = 0; index < size; index++) result = (result << 8) | (data[offset + index] & 0xffL);
            if (result < 0) throw new LelinkFailure("bplist_integer_range");
            return result;
        }
        int small(long value) throws java.io.IOException {
            // Keeps counts and indices within 65536, so the int casts below and later index
            // arithmetic stay small.
            if (value < 0 || value > 65536) throw new LelinkFailure("bplist_size");
            return (int) value;
        }

        // Big-endian unsigned value; 16-byte integers are accepted only when the upper half is zero.
        long unsignedScalar(int offset, int size) throws java.io.IOException {
            if (size < 1 || size > 16 || offset < 0 || offset > data.length - size) throw new LelinkFailure("bplist_bounds");
            // For a 16-byte value only the low 8 bytes are read. A result with the top bit set
            // comes back as a negative Long holding the unsigned bits.
            if (size == 16) {
                for (int index = 0; index < 8; index++) {
                    if (data[offset + index] != 0) throw new LelinkFailure("bplist_integer_range");
                }
                offset += 8;
                size = 8;
            }
            long result = 0;
            for (int index = 0; index < size; index++) result = (result << 8) | (data[offset + index] & 0xffL);
            return result;
        }
        Object parse() throws Exception {
            // At least an 8-byte header plus the 32-byte trailer.
            if (data.length < 40) throw new LelinkFailure("bplist_trailer");
            // The 32-byte trailer holds the offset/ref sizes, object count, top object and offset table position.
            int trailer = data.length - 32;
            // Trailer byte 6 is the width of each offset-table entry; byte 7 is the width of each
            // object reference.
            int offsetSize = data[trailer + 6] & 255;
            refSize = data[trailer + 7] & 255;
            int objects = small(number(trailer + 8, 8));
            int top = small(number(trailer + 16, 8));
            int offsetTable = small(number(trailer + 24, 8));
            // The offset table must start after the header and end before the trailer. The long
            // arithmetic keeps the end calculation from overflowing.
            if (objects == 0 || objects > 2048 || top >= objects || refSize < 1 || refSize > 8 || offsetSize < 1 || offsetSize > 8 || offsetTable < 8 || (long) offsetTable + (long) objects * offsetSize > trailer) throw new LelinkFailure("bplist_table");
            offsets = new long[objects];
            for (int index = 0; index < objects; index++) {
                offsets[index] = number(offsetTable + index * offsetSize, offsetSize);
                // Every object must start between the header and the offset table.
                if (offsets[index] < 8 || offsets[index] >= offsetTable) throw new LelinkFailure("bplist_offset");
            }
            return object(top, 0, new HashSet<>());
        }
        /**
         * path holds the indices on the current recursion path, so a reference back to an ancestor
         * is refused as a cycle. total counts every visit, including shared objects reached again,
         * so 2048 caps the expanded tree.
         */
        Object object(int index, int depth, Set<Integer> path) throws Exception {
            if (index < 0 || index >= offsets.length || depth > 16 || ++total > 2048 || !path.add(index)) throw new LelinkFailure("bplist_complexity");
            try {
                int offset = (int) offsets[index];
                // The high nibble of the marker selects the type; the low nibble is a size or
                // length.
                int marker = data[offset++] & 255;
                int type = marker >>> 4;
                int info = marker & 15;
                if (type == 0) {
                    // Marker 0x08 is false and 0x09 is true. Any other simple value, such as null,
                    // is refused.
                    if (info == 8) return false;
                    if (info == 9) return true;
                    throw new LelinkFailure("bplist_simple");
                }
                if (type == 1) {
                    // The width is 1 << info bytes: info 0 to 3 gives 1, 2, 4 or 8 bytes, and
                    // unsigned mode also allows info 4 for 16 bytes.
                    if (info > (unsignedScalars ? 4 : 3)) throw new LelinkFailure("bplist_int");
                    return unsignedScalars ? unsignedScalar(offset, 1 << info) : number(offset, 1 << info);
                }
                if (type == 2) {
                    if (info != 2 && info != 3) throw new LelinkFailure("bplist_real");
                    long bits = unsignedScalar(offset, 1 << info);
                    // Info 2 is a 4-byte float widened to double; info 3 is an 8-byte double.
                    return info == 2 ? (double) Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits);
                }
                int count = info;
                // A length nibble of 15 means the real length follows as an integer object.
                if (info == 15) {
                    int extended = data[offset++] & 255;
                    // The length must be an integer object (type 1) no wider than 8 bytes.
                    if ((extended >>> 4) != 1 || (extended & 15) > 3) throw new LelinkFailure("bplist_length");
                    int lengthSize = 1 << (extended & 15);
                    count = small(number(offset, lengthSize));
                    offset += lengthSize;
                }
                if (type == 4 || type == 5 || type == 6) {
                    // Type 6 is UTF-16BE, so count is in two-byte units. Type 4 is raw data and is
                    // copied; type 5 is ASCII text.
                    int bytes = type == 6 ? count * 2 : count;
                    if (offset > data.length - bytes) throw new LelinkFailure("bplist_string");
                    return type == 4 ? Arrays.copyOfRange(data, offset, offset + bytes) : new String(data, offset, bytes, type == 6 ? StandardCharsets.UTF_16BE : StandardCharsets.US_ASCII);
                }
                if (type == 10) {
                    if (count > 2048) throw new LelinkFailure("bplist_array");
                    List<Object> result = new ArrayList<>();
                    // References are refSize bytes each and start right after the marker and
                    // length.
                    for (int item = 0; item < count; item++) result.add(object(small(number(offset + item * refSize, refSize)), depth + 1, path));
                    return result;
                }
                if (type == 13) {
                    if (count > 1024) throw new LelinkFailure("bplist_dict");
                    Map<String, Object> result = new LinkedHashMap<>();
                    for (int itemIndex = 0; itemIndex < count; itemIndex++) {
                        // count key references come first, then count value references. With count
                        // 2 and refSize 1, keys sit at offset and offset+1, and values at offset+2
                        // and offset+3.
                        Object key = object(small(number(offset + itemIndex * refSize, refSize)), depth + 1, path);
                        if (!(key instanceof String) || ((String) key).length() > 256 || result.containsKey(key)) throw new LelinkFailure("bplist_key");
                        result.put((String) key, object(small(number(offset + (itemIndex + count) * refSize, refSize)), depth + 1, path));
                    }
                    return result;
                }
                // Any other type nibble is refused.
                throw new LelinkFailure("bplist_type");
            } finally {
                // Leaving the path here lets siblings share an object while cycles are still
                // caught.
                path.remove(index);
            }
        }
    }
}
