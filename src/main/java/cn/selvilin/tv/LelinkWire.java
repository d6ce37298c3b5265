/*
 * Parses and builds plaintext HTTP- or RTSP-style control messages, and serves bytes from an
 * encrypted chunked stream. read pulls the head one byte at a time until the blank line, then
 * checks the start line and the headers. It then hands the stream and the declared length to
 * LelinkCrypto.exact for the body. encode does the reverse and always writes a Content-Length that
 * it computes itself. EncryptedInput serves bytes from chunks that a LelinkCrypto.Direction opens
 * from the underlying stream, one chunk at a time.
 */
package cn.selvilin.tv;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

// 乐播控制平面线格式：明文阶段 HTTP/RTSP 读写 + 分块加密方向流。
// 部首 ≤16KiB、7 位 ASCII、以 CRLF CRLF 结束；Content-Length ≤64KiB；拒绝 Transfer-Encoding；
// 部首名大小写不敏感，重复时取值必须一致。
final class LelinkWire {
    /**
     * HEADER_MAX counts every head byte, including the final CRLF CRLF.
     */
    static final int HEADER_MAX = 16384, BODY_MAX = 65536;
    private static final Pattern REQ_LINE =
        Pattern.compile("(?:[A-Z][A-Z0-9_-]* [^\\s]+ (?:HTTP/1\\.[01]|RTSP/1\\.0)|(?:HTTP/1\\.[01]|RTSP/1\\.0) [1-5][0-9]{2} [^\\r\\n]*)");

    static final class Message {
        final String start;
        final Map<String, String> headers;
        final byte[] body;

        Message(String start, Map<String, String> headers, byte[] body) {
            this.start = start;
            this.headers = headers;
            this.body = body;
        }

        /**
         * Lookup is by the lower-cased name because read stores keys lower-cased; a missing header
         * yields the empty string, never null.
         */
        String header(String n) { return headers.getOrDefault(n.toLowerCase(Locale.ROOT), ""); }
    }

    static Message read(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        scan:
        while (true) {
            for (int q = 0; q < 4; q++) { // 部首须以 CRLF CRLF 结束；不匹配时从下一字节重新计数
                int b = in.read();
                if (b < 0) {
                    // Null means the peer closed cleanly between messages; a stream that ends
                    // after any head byte is an EOFException.
                    if (head.size() == 0) return null;
                    throw new EOFException();
                }
                // Size is checked before the write, so the head holds at most HEADER_MAX bytes;
                // bytes above 127 and NUL are rejected at once.
                if (b > 127 || b == 0 || head.size() >= HEADER_MAX) throw new LelinkFailure("http_header_limit");
                head.write(b);
                int need = (q == 0 || q == 2) ? '\r' : '\n';
                if (b != need) continue scan;
            }
            // split drops trailing empty strings, so the closing blank line vanishes; a head of
            // just "\r\n\r\n" yields zero lines and fails as http_start.
            String[] lines = new String(head.toByteArray(), StandardCharsets.US_ASCII).split("\r\n");
            if (lines.length == 0 || !REQ_LINE.matcher(lines[0]).matches()) throw new LelinkFailure("http_start");
            Map<String, String> h = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                // c < 1 rejects both a line with no colon and a line whose name is empty.
                if (c < 1) throw new LelinkFailure("http_header");
                String k = lines[i].substring(0, c).toLowerCase(Locale.ROOT), v = lines[i].substring(c + 1).trim();
                // Tab is outside the rejected control range, so values may contain tabs; names
                // must be tokens of lower-case letters, digits and the listed symbols.
                if (!k.matches("[!#$%&'*+.^_`|~0-9a-z-]+") || v.matches(".*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*"))
                    throw new LelinkFailure("http_chars");
                // A header repeated with the same value is kept once; a different value aborts the
                // whole message.
                if (h.containsKey(k) && !h.get(k).equals(v)) throw new LelinkFailure("http_duplicate");
                h.put(k, v);
            }
            if (h.containsKey("transfer-encoding")) throw new LelinkFailure("http_transfer_encoding");
            String lns = h.getOrDefault("content-length", "0");
            // Eight digits at most keeps parseInt below int overflow, so "99999999" parses and
            // then fails BODY_MAX; a sign or an empty value fails here.
            if (!lns.matches("[0-9]{1,8}")) throw new LelinkFailure("http_length");
            int n = Integer.parseInt(lns);
            if (n > BODY_MAX) throw new LelinkFailure("http_body_limit");
            return new Message(lines[0], h, LelinkCrypto.exact(in, n));
        }
    }

    static byte[] encode(String start, Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder sb = new StringBuilder(start + "\r\n");
        for (var e : headers.entrySet()) {
            // Any Content-Length the caller supplies is dropped, so the only one written is
            // computed from body.length below.
            if (e.getKey().equalsIgnoreCase("content-length")) continue;
            // A CR or LF in a value would start a new header line, so such a value aborts
            // encoding.
            if (e.getValue().contains("\r") || e.getValue().contains("\n")) throw new LelinkFailure("http_injection");
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        return LelinkCrypto.cat(sb.append("Content-Length: ").append(body.length).append("\r\n\r\n")
            .toString().getBytes(StandardCharsets.US_ASCII), body);
    }

    static final class EncryptedInput extends InputStream {
        private final InputStream in;
        private final LelinkCrypto.Direction d;
        /**
         * Starts empty, so the first read immediately opens a chunk.
         */
        private byte[] cur = new byte[0];
        private int pos;
        EncryptedInput(InputStream in, LelinkCrypto.Direction d) { this.in = in; this.d = d; }
        @Override public int read() throws IOException {
            // A new chunk is opened only when the current one is fully consumed; behaviour at end
            // of stream is left to Direction.open.
            if (pos == cur.length) { cur = d.open(in); pos = 0; }
            return cur[pos++] & 255;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            b[off] = (byte) read();
            // Only the first byte may open a new chunk, and the rest is copied from the current
            // chunk alone: with len 100 and 10 bytes left at pos 0, the call returns 10.
            int more = Math.min(len - 1, cur.length - pos);
            System.arraycopy(cur, pos, b, off + 1, more);
            pos += more;
            return more + 1;
        }
    }
}
