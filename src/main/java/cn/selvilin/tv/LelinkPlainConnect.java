/*
 * Checks a plain connect request in a fixed order: MIME type, body length, strict UTF-8,
 * LelinkServer.jsonShape, a single JSON object, limits on field count and values, then the
 * required fields.
 */
package cn.selvilin.tv;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Validates the JSON body of a plain connect request. */
final class LelinkPlainConnect {
    /**
     * LelinkFailure codes pass through unchanged. Any other exception, such as a decoding or JSON
     * error, becomes plain_connect_json.
     */
    static void validate(LelinkWire.Message request) throws LelinkFailure {
        try {
            validateBody(request);
        } catch (LelinkFailure known) {
            throw known;
        } catch (Exception malformed) {
            throw new LelinkFailure("plain_connect_json");
        }
    }

    private static void validateBody(LelinkWire.Message request) throws Exception {
        // Parameters are dropped, so "application/json; charset=utf-8" matches; the comparison
        // ignores case.
        String type = request.header("Content-Type").split(";", 2)[0].trim();
        if (!type.equalsIgnoreCase("application/json")) throw new LelinkFailure("plain_connect_mime");
        if (request.body.length == 0 || request.body.length > 8192) {
            throw new LelinkFailure("plain_connect_length");
        }
        // REPORT makes invalid UTF-8 throw instead of being replaced, so it ends as
        // plain_connect_json.
        CharBuffer decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(request.body));
        String text = decoded.toString();
        LelinkServer.jsonShape(text);
        JSONTokener parser = new JSONTokener(text);
        Object parsed = parser.nextValue();
        // nextClean returns 0 only at end of input, so trailing text such as "{} x" is rejected.
        if (!(parsed instanceof JSONObject) || parser.nextClean() != 0) {
            throw new LelinkFailure("plain_connect_json");
        }
        JSONObject body = (JSONObject) parsed;
        if (body.length() > 32) throw new LelinkFailure("plain_connect_fields");
        Iterator<String> names = body.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object value = body.get(name);
            // Arrays, objects, booleans and JSON null all fail, because values must be strings or
            // numbers.
            if (name.length() > 64 || !(value instanceof String || value instanceof Number)
                    || (value instanceof String && ((String) value).length() > 1024)) {
                throw new LelinkFailure("plain_connect_shape");
            }
        }
        for (String field : new String[] {"lelinkVer", "sdkVer", "platform"}) {
            Object value = body.opt(field);
            // These three must be non-empty strings; a number in their place is rejected.
            if (!(value instanceof String) || ((String) value).isEmpty()) {
                throw new LelinkFailure("plain_connect_required");
            }
        }
        for (String field : new String[] {"sWidth", "sHeight"}) {
            Object number = body.opt(field);
            // Only integral values from 1 to 16384 pass; 1920.5 or a huge integer is not an
            // Integer or Long and fails.
            if (!(number instanceof Integer || number instanceof Long)
                    || ((Number) number).longValue() < 1 || ((Number) number).longValue() > 16_384) {
                throw new LelinkFailure("plain_connect_dimensions");
            }
        }
    }
}
