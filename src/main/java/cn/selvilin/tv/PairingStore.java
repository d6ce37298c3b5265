package cn.selvilin.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The TV's persistent pairings and settings, kept in private SharedPreferences: its device id and
 * name, the theme, and per paired phone its token, name and cast and app permissions. A device
 * is paired while it holds a token; revoking drops the token and its permissions.
 */
final class PairingStore {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Context context;
    private final SharedPreferences prefs;

    PairingStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Proto.hex(b);
    }

    /** 32 hex characters, created on first use. */
    synchronized String deviceId() {
        String id = prefs.getString("device_id", "");
        if (!Proto.isHex(id, 32)) {
            id = random(16);
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    String tvName() { return prefs.getString("tv_name", context.getString(R.string.default_tv_name)); }
    void setTvName(String name) { prefs.edit().putString("tv_name", name).apply(); }
    boolean light() { return prefs.getBoolean("light", false); }
    void setLight(boolean light) { prefs.edit().putBoolean("light", light).apply(); }

    /** Compares the token in constant time. */
    boolean isPaired(String dev, String token) {
        String stored = dev == null ? null : prefs.getString("token." + dev, null);
        if (stored == null || token == null) return false;
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }

    /** A new random 64-hex token that replaces any earlier one of dev. */
    synchronized String newToken(String dev) {
        String token = random(32);
        prefs.edit().putString("token." + dev, token).putLong("since." + dev, System.currentTimeMillis()).commit();
        return token;
    }

    void rememberName(String dev, String name) { prefs.edit().putString("name." + dev, name).apply(); }
    String peerName(String dev) { return prefs.getString("name." + dev, context.getString(R.string.default_peer_name)); }

    /** The paired devices, oldest pairing first. */
    synchronized List<String> devices() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
            if (e.getKey().startsWith("token.")) out.add(e.getKey().substring(6));
        out.sort((a, b) -> Long.compare(prefs.getLong("since." + a, 0), prefs.getLong("since." + b, 0)));
        return out;
    }

    int pairedCount() { return devices().size(); }
    boolean appsAllowed(String dev) { return prefs.getBoolean("apps." + dev, false); }
    boolean appsDecided(String dev) { return prefs.contains("apps." + dev); }
    void allowApps(String dev, boolean allow) { prefs.edit().putBoolean("apps." + dev, allow).apply(); }
    boolean castAllowed(String dev) { return prefs.getBoolean("cast." + dev, true); }
    void allowCast(String dev, boolean allow) { prefs.edit().putBoolean("cast." + dev, allow).apply(); }

    synchronized void revoke(String dev) {
        prefs.edit().remove("token." + dev).remove("since." + dev).remove("name." + dev)
                .remove("apps." + dev).remove("cast." + dev).commit();
    }

    /** Forgets every pairing; the device id, name and theme stay. */
    synchronized void clearAll() { for (String dev : devices()) revoke(dev); }
}
