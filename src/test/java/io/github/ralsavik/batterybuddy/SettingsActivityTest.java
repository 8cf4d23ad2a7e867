/*
 * Launches SettingsActivity through the launcher intent and drives it like a user would. It clicks
 * segments, types into hex fields, moves the seek bar, drags the mood slider, presses save and
 * confirms the restart dialog. It then checks the preview, the labels, the toasts and
 * SharedPreferences. Battery state comes from a sticky ACTION_BATTERY_CHANGED broadcast sent
 * before launch.
 */
package io.github.ralsavik.batterybuddy;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    /**
     * The preferences file the activity reads at launch and writes on save.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.PREFS_NAME, 0);
    }

    /**
     * Swatches have a GradientDrawable background, and the default colour of its colour list is
     * the one on screen.
     */
    static int swatchColor(View swatch) {
        return ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
    }

    /** Drags from the value `from` to the value `to` on the slider, as a finger does. */
    static boolean drag(MoodRangeSlider slider, int from, int to) {
        // Touches at mid-height, so only x matters; xFor turns a slider value into its x position.
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down event's result is returned; the slider refuses it when no handle is close
        // enough.
        boolean down = slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.xFor(from), y, 0));
        // A single move, so the handle jumps straight to `to`. All three events share down time t
        // and come 10 ms apart.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, slider.xFor(to), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, slider.xFor(to), y, 0));
        return down;
    }

    static void clickSave(SettingsActivity a) {
        // Clicks the last child of the first child of the content's first child. This depends on
        // the save button being the last view in that layout, so reordering the layout breaks
        // clickSave.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root = (ViewGroup) root.getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    static String restartToast() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast comes some time after the positive button is clicked. The loop idles the main
        // looper every 50 ms, up to 200 times (about 10 s), until a toast shows or time runs out,
        // and can return null.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void open_fillsEveryControlFromSavedValuesAndPreviewsTheBattery() throws Exception {
        // Every setting gets a non-default value, so each control proves it read the saved one.
        prefs().edit().putInt("happy_min", 80).putInt("neutral_min", 40).putInt("sad_min", 20)
                .putString("color_mode", "custom").putString("custom_outline_color", "#FF0000")
                .putString("custom_fill_color", "#0000FF").putInt("outline_thickness", 60)
                .putString("charge_icon_style", "cord").putString("charge_color_mode", "dark")
                .putString("charge_custom_color", "#00FF00").commit();
        // Level 74 is below happy_min 80, yet the caption says Happy, because the battery is
        // charging.
        StartSettings.setBattery(74, true);
        SettingsActivity a = StartSettings.launch();

        assertEquals(80, a.moodSlider.getHappy());
        assertEquals(40, a.moodSlider.getNeutral());
        assertEquals(20, a.moodSlider.getSad());
        assertEquals(View.VISIBLE, a.customColorsBlock.getVisibility());
        assertEquals("#FF0000", a.outlineHex.getText().toString());
        assertEquals(0xFF0000FF, swatchColor(a.fillSwatch));
        assertEquals(60, a.thicknessSeek.getProgress());
        assertEquals("60%", a.thicknessLabel.getText().toString());
        // Dark charge colour is not custom, so the block stays hidden while its hex field still
        // shows the saved #00FF00; the preview's charge colour is white.
        assertEquals(View.GONE, a.chargeCustomColorBlock.getVisibility());
        assertEquals("#00FF00", a.chargeColorHex.getText().toString());
        // The neutral band runs from neutral_min to happy_min − 1: 40–79.
        assertEquals("● Neutral  40–79%", a.neutralLabel.getText().toString());
        assertEquals("74% · Charging · Happy", a.previewCaption.getText().toString());
        assertEquals("cord", a.previewView.chargeIconStyle);
        assertEquals(0xFF0000FF, a.previewView.fillColor);
        assertEquals(0xFFFFFFFF, a.previewView.chargeColor);
    }

    @Test
    public void open_withNothingSavedAndNoBattery_showsDefaultsAt50() throws Exception {
        // Defaults 75/50/10 put 50% in Neutral. The sad label runs from 10 to 49, and dead from 1
        // to sad_min − 1 = 9.
        SettingsActivity a = StartSettings.launch();
        assertEquals("50% · Neutral", a.previewCaption.getText().toString());
        assertEquals(42, a.thicknessSeek.getProgress());
        assertEquals(View.GONE, a.customColorsBlock.getVisibility());
        assertEquals("#8FBF8A", a.fillHex.getText().toString());
        assertEquals("● Sad  10–49%   ·   Dead  1–9%", a.sadLabel.getText().toString());
    }

    @Test
    public void battery_levelIsScaledAndFullCountsAsCharging() throws Exception {
        // Level 37 of scale 50 is 74%; status FULL counts as charging, so the mood is Happy.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals("74% · Charging · Happy", StartSettings.launch().previewCaption.getText().toString());
    }

    @Test
    public void theme_recoloursThePreviewAndCustomShowsHexFieldsWithSwatches() throws Exception {
        SettingsActivity a = StartSettings.launch();
        // Dark gives a white outline and Light a black one; only the chosen segment is bold.
        a.segDark.performClick();
        assertEquals(0xFFFFFFFF, a.previewView.outlineColor);
        a.segLight.performClick();
        assertEquals(0xFF000000, a.previewView.outlineColor);
        assertTrue(a.segLight.getTypeface().isBold());
        assertFalse(a.segDark.getTypeface().isBold());

        a.segCustom.performClick();
        assertEquals(View.VISIBLE, a.customColorsBlock.getVisibility());
        a.outlineHex.setText("#FF0000");
        assertEquals(0xFFFF0000, swatchColor(a.outlineSwatch));
        assertEquals(0xFFFF0000, a.previewView.outlineColor);
        // "#8FB" has three digits and does not parse. The swatch turns grey, 0xFF888888, while the
        // preview keeps the last valid fill, #8FBF8A.
        a.fillHex.setText("#8FB");
        assertEquals(0xFF888888, swatchColor(a.fillSwatch));
        assertEquals(0xFF8FBF8A, a.previewView.fillColor);

        // System hides the custom fields and brings the preview back to the black outline.
        a.segSystem.performClick();
        assertEquals(View.GONE, a.customColorsBlock.getVisibility());
        assertEquals(0xFF000000, a.previewView.outlineColor);
    }

    @Test
    public void thickness_updatesLabelAndPreviewStroke() throws Exception {
        SettingsActivity a = StartSettings.launch();
        // Progress sets the label and strokeRatio; the ends map to 0.30 at 100 and 0.06 at 0.
        a.thicknessSeek.setProgress(100);
        assertEquals("100%", a.thicknessLabel.getText().toString());
        assertEquals(0.30f, a.previewView.strokeRatio, 1e-6);
        a.thicknessSeek.setProgress(0);
        assertEquals(0.06f, a.previewView.strokeRatio, 1e-6);
    }

    @Test
    public void chargeIcon_styleAndColourReachThePreviewWhileCharging() throws Exception {
        StartSettings.setBattery(40, true);
        SettingsActivity a = StartSettings.launch();
        assertTrue(a.previewView.charging);
        assertEquals("original", a.previewView.chargeIconStyle);
        a.segChargeCord.performClick();
        assertEquals("cord", a.previewView.chargeIconStyle);

        // Dark charge colour is white. A valid custom hex is shown on the swatch and the preview,
        // and an unparsable one gives black.
        a.segChargeDark.performClick();
        assertEquals(0xFFFFFFFF, a.previewView.chargeColor);
        a.segChargeCustom.performClick();
        assertEquals(View.VISIBLE, a.chargeCustomColorBlock.getVisibility());
        a.chargeColorHex.setText("#00FF00");
        assertEquals(0xFF00FF00, swatchColor(a.chargeColorSwatch));
        assertEquals(0xFF00FF00, a.previewView.chargeColor);
        a.chargeColorHex.setText("green?");
        assertEquals(0xFF000000, a.previewView.chargeColor);
        a.segChargeSystem.performClick();
        assertEquals(View.GONE, a.chargeCustomColorBlock.getVisibility());
    }

    @Test
    public void moodSlider_dragMovesOnlyTheTouchedHandleAndTheLabelsAndMoodFollow() throws Exception {
        StartSettings.setBattery(80, false);
        SettingsActivity a = StartSettings.launch();
        assertEquals("80% · Happy", a.previewCaption.getText().toString());
        // Dragging from 75 to 90 moves only the happy handle. Battery 80 is now below 90, so the
        // caption turns Neutral and the neutral label ends at 89.
        assertTrue(drag(a.moodSlider, 75, 90));
        assertEquals(90, a.moodSlider.getHappy());
        assertEquals(50, a.moodSlider.getNeutral());
        assertEquals(10, a.moodSlider.getSad());
        assertEquals("● Happy  90–100%", a.happyLabel.getText().toString());
        assertEquals("● Neutral  50–89%", a.neutralLabel.getText().toString());
        assertEquals("80% · Neutral", a.previewCaption.getText().toString());
    }

    @Test
    public void moodSlider_handlesStopAtTheirNeighboursAndTheEnds() throws Exception {
        MoodRangeSlider s = StartSettings.launch().moodSlider;
        // Handles stop one step short of their neighbours and at 1 at the bottom: neutral stops at
        // 74 under happy 75, sad stops at 1 rather than 0, and happy dragged down stops at 51
        // above neutral 50.
        drag(s, 50, 100);
        assertEquals(74, s.getNeutral());
        drag(s, 10, 0);
        assertEquals(1, s.getSad());
        s.setValues(75, 50, 10);
        drag(s, 75, 20);
        assertEquals(51, s.getHappy());
    }

    @Test
    public void moodSlider_touchPicksTheNearestHandleOrNoneBeyondTheSlop() throws Exception {
        MoodRangeSlider s = StartSettings.launch().moodSlider;
        // A touch at 45 is nearer neutral (50) than sad (10), so neutral moves. A touch at 28 is
        // too far from both handles: the down is refused and nothing moves.
        drag(s, 45, 45);
        assertEquals(45, s.getNeutral());
        assertEquals(10, s.getSad());
        assertFalse(drag(s, 28, 28));
        assertEquals(45, s.getNeutral());
        assertEquals(10, s.getSad());
        s.setValues(75, 12, 10);
        // The touch at 11 is one step from both sad (10) and neutral (12); the drag to 3 ends with
        // sad at 3 and neutral unchanged.
        drag(s, 11, 3);
        assertEquals(3, s.getSad());
        assertEquals(12, s.getNeutral());
    }

    @Test
    public void save_writesEveryValueAndShowsTheSavedDialog() throws Exception {
        SettingsActivity a = StartSettings.launch();
        // Sad goes from 10 to 20. Of the two unparsable hex entries, the fill is saved as its
        // default #8FBF8A and "#ABC" as the charge default #000000.
        drag(a.moodSlider, 10, 20);
        a.segCustom.performClick();
        a.outlineHex.setText("#123456");
        a.fillHex.setText("not a colour");
        a.thicknessSeek.setProgress(7);
        a.segChargeCord.performClick();
        a.segChargeCustom.performClick();
        a.chargeColorHex.setText("#ABC");
        clickSave(a);

        SharedPreferences p = prefs();
        assertEquals(75, p.getInt("happy_min", 0));
        assertEquals(50, p.getInt("neutral_min", 0));
        assertEquals(20, p.getInt("sad_min", 0));
        assertEquals("custom", p.getString("color_mode", null));
        assertEquals("#123456", p.getString("custom_outline_color", null));
        assertEquals("#8FBF8A", p.getString("custom_fill_color", null));
        assertEquals(7, p.getInt("outline_thickness", 0));
        assertEquals("cord", p.getString("charge_icon_style", null));
        assertEquals("custom", p.getString("charge_color_mode", null));
        assertEquals("#000000", p.getString("charge_custom_color", null));
        assertEquals("Saved", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void restart_runsSuAndToastsTheOutcome() throws Exception {
        SettingsActivity a = StartSettings.launch();
        clickSave(a);
        // Saving alone shows no toast; the restart only runs after the dialog's positive button.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("System UI restarted.", restartToast());
    }

    @Test
    public void restart_refusedByRootToastsTheError() throws Exception {
        // createNewFile must succeed, so the file must not exist yet. While it exists the restart
        // is refused and the error toast shows; finally deletes it so later tests can restart
        // normally.
        File deny = new File("target/su.deny");
        assertTrue(deny.createNewFile());
        try {
            clickSave(StartSettings.launch());
            assertEquals("Couldn't restart (root denied?). Restart it manually.", restartToast());
        } finally {
            deny.delete();
        }
    }
}
