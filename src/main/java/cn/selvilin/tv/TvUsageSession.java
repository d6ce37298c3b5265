package cn.selvilin.tv;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Turns the begin, bind, frame and end calls of one cast at a time into usage events: cast_start,
 * cast_first_frame, cast_progress and cast_end, each handed to the sink. A begin by another owner
 * ends the cast before it as replaced.
 */
final class TvUsageSession {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One usage event; session and protocol are null for events outside a cast. */
    static final class Event {
        final String id = randomId();
        final String type, session, protocol;
        final long at;
        final Map<String, Object> metrics;

        Event(String type, String session, String protocol, long at, Map<String, Object> metrics) {
            this.type = type; this.session = session; this.protocol = protocol; this.at = at; this.metrics = metrics;
        }
    }

    private final Consumer<Event> sink;
    private final LongSupplier elapsed, wall;
    private Object owner;
    private String id, protocol;
    private long startedAt, generation = -1, frames;
    private int width, height;
    private boolean firstFrame;

    TvUsageSession(Consumer<Event> sink, LongSupplier elapsed, LongSupplier wall) {
        this.sink = sink; this.elapsed = elapsed; this.wall = wall;
    }

    /** 32 random lowercase hex characters. */
    static String randomId() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return Proto.hex(b);
    }

    /** A reason as a short code of lowercase letters, digits and underscores. */
    static String reason(String text) {
        String code = text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
        return code.isEmpty() ? "unknown" : code.substring(0, Math.min(48, code.length()));
    }

    synchronized void begin(Object who, String proto) {
        if (owner != null && owner != who) endCurrent("replaced");
        if (owner == who) return;
        owner = who; protocol = proto; id = randomId(); startedAt = elapsed.getAsLong();
        generation = -1; frames = 0; width = 0; height = 0; firstFrame = false;
        emit("cast_start", new LinkedHashMap<>());
    }

    synchronized void bind(Object who, long decoderGeneration) { if (owner == who) generation = decoderGeneration; }

    synchronized void presented(Object who, long decoderGeneration, long presented, int w, int h) {
        if (owner != who || decoderGeneration != generation) return;
        frames = presented; width = w; height = h;
        if (firstFrame) return;
        firstFrame = true;
        Map<String, Object> metrics = metrics();
        metrics.put("first_frame_ms", elapsed.getAsLong() - startedAt);
        emit("cast_first_frame", metrics);
    }

    synchronized void progress() { if (owner != null) emit("cast_progress", metrics()); }

    synchronized void end(Object who, String reason) { if (owner != null && owner == who) endCurrent(reason); }

    synchronized void endCurrent(String reason) {
        if (owner == null) return;
        Map<String, Object> metrics = metrics();
        metrics.put("stop_reason", reason(reason));
        emit("cast_end", metrics);
        owner = null;
    }

    private Map<String, Object> metrics() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("duration_ms", elapsed.getAsLong() - startedAt);
        metrics.put("presented_frames", frames);
        if (width > 0) { metrics.put("width", width); metrics.put("height", height); }
        return metrics;
    }

    private void emit(String type, Map<String, Object> metrics) {
        sink.accept(new Event(type, id, protocol, wall.getAsLong(), metrics));
    }
}
