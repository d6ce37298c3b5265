/*
 * Collects TV casting and app-usage events, stores them in a file-backed outbox and uploads them
 * in JSON batches over HTTPS. TvUsageSession turns begin, bind, frame and end calls into events
 * and hands them to enqueue. A single daemon worker thread owns the outbox, the active-session
 * file and the retry state, so they need no locking. Setup on that worker must assign the outbox
 * before any event is stored or flushed. Every 30 seconds the worker reports session progress and
 * flushes, backing off after failed uploads.
 */
package cn.selvilin.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TvTelemetry {
    /**
     * Every outbox, file and retry-state access runs on this one thread, in submission order.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "tv-usage"); t.setDaemon(true); return t;
    });
    private final Context context;
    private final SharedPreferences preferences;
    private final String installId;
    private final TvUsageSession sessions;
    private TvUsageOutbox outbox; private File activeFile;
    /**
     * enabled is volatile because callers on other threads read and write it; failures and retryAt
     * are touched only on the worker.
     */
    private volatile boolean enabled; private int failures; private long retryAt;
    TvTelemetry(Context source) {
        context = source.getApplicationContext();
        preferences = context.getSharedPreferences("tv_usage", Context.MODE_PRIVATE);
        String stored = preferences.getString("install_id", "");
        // A stored value that is not 32 lowercase hex characters is replaced by a fresh id.
        installId = stored.matches("[0-9a-f]{32}") ? stored : TvUsageSession.randomId();
        enabled = preferences.getBoolean("enabled", true);
        sessions = new TvUsageSession(this::enqueue, android.os.SystemClock::elapsedRealtime, System::currentTimeMillis);
        worker.execute(() -> {
            try {
                // commit() is synchronous, so a failed write throws before the outbox is created;
                // outbox then stays null and every later enqueue and flush returns early.
                if (!preferences.edit().putString("install_id", installId).commit()) throw new IOException("identity_commit");
                File root = new File(context.getFilesDir(), "tv-usage"); outbox = new TvUsageOutbox(root, 1_000);
                activeFile = new File(root, "active-session.json");
                // When disabled, any journaled events and a leftover active session are wiped
                // instead of recovered.
                if (!enabled) { outbox.clear(); activeFile.delete(); return; } recoverInterrupted();
            } catch (Exception ignored) { android.util.Log.w("tv-usage", "initialize_failed"); }
        });
        // The first run is 2 s after construction, then 30 s after each run finishes.
        worker.scheduleWithFixedDelay(() -> { sessions.progress(); flush(); }, 2, 30, TimeUnit.SECONDS);
    }
    /**
     * This is the first 8 hex characters of the install id.
     */
    String diagnosticId() { return installId.substring(0, 8); }
    boolean enabled() { return enabled; }
    void setEnabled(boolean value) {
        enabled = value; preferences.edit().putBoolean("enabled", value).apply();
        // Clearing runs on the worker so it is ordered after any journal writes already queued.
        if (!value) sessions.endCurrent("stop"); worker.execute(() -> { if (!value && outbox != null) { outbox.clear(); activeFile.delete(); } });
    }
    void appOpen() { simple("app_open", null); }
    void receiverStarted() { simple("receiver_start", null); }
    void error(String reason) { simple("app_error", reason); }
    /**
     * Events without a session carry null session and protocol, which json() then leaves out.
     */
    private void simple(String type, String reason) { Map<String, Object> metrics = new LinkedHashMap<>(); if (reason != null) metrics.put("error_code", TvUsageSession.reason(reason)); enqueue(new TvUsageSession.Event(type, null, null, System.currentTimeMillis(), metrics)); }
    void begin(Object owner, String protocol) { sessions.begin(owner, protocol); }
    /**
     * Each presented frame reported by the renderer is forwarded to the session for this owner.
     */
    void bind(Object owner, VideoSink renderer) { long generation = renderer.decoderGeneration(); sessions.bind(owner, generation); renderer.setPresentationObserver((timeUs, duration, width, height) -> sessions.presented(owner, timeUs, duration, width, height)); }
    void end(Object owner, String reason) { sessions.end(owner, reason); }
    void endCurrent(String reason) { sessions.endCurrent(reason); }
    private void enqueue(TvUsageSession.Event event) {
        // enabled is checked twice because it may be switched off between queuing and running.
        if (!enabled) return; worker.execute(() -> { if (!enabled || outbox == null) return; try {
            JSONObject payload = json(event); outbox.append(event.id, payload.toString());
            // The active file always holds the latest start, first-frame or progress payload, so a
            // restart can close the session from it.
            if (event.type.equals("cast_start") || event.type.equals("cast_first_frame") || event.type.equals("cast_progress")) TvUsageOutbox.writeAtomic(activeFile, payload.toString());
            else if (event.type.equals("cast_end")) activeFile.delete();
            // These types flush at once; other events wait for the periodic flush.
            if (event.type.equals("cast_first_frame") || event.type.equals("cast_end") || event.type.equals("app_open")) flush();
        } catch (Exception ignored) { android.util.Log.w("tv-usage", "journal_failed"); } });
    }
    private static JSONObject json(TvUsageSession.Event event) throws JSONException {
        // at is ISO-8601 UTC, e.g. epoch 0 becomes 1970-01-01T00:00:00Z.
        JSONObject out = new JSONObject().put("event_id", event.id).put("event_type", event.type).put("at", Instant.ofEpochMilli(event.at).toString());
        if (event.session != null) out.put("session_id", event.session).put("protocol", event.protocol);
        JSONObject metrics = new JSONObject(); for (Map.Entry<String, Object> value : event.metrics.entrySet()) metrics.put(value.getKey(), value.getValue());
        return out.put("metrics", metrics);
    }
    // A session still marked active at startup was cut off by a process restart; close it with a synthetic cast_end.
    private void recoverInterrupted() throws Exception {
        // A missing session_id or protocol throws JSONException, which lands in the setup catch
        // and leaves the active file in place.
        if (!activeFile.isFile()) return; JSONObject active = new JSONObject(TvUsageOutbox.read(activeFile));
        JSONObject metrics = active.optJSONObject("metrics"); if (metrics == null) metrics = new JSONObject();
        if (!metrics.has("presented_frames")) metrics.put("presented_frames", 0);
        metrics.put("stop_reason", "process_restart").put("error_code", "process_restart");
        // The end event gets a new id and the current time, since the real end time is unknown.
        String id = TvUsageSession.randomId(); JSONObject end = new JSONObject().put("event_id", id).put("event_type", "cast_end").put("session_id", active.getString("session_id")).put("protocol", active.getString("protocol")).put("at", Instant.now().toString()).put("metrics", metrics);
        // The end event is appended before the active file is deleted, so a crash between the two
        // keeps the session recoverable.
        outbox.append(id, end.toString()); activeFile.delete();
    }
    private String environment() {
        // Any one of these build markers marks the device as an emulator.
        if (Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("sdk_gphone") || Build.HARDWARE.contains("ranchu")) return "emulator";
        return config("TV_BUILD_VARIANT", "release").equals("research") ? "research" : "production";
    }
    /**
     * Any reflection failure, such as a missing field, yields the fallback; a null field value
     * becomes the string "null".
     */
    private static String config(String name, String fallback) { try { return String.valueOf(BuildConfig.class.getDeclaredField(name).get(null)); } catch (Exception e) { return fallback; } }
    private String endpoint() {
        String configured = config("TV_USAGE_ENDPOINT", "");
        if (!configured.isEmpty()) return configured;
        // Either a CN locale country or the Asia/Shanghai time zone selects the cn host.
        boolean china = Locale.getDefault().getCountry().equals("CN") || java.util.TimeZone.getDefault().getID().equals("Asia/Shanghai");
        return "https://tv-report-" + (china ? "cn" : "ai") + ".telemetry.example/v1/tv/events";
    }
    private void flush() {
        if (!enabled || outbox == null || android.os.SystemClock.elapsedRealtime() < retryAt) return;
        try {
            // drain hands batches to post and returns the last HTTP status.
            int status = outbox.drain(this::post);
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NO_CONTENT) { failures = 0; retryAt = 0; }
            else if (status == 400 || status == 413 || status == 422) { android.util.Log.w("tv-usage", "invalid_batch_discarded"); retryAt = android.os.SystemClock.elapsedRealtime() + 30_000; }
            else backoff();
        } catch (Exception e) { backoff(); }
    }
    /**
     * The delay doubles per consecutive failure: 30 s after one, 60 s after two, up to 1,920,000
     * ms once failures stops at 7.
     */
    private void backoff() { failures = Math.min(7, failures + 1); retryAt = android.os.SystemClock.elapsedRealtime() + Math.min(3_600_000L, 15_000L * (1L << failures)); }
    private int post(List<String> events) throws IOException {
        HttpURLConnection connection = null;
        try {
            JSONObject root = new JSONObject().put("schema_version", 1).put("install_id", installId)
                .put("app_build", config("TV_APP_BUILD", "unknown")).put("manufacturer", bounded(Build.MANUFACTURER)).put("model", bounded(Build.MODEL))
                .put("android_api", Build.VERSION.SDK_INT).put("environment", environment());
            // A missing package makes this throw a non-IO exception, which is rethrown as
            // upload_failed.
            root.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            JSONArray array = new JSONArray(); for (String event : events) array.put(new JSONObject(event)); root.put("events", array);
            // Oversized batches fail before any connection opens, so flush backs off.
            byte[] body = root.toString().getBytes(StandardCharsets.UTF_8); if (body.length > 65536) throw new IOException("batch_size");
            // With redirects disabled, a 3xx status is returned to flush as is, which then backs
            // off.
            connection = (HttpURLConnection) new URL(endpoint()).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setRequestMethod("POST");
            connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                // Up to 4096 response bytes are read and discarded; the error stream may be null.
                if (in != null) { byte[] response = new byte[512]; int total = 0, count; while (total < 4096 && (count = in.read(response)) != -1) total += count; }
            }
            return status;
        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("upload_failed"); }
        finally { if (connection != null) connection.disconnect(); }
    }
    /**
     * Control characters are removed, then the text is cut to 96 characters; null becomes unknown.
     */
    private static String bounded(String value) { if (value == null) return "unknown"; value = value.replaceAll("[\\p{Cntrl}]", ""); return value.substring(0, Math.min(96, value.length())); }
}
