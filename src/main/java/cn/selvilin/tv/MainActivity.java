/*
 * Drives the receiver's TV screen: it picks a page name from each ReceiverCore snapshot, rebuilds
 * the view tree for that page, and turns button actions back into core calls or navigation.
 * onUiState maps the core state (ARMED, STREAMING, PAIRING, WAITING and others) plus pairing,
 * catalog and PIN-challenge state onto the `page` string. render then builds a fresh TvUi for that
 * page through one of the page builders. stateKey skips rebuilds when nothing a page reads has
 * changed. In parallel it leases one SurfaceView for video, sized to the stream or the display
 * canvas, and hands it to the core only after surfaceChanged confirms the window size. A
 * generation counter makes callbacks from an old surface do nothing.
 */
package cn.selvilin.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/** Thin Android surface. Every screen is described by {@link TvUi}; business stays in {@link ReceiverCore}. */
public class MainActivity extends Activity implements ReceiverCore.UiListener {
  /**
   * Fetched from ReceiverCoreHolder in onCreate and used by almost every method; the activity is
   * registered as its UI listener only between onResume and onPause/onDestroy.
   */
  private ReceiverCore core;
  private FrameLayout root;
  private SurfaceView surface;
  private TvUi ui;
  /**
   * Latest core snapshot; onCreate takes one before the first render because base(), network() and
   * several pages read snap.ip without a null check.
   */
  private ReceiverCore.Snap snap;
  /**
   * `page` is the switch key render builds from. `renderKey` is the stateKey of the screen on
   * display, and setting it to "" forces the next render. `renderedPage` is the page the current
   * `ui` was built for, used to keep focus and rename text only within the same page. `selected`
   * is the device id the device, permission and remove pages act on.
   */
  private String page = "home", selected = "", renderKey = "", renderedPage = "";
  /**
   * Position in pairing.devices() shown on the devices page; devicesPage clamps it to the list
   * size, so it may be left too large after a removal.
   */
  private int deviceIndex;
  /**
   * `controls` shows the overlay above the video. `wasSyncing` and `wasMedia` hold the previous
   * onUiState values so edges can be detected. `videoSurfaceReady` is true only after a
   * surfaceChanged whose size matched the request. `mediaSurfaceWanted` is the last wish passed to
   * updateVideoSurface, after the core's permission check.
   */
  private boolean controls, wasSyncing, wasMedia, resumed, videoSurfaceReady, mediaSurfaceWanted;
  /**
   * `waitingSince` is the uptime in ms when media state was first seen, and 0 means not waiting.
   * `surfaceGeneration` is bumped on every lease and release so that callbacks can tell whether
   * their surface is still current.
   */
  private long waitingSince, surfaceGeneration;
  /**
   * Text for the generic "error" page, written by fail() and by the app-launch error path in
   * onUiState.
   */
  private String errorTitle = "", errorBody = "";
  /**
   * Built anew by every renamePage call; save.name and render's text preservation read it.
   */
  private EditText nameInput;
  /**
   * Set just before this activity ends a connection itself, so the next media-to-idle edge goes
   * home instead of to "disconnected"; onUiState clears it on that edge.
   */
  private boolean expectedStop;
  /**
   * Buffer size passed to setFixedSize for the current surface; updateVideoSurface compares it
   * with the wanted size to decide reuse.
   */
  private int surfaceBufferWidth;
  private int surfaceBufferHeight;
  /**
   * Display canvas from ReceiverVideoCapabilities, used as the buffer size whenever the snapshot
   * is not in direct video mode.
   */
  private int canvasWidth;
  private int canvasHeight;
  /**
   * Mode the current surface was built for; a change of mode forces a new surface even if the size
   * is the same.
   */
  private boolean surfaceDirect;
  /**
   * Page-name history for back(); go() pushes onto it, and home() and remove.confirm clear it.
   */
  private final Deque<String> back = new ArrayDeque<>();

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    // Keeps the TV from sleeping and hides the system bars; sticky immersive lets the bars
    // reappear briefly and hide again.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    setContentView(root);
    root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      // Rebuild the owned Surface on real layout size changes.
      if (core != null && resumed && mediaSurfaceWanted && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
        updateVideoSurface(true);
      }
    });
    // Snapshot is taken here, before render, because the page builders dereference snap.
    core = ReceiverCoreHolder.get(this); snap = core.snapshot();
    core.telemetry.appOpen();
    // Index 0 is width and index 1 is height.
    int[] canvas = ReceiverVideoCapabilities.displayCanvas(getWindowManager().getDefaultDisplay());
    canvasWidth = canvas[0]; canvasHeight = canvas[1];
    // The overlay guide appears at startup only if it was never dismissed and the permission is
    // not already granted.
    if (!getPreferences(MODE_PRIVATE).getBoolean("overlayGuideSeen", false) && !Settings.canDrawOverlays(this))
      page = "overlay_guide";
    // Starts the receiving service before the first render; exit.confirm is the path that stops it
    // again.
    startForegroundService(new Intent(this, ReceiverService.class));
    enableResearch(getIntent());
    render();
  }
  @Override protected void onResume() {
    // Binding first means the snapshot replayed below and any later core callbacks reach this
    // activity.
    super.onResume(); resumed = true; core.bindUi(this);
    // Returning from system settings with the permission now granted marks the guide as seen and
    // leaves it.
    if (page.equals("overlay_guide") && Settings.canDrawOverlays(this)) {
      getPreferences(MODE_PRIVATE).edit().putBoolean("overlayGuideSeen", true).apply();
      page = "home";
    }
    // Replays the current state, since changes made while paused reached no listener; this also
    // re-creates the video surface through updateVideoSurface.
    onUiState(core.snapshot());
  }
  /**
   * `resumed` is cleared before release so that any surface callback arriving during teardown
   * fails current() and does not call the core.
   */
  @Override protected void onPause() { resumed = false; releaseVideoSurface(); core.unbindUi(this); super.onPause(); }
  @Override protected void onDestroy() { resumed = false; releaseVideoSurface(); core.unbindUi(this); super.onDestroy(); }

  /**
   * Creates, reuses or releases the video SurfaceView. Direct mode sizes the buffer to the stream
   * and the view to a centred viewport inside the root. Other modes size the buffer to the display
   * canvas and fill the root. The core gets the holder only later, from surfaceChanged.
   */
  private void updateVideoSurface(boolean wanted) {
    // The core can veto the surface, and the vetoed value is what gets stored in
    // mediaSurfaceWanted.
    wanted = wanted && core.mediaSurfaceAllowed();
    mediaSurfaceWanted = wanted;
    if (!resumed || !wanted) { releaseVideoSurface(); return; }
    boolean direct = snap != null && snap.videoDirect;
    int w = direct ? snap.videoWidth : canvasWidth;
    int h = direct ? snap.videoHeight : canvasHeight;
    // Direct mode with an unknown stream size returns without touching an existing surface; a
    // later snapshot with a size will build it.
    if (direct && (w <= 0 || h <= 0)) return;
    int viewportWidth = -1, viewportHeight = -1;
    if (direct) {
      int containerWidth = root.getWidth(), containerHeight = root.getHeight();
      // Before the first layout pass the root's width and height are still 0.
      if (containerWidth <= 0 || containerHeight <= 0) {
        // Layout can briefly report zero; fall back to the display metrics.
        try {
          DisplayMetrics metrics = getResources().getDisplayMetrics();
          containerWidth = metrics.widthPixels; containerHeight = metrics.heightPixels;
        } catch (RuntimeException ignored) {
          containerWidth = 0; containerHeight = 0;
        }
      }
      // With no container size at all there is nothing to centre into, so the lease is dropped.
      if (containerWidth <= 0 || containerHeight <= 0) { releaseVideoSurface(); return; }
      // Only indices 2 and 3 are used, as the view's layout size; the buffer itself stays at the
      // stream size w by h.
      int[] viewport = VideoCanvas.viewport(w, h, containerWidth, containerHeight);
      viewportWidth = viewport[2]; viewportHeight = viewport[3];
    }
    // Same buffer size and mode keeps the surface and its core attachment. In direct mode only the
    // layout params are refreshed, which is how layout-size changes from the listener reach the
    // view.
    if (surface != null && surfaceBufferWidth == w && surfaceBufferHeight == h && surfaceDirect == direct) {
      if (direct) surface.setLayoutParams(new FrameLayout.LayoutParams(viewportWidth, viewportHeight, Gravity.CENTER));
      return;
    }
    // Releasing bumps the generation once, and the new lease bumps it again, so no callback
    // captured for the old view can match.
    releaseVideoSurface();
    surfaceBufferWidth = w; surfaceBufferHeight = h; surfaceDirect = direct;
    SurfaceView view = new SurfaceView(this);
    final long generation = ++surfaceGeneration; surface = view; videoSurfaceReady = false;
    view.getHolder().addCallback(new SurfaceHolder.Callback() {
      // A callback acts only if this view is still the lease, no newer lease or release happened,
      // the activity is resumed, and the surface is both wanted and allowed.
      private boolean current() { return surface == view && surfaceGeneration == generation && resumed && mediaSurfaceWanted && core.mediaSurfaceAllowed(); }
      @Override public void surfaceCreated(SurfaceHolder holder) { }
      @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (!current()) return;
        // The core hears of every size change, even ones that do not end up attaching.
        core.onUiSurfaceChanged(holder);
        // Ready only if VideoCanvas accepts the real window size against the fixed size requested.
        // For example, a 1280x720 request reported at another size may stay not ready, in which
        // case the holder is detached until a later surfaceChanged matches.
        videoSurfaceReady = VideoCanvas.windowMatches(w, h, width, height);
        Log.i("tpy-resolution", "surface lease=" + generation + " direct=" + direct
            + " requested=" + w + "x" + h + " actual=" + width + "x" + height + " ready=" + videoSurfaceReady);
        if (videoSurfaceReady) core.attachUi(MainActivity.this, holder); else core.detachSurface(holder);
      }
      @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (!current()) return;
        // The core is told to let go of the holder before the platform frees the surface.
        videoSurfaceReady = false; core.detachSurface(holder);
      }
    });
    // A zero canvas size skips the fixed size, so the buffer then follows the view's layout size.
    if (w > 0 && h > 0) view.getHolder().setFixedSize(w, h);
    // -1 is MATCH_PARENT in both directions.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
    if (direct) params = new FrameLayout.LayoutParams(viewportWidth, viewportHeight, Gravity.CENTER);
    // Index 0 puts the video under the page UI, which render always adds later, so the controls
    // overlay sits on top.
    root.addView(view, 0, params);
  }
  private void releaseVideoSurface() {
    // Nothing to do when no lease is held, so repeated calls from onPause and onDestroy are
    // harmless.
    if (surface == null) return;
    SurfaceView view = surface;
    // Fields are cleared and the generation bumped before removeView, so the surfaceDestroyed it
    // triggers fails current(); the core is detached explicitly on the next lines instead.
    surface = null; videoSurfaceReady = false; ++surfaceGeneration;
    SurfaceHolder holder = view.getHolder();
    core.detachSurface(holder);
    // Undoes setFixedSize on the holder being dropped.
    holder.setSizeFromLayout();
    root.removeView(view);
    Log.i("tpy-resolution", "surface lease released");
  }
  /**
   * setIntent keeps getIntent() in step with the latest intent.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); enableResearch(intent); }

  private String str(int id) { return getString(id); }
  private String str(int id, Object... args) { return getString(id, args); }
  /**
   * First locale of the current configuration, used for user-visible date formatting.
   */
  private Locale locale() { return getResources().getConfiguration().getLocales().get(0); }
  /**
   * Falls back to "" if the package lookup fails, so the about page still renders.
   */
  private String versionName() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return ""; } }
  /**
   * Receiving means STREAMING with a positive snap.vOut; ARMED, or STREAMING with vOut at 0, still
   * counts as waiting.
   */
  private boolean receiving() { return snap != null && "STREAMING".equals(snap.state) && snap.vOut > 0; }
  private String network() { return str(snap.ip.isEmpty() ? R.string.net_tv_offline : R.string.net_home_connected); }
  /**
   * Every page except video starts here: a new TvUi with the theme chosen by pairing.light(), plus
   * header and footer, and with act wired as the action handler.
   */
  private TvUi base(String current) {
    TvUi screen = new TvUi(this, new TvTheme(core.pairing.light()), this::act);
    screen.header(current, network(), !snap.ip.isEmpty()); screen.footer(str(R.string.footer_keys)); return screen;
  }
  /**
   * Lays three text blocks down from y: eyebrow at y, title at y+57, description at y+166. The
   * description gets double height (92 instead of 46) when the body holds a newline.
   */
  private void title(TvUi screen, String eyebrow, String heading, String body, int y) {
    screen.text("eyebrow", eyebrow, 96, y, 1600, 41, 28, 500, screen.theme.link);
    screen.text("title", heading, 96, y + 57, 1728, 93, 64, 700, screen.theme.text);
    screen.text("description", body, 96, y + 166, 1728, body.contains("\n") ? 92 : 46, 32, 400, screen.theme.muted);
  }
  /**
   * Shared layout for simple pages: title block, one primary button, and a second button only when
   * `secondary` is non-null. Each button carries an action string that act() later receives.
   */
  private TvUi message(String eyebrow, String heading, String body, String primary, String primaryAction, String secondary, String secondaryAction) {
    TvUi screen = base(str(R.string.section_connection));
    screen.text("eyebrow", eyebrow, 96, 260, 1200, 41, 28, 500, screen.theme.link);
    screen.text("title", heading, 96, 317, 1200, 93, 64, 700, screen.theme.text);
    screen.text("description", body, 96, 426, 1200, body.contains("\n") ? 92 : 46, 32, 400, screen.theme.muted);
    screen.button("primary", primary, 96, 690, 440, primaryAction, true);
    if (secondary != null) screen.button("secondary", secondary, 560, 690, 340, secondaryAction, false);
    return screen;
  }
  /**
   * Pushes the current page only when it really changes, so going to the page already shown leaves
   * the history alone; renderKey is reset so the render is not skipped.
   */
  private void go(String next) {
    if (!page.equals(next)) { back.push(page); page = next; }
    renderKey = ""; render();
  }
  /**
   * Clears the whole history, so Back from home then offers the exit page.
   */
  private void home() { back.clear(); page = "home"; renderKey = ""; render(); }
  /**
   * Back is checked in priority order. While receiving it only toggles the controls overlay, so it
   * never leaves the video. Pages awaiting a decision treat Back as the refusing action. Only
   * after those cases does the history stack apply.
   */
  private void back() {
    if (page.equals("overlay_guide")) { act("overlay.later"); return; }
    if (receiving()) { controls = !controls; renderKey = ""; render(); return; }
    if (page.equals("airplay_pin")) { act("airplay.pin.cancel"); return; }
    if (page.equals("pair")) { act("cancel"); return; }
    if (page.equals("lelink_permission")) { act("lelink.deny"); return; }
    if (page.equals("permission")) { act("deny"); return; }
    // With an empty history, Back from any page goes home, and Back from home opens the exit
    // confirmation.
    if (back.isEmpty()) { if (!page.equals("home")) home(); else go("exit"); return; }
    page = back.pop(); renderKey = ""; render();
  }
  @Override public void onBackPressed() { back(); }

  /** While receiving, OK / D-pad center brings the controls back. Handled here, before child views see the key. */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // Only key-down and only while the overlay is hidden; once controls are shown the key falls
    // through so the focused button receives it.
    if (receiving() && event.getAction() == KeyEvent.ACTION_DOWN &&
        (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && !controls) {
      controls = true; renderKey = ""; render(); return true;
    }
    return super.dispatchKeyEvent(event);
  }
  /**
   * Called by the core for each state change, and directly by onResume, check.network and
   * refresh.pin. It settles the surface first, then picks the page, renders only if stateKey
   * changed, and finally updates countdown text in place.
   */
  @Override public void onUiState(ReceiverCore.Snap s) {
    // ARMED and STREAMING both want a surface, so the decoder has somewhere to draw before the
    // first frame arrives.
    boolean media = "ARMED".equals(s.state) || "STREAMING".equals(s.state); snap = s; updateVideoSurface(media);
    if (media) {
      // Stamped once per media session; reset to 0 on the media-to-idle edge and by cancel.
      if (waitingSince == 0) waitingSince = SystemClock.uptimeMillis();
      // Help-type pages are left alone while waiting, so the user can read them. Otherwise the
      // page turns from "waiting" to "no_frame" after 12 s. For example, armed at uptime 1000 ms,
      // a call at 14000 ms gives 13000 > 12000 and shows no_frame.
      if (receiving()) page = "video";
      else if (!Arrays.asList("help", "diagnostics", "about", "network").contains(page))
        page = SystemClock.uptimeMillis() - waitingSince > 12000 ? "no_frame" : "waiting";
    } else if ("LELINK_APPROVAL".equals(s.state)) {
      page = "lelink_permission";
    } else if ("PAIRING".equals(s.state)) page = s.pinRemaining > 0 ? "pair" : "expired";
    else if (wasMedia) {
      controls = false; waitingSince = 0;
      page = expectedStop || Arrays.asList("stop", "bye", "tvStop").contains(core.lastStopReason) ? "home" : "disconnected";
      expectedStop = false;
    } else if (page.equals("pair") || page.equals("expired") || page.equals("lelink_permission")) page = "home";

    // A pending app-list permission request outranks the choice above whenever no media session or
    // pairing is active, and sets `selected` to the asking device.
    if (!media && !"PAIRING".equals(s.state) && !core.permissionRequest.isEmpty()) { selected = core.permissionRequest; page = "permission"; }
    boolean syncing = !core.syncingDevice.isEmpty();
    // These idle-only adjustments run just in WAITING with no permission request pending.
    if (!media && "WAITING".equals(s.state) && core.permissionRequest.isEmpty()) {
      // Syncing is shown only on the rising edge, and only over home or apps, so a user elsewhere
      // is not pulled away.
      if (syncing && !wasSyncing && (page.equals("home") || page.equals("apps"))) page = "syncing";
      if (!syncing && wasSyncing && page.equals("syncing")) page = "home";
      if (s.ip.isEmpty() && page.equals("home")) page = "offline";
      if (!s.ip.isEmpty() && page.equals("offline")) page = "home";
      // A launch error reported by the core replaces the page with the one AppResultPage picks for
      // it, with the generic open-failed text ready for the error page.
      String launchError = core.takeAppError();
      if (!launchError.isEmpty()) {
        errorTitle = str(R.string.app_open_failed_title); errorBody = str(R.string.app_open_failed_body);
        page = AppResultPage.forError(launchError);
      }
    }
    // A PIN challenge in CODE state forces its page. When the challenge leaves CODE while that
    // page or the ended page (which shows VERIFYING) is up, COMPLETE leads to the probe page and
    // any other state to the ended page.
    if (!media && core.airPlayPin() != null) {
      AirPlayHapPinChallenge.State pinState = core.airPlayPin().state();
      if (pinState == AirPlayHapPinChallenge.State.CODE) page = "airplay_pin";
      else if (page.equals("airplay_pin") || page.equals("airplay_pin_ended")) page = pinState == AirPlayHapPinChallenge.State.COMPLETE ? "airplay_probe" : "airplay_pin_ended";
    }
    // Stored only after all the edge checks above have read the old values.
    wasSyncing = syncing; wasMedia = media;
    // The countdowns are not part of stateKey, so a ticking PIN timer does not rebuild the page;
    // the labels are rewritten in place below.
    String next = stateKey(); if (!next.equals(renderKey)) { renderKey = next; render(); }
    if (page.equals("airplay_pin") && ui != null && core.airPlayPin() != null) {
      TextView countdown = ui.findViewWithTag("airplay.pin.countdown");
      int remaining = core.airPlayPin().remainingSeconds();
      // Seconds split into minutes and seconds for the format, e.g. 125 gives 2 and 5.
      if (countdown != null) countdown.setText(String.format(Locale.ROOT, str(R.string.airplay_pin_countdown), remaining / 60, remaining % 60));
    }
    if (page.equals("pair") && ui != null) {
      TextView countdown = ui.findViewWithTag("countdown");
      if (countdown != null) countdown.setText(String.format(Locale.ROOT, str(R.string.pin_countdown), s.pinRemaining / 60, s.pinRemaining % 60));
    }
  }

  /**
   * Joins every value the current page reads into one string. render is skipped when it equals
   * renderKey, so a value a page shows but this key omits will not refresh until something clears
   * renderKey. The permission page and the PIN page use narrower keys; the PIN page keys on the
   * challenge's revision.
   */
  private String stateKey() {
    if (page.equals("permission")) return Arrays.asList(page, core.pairing.light(), !snap.ip.isEmpty(), selected, core.pairing.peerName(selected)).toString();
    if (page.startsWith("airplay_pin") && core.airPlayPin() != null) return page + core.pairing.light() + core.airPlayPin().revision();
    return page + (page.equals("home") ? core.catalog.homeRevision : "") + core.pairing.light() + core.pairing.pairedCount() +
      core.catalog.revision + core.catalog.error + core.lastSyncRevision + core.lastSyncDevice + core.pairing.appsAllowed(core.lastSyncDevice) +
      core.permissionRequest + snap.ready + snap.ip + snap.peerDev + core.pairing.appsAllowed(snap.peerDev) + controls + selected +
      core.pairing.appsAllowed(selected) + core.pairing.castAllowed(selected) + (page.equals("pair") ? snap.pin : "");
  }

  private void render() {
    // Focus and rename text are carried over only when rebuilding the page already on screen; a
    // real page change starts fresh.
    View focused = page.equals(renderedPage) && ui != null ? ui.findFocus() : null;
    Object focusedTag = focused == null ? null : focused.getTag();
    String inputText = renderedPage.equals(page) && page.equals("rename") && nameInput != null ? nameInput.getText().toString() : null;
    // Cursor position is captured with the text and restored after the new EditText is built.
    int inputCursor = inputText == null ? 0 : nameInput.getSelectionStart();
    TvUi next;
    switch (page) {
      // Each case builds a brand-new TvUi. Nothing is reused, which is why focus and input text
      // are saved above.
      case "home": next = CompanionHome.create(this, core.pairing.light(), this::act, core.pairing.tvName(), false, core, snap); break;
      case "pair": next = pairPage(); break; case "video": next = videoPage(); break;
      case "permission": next = permissionPage(); break; case "lelink_permission": next = message(str(R.string.lelink_perm_eyebrow), str(R.string.lelink_perm_title), str(R.string.lelink_perm_desc), str(R.string.lelink_perm_deny), "lelink.deny", str(R.string.lelink_perm_allow), "lelink.allow"); break; case "devices": next = devicesPage(); break; case "device": case "apps_disabled": next = devicePage(); break;
      case "apps": next = appsPage(); break; case "about": next = privacyPage(); break; case "settings": next = settingsPage(); break; case "appearance": next = appearancePage(); break;
      case "remove": next = message(str(R.string.perm_manage), str(R.string.remove_title, core.pairing.peerName(selected)), str(R.string.remove_desc), str(R.string.remove_keep), "back", str(R.string.remove_confirm), "remove.confirm"); break; case "syncing": next = message(str(R.string.syncing_eyebrow), str(R.string.syncing_title), str(R.string.syncing_desc), str(R.string.back_home), "home", str(R.string.sync_info), "help"); break; case "offline": next = message(str(R.string.offline_eyebrow), str(R.string.offline_title), str(R.string.offline_desc), str(R.string.open_net_settings), "network.system", str(R.string.recheck), "check.network"); break; case "disconnected": AirPlayHapStopUi.Detail stop = AirPlayHapStopUi.detail(core.lastStopReason); next = message(str(R.string.disc_eyebrow), str(stop == null ? R.string.disc_title : R.string.airplay_stop_title), stop == null ? str(R.string.disc_desc) : airPlayStopDetail(stop), str(R.string.back_to_waiting), "home", str(R.string.view_conn_help), "help"); break; case "background_limited": next = message(str(R.string.conn_help), str(R.string.bg_title), str(R.string.bg_desc), str(R.string.got_it), "home", str(R.string.back_conn_help), "help"); break;
      case "overlay_guide": next = message(str(R.string.overlay_eyebrow), str(R.string.overlay_title), str(R.string.overlay_desc), str(R.string.overlay_open), "overlay.open", str(R.string.overlay_later), "overlay.later"); break;
      case "no_frame": next = message(str(R.string.noframe_eyebrow), str(R.string.noframe_title), str(R.string.noframe_desc), str(R.string.rewait), "wait", str(R.string.end_this_conn), "cancel"); break; case "waiting": next = message(str(R.string.waiting_eyebrow), str(R.string.waiting_title), str(R.string.waiting_desc), str(R.string.view_conn_help), "help", str(R.string.cancel_this_conn), "cancel"); break; case "expired": next = message(str(R.string.expired_eyebrow), str(R.string.expired_title), str(R.string.expired_desc), str(R.string.new_pin), "refresh.pin", str(R.string.cancel_conn), "cancel"); break;
      case "airplay_pin": next = airPlayPinPage(); break; case "airplay_pin_ended": next = airPlayPinEndedPage(); break; case "airplay_probe": next = message(str(R.string.airplay_probe_eyebrow), str(R.string.airplay_probe_title), str(R.string.airplay_probe_desc), str(R.string.airplay_probe_home), "home", null, null); break;
      case "rename": next = renamePage(); break;
      case "diagnostics": next = message(str(R.string.diag_eyebrow), str(R.string.diag_title), str(R.string.diag_desc), str(R.string.back_to_help), "back", str(R.string.version_privacy), "about"); break; case "help": next = helpPage(); break; case "network": next = networkPage(); break;
      case "exit": next = message(str(R.string.exit_eyebrow), str(R.string.exit_title), str(R.string.exit_desc), str(R.string.keep_receiving), "leave", str(R.string.stop_exit), "exit.confirm"); break;
      case "restricted": next = message(str(R.string.restricted_eyebrow), str(R.string.restricted_title), str(R.string.restricted_desc), str(R.string.see_fix), "diagnostics", str(R.string.back_to_tv_apps), "apps"); break;
      case "error": next = message(str(R.string.error_eyebrow), errorTitle, errorBody, str(R.string.back), "back", str(R.string.conn_help), "help"); break;
      // Any unknown page name, including action strings that act() passed through go(), falls back
      // to home and rewrites `page`.
      default: page = "home"; next = CompanionHome.create(this, core.pairing.light(), this::act, core.pairing.tvName(), false, core, snap); break;
    }
    if (ui != null) root.removeView(ui);
    // videoPage may return null, leaving only the video surface in the root.
    ui = next; if (ui != null) root.addView(ui, new FrameLayout.LayoutParams(-1, -1));
    // Recomputed after building because builders can change inputs; devicesPage, for one, sets
    // `selected`.
    renderKey = stateKey();
    renderedPage = page;
    if (inputText != null) {
      nameInput.setText(inputText);
      // Cursor is clamped into 0..length of the restored text.
      nameInput.setSelection(Math.max(0, Math.min(inputCursor, inputText.length())));
    }
    if (next != null && focusedTag != null) {
      final TvUi screen = next; final Object tag = focusedTag;
      // Posted so the new views are attached first. The ui == screen check drops the request if
      // another render replaced this screen in the meantime.
      next.post(() -> { if (ui == screen) { View candidate = screen.findViewWithTag(tag); if (candidate != null) candidate.requestFocus(); } });
    }
  }

  /**
   * Maps each stop detail to its message string. The switch has no default, so the throw after it
   * covers any value not listed.
   */
  private String airPlayStopDetail(AirPlayHapStopUi.Detail detail) {
    switch (detail) {
      case FIRST_FRAME_TIMEOUT: return str(R.string.airplay_stop_first_frame_timeout);
      case VIDEO_STALLED: return str(R.string.airplay_stop_video_stalled);
      case DECODER_ERROR: return str(R.string.airplay_stop_decoder_error);
      case CONFIG_INVALID: return str(R.string.airplay_stop_config_invalid);
      case SETUP_FAILED: return str(R.string.airplay_stop_setup_failed);
      case MEDIA_INVALID: return str(R.string.airplay_stop_media_invalid);
      case SURFACE_LOST: return str(R.string.airplay_stop_surface_lost);
    }
    throw new IllegalArgumentException("unknown_stop_detail");
  }

  /**
   * Shows the challenge's four-character code, one character per box, with boxes at x = 96, 300,
   * 504 and 708. A dash appears in every box when there is no challenge or the code is not exactly
   * four characters long.
   */
  private TvUi airPlayPinPage() {
    TvUi screen = base(str(R.string.airplay_first_pair));
    title(screen, str(R.string.airplay_screen_mirror), str(R.string.airplay_pin_instruction), str(R.string.airplay_pin_confirm), 244);
    char[] secret = core.airPlayPin() == null ? null : core.airPlayPin().copyCode();
    try {
      for (int i = 0; i < 4; i++) {
        screen.box("airplay.pin.box." + i, 96 + i * 204, 475, 180, 204, screen.theme.surface, Color.TRANSPARENT, 0);
        TextView digit = screen.text("airplay.pin.secret." + i, "", 96 + i * 204, 482, 180, 191, 132, 700, screen.theme.text);
        digit.setText(secret != null && secret.length == 4 ? String.valueOf(secret[i]) : "—");
        digit.setGravity(Gravity.CENTER);
      }
    } finally { if (secret != null) Arrays.fill(secret, '\0'); }
    // Initial countdown; onUiState rewrites this TextView through its tag on later snapshots.
    int remaining = core.airPlayPin() == null ? 0 : core.airPlayPin().remainingSeconds();
    screen.text("airplay.pin.countdown", String.format(Locale.ROOT, str(R.string.airplay_pin_countdown), remaining / 60, remaining % 60), 96, 726, 1100, 41, 28, 400, screen.theme.muted);
    screen.button("airplay.pin.cancel", str(R.string.airplay_pin_cancel), 96, 822, 340, "airplay.pin.cancel", true);
    return screen;
  }

  private TvUi airPlayPinEndedPage() {
    // A missing challenge is shown as if cancelled.
    AirPlayHapPinChallenge.State state = core.airPlayPin() == null ? AirPlayHapPinChallenge.State.CANCELLED : core.airPlayPin().state();
    String reason = str(state == AirPlayHapPinChallenge.State.LOCKED ? R.string.airplay_pin_locked :
      state == AirPlayHapPinChallenge.State.EXPIRED ? R.string.airplay_pin_expired :
      state == AirPlayHapPinChallenge.State.CANCELLED ? R.string.airplay_pin_cancelled :
      state == AirPlayHapPinChallenge.State.VERIFYING ? R.string.airplay_pin_verifying : R.string.airplay_pin_ended);
    return message(str(R.string.airplay_pair), reason, str(R.string.airplay_pin_retry), str(R.string.airplay_wait), "home", null, null);
  }

  private TvUi pairPage() {
    TvUi screen = base(str(R.string.connect_phone));
    title(screen, str(R.string.pair_eyebrow), str(R.string.pair_title), str(R.string.pair_desc, core.pairing.tvName()), 244);
    // "----" stands in for the PIN while the snapshot has none.
    String pin = snap.pin == null ? "----" : snap.pin;
    for (int i = 0; i < 4; i++) {
      screen.box("pin.box." + i, 96 + i * 204, 475, 180, 204, screen.theme.surface, Color.TRANSPARENT, 0);
      screen.text("pin." + i, pin.substring(i, i + 1), 96 + i * 204, 482, 180, 191, 132, 700, screen.theme.text).setGravity(Gravity.CENTER);
    }
    // Starts with a fixed validity text; onUiState replaces it with the live countdown through the
    // "countdown" tag.
    screen.text("countdown", str(R.string.pin_valid), 96, 726, 1100, 41, 28, 400, screen.theme.muted);
    screen.image("trust.icon", "shield", 1273.45f, 291.45f, 53.10f, 65.10f, screen.theme.link);
    screen.text("trust.title", str(R.string.trust_title), 1264, 384, 560, 55, 38, 700, screen.theme.text);
    screen.text("trust.body", str(R.string.trust_body), 1264, 463, 540, 88, 30, 400, screen.theme.muted);
    screen.button("cancel", str(R.string.cancel_conn), 96, 822, 340, "cancel", true);
    return screen;
  }

  /**
   * Asks whether the device in `selected` may receive the TV's app list; the allow and deny
   * actions pass that id to core.decideApps.
   */
  private TvUi permissionPage() {
    TvUi screen = base(str(R.string.section_device_connected));
    title(screen, str(R.string.perm_eyebrow, core.pairing.peerName(selected)), str(R.string.perm_title), str(R.string.perm_desc), 246);
    for (int i = 0; i < 2; i++) screen.box("explain." + i, 96 + i * 864, 522, i == 0 ? 840 : 864, 152, screen.theme.surface, screen.theme.line, 2);
    screen.image("list.icon", "grid", 133.94f, 555.94f, 36.12f, 36.12f, screen.theme.muted);
    screen.image("phone.icon", "phone", 1003.44f, 554.10f, 25.12f, 39.78f, screen.theme.muted);
    screen.text("list.title", str(R.string.perm_list_title), 198, 552, 680, 46, 32, 500, screen.theme.text); screen.text("list.body", str(R.string.perm_list_body), 198, 606, 680, 38, 26, 400, screen.theme.muted);
    screen.text("phone.title", str(R.string.perm_phone_title), 1062, 552, 680, 46, 32, 500, screen.theme.text); screen.text("phone.body", str(R.string.perm_phone_body), 1062, 606, 680, 38, 26, 400, screen.theme.muted);
    screen.button("deny", str(R.string.deny), 96, 766, 340, "deny", true); screen.button("allow", str(R.string.allow), 460, 766, 440, "allow", false);
    screen.text("explain", str(R.string.perm_explain), 96, 895, 1700, 41, 28, 400, screen.theme.muted);
    screen.footer(str(R.string.perm_footer)); return screen;
  }

  /**
   * 0 in lastSyncAt means never synced. Otherwise the last-sync day and today are both formatted
   * as yyyyMMdd and compared, which picks the "today" or "other day" resource. That resource's
   * text is then used as the SimpleDateFormat pattern in the user's locale.
   */
  private String syncLabel() {
    if (core.lastSyncAt == 0) return str(R.string.sync_never);
    Date now = new Date();
    int today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now)
        .equals(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(core.lastSyncAt))) ? R.string.date_today : R.string.date_other;
    return str(R.string.sync_last, new SimpleDateFormat(str(today), locale()).format(new Date(core.lastSyncAt)));
  }

  /**
   * A catalog error takes precedence over an empty catalog, and both take precedence over the
   * grid. The error text also says whether an earlier sync exists.
   */
  private TvUi appsPage() {
    if (!core.catalog.error.isEmpty()) return message(syncLabel(), str(R.string.apps_err_title), str(core.lastSyncAt > 0 ? R.string.apps_err_desc_kept : R.string.apps_err_desc_none), str(R.string.reread_apps), "refresh.apps", str(R.string.back_home), "home");
    if (core.catalog.entries().isEmpty()) return message(str(R.string.apps_empty_eyebrow), str(R.string.apps_empty_title), str(R.string.apps_empty_desc), str(R.string.reread_apps), "refresh.apps", str(R.string.back_home), "home");
    TvUi screen = base(str(R.string.apps_title));
    // "Synced to" a device is claimed only when the last sync matches the current catalog revision
    // and that device still has app access; otherwise the local-only status is shown.
    String status = core.lastSyncRevision.equals(core.catalog.revision) && !core.lastSyncDevice.isEmpty() && core.pairing.appsAllowed(core.lastSyncDevice)
        ? str(R.string.apps_synced_to, core.pairing.peerName(core.lastSyncDevice)) : str(R.string.apps_local);
    title(screen, status, str(R.string.apps_page_title), str(R.string.apps_page_desc), 220);
    screen.applicationGrid(core.catalog.entries(), core.catalog);
    screen.button("refresh", str(R.string.refresh_apps), 96, 810, 400, "refresh.apps", true);
    screen.button("sharing", str(R.string.sync_settings), 520, 810, 400, "devices", false);
    screen.footer(str(R.string.apps_footer, core.catalog.entries().size())); return screen;
  }

  private TvUi privacyPage() {
    TvUi screen = base(str(R.string.version_privacy));
    title(screen, str(R.string.about_eyebrow), str(R.string.about_title), str(R.string.about_desc, versionName()), 180);
    screen.text("usage.privacy", str(R.string.usage_privacy), 96, 490, 1728, 116, 28, 400, screen.theme.muted);
    // Row value reflects the current telemetry setting; usage.toggle flips it and rebuilds.
    screen.row("usage.toggle", str(R.string.usage_title), str(core.telemetry.enabled() ? R.string.on : R.string.closed), 96, 650, 1728, 100, "usage.toggle", true);
    screen.text("usage.id", str(R.string.usage_id, core.telemetry.diagnosticId()), 96, 810, 1728, 46, 28, 400, screen.theme.muted); return screen;
  }

  private TvUi settingsPage() {
    TvUi screen = base(str(R.string.entry_settings_title));
    title(screen, str(R.string.settings_eyebrow), str(R.string.settings_title), str(R.string.settings_desc), 200);
    // Each row is {label, value, action}; the action string goes to act(), so "rename",
    // "appearance", "devices" and "diagnostics" are page names reached through go().
    String[][] rows = {{str(R.string.tv_name), core.pairing.tvName() + "  ›", "rename"},
      {str(R.string.appearance), str(core.pairing.light() ? R.string.theme_light : R.string.theme_dark_default) + "  ›", "appearance"},
      {str(R.string.entry_devices_title), str(R.string.settings_devices_count, core.pairing.pairedCount()), "devices"},
      {str(R.string.app_list_sharing), str(R.string.per_device), "devices"}, {str(R.string.help_diag), str(R.string.faq_version), "diagnostics"}};
    // Rows are spaced 100 units apart from y = 436, and only the first gets the final flag set.
    for (int i = 0; i < rows.length; i++) screen.row("setting." + i, rows[i][0], rows[i][1], 96, 436 + i * 100, 1728, 88, rows[i][2], i == 0);
    return screen;
  }

  private TvUi appearancePage() {
    TvUi screen = base(str(R.string.appearance));
    title(screen, str(R.string.appearance_eyebrow), str(R.string.appearance_title), str(R.string.appearance_desc), 220);
    // The active theme's row is the one flagged and marked in use.
    screen.row("dark", str(R.string.theme_dark), core.pairing.light() ? "" : str(R.string.in_use), 96, 464, 1728, 112, "theme.dark", !core.pairing.light());
    screen.row("light", str(R.string.theme_light), core.pairing.light() ? str(R.string.in_use) : "", 96, 596, 1728, 112, "theme.light", core.pairing.light());
    screen.text("note", str(R.string.appearance_note), 96, 765, 1728, 41, 28, 400, screen.theme.muted); return screen;
  }

  /**
   * Shows one trusted device at a time, chosen by deviceIndex, and sets `selected` to it as a side
   * effect that the manage and remove pages then use.
   */
  private TvUi devicesPage() {
    TvUi screen = base(str(R.string.entry_devices_title));
    title(screen, str(R.string.devices_eyebrow), str(R.string.devices_title), str(R.string.devices_desc), 212);
    List<String> trusted = core.pairing.devices();
    // No trusted devices gives a message page instead, pointing to the help page.
    if (trusted.isEmpty()) return message(str(R.string.devices_eyebrow), str(R.string.devices_title), str(R.string.devices_empty_desc), str(R.string.connect_phone), "help", null, null);
    // Clamping covers a list that shrank since deviceIndex was last set; an empty list never
    // reaches here.
    deviceIndex = Math.min(deviceIndex, trusted.size() - 1); selected = trusted.get(deviceIndex);
    screen.box("device.card", 96, 490, 1728, 300, screen.theme.surface, screen.theme.line, 2);
    screen.text("device.name", core.pairing.peerName(selected), 136, 518, 1480, 58, 40, 700, screen.theme.text);
    // The green dot and "connected now" text appear only for the device currently streaming, which
    // shifts the state text right to make room.
    if (selected.equals(snap.peerDev)) {
      screen.text("device.dot", "●", 136, 608, 18, 26, 18, 400, screen.theme.success);
    }
    screen.text("device.state", str(selected.equals(snap.peerDev) ? R.string.connected_now : R.string.paired), selected.equals(snap.peerDev) ? 166 : 136, 600.5f, 900, 41, 28, 500, screen.theme.success);
    screen.text("device.permissions", str(R.string.device_perms, str(core.pairing.castAllowed(selected) ? R.string.allowed : R.string.closed), str(core.pairing.appsAllowed(selected) ? R.string.allowed : R.string.not_enabled)), 136, 666, 900, 44, 30, 400, screen.theme.muted);
    screen.button("manage", str(R.string.manage), 1136, 656, 300, "device", true); screen.dangerButton("remove", str(R.string.remove_device), 1460, 656, 300, "remove", false);
    // Paging controls only appear with more than one device; the label is 1-based, e.g. index 0 of
    // 3 reads "1 / 3".
    if (trusted.size() > 1) { screen.button("previous", str(R.string.previous), 96, 830, 300, "device.previous", false); screen.button("next", str(R.string.next), 420, 830, 300, "device.next", false); screen.text("page", deviceIndex + 1 + " / " + trusted.size(), 760, 852, 400, 46, 32, 400, screen.theme.muted); } return screen;
  }
  private TvUi devicePage() {
    TvUi screen = base(core.pairing.peerName(selected));
    // The amber variant is the "apps_disabled" page while casting is still allowed. It swaps the
    // texts and moves the row flag from the cast row to the apps row.
    boolean amber = page.equals("apps_disabled") && core.pairing.castAllowed(selected);
    title(screen, str(R.string.perm_manage), str(amber ? R.string.device_off_title : R.string.device_title), str(amber ? R.string.device_off_desc : R.string.device_desc), 220);
    screen.row("cast.permission", str(R.string.allow_cast), str(core.pairing.castAllowed(selected) ? R.string.on : R.string.closed), 96, 464, 1728, 112, "toggle.cast", !amber);
    screen.row("apps.permission", str(R.string.allow_apps), str(core.pairing.appsAllowed(selected) ? R.string.on : R.string.closed), 96, 596, 1728, 112, "toggle.apps", amber);
    screen.text("note", str(amber ? R.string.device_off_note : R.string.device_note), 96, 765, 1728, 41, 28, 400, screen.theme.muted); return screen;
  }

  private TvUi helpPage() {
    TvUi screen = base(str(R.string.help_section));
    title(screen, str(R.string.help_eyebrow), str(R.string.help_title), str(R.string.help_desc), 210);
    // Each help step is a row whose action opens the network, diagnostics or apps page.
    screen.row("step1", str(R.string.help_step1, core.pairing.tvName()), str(R.string.help_step1_sub), 96, 447, 1120, 112, "network", true);
    screen.row("step2", str(R.string.help_step2), str(R.string.help_step2_sub), 96, 579, 1120, 112, "diagnostics", false);
    screen.row("step3", str(R.string.help_step3), str(R.string.help_step3_sub), 96, 711, 1120, 112, "apps", false);
    screen.text("qr.title", str(R.string.qr_title), 1276, 436, 548, 52, 36, 700, screen.theme.text); screen.image("qr", "download_qr", 1276, 504, 232, 232, null);
    screen.text("qr.tip", str(R.string.qr_tip), 1276, 752, 548, 38, 26, 400, screen.theme.muted); screen.text("qr.url", "app-download.example", 1276, 806, 548, 38, 26, 500, screen.theme.link); return screen;
  }

  /**
   * Every line here depends on whether snap.ip is empty, so the page flips between offline and
   * online wording.
   */
  private TvUi networkPage() {
    TvUi screen = base(str(R.string.net_section));
    title(screen, str(R.string.net_eyebrow), str(snap.ip.isEmpty() ? R.string.net_title_off : R.string.net_title_on), str(R.string.net_desc), 220);
    screen.row("connection", str(R.string.current_network), str(snap.ip.isEmpty() ? R.string.not_connected : R.string.entry_network_title), 96, 450, 1728, 112, "network.system", true);
    screen.row("address", str(R.string.local_address), snap.ip.isEmpty() ? str(R.string.no_address) : snap.ip, 96, 578, 1728, 112, "network.system", false);
    screen.row("help", str(R.string.cant_find), str(R.string.see_conn_help_chev), 96, 706, 1728, 112, "help", false); return screen;
  }

  /**
   * Text size scales a 42-unit size with screen width over 1920, e.g. a 1280-px-wide display gives
   * 1280 * 42 / 1920 = 28 px. Input is capped at 24 characters by the LengthFilter.
   */
  private TvUi renamePage() {
    TvUi screen = base(str(R.string.tv_name));
    title(screen, str(R.string.rename_eyebrow), str(R.string.rename_title), str(R.string.rename_desc), 240);
    nameInput = new EditText(this); nameInput.setSingleLine(true);
    nameInput.setText(core.pairing.tvName()); nameInput.setTextColor(screen.theme.text);
    nameInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDisplayMetrics().widthPixels * 42 / 1920f);
    nameInput.setPadding(32, 0, 32, 10); nameInput.setBackground(screen.shape(screen.theme.surface, screen.theme.link, 4));
    nameInput.setIncludeFontPadding(false); nameInput.setTypeface(TvUi.font(this, 500)); nameInput.setGravity(Gravity.CENTER_VERTICAL);
    nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24) });
    screen.put(nameInput, "name.input", 96, 516, 1320, 116);
    screen.button("save", str(R.string.save_name), 96, 734, 340, "save.name", true); screen.button("cancel", str(R.string.cancel), 460, 734, 340, "back", false);
    screen.footer(str(R.string.rename_footer)); return screen;
  }

  /**
   * With controls hidden there is no overlay at all, so the video is unobstructed; otherwise a
   * translucent panel offers "keep watching" or stop.
   */
  private TvUi videoPage() {
    if (!controls) return null;
    TvUi screen = new TvUi(this, new TvTheme(false), this::act);
    // Keeps the theme background's RGB and sets its alpha byte to 0x99, so about 60 % of the
    // colour covers the video.
    screen.setBackgroundColor(screen.theme.bg & 0x00ffffff | 0x99000000);
    screen.box("controls", 96, 710, 1728, 270, screen.theme.surface, screen.theme.line, 2);
    screen.text("status.dot", "●", 136, 764, 18, 26, 18, 400, screen.theme.success); screen.text("status", str(R.string.receiving), 166, 756.5f, 900, 41, 28, 500, screen.theme.success);
    screen.text("sender", str(R.string.from, snap.peerName), 136, 818, 960, 61, 42, 700, screen.theme.text); screen.text("hint", str(R.string.video_hint), 136, 891, 960, 41, 28, 400, screen.theme.muted);
    screen.button("continue", str(R.string.keep_watching), 1136, 832, 300, "continue", true); screen.dangerButton("stop", str(R.string.end_cast), 1460, 832, 300, "cancel", false); return screen;
  }

  /**
   * Sets the error text and navigates through go(), so Back returns to the page the failure came
   * from.
   */
  private void fail(String t, String b) { errorTitle = t; errorBody = b; go("error"); }
  /**
   * Handles every action string from TvUi buttons and rows. Known actions change core or local
   * state and re-render. An action starting with "launch:" opens an app. Anything else is treated
   * as a page name for go().
   */
  private void act(String action) {
    switch (action) {
      case "home": home(); break;
      case "back": back(); break;
      // Restarts the 12 s no-frame timer from now.
      case "wait": waitingSince = SystemClock.uptimeMillis(); page = "waiting"; render(); break;
      case "check.network": onUiState(core.snapshot()); break;
      case "network.system": try { startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); } catch (Exception e) { fail(str(R.string.net_settings_fail_title), str(R.string.net_settings_fail_body)); } break;
      // The decision applies to the device in `selected`, which permissionPage or the device pages
      // set.
      case "allow": case "deny": core.decideApps(selected, action.equals("allow")); home(); break;
      case "lelink.allow": case "lelink.deny": core.decideLelink(action.equals("lelink.allow")); home(); break;
      case "toggle.cast": core.setCastPermission(selected, !core.pairing.castAllowed(selected)); render(); break;
      // After toggling, the page follows the new state: "device" if apps are now allowed,
      // otherwise the amber "apps_disabled" variant.
      case "toggle.apps": core.decideApps(selected, !core.pairing.appsAllowed(selected)); page = core.pairing.appsAllowed(selected) ? "device" : "apps_disabled"; render(); break;
      // History is cleared because earlier entries may point at pages for the removed device.
      case "remove.confirm": core.revoke(selected); selected = ""; deviceIndex = 0; page = "devices"; back.clear(); render(); break;
      case "device.previous": deviceIndex = Math.max(0, deviceIndex - 1); render(); break;
      // Upper bound is pairedCount() - 1, matching the list devicesPage pages through.
      case "device.next": deviceIndex = Math.min(core.pairing.pairedCount() - 1, deviceIndex + 1); render(); break;
      case "theme.dark": core.pairing.setLight(false); render(); break;
      case "theme.light": core.pairing.setLight(true); render(); break;
      // expectedStop is set before cancelling, so the media-ended snapshot that follows routes
      // home and not to "disconnected".
      case "cancel": expectedStop=true; core.cancelConnection(); updateVideoSurface(false); waitingSince = 0; controls = false; home(); break;
      case "continue": controls = false; render(); break;
      // Page and renderKey are forced so the ended page shows at once, without waiting for a
      // snapshot.
      case "airplay.pin.cancel": core.cancelAirPlayPin(); page = "airplay_pin_ended"; renderKey = ""; render(); break;
      // Sends the task to the background; the service and connection keep running.
      case "leave": moveTaskToBack(true); break;
      // Unlike "leave", this ends the connection, stops the foreground service and closes the
      // activity.
      case "exit.confirm": expectedStop=true; core.cancelConnection(); stopService(new Intent(this, ReceiverService.class)); finish(); break;
      case "usage.toggle": core.telemetry.setEnabled(!core.telemetry.enabled()); render(); break;
      case "save.name": {
        // Surrounding whitespace and all control characters are removed, so an all-whitespace name
        // counts as empty.
        String clean = nameInput.getText().toString().trim().replaceAll("[\\p{Cntrl}]", "");
        // An empty name leaves the user on the rename page with an inline error instead of saving.
        if (clean.isEmpty()) { nameInput.setError(str(R.string.name_required)); nameInput.requestFocus(); break; }
        core.rename(clean); back(); break;
      }
      // Tries the overlay-permission screen, then general settings, and shows a toast only if
      // neither activity exists.
      case "overlay.open":
        try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); }
        catch (ActivityNotFoundException e) {
          try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
          catch (ActivityNotFoundException e2) { Toast.makeText(this, str(R.string.overlay_toast), Toast.LENGTH_LONG).show(); }
        }
        break;
      case "overlay.later":
        getPreferences(MODE_PRIVATE).edit().putBoolean("overlayGuideSeen", true).apply(); home(); break;
      // Shows the syncing page at once and refreshes the catalog on a separate thread. It then
      // returns to the apps page on the UI thread whatever the refresh outcome, and appsPage shows
      // any error.
      case "refresh.apps": go("syncing"); new Thread(() -> { core.catalog.refresh(); runOnUiThread(() -> { page = "apps"; render(); }); }, "catalog-refresh").start(); break;
      // The fresh snapshot is applied straight away, moving an "expired" page back to "pair" when
      // the new PIN has time left.
      case "refresh.pin": core.refreshPin(); onUiState(core.snapshot()); break;
      default:
        if (action.startsWith("launch:")) {
          // The id is everything after the 7-character "launch:" prefix; an entry no longer in the
          // catalog gives the "app gone" error.
          AppCatalog.Entry entry = core.catalog.find(action.substring(7));
          if (entry == null) { fail(str(R.string.app_gone_title), str(R.string.app_gone_body)); return; }
          // A refused launch (SecurityException) goes to the page AppResultPage picks for
          // "restricted"; any other failure shows the generic open-failed error.
          try { core.catalog.launch(entry); }
          catch (SecurityException refused) { go(AppResultPage.forError("restricted")); }
          catch (Exception failed) { fail(str(R.string.app_open_failed_title), str(R.string.app_open_failed_body)); }
        } else go(action);
    }
  }

  // ---- callbacks from ReceiverCore
  @Override public void onStreamSize(int width, int height) { Log.i("tpy-surface", "stream size " + width + "x" + height + " (aspect handled in GL)"); }
  private void enableResearch(Intent intent) { }
  /**
   * The video lease is dropped before the error page appears; the error page's back button returns
   * to the previous page.
   */
  @Override public void onFatal(String reason) { updateVideoSurface(false); fail(str(R.string.fatal_title), str(R.string.fatal_body)); }
}
