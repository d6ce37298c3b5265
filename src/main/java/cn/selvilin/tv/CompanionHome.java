/*
 * Builds the TV home screen by placing text, buttons, boxes, images and entry tiles on a TvUi at
 * fixed coordinates. In preview mode it shows fixed sample content. Otherwise it reads pairing,
 * catalog and sync state from the ReceiverCore and network and readiness from the Snap. Three
 * flags (firstRun, sourceCanSync, unpairedOnly) are computed once and then pick the strings for
 * the instruction, both buttons, and the apps card title, description and button.
 */
package cn.selvilin.tv;

import android.content.Context;

final class CompanionHome {

    /**
     * Passes null for core and snap, so it only works with preview true: every read of core
     * or snap below is skipped when preview is true.
     */
    static TvUi create(Context context, boolean dark, TvUi.Action action,
            String tvName, boolean preview) {
        return create(context, dark, action, tvName, preview, null, null);
    }

    /**
     * The flags below are derived first because every later string choice depends on them. Preview
     * short-circuits each expression that would touch core or snap.
     */
    static TvUi create(Context context, boolean dark, TvUi.Action action,
            String tvName, boolean preview,
            ReceiverCore core, ReceiverCore.Snap snap) {
        TvTheme p = new TvTheme(dark);
        TvUi u = new TvUi(context, p, action);
        // First run means no device has been paired yet; preview is never treated as first run.
        boolean firstRun = !preview && core.pairing.pairedCount() == 0;
        // If the snapshot names a current peer, only that peer's apps permission counts; with no
        // peer, any paired device that allows apps is enough.
        boolean sourceCanSync = preview || (!snap.peerDev.isEmpty()
                ? core.pairing.appsAllowed(snap.peerDev)
                : core.pairing.devices().stream().anyMatch(core.pairing::appsAllowed));
        // True when devices are paired but none that matters here may share apps, which switches
        // the screen to the "learn/intro" wording instead of the synced-apps wording.
        boolean unpairedOnly = !firstRun && !sourceCanSync;
        // The header shows the offline label whenever the snapshot has no IP; the last argument is
        // true in preview or when an IP is present.
        u.header(context.getString(R.string.companion_name),
                context.getString(!preview && snap.ip.isEmpty()
                    ? R.string.net_offline_short : R.string.net_home_connected),
                preview || !snap.ip.isEmpty());

        u.text("ready.dot", "●", 96, 248, 18, 26, 18, 400,
                p.success);
        // The screen reads not ready if the snapshot is not ready or has no IP, even when it
        // reports ready.
        u.text("ready", context.getString(!preview && (!snap.ready || snap.ip.isEmpty())
                ? R.string.home_not_ready
                : R.string.home_ready), 126, 240.5f, 600, 41, 28, 500,
                p.success);

        // Large 104 text is used only for names of at most 10 characters that also measure no
        // wider than 1040 at weight 700. A 14-character name such as "Living Room TV" always drops
        // to 52.
        boolean compactName = tvName.length() <= 10;
        float nameSize = 104;
        if (!compactName || u.measure(tvName, nameSize, 700) > 1040) {
            nameSize = 52;
        }
        u.text("tv.name", tvName, 96, 314, 1040, 151, nameSize, 700, p.text);

        u.text("hero", context.getString(R.string.home_hero), 96, 489,
                1040, 64, 44, 500, p.text);
        // Precedence is first run, then an unshared current peer, then the default cast
        // instruction.
        int instrRes =
            firstRun ? R.string.home_instr_first :
            unpairedOnly && !snap.peerDev.isEmpty() ? R.string.home_instr_connected :
            R.string.home_instr_cast;
        u.text("instruction", context.getString(instrRes), 96, 577, 1040, 46, 32,
                400, p.muted);

        // In the first-run and unpairedOnly states the primary button invites connecting a phone;
        // otherwise it offers connecting another phone.
        int primary = firstRun || unpairedOnly
            ? R.string.connect_phone : R.string.connect_other_phone;
        u.button("connect", context.getString(primary), 96, 666, 340,
                "help", true);
        int secondary = firstRun || unpairedOnly
            ? R.string.cast_howto : R.string.cast_help;
        u.button("help", context.getString(secondary), 460, 666, 340, "help",
                false);

        u.box("apps.card", 1228, 236, 596, 510, p.surface, p.line, 2);
        int x = 1270;
        int y = 278;
        int cell = 88;
        int gap = 16;
        // Each app slot is an 88-pixel square, with a 16-pixel gap between slots, so slot i starts
        // at x + i × 104. For example, slot 2 starts at 1270 + 208 = 1478.
        if (preview) {
            u.image("apps.first", "sample_app", x, y, cell, cell, null);
        }
        if (!preview) {
            int appIndex = 0;
            // One icon is drawn per home entry, and each icon gets its entry name as its content
            // description. HomeApps.select caps that list at three.
            for (AppCatalog.Entry entry : core.catalog.homeEntries()) {
                String tag = "app." + appIndex;
                u.drawable(tag, core.catalog.icon(entry),
                        x + appIndex * (cell + gap), y, cell, cell);
                u.findViewWithTag(tag).setContentDescription(entry.name);
                appIndex++;
            }
        } else {
            u.box("apps.photo.bg", x + cell + gap, y, cell, cell,
                    p.raised, 0, 0);
            u.image("apps.photo", "photo", x + cell + gap + 25.22f, y + 25.22f,
                    37.56f, 37.56f, 0xff78AFFF);
            u.box("apps.play.bg", x + (cell + gap) * 2, y, cell, cell,
                    p.raised, 0, 0);
            u.image("apps.play", "play", x + (cell + gap) * 2 + 36.66f,
                    y + 29.03f, 22.31f, 29.93f, 0xff78AFFF);
        }

        // Synced requires a recorded sync revision that equals the catalog's current revision,
        // from a device that is still allowed to share apps.
        boolean synced = preview || (!core.lastSyncRevision.isEmpty()
                && core.lastSyncRevision.equals(core.catalog.revision)
                && core.pairing.appsAllowed(core.lastSyncDevice));
        // First run and unpairedOnly share the intro title; the synced title needs the synced
        // check above.
        int titleRes =
            firstRun ? R.string.apps_title_intro :
            unpairedOnly ? R.string.apps_title_intro :
            synced ? R.string.apps_title_synced :
            R.string.apps_title;
        u.text("apps.title", context.getString(titleRes),
                1270, 390, 516, 55, 38, 700, p.text);

        // Branch order matters. A catalog error message is shown only once the first-run,
        // unpairedOnly and preview cases are ruled out. Preview always reports a count of 3.
        String description;
        if (firstRun) {
            description = context.getString(R.string.apps_desc_first);
        } else if (unpairedOnly) {
            description = context.getString(R.string.apps_desc_unshared);
        } else if (preview) {
            description = context.getString(R.string.apps_desc_synced, 3);
        } else if (!core.catalog.error.isEmpty()) {
            description = core.catalog.error;
        } else if (synced) {
            description = context.getString(
                R.string.apps_desc_synced, core.catalog.entries().size());
        } else {
            description = context.getString(
                R.string.apps_desc_read, core.catalog.entries().size());
        }
        u.text("apps.description", description, 1270, 469, 516, 82, 28,
                400, p.muted);
        // The button's label and its target move together: "help" in the intro states, "apps"
        // otherwise.
        u.button("apps.open", context.getString(
                firstRun || unpairedOnly
                    ? R.string.apps_learn : R.string.apps_view),
                1270, 575, 516, firstRun || unpairedOnly ? "help" : "apps",
                false);

        // The three entry tiles sit at x = 96, 672 and 1248, each 552 wide with a 24-pixel gap.
        int entryWidth = 552;
        int entryGap = 24;
        int first = 96;
        int second = first + entryWidth + entryGap;
        int third = second + entryWidth + entryGap;
        u.entry("network.entry", context.getString(R.string.entry_network_title),
            context.getString(R.string.entry_network_sub),
            "wifi", first, "network");
        // On first run the devices tile shows an intro line instead of a count; preview shows a
        // count of 1.
        u.entry("devices.entry", context.getString(R.string.entry_devices_title),
            firstRun ? context.getString(R.string.entry_devices_first) :
                context.getString(R.string.entry_devices_count,
                    preview ? 1 : core.pairing.pairedCount()),
            "shield", second, "devices");
        u.entry("settings.entry", context.getString(R.string.entry_settings_title),
            context.getString(R.string.entry_settings_sub),
            "settings", third, "settings");

        u.footer(context.getString(R.string.footer_keys));
        return u;
    }
}
