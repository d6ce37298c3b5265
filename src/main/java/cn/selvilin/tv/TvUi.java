/*
 * Lays out views on a fixed 1920×1080 design canvas and scales that canvas uniformly to fit the
 * screen, centring it with equal margins. The builder methods create views and hand them to put,
 * which records a design-space rectangle for each direct child. onMeasure then derives the scale,
 * updates every scaled text size and rounded shape, and measures each child to its rectangle;
 * onLayout places children at the scaled, offset positions. Buttons, entries and rows are
 * collected for focus handling and report clicks as command strings through Action. actualViewTree
 * and measuredGeometry export the rendered state as JSON.
 */
package cn.selvilin.tv;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides measurement and layout completely, so the FrameLayout parameters given to children
 * never decide their size or position.
 */
final class TvUi extends FrameLayout {
    /**
     * Shared by every instance and keyed by font weight; font() is synchronized because this
     * static cache has no other guard.
     */
    private static final SparseArray<Typeface> fonts = new SparseArray<>();

    /**
     * A rectangle in design units (1920×1080 canvas), turned into pixels in onMeasure and
     * onLayout.
     */
    private static final class Slot {
        final float x;
        final float y;
        final float w;
        final float h;

        Slot(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Receives the command string of the clicked button, entry, row or application card, for
     * example "launch:" followed by the entry id.
     */
    interface Action {
        void run(String id);
    }

    final TvTheme theme;
    final Action action;
    /**
     * Buttons, entries and rows in creation order; application grid cards are not added here.
     */
    final List<View> focusables = new ArrayList<>();
    /**
     * Starts at 1 and is reset on every onMeasure, so shapes built earlier start unscaled until
     * scaleText adapts them.
     */
    private float scale = 1f;
    /**
     * Insertion order fixes the order of measuring and laying out; the keys are direct children
     * only.
     */
    private final Map<View, Slot> slots = new LinkedHashMap<>();
    private final Typeface regular;
    private final Typeface medium;
    private final Typeface bold;

    /**
     * The three typefaces are resolved once here so text() and measure() pick from the same faces.
     * Turning off child clipping lets focus nudges and borders draw outside a child's bounds.
     */
    TvUi(Context context, TvTheme theme, Action action) {
        super(context);
        this.theme = theme;
        this.action = action;
        regular = font(context, 400);
        medium = font(context, 500);
        bold = font(context, 700);
        setBackgroundColor(theme.bg);
        setClipChildren(false);
    }

    /**
     * Builds the bundled variable font with its 'wght' axis set to the weight, e.g. "'wght' 500",
     * and caches it per weight, so each weight is built once per process.
     */
    static synchronized Typeface font(Context context, int weight) {
        SparseArray<Typeface> cache = fonts;
        Typeface value = cache.get(weight);
        if (value == null) {
            value = new Typeface.Builder(context.getAssets(), "fonts/NotoSansSC.ttf")
                    .setFontVariationSettings("'wght' " + weight)
                    .setWeight(weight)
                    .build();
            cache.put(weight, value);
        }
        return value;
    }

    <T extends View> T put(T view, String tag, float x, float y, float w, float h) {
        View previous = findViewWithTag(tag);
        if (previous != null && previous.getParent() == this) {
            slots.remove(previous);
            removeView(previous);
        }
        view.setTag(tag);
        if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
        slots.put(view, new Slot(x, y, w, h));
        addView(view, new LayoutParams(1, 1));
        return view;
    }

    /**
     * The line limit follows from the box height at 1.4 times the font size: h 46 and size 32 give
     * 46 / 44.8, so 1 line. Weights of 700 and up map to bold, 500 to 699 to medium, and anything
     * lower to regular.
     */
    TextView text(String tag, String content, float x, float y, float w, float h, float size, int weight, int color) {
        final float designSize = size;
        TextView textView = new ScaledText(getContext(), designSize);
        textView.setText(content);
        textView.setTextColor(color);
        textView.setTypeface(weight >= 700 ? bold : weight >= 500 ? medium : regular);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(0, 0, 0, 0);
        textView.setMaxLines(Math.max(1, (int)(h / (designSize * 1.4f))));
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return put(textView, tag, x, y, w, h);
    }

    String str(int id) {
        return getContext().getString(id);
    }

    /**
     * Measures in design units because the text size is not scaled, using the same face choice as
     * text().
     */
    float measure(String content, float size, int weight) {
        Paint paint = new Paint();
        paint.setTypeface(weight >= 700 ? bold : weight >= 500 ? medium : regular);
        paint.setTextSize(size);
        return paint.measureText(content);
    }

    /**
     * Keeps the minimum width unless the measured text exceeds it by more than half a unit, then
     * rounds up. With min 128, a measure of 128.4 stays 128, and 140.2 becomes 141.
     */
    static float grow(float min, float measured) {
        return measured <= min + 0.5f ? min : (float)Math.ceil(measured);
    }

    /**
     * The border colour and width are in design units; the ScaledShape rescales the stroke with
     * the canvas.
     */
    void box(String tag, float x, float y, float w, float h, int color, int border, int width) {
        View view = new View(getContext());
        view.setBackground(shape(color, border, width));
        put(view, tag, x, y, w, h);
    }

    /**
     * A plain GradientDrawable, not a ScaledShape, so scaleText never adapts it; only the view's
     * size follows the scale.
     */
    void circle(String tag, float x, float y, float diameter, int color) {
        View view = new View(getContext());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        view.setBackground(drawable);
        put(view, tag, x, y, diameter, diameter);
    }

    GradientDrawable shape(final int color, final int border, final int width) {
        return new ScaledShape(color, border, width);
    }

    /**
     * Loads a PNG from the assets folder and turns a missing file into an IllegalStateException.
     * The "sample_app" image gets a transparent rounded shape as its outline and is clipped to it.
     * A non-null tint becomes a colour filter.
     */
    void image(String tag, String name, float x, float y, float w, float h, Integer tint) {
        try {
            ImageView view = new ImageView(getContext());
            try (InputStream input = getContext().getAssets().open("figma/" + name + ".png")) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(input));
                drawable.setFilterBitmap(true);
                view.setImageDrawable(drawable);
            }
            if (name.equals("sample_app")) {
                view.setBackground(shape(Color.TRANSPARENT, 0, 0));
                view.setClipToOutline(true);
            }
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (tint != null) view.setColorFilter(tint);
            put(view, tag, x, y, w, h);
        } catch (IOException exception) {
            throw new IllegalStateException("Missing design asset: " + name, exception);
        }
    }

    View button(String tag, String label, float x, float y, float w, String command, boolean focus) {
        return button(tag, label, x, y, w, command, focus, false);
    }

    View dangerButton(String tag, String label, float x, float y, float w, String command, boolean focus) {
        return button(tag, label, x, y, w, command, focus, true);
    }

    /**
     * The button is always 92 design units tall, with a 32-unit medium label. Focus swaps in a
     * fixed focus fill with a 4-unit border and white text; losing focus restores the raised fill
     * and the normal or danger colour. The focus request is posted so it runs after the view is
     * attached.
     */
    private View button(String tag, String label, float x, float y, float w, String command, boolean focus, boolean danger) {
        FrameLayout button = new FrameLayout(getContext());
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setContentDescription(label);
        button.setPadding(0, 0, 0, 0);
        TextView textView = new ScaledText(getContext(), 32f);
        textView.setText(label);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTypeface(medium);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(danger ? theme.danger : theme.text);
        button.addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        button.setBackground(shape(theme.raised, 0, 0));
        button.setOnFocusChangeListener((view, focused) -> {
            button.setBackground(shape(focused ? 0xFF0A5BFF : theme.raised, focused ? 0xFFF4F6FC : 0, focused ? 4 : 0));
            textView.setTextColor(focused ? 0xFFFFFFFF : danger ? theme.danger : theme.text);
        });
        button.setOnClickListener(view -> action.run(command));
        put(button, tag, x, y, w, 92);
        focusables.add(button);
        if (focus) button.post(button::requestFocus);
        return button;
    }

    /**
     * Cards sit at a fixed y of 798 and measure 552×152. The icon, title and subtitle are separate
     * children of this view, drawn above the frame, with tags built from the card's tag. Each icon
     * asset has its own offset and size inside the same area near x + 34.
     */
    void entry(String tag, String title, String subtitle, String asset, float x, String command) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setFocusable(true);
        frame.setFocusableInTouchMode(true);
        frame.setContentDescription(title + str(R.string.a11y_sep) + subtitle);
        frame.setBackground(shape(theme.surface, theme.line, 2));
        frame.setOnFocusChangeListener((view, focused) -> frame.setBackground(shape(
                focused ? theme.raised : theme.surface, focused ? theme.link : theme.line, focused ? 4 : 2)));
        frame.setOnClickListener(view -> action.run(command));
        put(frame, tag, x, 798, 552, 152);
        focusables.add(frame);

        float iconX = x + 34;
        if ("wifi".equals(asset)) {
            image(tag + ".icon", asset, iconX + 3.94f, 835.60f, 36.12f, 30.62f, theme.muted);
        } else if ("shield".equals(asset)) {
            image(tag + ".icon", asset, iconX + 5.78f, 830.10f, 32.44f, 39.80f, theme.muted);
        } else {
            image(tag + ".icon", asset, iconX + 5.78f, 831.94f, 32.44f, 36.12f, theme.muted);
        }
        float textX = x + 102;
        text(tag + ".title", title, textX, 828, 420, 46, 32, 500, theme.text);
        text(tag + ".subtitle", subtitle, textX, 882, 420, 38, 26, 400, theme.muted);
    }

    /**
     * The brand width grows with its measured text, and the section label starts 16 units after
     * it. The network label is right-aligned to end at x 1824: a measured 300.2 grows to 301, so
     * it starts at 1523, with its icon 45.13 units further left. The label takes the warning
     * colour when not connected.
     */
    void header(String section, String network, boolean connected) {
        image("brand.icon", "cast", 99.76f, 84.76f, 34.48f, 34.48f, 0xFF78AFFF);
        String brand = str(R.string.brand);
        float brandWidth = grow(128, measure(brand, 32, 500));
        text("brand", brand, 154, 79, brandWidth, 46, 32, 500, theme.text);
        text("section", "/  " + section, 154 + brandWidth + 16, 81.5f, 650, 41, 28, 400, theme.muted);

        float networkWidth = grow(237, measure(network, 28, 400));
        float networkX = 1824 - networkWidth;
        image("network.icon", "wifi_small", networkX - 45.13f, 91.53f, 26.27f, 22.27f, theme.muted);
        text("network", network, networkX, 81.5f, networkWidth, 41, 28, 400,
                connected ? theme.muted : theme.networkWarning);
    }

    void drawable(String tag, Drawable drawable, float x, float y, float w, float h) {
        ImageView view = new ImageView(getContext());
        view.setImageDrawable(drawable);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        put(view, tag, x, y, w, h);
    }

    /**
     * The value column is min(648, 0.4·w) wide. The label gets what remains minus 96 units of
     * padding and gap. For w = 1728 the value is 648 wide at x + 1048, and the label is 984 wide
     * at x + 32. Both are centred vertically in h.
     */
    View row(String tag, String label, String value, float x, float y, float w, float h,
             String command, boolean focus) {
        FrameLayout row = new FrameLayout(getContext());
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setContentDescription(label + str(R.string.a11y_sep) + value);
        row.setBackground(shape(theme.surface, Color.TRANSPARENT, 0));
        row.setOnClickListener(view -> action.run(command));
        put(row, tag, x, y, w, h);
        focusables.add(row);

        // Label and value are siblings of the row inside this view, not its children. They are
        // added after the row, so they draw above its background.
        TextView labelView = text(tag + ".label", label, x + 32, y + (h - 46) / 2, w - Math.min(648, w * 0.4f) - 96,
                46, 32, 500, theme.text);
        TextView valueView = text(tag + ".value", value, x + w - Math.min(648, w * 0.4f) - 32, y + (h - 44) / 2,
                Math.min(648, w * 0.4f), 44, 30, 400, theme.muted);
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Focus nudges the label right and the value left by 4 design units. The current scale is
        // read when focus changes, not when the row is built.
        row.setOnFocusChangeListener((view, focused) -> {
            row.setBackground(shape(focused ? theme.raised : theme.surface, focused ? theme.link : Color.TRANSPARENT,
                    focused ? 4 : 0));
            valueView.setTextColor(focused ? theme.link : theme.muted);
            labelView.setTranslationX(focused ? 4 * scale : 0);
            valueView.setTranslationX(focused ? -4 * scale : 0);
        });
        if (focus) row.post(row::requestFocus);
        return row;
    }

    // Scrollable three-column grid of installed applications, clipped to its slot.
    void applicationGrid(List<AppCatalog.Entry> apps, AppCatalog catalog) {
        // The 4-pixel padding is not scaled. With clipToPadding off, scrolled content can still
        // draw into it.
        ScrollView scroller = new ScrollView(getContext());
        scroller.setClipChildren(true);
        scroller.setClipToPadding(false);
        scroller.setFadingEdgeLength(0);
        scroller.setVerticalFadingEdgeEnabled(false);
        scroller.setPadding(4, 4, 4, 4);
        scroller.setFillViewport(false);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(root);
        // Taken from the display width when the grid is built, not from scale. These pixel sizes
        // are therefore not recomputed in onMeasure, though the scaleText recursion still resizes
        // the grid's ScaledText and ScaledShape.
        float ui = getResources().getDisplayMetrics().widthPixels / 1920f;
        LinearLayout row = null;
        for (int index = 0; index < apps.size(); index++) {
            AppCatalog.Entry entry = apps.get(index);
            // Three cards per row, with a new row at every index that is a multiple of 3; index 4
            // is column 1 of the second row. A row is 278 tall, a 256 card plus 22 of gap, equal
            // to the grid's slot height.
            int column = index % 3;
            if (column == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.round(278 * ui)));
            }

            FrameLayout card = new FrameLayout(getContext());
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    Math.round(560 * ui), Math.round(256 * ui));
            // Only the first two columns get a gap, so a row is 3·560 + 2·24 = 1728 units wide.
            if (column < 2) cardParams.rightMargin = Math.round(24 * ui);
            row.addView(card, cardParams);
            card.setBackground(shape(theme.surface, theme.line, 2));
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            card.setContentDescription(getContext().getString(R.string.app_card_a11y, entry.name));
            // These tags belong to nested views, so put's replacement check, which removes only
            // direct children, never removes a card.
            card.setTag("catalog:" + entry.id);
            card.setOnFocusChangeListener((view, focused) -> card.setBackground(shape(
                    focused ? theme.raised : theme.surface, focused ? theme.link : theme.line, focused ? 4 : 2)));
            card.setOnClickListener(view -> action.run("launch:" + entry.id));

            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(catalog.icon(entry));
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                    Math.round(88 * ui), Math.round(88 * ui));
            iconParams.leftMargin = Math.round(34 * ui);
            iconParams.topMargin = Math.round(30 * ui);
            card.addView(icon, iconParams);

            TextView name = new ScaledText(getContext(), 36f);
            name.setText(entry.name);
            name.setTypeface(medium);
            name.setTextColor(theme.text);
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setIncludeFontPadding(false);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                    Math.round(380 * ui), Math.round(106 * ui));
            nameParams.leftMargin = Math.round(146 * ui);
            nameParams.topMargin = Math.round(24 * ui);
            card.addView(name, nameParams);

            TextView ready = new ScaledText(getContext(), 28f);
            ready.setText(str(R.string.app_card_state));
            ready.setTextColor(theme.success);
            ready.setTypeface(regular);
            FrameLayout.LayoutParams readyParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.round(50 * ui));
            readyParams.leftMargin = Math.round(34 * ui);
            readyParams.topMargin = Math.round(140 * ui);
            card.addView(ready, readyParams);

            TextView note = new ScaledText(getContext(), 26f);
            note.setText(str(R.string.app_card_note));
            note.setSingleLine(true);
            note.setEllipsize(TextUtils.TruncateAt.END);
            note.setTextColor(theme.muted);
            note.setTypeface(regular);
            FrameLayout.LayoutParams noteParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.round(44 * ui));
            noteParams.leftMargin = Math.round(34 * ui);
            noteParams.topMargin = Math.round(196 * ui);
            card.addView(note, noteParams);
        }
        // The clip bounds are reset to the viewport's own size on every resize, so scrolled cards
        // cannot draw outside the grid's slot even though this view allows children to overflow.
        FrameLayout viewport = new FrameLayout(getContext()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                setClipBounds(new Rect(0, 0, w, h));
            }
        };
        viewport.setClipChildren(true);
        viewport.setClipToPadding(true);
        viewport.addView(scroller, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        put(viewport, "apps.grid", 92, 496, 1740, 278);
    }

    void footer(String text) {
        text("footer", text, 96, 960, 1728, 38, 26, 400, theme.muted);
    }

    /**
     * Walks the whole subtree of a slotted view, rescaling ScaledShape backgrounds and setting
     * ScaledText sizes to design size times scale. It must run after scale is updated, as
     * onMeasure does.
     */
    private void scaleText(View view) {
        if (view.getBackground() instanceof ScaledShape) ((ScaledShape)view.getBackground()).adapt();
        if (view instanceof ScaledText) {
            ScaledText textView = (ScaledText)view;
            textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textView.designSize * scale);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int index = 0; index < group.getChildCount(); index++) scaleText(group.getChildAt(index));
        }
    }

    /**
     * An inner class, so it reads the outer scale. The constructor sets the unscaled design size
     * in pixels, and scaleText replaces it later.
     */
    private final class ScaledText extends TextView {
        final float designSize;

        ScaledText(Context context, float size) {
            super(context);
            designSize = size;
            setIncludeFontPadding(false);
            setGravity(Gravity.CENTER_VERTICAL);
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
        }

        /**
         * Draws the glyphs higher by 3.5% of the design size, one extra unit for 36-unit text,
         * scaled and rounded. Size 32 at scale 0.5 gives 1.12 × 0.5 = 0.56, which rounds to 1
         * pixel.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            float offset = designSize * 0.035f + (designSize == 36f ? 1f : 0f);
            canvas.translate(0, -Math.round(offset * scale));
            super.onDraw(canvas);
            canvas.restore();
        }
    }

    /**
     * Keeps the stroke colour and design width so adapt() can rebuild the corner radius and stroke
     * whenever the scale changes.
     */
    private final class ScaledShape extends GradientDrawable {
        final int stroke;
        final int weight;

        ScaledShape(int color, int border, int width) {
            stroke = border;
            weight = width;
            setColor(color);
            adapt();
        }

        /**
         * The corner radius is 20 design units. A positive width never falls below 1 pixel: width
         * 2 at scale 0.2 gives 0.4, which rounds to 0 and is raised to 1.
         */
        void adapt() {
            setCornerRadius(20f * scale);
            if (weight > 0) setStroke(Math.max(1, Math.round(weight * scale)), stroke);
        }
    }

    /**
     * Returns a flat list in depth-first order, starting with this view itself.
     */
    JSONArray actualViewTree() {
        JSONArray nodes = new JSONArray();
        dumpView(this, nodes);
        return nodes;
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree. Bounds are screen
     * coordinates written as "[left,top][right,bottom]". Flags are stored as the strings "true" or
     * "false".
     */
    private void dumpView(View view, JSONArray nodes) {
        if (view.getVisibility() != VISIBLE) return;
        try {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            JSONObject node = new JSONObject();
            node.put("text", view instanceof TextView ? ((TextView)view).getText().toString() : "");
            node.put("content-desc", view.getContentDescription() == null ? "" : view.getContentDescription().toString());
            // True only for the innermost focused view: one that has focus and has no focused
            // child of its own.
            node.put("focused", view.hasFocus()
                    && (!(view instanceof ViewGroup) || ((ViewGroup)view).getFocusedChild() == null) ? "true" : "false");
            node.put("clickable", view.isClickable() ? "true" : "false");
            node.put("bounds", "[" + location[0] + "," + location[1] + "]["
                    + (location[0] + view.getWidth()) + "," + (location[1] + view.getHeight()) + "]");
            nodes.put(node);
            node.put("tag", view.getTag() != null ? view.getTag().toString() : "");
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                node.put("textSizePx", Float.toString(textView.getTextSize()));
                node.put("textColor", Integer.toHexString(textView.getCurrentTextColor()));
                node.put("fontWeight", Integer.toString(textView.getTypeface().getWeight()));
                node.put("ellipsized", ellipsized(textView) ? "true" : "false");
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)view;
                for (int index = 0; index < group.getChildCount(); index++) dumpView(group.getChildAt(index), nodes);
            }
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Reports false before a layout exists or for empty text. Otherwise it reports true when there
     * are more lines than maxLines, when the text is taller than the padded height by more than 1
     * pixel, or when any line is ellipsized.
     */
    static boolean ellipsized(TextView view) {
        Layout layout = view.getLayout();
        if (layout == null || view.getText().length() == 0) return false;
        if (layout.getLineCount() > view.getMaxLines()) return true;
        if (layout.getLineTop(layout.getLineCount())
                > view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom() + 1) return true;
        for (int index = 0; index < layout.getLineCount(); index++) {
            if (layout.getEllipsisCount(index) > 0) return true;
        }
        return false;
    }

    /**
     * Covers only slotted direct children, keyed by tag, with screen position and pixel size; a
     * repeated tag overwrites the earlier key.
     */
    JSONObject measuredGeometry() {
        JSONObject geometry = new JSONObject();
        for (View view : slots.keySet()) {
            try {
                JSONObject bounds = new JSONObject();
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                bounds.put("x", location[0]);
                bounds.put("y", location[1]);
                bounds.put("width", view.getWidth());
                bounds.put("height", view.getHeight());
                geometry.put(view.getTag().toString(), bounds);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return geometry;
    }

    /**
     * Uses the given sizes whatever the measure mode, and fits the canvas by the smaller ratio:
     * 1280×720 gives 0.667, 1920×1200 gives min(1, 1.11) = 1. Each slot is then measured exactly
     * at its rounded scaled size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        scale = Math.min(width / 1920f, height / 1080f);
        setMeasuredDimension(width, height);
        for (Map.Entry<View, Slot> entry : slots.entrySet()) {
            View view = entry.getKey();
            Slot slot = entry.getValue();
            scaleText(view);
            view.measure(
                    MeasureSpec.makeMeasureSpec(Math.round(slot.w * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(slot.h * scale), MeasureSpec.EXACTLY));
        }
    }

    /**
     * Centres the scaled canvas by splitting the leftover space: 1920×1200 at scale 1 gives
     * offsetY 60. Position and size are rounded separately, so neighbouring edges can differ by a
     * pixel.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int offsetX = Math.round((right - left - 1920 * scale) / 2f);
        int offsetY = Math.round((bottom - top - 1080 * scale) / 2f);
        for (Map.Entry<View, Slot> entry : slots.entrySet()) {
            View view = entry.getKey();
            Slot slot = entry.getValue();
            int x = offsetX + Math.round(slot.x * scale);
            int y = offsetY + Math.round(slot.y * scale);
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
    }
}
