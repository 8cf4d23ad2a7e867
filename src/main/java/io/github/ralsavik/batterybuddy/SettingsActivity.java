/*
 * Builds, entirely in code, a scrollable settings screen whose four cards edit battery-face
 * preferences kept in the batterybuddy_prefs SharedPreferences file: colour theme, outline
 * thickness, charging icon style and colour, and the happy, neutral and sad thresholds. onCreate
 * reads every saved value once, seeds the widgets and the mode fields with them, and wires each
 * control so that a change restyles its own buttons or swatch and then calls updatePreview.
 * updatePreview reads the live battery state, picks a mood from the slider thresholds and hands
 * the resolved colours to the preview view, so the preview reflects unsaved edits. Nothing is
 * written until save(), which checks the hex text, commits every key, and offers a root-based
 * System UI restart on a worker thread.
 */
package io.github.ralsavik.batterybuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {

    /**
     * SharedPreferences file name and keys; save() writes all ten keys in one commit, and onCreate
     * reads each of them with the matching DEFAULT_ constant as fallback.
     */
    public static final String PREFS_NAME = "batterybuddy_prefs";
    public static final String KEY_HAPPY_MIN = "happy_min";
    public static final String KEY_NEUTRAL_MIN = "neutral_min";
    public static final String KEY_SAD_MIN = "sad_min";
    public static final String KEY_COLOR_MODE = "color_mode";
    public static final String KEY_CUSTOM_OUTLINE_COLOR = "custom_outline_color";
    public static final String KEY_CUSTOM_FILL_COLOR = "custom_fill_color";
    public static final String KEY_OUTLINE_THICKNESS = "outline_thickness";
    public static final String KEY_CHARGE_ICON_STYLE = "charge_icon_style";
    public static final String KEY_CHARGE_COLOR_MODE = "charge_color_mode";
    public static final String KEY_CHARGE_CUSTOM_COLOR = "charge_custom_color";

    /**
     * Defaults used when a key is missing: the thresholds are battery percentages, the colour
     * strings use the #RRGGBB form that Color.parseColor accepts, and DEFAULT_OUTLINE_THICKNESS is
     * a seek bar progress on the 0–100 scale, not pixels.
     */
    public static final int DEFAULT_HAPPY_MIN = 75;
    public static final int DEFAULT_NEUTRAL_MIN = 50;
    public static final int DEFAULT_SAD_MIN = 10;
    public static final String DEFAULT_COLOR_MODE = "system";
    public static final String DEFAULT_CUSTOM_OUTLINE_COLOR = "#000000";
    public static final String DEFAULT_CUSTOM_FILL_COLOR = "#8FBF8A";
    public static final int DEFAULT_OUTLINE_THICKNESS = 42;
    public static final String DEFAULT_CHARGE_ICON_STYLE = "original";
    public static final String DEFAULT_CHARGE_COLOR_MODE = "system";
    public static final String DEFAULT_CHARGE_CUSTOM_COLOR = "#000000";

    /**
     * This is the same colour as DEFAULT_CUSTOM_FILL_COLOR and BatteryPaint's fills, but each is a
     * separate copy.
     */
    static final int ACCENT = Color.parseColor("#8FBF8A");

    // State
    String colorMode;
    /**
     * colorMode, chargeIconStyle and chargeColorMode hold the current, unsaved selections as the
     * literal strings the click handlers assign; they reach storage only through save().
     */
    String chargeIconStyle;
    String chargeColorMode;
    /**
     * Fixed from the configuration in onCreate and never re-read in this instance; it drives the
     * system-mode colours, the overlay tints and the text colour.
     */
    boolean night;

    // Widgets
    BatteryPreviewView previewView;
    /**
     * Kept as fields because the update methods and save() read or restyle these widgets long
     * after onCreate has built the tree.
     */
    TextView previewCaption;
    MoodRangeSlider moodSlider;
    TextView happyLabel, neutralLabel, sadLabel;
    TextView segSystem, segLight, segDark, segCustom;
    LinearLayout customColorsBlock;
    EditText outlineHex, fillHex;
    View outlineSwatch, fillSwatch;
    SeekBar thicknessSeek;
    TextView thicknessLabel;
    TextView segChargeOriginal, segChargeCord;
    TextView segChargeSystem, segChargeLight, segChargeDark, segChargeCustom;
    LinearLayout chargeCustomColorBlock;
    EditText chargeColorHex;
    View chargeColorSwatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the night bits of uiMode are compared, so a dark system theme gives the 0xFF121212
        // background and a light one 0xFFF5F5F5.
        Configuration cfg = getResources().getConfiguration();
        night = (cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        // The same colour fills the window, the status bar and the navigation bar so the bars
        // blend into the page.
        int bg = night ? 0xFF121212 : 0xFFF5F5F5;
        getWindow().setBackgroundDrawable(new ColorDrawable(bg));
        getWindow().setNavigationBarColor(bg);
        getWindow().setStatusBarColor(bg);

        // Light or dark system bar icons, set once the decor view is ready.
        final View decor = getWindow().getDecorView();
        // Posting defers the change until the decor view is attached; any exception from either
        // branch is swallowed, so the screen still opens with the default bar icons.
        decor.post(() -> {
            try {
                // From API 30 the mask names both light-bar flags, and passing 0 as the appearance
                // in night mode clears them, which gives light icons on the dark bars.
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowInsetsController c = getWindow().getInsetsController();
                    if (c != null) {
                        int flags = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                        c.setSystemBarsAppearance(night ? 0 : flags, flags);
                    }
                } else {
                    // Older releases use the visibility bits, clearing or setting both light-bar
                    // flags while keeping any other bits already present.
                    int vis = decor.getSystemUiVisibility();
                    int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    if (night) vis &= ~lightBars; else vis |= lightBars;
                    decor.setSystemUiVisibility(vis);
                }
            } catch (Throwable ignored) {
            }
        });
        // The screen draws its own title, so the action bar is hidden whenever one exists.
        if (getActionBar() != null) getActionBar().hide();

        // Every setting is loaded once here; later edits live only in widgets and fields until
        // save().
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int happyMin = prefs.getInt(KEY_HAPPY_MIN, DEFAULT_HAPPY_MIN);
        int neutralMin = prefs.getInt(KEY_NEUTRAL_MIN, DEFAULT_NEUTRAL_MIN);
        int sadMin = prefs.getInt(KEY_SAD_MIN, DEFAULT_SAD_MIN);
        colorMode = prefs.getString(KEY_COLOR_MODE, DEFAULT_COLOR_MODE);
        String outline = prefs.getString(KEY_CUSTOM_OUTLINE_COLOR, DEFAULT_CUSTOM_OUTLINE_COLOR);
        String fill = prefs.getString(KEY_CUSTOM_FILL_COLOR, DEFAULT_CUSTOM_FILL_COLOR);
        int thickness = prefs.getInt(KEY_OUTLINE_THICKNESS, DEFAULT_OUTLINE_THICKNESS);
        chargeIconStyle = prefs.getString(KEY_CHARGE_ICON_STYLE, DEFAULT_CHARGE_ICON_STYLE);
        chargeColorMode = prefs.getString(KEY_CHARGE_COLOR_MODE, DEFAULT_CHARGE_COLOR_MODE);
        String chargeCustomColor = prefs.getString(KEY_CHARGE_CUSTOM_COLOR, DEFAULT_CHARGE_CUSTOM_COLOR);

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, dp(32), pad, dp(32));
        scroll.addView(root);

        // Pad the scroll view by the system bar insets so content stays reachable.
        scroll.setOnApplyWindowInsetsListener((v, wi) -> {
            int bottom = wi.getSystemWindowInsetBottom();
            int top = wi.getSystemWindowInsetTop();
            // Only the top and bottom padding are replaced by the system bar insets; left and
            // right padding are kept, and the insets are returned unconsumed.
            v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), bottom);
            return wi;
        });

        TextView title = new TextView(this);
        title.setText("BatteryBuddy");
        title.setTextSize(30);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Battery mood faces for the status bar");
        subtitle.setTextSize(14);
        subtitle.setAlpha(0.6f);
        subtitle.setPadding(0, dp(4), 0, dp(28));
        root.addView(subtitle);

        // --- Preview card ---
        LinearLayout previewCard = card();
        previewCard.addView(sectionTitle("Preview"));
        previewCard.addView(sectionSubtitle("Shows your current battery, live, with the settings below applied."));
        // Created before any listener is wired; updatePreview returns early only while this field
        // is still null.
        previewView = new BatteryPreviewView(this);
        LinearLayout.LayoutParams pvp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pvp.topMargin = dp(16);
        previewView.setLayoutParams(pvp);
        previewCard.addView(previewView);
        previewCaption = new TextView(this);
        previewCaption.setTextSize(13);
        previewCaption.setAlpha(0.6f);
        previewCaption.setGravity(Gravity.CENTER);
        previewCaption.setPadding(0, dp(10), 0, 0);
        previewCard.addView(previewCaption);
        root.addView(previewCard);

        // --- Theme card ---
        LinearLayout themeCard = card();
        themeCard.addView(sectionTitle("Theme"));
        themeCard.addView(sectionSubtitle("Pick how the outline and fill color are chosen."));

        // Two-by-two grid for the four theme modes; addToGrid gives each cell equal row and column
        // weight.
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(2);
        grid.setRowCount(2);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gp.topMargin = dp(12);
        grid.setLayoutParams(gp);

        segSystem = segmentButton("System");
        segLight = segmentButton("Light");
        segDark = segmentButton("Dark");
        segCustom = segmentButton("Custom");

        addToGrid(grid, segSystem, 0, 0);
        addToGrid(grid, segLight, 0, 1);
        addToGrid(grid, segDark, 1, 0);
        addToGrid(grid, segCustom, 1, 1);
        themeCard.addView(grid);

        // Each handler sets the mode string, restyles the four buttons and the custom block, then
        // redraws the preview; the choice is not stored until Save.
        segSystem.setOnClickListener(v -> { colorMode = "system"; updateSegmented(); updatePreview(); });
        segLight.setOnClickListener(v -> { colorMode = "light"; updateSegmented(); updatePreview(); });
        segDark.setOnClickListener(v -> { colorMode = "dark"; updateSegmented(); updatePreview(); });
        segCustom.setOnClickListener(v -> { colorMode = "custom"; updateSegmented(); updatePreview(); });

        customColorsBlock = new LinearLayout(this);
        customColorsBlock.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cbp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cbp.topMargin = dp(14);
        customColorsBlock.setLayoutParams(cbp);

        LinearLayout outRow = new LinearLayout(this);
        outRow.setOrientation(LinearLayout.HORIZONTAL);
        outRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView outLabel = rowLabel("Outline");
        // The field is filled before its watchers are attached, so seeding the text triggers
        // neither the swatch nor updatePreview, which would otherwise read moodSlider and
        // thicknessSeek before they exist.
        outlineHex = hexField(outline);
        outlineSwatch = swatch();
        outRow.addView(outLabel);
        outRow.addView(outlineHex);
        outRow.addView(outlineSwatch);
        customColorsBlock.addView(outRow);
        // Painted once by hand because no watcher has seen the initial text.
        applySwatch(outlineSwatch, outline);
        // Two watchers per field, registered in this order: the swatch repaints first, then the
        // preview resolves colours again from the field text.
        outlineHex.addTextChangedListener(swatchUpdater(outlineSwatch));
        outlineHex.addTextChangedListener(previewUpdater());

        LinearLayout fillRow = new LinearLayout(this);
        fillRow.setOrientation(LinearLayout.HORIZONTAL);
        fillRow.setGravity(Gravity.CENTER_VERTICAL);
        fillRow.setPadding(0, dp(10), 0, 0);
        TextView fillLabel = rowLabel("Fill");
        fillHex = hexField(fill);
        fillSwatch = swatch();
        fillRow.addView(fillLabel);
        fillRow.addView(fillHex);
        fillRow.addView(fillSwatch);
        customColorsBlock.addView(fillRow);
        applySwatch(fillSwatch, fill);
        fillHex.addTextChangedListener(swatchUpdater(fillSwatch));
        fillHex.addTextChangedListener(previewUpdater());

        themeCard.addView(customColorsBlock);
        // Called only after customColorsBlock exists, because it sets that block's visibility and
        // shows it just for custom mode.
        updateSegmented();

        TextView thickTitle = new TextView(this);
        thickTitle.setText("Outline thickness");
        thickTitle.setTextSize(14);
        thickTitle.setPadding(0, dp(20), 0, dp(2));
        themeCard.addView(thickTitle);
        thicknessLabel = sectionSubtitle("");
        themeCard.addView(thicknessLabel);
        thicknessSeek = new SeekBar(this);
        // Progress runs 0–100 and is saved unchanged under KEY_OUTLINE_THICKNESS.
        thicknessSeek.setMax(100);
        // Set before the listener is attached, so loading the saved value does not call
        // updatePreview while moodSlider is still null.
        thicknessSeek.setProgress(thickness);
        themeCard.addView(thicknessSeek);
        thicknessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) { updateThicknessLabel(); updatePreview(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        updateThicknessLabel();
        root.addView(themeCard);

        // --- Charging icon card ---
        LinearLayout chargeCard = card();
        chargeCard.addView(sectionTitle("Charging icon"));
        chargeCard.addView(sectionSubtitle("ColorOS's own charging indicator next to the battery icon — keep its default bolt, or replace it with a cord."));

        LinearLayout chargeSegRow = new LinearLayout(this);
        chargeSegRow.setOrientation(LinearLayout.HORIZONTAL);
        // A rounded backdrop with a 6 percent overlay sits behind the two style buttons, which
        // share the row equally with weight 1 each at 40dp tall.
        GradientDrawable chargeSegBg = new GradientDrawable();
        chargeSegBg.setCornerRadius(dp(14));
        chargeSegBg.setColor(overlayColor(0.06f));
        chargeSegRow.setBackground(chargeSegBg);
        chargeSegRow.setPadding(dp(4), dp(4), dp(4), dp(4));
        LinearLayout.LayoutParams csp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        csp.topMargin = dp(12);
        chargeSegRow.setLayoutParams(csp);

        segChargeOriginal = segmentButton("Original");
        segChargeCord = segmentButton("Cord");
        chargeSegRow.addView(segChargeOriginal, new LinearLayout.LayoutParams(0, dp(40), 1));
        chargeSegRow.addView(segChargeCord, new LinearLayout.LayoutParams(0, dp(40), 1));
        chargeCard.addView(chargeSegRow);

        // Switching style only restyles these two buttons and redraws; the colour mode chosen
        // below is independent and applies to both styles.
        segChargeOriginal.setOnClickListener(v -> { chargeIconStyle = "original"; updateChargeSegmented(); updatePreview(); });
        segChargeCord.setOnClickListener(v -> { chargeIconStyle = "cord"; updateChargeSegmented(); updatePreview(); });
        updateChargeSegmented();

        TextView chargeColorTitle = new TextView(this);
        chargeColorTitle.setText("Color");
        chargeColorTitle.setTextSize(14);
        chargeColorTitle.setPadding(0, dp(20), 0, dp(2));
        chargeCard.addView(chargeColorTitle);
        chargeCard.addView(sectionSubtitle("Applies to either style above, including tinting the Original bolt."));

        GridLayout chargeColorGrid = new GridLayout(this);
        chargeColorGrid.setColumnCount(2);
        chargeColorGrid.setRowCount(2);
        LinearLayout.LayoutParams ccgp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ccgp.topMargin = dp(12);
        chargeColorGrid.setLayoutParams(ccgp);

        segChargeSystem = segmentButton("System");
        segChargeLight = segmentButton("Light");
        segChargeDark = segmentButton("Dark");
        segChargeCustom = segmentButton("Custom");

        addToGrid(chargeColorGrid, segChargeSystem, 0, 0);
        addToGrid(chargeColorGrid, segChargeLight, 0, 1);
        addToGrid(chargeColorGrid, segChargeDark, 1, 0);
        addToGrid(chargeColorGrid, segChargeCustom, 1, 1);
        chargeCard.addView(chargeColorGrid);

        // Same pattern as the theme grid, but setting chargeColorMode and toggling the charge
        // custom-colour row.
        segChargeSystem.setOnClickListener(v -> { chargeColorMode = "system"; updateChargeColorSegmented(); updatePreview(); });
        segChargeLight.setOnClickListener(v -> { chargeColorMode = "light"; updateChargeColorSegmented(); updatePreview(); });
        segChargeDark.setOnClickListener(v -> { chargeColorMode = "dark"; updateChargeColorSegmented(); updatePreview(); });
        segChargeCustom.setOnClickListener(v -> { chargeColorMode = "custom"; updateChargeColorSegmented(); updatePreview(); });

        chargeCustomColorBlock = new LinearLayout(this);
        chargeCustomColorBlock.setOrientation(LinearLayout.HORIZONTAL);
        chargeCustomColorBlock.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams cccp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cccp.topMargin = dp(14);
        chargeCustomColorBlock.setLayoutParams(cccp);
        TextView chargeColorLabel = rowLabel("Color");
        chargeColorHex = hexField(chargeCustomColor);
        chargeColorSwatch = swatch();
        chargeCustomColorBlock.addView(chargeColorLabel);
        chargeCustomColorBlock.addView(chargeColorHex);
        chargeCustomColorBlock.addView(chargeColorSwatch);
        chargeCard.addView(chargeCustomColorBlock);
        applySwatch(chargeColorSwatch, chargeCustomColor);
        chargeColorHex.addTextChangedListener(swatchUpdater(chargeColorSwatch));
        chargeColorHex.addTextChangedListener(previewUpdater());
        // Runs after chargeCustomColorBlock is built because it toggles that row's visibility.
        updateChargeColorSegmented();

        root.addView(chargeCard);

        // --- Mood thresholds ---
        LinearLayout moodCard = card();
        moodCard.addView(sectionTitle("Mood thresholds"));
        moodCard.addView(sectionSubtitle("Drag each handle. Below the sad threshold (but above 0%) shows dead X eyes. While charging the face is always happy."));

        moodSlider = new MoodRangeSlider(this);
        // Seeded with the stored thresholds before setListener, so no listener is registered yet
        // to react to this call.
        moodSlider.setValues(happyMin, neutralMin, sadMin);
        LinearLayout.LayoutParams msp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msp.topMargin = dp(20);
        moodSlider.setLayoutParams(msp);
        moodCard.addView(moodSlider);

        happyLabel = fieldLabel();
        neutralLabel = fieldLabel();
        sadLabel = fieldLabel();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        happyLabel.setLayoutParams(lp);
        moodCard.addView(happyLabel);
        moodCard.addView(neutralLabel);
        moodCard.addView(sadLabel);

        // Each drag reports all three thresholds; the labels are refreshed from them, while
        // updatePreview and save() read the values back from the slider itself.
        moodSlider.setListener((h, n, s) -> { updateMoodLabels(h, n, s); updatePreview(); });
        updateMoodLabels(happyMin, neutralMin, sadMin);
        root.addView(moodCard);

        // The first preview draw, placed after every widget it reads has been created.
        updatePreview();

        // --- Hint + Save ---
        TextView hint = new TextView(this);
        hint.setText("Changes apply automatically within a few seconds, or immediately if you restart System UI after saving.");
        hint.setTextSize(12);
        hint.setAlpha(0.55f);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = dp(20);
        hint.setLayoutParams(hp);
        root.addView(hint);

        // Save is a styled TextView rather than a Button, with its click routed to save().
        TextView save = new TextView(this);
        save.setText("Save");
        save.setTextSize(16);
        save.setTypeface(save.getTypeface(), Typeface.BOLD);
        // bestOn resolves to black here because the accent's luminance works out near 0.67.
        save.setTextColor(bestOn(ACCENT));
        save.setGravity(Gravity.CENTER);
        GradientDrawable saveBg = new GradientDrawable();
        saveBg.setCornerRadius(dp(14));
        saveBg.setColor(ACCENT);
        save.setBackground(saveBg);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        sp.topMargin = dp(24);
        save.setLayoutParams(sp);
        save.setOnClickListener(v -> save());
        root.addView(save);

        // The ScrollView, not root, becomes the content, so the inset padding listener attached to
        // it takes effect.
        setContentView(scroll);
    }

    // --------- UI helpers ---------

    LinearLayout card() {
        // A rounded card with a 4.5 percent overlay: 0.045 × 255 = 11.475 rounds to alpha 11,
        // black by day and white at night, and a 14dp top margin spaces stacked cards.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(20));
        gd.setColor(overlayColor(0.045f));
        c.setBackground(gd);
        c.setPadding(dp(18), dp(18), dp(18), dp(18));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        c.setLayoutParams(lp);
        return c;
    }

    TextView sectionTitle(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(17);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    TextView sectionSubtitle(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(13);
        t.setAlpha(0.6f);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    /**
     * No text is set here; updateMoodLabels fills these three labels.
     */
    TextView fieldLabel() {
        TextView t = new TextView(this);
        t.setTextSize(13);
        t.setAlpha(0.85f);
        return t;
    }

    /**
     * Width 0 with weight 1 makes the label take whatever row width the fixed 110dp hex field and
     * 28dp swatch leave.
     */
    TextView rowLabel(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(14);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return t;
    }

    /**
     * Plain TextViews serve as segment buttons; clickability and focus are set here, and style()
     * supplies the selected or unselected look.
     */
    TextView segmentButton(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(14);
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }

    /**
     * A weight of 1f in both specs plus width 0 lets the grid split the columns evenly, so each
     * button gets half the row minus its 3dp margins, at a fixed 44dp height.
     */
    void addToGrid(GridLayout grid, View v, int row, int col) {
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(row, 1f), GridLayout.spec(col, 1f));
        lp.width = 0;
        lp.height = dp(44);
        lp.setMargins(dp(3), dp(3), dp(3), dp(3));
        grid.addView(v, lp);
    }

    /**
     * The four comparisons are exclusive, so only the button matching colorMode gets the active
     * style; a string matching none of them leaves all four inactive.
     */
    void updateSegmented() {
        style(segSystem, "system".equals(colorMode));
        style(segLight, "light".equals(colorMode));
        style(segDark, "dark".equals(colorMode));
        style(segCustom, "custom".equals(colorMode));
        customColorsBlock.setVisibility("custom".equals(colorMode) ? View.VISIBLE : View.GONE);
    }

    void updateChargeSegmented() {
        style(segChargeOriginal, "original".equals(chargeIconStyle));
        style(segChargeCord, "cord".equals(chargeIconStyle));
    }

    void updateChargeColorSegmented() {
        style(segChargeSystem, "system".equals(chargeColorMode));
        style(segChargeLight, "light".equals(chargeColorMode));
        style(segChargeDark, "dark".equals(chargeColorMode));
        style(segChargeCustom, "custom".equals(chargeColorMode));
        chargeCustomColorBlock.setVisibility("custom".equals(chargeColorMode) ? View.VISIBLE : View.GONE);
    }

    // In "system" mode a light theme gives a dark tint and a dark theme a light tint.
    int resolveChargeColor(String mode) {
        // light and dark are fixed black and white; custom parses the hex field and falls back to
        // black when Color.parseColor rejects the text; any other mode takes the system branch.
        switch (mode) {
            case "light": return Color.BLACK;
            case "dark": return Color.WHITE;
            case "custom": return parseColorOr(chargeColorHex.getText().toString(), Color.BLACK);
            case "system":
            default:
                return night ? Color.WHITE : Color.BLACK;
        }
    }

    void style(TextView b, boolean active) {
        if (active) {
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(dp(11));
            gd.setColor(ACCENT);
            b.setBackground(gd);
            // Selected labels get black text, since bestOn(ACCENT) picks black.
            b.setTextColor(bestOn(ACCENT));
            b.setTypeface(b.getTypeface(), Typeface.BOLD);
            b.setAlpha(1f);
        } else {
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(dp(11));
            gd.setColor(overlayColor(0.06f));
            b.setBackground(gd);
            b.setTextColor(currentTextColor());
            // Typeface.create with NORMAL derives a regular face from the current one, so a button
            // that was bold while selected loses the bold.
            b.setTypeface(Typeface.create(b.getTypeface(), Typeface.NORMAL));
            // Unselected buttons are dimmed to 75 percent opacity on top of the 6 percent overlay
            // background.
            b.setAlpha(0.75f);
        }
    }

    EditText hexField(String value) {
        // The hint shows the expected form, but the field accepts any text; validity is judged
        // later by parseColorOr for the preview and by validOrFallback on save.
        EditText e = new EditText(this);
        e.setText(value);
        e.setHint("#RRGGBB");
        e.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(110), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(dp(8));
        e.setLayoutParams(lp);
        return e;
    }

    View swatch() {
        View v = new View(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(28), dp(28));
        lp.setMarginStart(dp(8));
        v.setLayoutParams(lp);
        return v;
    }

    void applySwatch(View v, String hex) {
        // Mid-grey is shown whenever the text does not parse, e.g. a half-typed "#8FB", so the
        // swatch drops the previous colour instead of keeping it.
        int color = 0xFF888888;
        try { color = Color.parseColor(hex); } catch (Throwable ignored) {}
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);
        gd.setStroke(dp(1), 0xFF444444);
        v.setBackground(gd);
    }

    /**
     * Captures the swatch to repaint; only afterTextChanged acts, reading the whole field text
     * after each edit.
     */
    TextWatcher swatchUpdater(View swatch) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { applySwatch(swatch, s.toString()); }
        };
    }

    /**
     * Shows the raw seek bar progress, e.g. 42 gives "42%", not the stroke ratio derived from it.
     */
    void updateThicknessLabel() {
        thicknessLabel.setText(thicknessSeek.getProgress() + "%");
    }

    /**
     * A fresh watcher for each field; every edit, valid or not, triggers a full preview redraw,
     * including a new battery read.
     */
    TextWatcher previewUpdater() {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { updatePreview(); }
        };
    }

    // Returns { outline, fill } for the given color mode.
    int[] resolveColors(String mode) {
        // Light mode pairs a black outline with BatteryPaint.LIGHT_FILL and dark mode a white
        // outline with DARK_FILL; system picks one of those pairs from night, and custom falls
        // back per field to the light-mode colours when its text will not parse.
        switch (mode) {
            case "light": return new int[] { Color.BLACK, BatteryPaint.LIGHT_FILL };
            case "dark": return new int[] { Color.WHITE, BatteryPaint.DARK_FILL };
            case "custom":
                return new int[] {
                        parseColorOr(outlineHex.getText().toString(), Color.BLACK),
                        parseColorOr(fillHex.getText().toString(), BatteryPaint.LIGHT_FILL)
                };
            case "system":
            default:
                return night
                        ? new int[] { Color.WHITE, BatteryPaint.DARK_FILL }
                        : new int[] { Color.BLACK, BatteryPaint.LIGHT_FILL };
        }
    }

    /**
     * Any exception from Color.parseColor yields the fallback instead of propagating to the
     * caller.
     */
    int parseColorOr(String hex, int fallback) {
        try { return Color.parseColor(hex); } catch (Throwable ignored) { return fallback; }
    }

    int[] readRealBattery() {
        try {
            // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without subscribing, so this can run on each preview update.
            Intent i = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 50);
            int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // The level is scaled to a rounded percentage, e.g. level 128 on scale 255 gives 50.2,
            // so 50; Math.max(1, scale) keeps a zero scale from dividing by zero.
            int percent = Math.round(level * 100f / Math.max(1, scale));
            int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, so a plugged-in full battery still gets the happy
            // face and the charging caption.
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            // Packed as { percent, 1 or 0 }; any failure, including a missing sticky intent,
            // yields 50 percent and not charging.
            return new int[] { percent, charging ? 1 : 0 };
        } catch (Throwable t) {
            return new int[] { 50, 0 };
        }
    }

    void updatePreview() {
        // Guards calls made before the preview view exists; past this point the method reads
        // moodSlider, thicknessSeek and chargeColorHex, so it relies on onCreate having built
        // those first.
        if (previewView == null) return;
        int[] batt = readRealBattery();
        int percent = batt[0];
        boolean charging = batt[1] != 0;
        int happy = moodSlider.getHappy(), neutral = moodSlider.getNeutral(), sad = moodSlider.getSad();

        // Charging overrides the thresholds; otherwise the first threshold the percent reaches,
        // tested from happy downwards, wins. With 75, 50 and 10, 50 percent is NEUTRAL and 9
        // percent is DEAD.
        BatteryPaint.Mood mood;
        if (charging) mood = BatteryPaint.Mood.HAPPY;
        else if (percent >= happy) mood = BatteryPaint.Mood.HAPPY;
        else if (percent >= neutral) mood = BatteryPaint.Mood.NEUTRAL;
        else if (percent >= sad) mood = BatteryPaint.Mood.SAD;
        else mood = BatteryPaint.Mood.DEAD;

        int[] colors = resolveColors(colorMode);
        // Maps the 0–100 seek bar onto a stroke ratio from 0.06 to 0.30. The default of 42
        // gives 0.06 + 0.42 × 0.24 ≈ 0.161.
        float strokeRatio = 0.06f + (thicknessSeek.getProgress() / 100f) * 0.24f;
        int chargeColor = resolveChargeColor(chargeColorMode);

        // resolveColors returns { outline, fill }, while update takes fill first and then outline,
        // hence the swapped indices.
        previewView.update(colors[1], colors[0], strokeRatio, mood, charging, chargeIconStyle, chargeColor);

        // Title-cases the enum name, e.g. NEUTRAL becomes Neutral, giving a caption such as "37% ·
        // Charging · Happy".
        String moodWord = mood.name().charAt(0) + mood.name().substring(1).toLowerCase();
        previewCaption.setText(percent + "%" + (charging ? " · Charging" : "") + " · " + moodWord);
    }

    /**
     * Each range ends one below the next threshold, e.g. 75, 50 and 10 give Happy 75–100%, Neutral
     * 50–74%, Sad 10–49% and Dead 1–9%.
     */
    void updateMoodLabels(int happy, int neutral, int sad) {
        happyLabel.setText("● Happy  " + happy + "–100%");
        neutralLabel.setText("● Neutral  " + neutral + "–" + (happy - 1) + "%");
        sadLabel.setText("● Sad  " + sad + "–" + (neutral - 1) + "%   ·   Dead  1–" + (sad - 1) + "%");
    }

    void save() {
        // The thresholds come from the slider rather than the labels, so the saved values match
        // what the preview used.
        int h = moodSlider.getHappy();
        int n = moodSlider.getNeutral();
        int s = moodSlider.getSad();
        // Unparseable hex text is replaced by the default string, so each stored colour is either
        // text that parsed or its default.
        String outline = validOrFallback(outlineHex.getText().toString(), DEFAULT_CUSTOM_OUTLINE_COLOR);
        String fill = validOrFallback(fillHex.getText().toString(), DEFAULT_CUSTOM_FILL_COLOR);
        String chargeCustom = validOrFallback(chargeColorHex.getText().toString(), DEFAULT_CHARGE_CUSTOM_COLOR);
        // commit writes synchronously before the dialog appears, so the values are on disk before
        // a restart can be chosen.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putInt(KEY_HAPPY_MIN, h)
                .putInt(KEY_NEUTRAL_MIN, n)
                .putInt(KEY_SAD_MIN, s)
                .putString(KEY_COLOR_MODE, colorMode)
                .putString(KEY_CUSTOM_OUTLINE_COLOR, outline)
                .putString(KEY_CUSTOM_FILL_COLOR, fill)
                .putInt(KEY_OUTLINE_THICKNESS, thicknessSeek.getProgress())
                .putString(KEY_CHARGE_ICON_STYLE, chargeIconStyle)
                .putString(KEY_CHARGE_COLOR_MODE, chargeColorMode)
                .putString(KEY_CHARGE_CUSTOM_COLOR, chargeCustom)
                .commit();

        // Wait only dismisses the dialog; the other button hands off to restartSystemUI, which
        // does its work off the UI thread.
        new AlertDialog.Builder(this)
                .setTitle("Saved")
                .setMessage("Changes apply automatically within a few seconds, or you can restart System UI now to see them immediately.")
                .setNegativeButton("Wait", (d, w) -> d.dismiss())
                .setPositiveButton("Restart System UI", (d, w) -> restartSystemUI())
                .show();
    }

    /**
     * Returns the text as typed rather than a normalised colour, so its casing and an #AARRGGBB
     * form are kept.
     */
    String validOrFallback(String text, String fallback) {
        try { Color.parseColor(text); return text; } catch (Throwable t) { return fallback; }
    }

    void restartSystemUI() {
        // Runs on a new thread because waitFor blocks until the su process exits.
        new Thread(() -> {
            String result;
            try {
                Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "killall com.android.systemui"});
                int code = p.waitFor();
                // Exit code 0 counts as success; any non-zero code gives the manual-restart
                // message.
                result = code == 0 ? "System UI restarted." : "Couldn't restart (root denied?). Restart it manually.";
            } catch (Throwable t) {
                // exec throws when the su command cannot be started, which lands here.
                result = "Couldn't get root access. Restart System UI manually.";
            }
            // Copied into a final local because result is assigned on two paths, and the lambda
            // below can only capture effectively final variables.
            String msg = result;
            // The Toast is shown from the UI thread, hence runOnUiThread.
            runOnUiThread(() -> Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_LONG).show());
        }).start();
    }

    int overlayColor(float opacity) {
        // Tints toward white at night and black by day; the alpha is opacity × 255 rounded, e.g.
        // 0.06 gives 15.3, so 15.
        int base = night ? 0xFFFFFFFF : 0xFF000000;
        return Color.argb(Math.round(opacity * 255), Color.red(base), Color.green(base), Color.blue(base));
    }

    /**
     * Uses the same base colour as overlayColor, so unselected segment text contrasts with the
     * window background.
     */
    int currentTextColor() {
        return night ? 0xFFFFFFFF : 0xFF000000;
    }

    int bestOn(int bg) {
        // Weighted luminance from 0 to 1; above 0.6 gets black text. For ACCENT (143, 191, 138) it
        // is about 0.67, so black.
        double lum = (0.299 * Color.red(bg) + 0.587 * Color.green(bg) + 0.114 * Color.blue(bg)) / 255.0;
        return lum > 0.6 ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * Truncates rather than rounds, e.g. dp(3) at density 2.75 is 8.25 and becomes 8.
     */
    int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
