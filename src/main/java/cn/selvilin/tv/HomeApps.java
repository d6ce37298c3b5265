/*
 * Chooses up to three app ids for the home screen and keeps a persisted map of when each app was
 * last opened. Opened apps come first, most recent first. Next come update-eligible apps, newest
 * update first, then the rest; ties are broken by name and then id. prune, encode and decode keep
 * that map limited to known apps and store it as sorted, tab-separated lines.
 */
package cn.selvilin.tv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class HomeApps {
    static final class App {
        final String id;
        final String name;
        final long updated;
        final boolean updateEligible;

        App(String id, String name, long updated, boolean updateEligible) {
            this.id = id;
            this.name = name;
            this.updated = updated;
            this.updateEligible = updateEligible;
        }
    }

    static List<String> select(List<App> apps, Map<String, Long> lastOpened) {
        List<App> ordered = new ArrayList<>(apps);
        Comparator<App> order = Comparator
            .comparing((App app) -> app.name)
            .thenComparing(app -> app.id);
        ordered.sort((first, second) -> {
            long firstOpen = lastOpened.getOrDefault(first.id, 0L);
            long secondOpen = lastOpened.getOrDefault(second.id, 0L);
            // A rank of 0 means the app was opened, 1 means not opened but update-eligible, and 2
            // means everything else. For example, an opened app beats an eligible one regardless
            // of update times.
            int firstRank = firstOpen > 0L
                ? 0 : (first.updateEligible ? 1 : 2);
            int secondRank = secondOpen > 0L
                ? 0 : (second.updateEligible ? 1 : 2);
            if (firstRank != secondRank) return Integer.compare(firstRank, secondRank);
            int compared = firstRank == 0
                ? Long.compare(secondOpen, firstOpen)
                : (firstRank == 1
                    ? Long.compare(second.updated, first.updated) : 0);
            if (compared != 0) return compared;
            return order.compare(first, second);
        });

        List<String> chosen = new ArrayList<>();
        for (App app : ordered) {
            if (chosen.size() == 3) break;
            // Repeated ids are skipped, so the three slots hold distinct apps.
            if (!chosen.contains(app.id)) chosen.add(app.id);
        }
        return chosen;
    }

    static Map<String, Long> prune(List<App> apps, Map<String, Long> existing) {
        Map<String, Long> pruned = new HashMap<>();
        for (App app : apps) {
            Long opened = existing.get(app.id);
            if (opened != null && opened > 0L) pruned.put(app.id, opened);
        }
        return pruned;
    }

    static String encode(Map<String, Long> values) {
        StringBuilder encoded = new StringBuilder();
        // Copying into a TreeMap gives a key-sorted, repeatable output.
        for (Map.Entry<String, Long> entry : new TreeMap<>(values).entrySet()) {
            encoded.append(entry.getKey())
                .append('\t')
                .append(entry.getValue())
                .append('\n');
        }
        return encoded.toString();
    }

    static Map<String, Long> decode(String encoded) {
        Map<String, Long> decoded = new HashMap<>();
        for (String line : encoded.split("\n")) {
            int separator = line.indexOf('\t');
            // Lines with no tab or an empty key are skipped. Values that are zero, negative or
            // unparsable are dropped.
            if (separator <= 0) continue;
            try {
                long opened = Long.parseLong(line.substring(separator + 1));
                if (opened > 0L) decoded.put(line.substring(0, separator), opened);
            } catch (NumberFormatException ignored) {
            }
        }
        return decoded;
    }

    static boolean updated(
            boolean updateEligible,
            boolean firstUpdate,
            long updated,
            long opened) {
        // Counts as updated when the app is not update-eligible, on its first update, or when it
        // was updated after its last open. For example, opened = 100 and updated = 150 gives true,
        // while opened = 0 gives false unless one of the first two conditions holds.
        return !updateEligible || firstUpdate || (opened > 0L && updated > opened);
    }
}
