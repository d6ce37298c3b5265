/*
 * Builds the list of other installed apps that can be launched from a launcher, one per package
 * and sorted by label, and keeps launch times per component in shared preferences. refresh queries
 * the package manager, computes a SHA-256 revision over the entries, attaches a HomeApps.App to
 * each entry and derives homeRevision from HomeApps.select. The entries list is replaced as a
 * whole through a volatile field, so entries, find, icon and launch read a snapshot without
 * locking. refresh, phoneLaunchAccepted and homeEntries synchronize on the instance because they
 * share the launches map.
 */
package cn.selvilin.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class AppCatalog {
    private final Context ctx;
    /**
     * Starts empty, so callers before the first successful refresh see no apps.
     */
    private volatile List<Entry> entries = Collections.emptyList();
    volatile long updated;
    /**
     * Empty after a successful refresh and set to a localized message after a failed one.
     */
    volatile String error = "";
    volatile String revision = "";
    volatile String homeRevision = "";
    private final SharedPreferences homePrefs;
    /**
     * Maps a flattened component id to its last launch time in milliseconds; it is read and
     * replaced inside synchronized methods.
     */
    private Map<String, Long> launches;

    static final class Entry {
        final ResolveInfo info;
        final String id;
        final String name;
        /**
         * Filled in by refresh before the entry is published in entries.
         */
        HomeApps.App home;

        Entry(ResolveInfo info, PackageManager packageManager) {
            this.info = info;
            ComponentName component = new ComponentName(
                info.activityInfo.packageName, info.activityInfo.name);
            // Flattened package/class form, which launch turns back into a component.
            id = component.flattenToString();
            name = info.loadLabel(packageManager).toString();
        }
    }

    AppCatalog(Context ctx) {
        this.ctx = ctx;
        homePrefs = ctx.getSharedPreferences("home_app_launches", Context.MODE_PRIVATE);
        launches = HomeApps.decode(homePrefs.getString("components", ""));
    }

    synchronized List<Entry> refresh() {
        try {
            PackageManager packageManager = ctx.getPackageManager();
            // Keyed by package name, so each package yields at most one entry.
            Map<String, Entry> byPackage = new TreeMap<>();
            // The leanback category is queried first, so putIfAbsent keeps a package's leanback
            // activity over its ordinary launcher activity.
            for (String category : new String[] {
                Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER
            }) {
                Intent query = new Intent(Intent.ACTION_MAIN).addCategory(category);
                List<ResolveInfo> resolved = packageManager.queryIntentActivities(query, 0);
                for (ResolveInfo resolvedInfo : resolved) {
                    ActivityInfo activity = resolvedInfo.activityInfo;
                    // Skips unexported or disabled activities, this app itself, and activities
                    // guarded by a permission this app has not been granted.
                    if (activity == null || !activity.exported || !activity.enabled
                        || !activity.applicationInfo.enabled || activity.packageName.equals(ctx.getPackageName())
                        || (activity.permission != null && packageManager.checkPermission(
                        activity.permission, ctx.getPackageName()) != PackageManager.PERMISSION_GRANTED)) {
                        continue;
                    }
                    Entry entry = new Entry(resolvedInfo, packageManager);
                    byPackage.putIfAbsent(activity.packageName, entry);
                }
            }
            List<Entry> result = new ArrayList<>(byPackage.values());
            // List.sort is stable, so entries with equal labels keep their package-name order.
            result.sort(Comparator.comparing(entry -> entry.name));
            // Fingerprint of the launchable set, used to detect catalog changes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Entry entry : result) {
                // If a package disappears between the query and this call, the exception reaches
                // the catch below and the previous entries stay in place.
                PackageInfo packageInfo = packageManager.getPackageInfo(entry.info.activityInfo.packageName, 0);
                // Since result is sorted, a change to any id, label, update time or order changes
                // the revision.
                String fingerprint = entry.id + '\n' + entry.name + '\n' + packageInfo.lastUpdateTime + '\n';
                digest.update(fingerprint.getBytes(StandardCharsets.UTF_8));
                int flags = entry.info.activityInfo.applicationInfo.flags;
                entry.home = new HomeApps.App(entry.id, entry.name, packageInfo.lastUpdateTime,
                    HomeApps.updated((flags & ApplicationInfo.FLAG_SYSTEM) != 0,
                        (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
                        packageInfo.lastUpdateTime, Build.TIME));
            }
            List<HomeApps.App> homeCatalog = new ArrayList<>();
            for (Entry entry : result) homeCatalog.add(entry.home);
            Map<String, Long> kept = HomeApps.prune(homeCatalog, launches);
            // Preferences are written only when pruning changed the map, not on every refresh.
            if (!kept.equals(launches)) {
                launches = kept;
                saveLaunches();
            }
            homeRevision = HomeApps.select(homeCatalog, launches).toString();
            revision = Proto.hex(digest.digest());
            // Published last, after both revisions, so a failure earlier leaves the old list and
            // revisions in place.
            entries = Collections.unmodifiableList(result);
            updated = System.currentTimeMillis();
            error = "";
            return entries;
        } catch (Exception exception) {
            error = ctx.getString(R.string.catalog_read_error);
            return entries;
        }
    }

    private void saveLaunches() {
        // apply commits in memory at once and writes to disk in the background.
        homePrefs.edit().putString("components", HomeApps.encode(launches)).apply();
    }

    synchronized void phoneLaunchAccepted(Entry entry) {
        // A repeat launch overwrites the earlier time for the same id.
        launches.put(entry.id, System.currentTimeMillis());
        saveLaunches();
        List<String> ids = new ArrayList<>();
        for (Entry candidate : homeEntries()) ids.add(candidate.id);
        homeRevision = ids.toString();
    }

    synchronized List<Entry> homeEntries() {
        List<HomeApps.App> source = new ArrayList<>();
        for (Entry entry : entries) source.add(entry.home);
        List<Entry> result = new ArrayList<>();
        for (String id : HomeApps.select(source, launches)) {
            Entry entry = find(id);
            // Ids returned by select that no longer match an entry are dropped.
            if (entry != null) result.add(entry);
        }
        return result;
    }

    List<Entry> entries() { return entries; }

    Entry find(String id) {
        for (Entry entry : entries) if (entry.id.equals(id)) return entry;
        // Null when no entry has that id, including before the first refresh.
        return null;
    }

    Drawable icon(Entry entry) {
        try {
            return entry.info.loadIcon(ctx.getPackageManager());
        } catch (Exception exception) {
            // Any failure while loading the app's icon falls back to the platform's default
            // activity icon.
            return ctx.getPackageManager().getDefaultActivityIcon();
        }
    }

    byte[] iconBytes(Entry entry) {
        // Icons are drawn into a 72 by 72 pixel bitmap and sent as PNG bytes.
        int edge = 72;
        Bitmap bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
        Drawable drawable = icon(entry);
        drawable.setBounds(0, 0, edge, edge);
        drawable.draw(new Canvas(bitmap));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // The PNG bytes are already in output, so the bitmap can be released.
        bitmap.recycle();
        return output.toByteArray();
    }

    void launch(Entry entry) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
            .setComponent(ComponentName.unflattenFromString(entry.id))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
