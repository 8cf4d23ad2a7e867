/*
 * Drives the Xposed hook the way SystemUI would. Each test loads the module into the SystemUI
 * package. It then draws a HorizontalBatteryContentDrawable, or sets a charge icon, through
 * XposedBridge.callHooked. Finally it checks what ShadowBatteryPaint recorded or what the view
 * ends up showing. Settings reach the hook through the SharedPreferences written here, and
 * Hook.Prefs.cached is nulled after each save so the next draw rereads them. Log checks read only
 * the "Xposed" tag from ShadowLog.
 */
package io.github.ralsavik.batterybuddy;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.widget.ImageView;

import com.android.systemui.SystemUIContext;
import com.oplus.systemui.statusbar.pipeline.battery.ui.drawable.HorizontalBatteryContentDrawable;

import de.robv.android.xposed.XposedBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static io.github.ralsavik.batterybuddy.BatteryPaint.Mood.DEAD;
import static io.github.ralsavik.batterybuddy.BatteryPaint.Mood.HAPPY;
import static io.github.ralsavik.batterybuddy.BatteryPaint.Mood.NEUTRAL;
import static io.github.ralsavik.batterybuddy.BatteryPaint.Mood.SAD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ShadowBatteryPaint.PAINT, shadows = ShadowBatteryPaint.class)
public class HookTest {

    Context app;
    SystemUIContext systemUi;

    @Before
    public void loadIntoSystemUi() throws Throwable {
        // The cache and the recorded mood are static and survive between tests in one JVM;
        // clearing them stops one test's settings or last draw from leaking into the next.
        Hook.Prefs.cached = null;
        ShadowBatteryPaint.mood = null;
        app = RuntimeEnvironment.getApplication();
        systemUi = new SystemUIContext(app);
        // Runs the module's handleLoadPackage before every test, so each test starts with the
        // hooks in place that callHooked goes through.
        SystemUiExample.loadModule(Hook.SYSUI, HookTest.class.getClassLoader());
    }

    /** Saves the settings as key, value pairs and lets the hook read them at once. */
    void save(Object... keyValues) {
        android.content.SharedPreferences.Editor e = app.getSharedPreferences(SettingsActivity.PREFS_NAME, 0).edit();
        // Arguments alternate key, value, so an even count is expected. Integer values go through
        // putInt; any other value is cast to String.
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Integer) e.putInt((String) keyValues[i], (Integer) keyValues[i + 1]);
            else e.putString((String) keyValues[i], (String) keyValues[i + 1]);
        }
        // commit writes synchronously, so the values are stored before the cache is dropped on the
        // next line.
        e.commit();
        Hook.Prefs.cached = null;
    }

    /**
     * The context goes to the drawable and chargeIcon to setBattery; the charging test passes a
     * null context to see which of the two the hook then uses.
     */
    Bitmap draw(Context context, int level, boolean chargeIcon) throws Throwable {
        HorizontalBatteryContentDrawable battery = new HorizontalBatteryContentDrawable(context);
        battery.setBattery(level, chargeIcon);
        return SystemUiExample.drawBattery(battery, 120, 48);
    }

    /**
     * Returns the mood the shadow recorded; if no face was drawn, this is whatever was recorded
     * before, which is null right after setup.
     */
    BatteryPaint.Mood moodAt(int level) throws Throwable {
        draw(systemUi, level, false);
        return ShadowBatteryPaint.mood;
    }

    /**
     * Messages logged under the "Xposed" tag, as plain strings, in the order they were logged.
     */
    static List<String> xposedLog() {
        return ShadowLog.getLogsForTag("Xposed").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    Drawable setChargeIcon(int viewId, Drawable icon) throws Throwable {
        return SystemUiExample.setIcon(systemUi.imageView(viewId), icon);
    }

    @Test
    public void load_hooksSystemUiAndLeavesOtherPackagesAlone() throws Throwable {
        List<String> log = xposedLog();
        // Passing the whole log as the message shows every entry when the expected line is
        // missing.
        assertTrue(log.toString(), log.contains("ColorStatch: hooked draw(Canvas), cute battery active"));
        assertTrue(log.contains("ColorStatch: hooked charging icon swap"));
        ShadowLog.clear();
        // Loading into any package other than Hook.SYSUI must add nothing at all to the Xposed
        // log.
        SystemUiExample.loadModule("com.android.settings", null);
        assertEquals(List.of(), xposedLog());
    }

    @Test
    public void load_setupFailureIsLoggedAndTheIconHookStillInstalls() throws Throwable {
        ShadowLog.clear();
        // A ClassLoader with a null parent and no classes of its own finds no SystemUI class, so
        // the draw hook's setup fails. The failure must be logged at index 1, and the icon hook
        // must still log at index 2: one failing hook does not stop the other.
        SystemUiExample.loadModule(Hook.SYSUI, new ClassLoader(null) {});
        List<String> log = xposedLog();
        assertTrue(log.toString(), log.get(1).startsWith("ColorStatch: setup failed -> java.lang.ClassNotFoundException"));
        assertEquals("ColorStatch: hooked charging icon swap", log.get(2));
    }

    @Test
    public void face_isDrawnInsteadOfSystemUisOwn() throws Throwable {
        Bitmap drawn = draw(systemUi, 30, false);
        assertEquals(SAD, ShadowBatteryPaint.mood);
        assertEquals(0xFF4CAF50, ShadowBatteryPaint.fill);
        assertEquals(0xFFFFFFFF, ShadowBatteryPaint.outline);
        // Stroke ratio is 0.06 plus thickness/100 of the 0.24 span; the default thickness of 42
        // gives 0.06 + 0.1008 = 0.1608. Thickness 100 gives 0.30, as checked further down.
        assertEquals(0.06f + 0.42f * 0.24f, ShadowBatteryPaint.stroke, 1e-6);
        // The centre of the 120 by 48 bitmap must be painted by the face.
        assertNotEquals(0, drawn.getPixel(60, 24));
        // SystemUI's own draw fills from the top-left corner; the face leaves it clear.
        assertEquals(0, drawn.getPixel(0, 0));
    }

    @Test
    public void face_emptyBoundsLetSystemUiDraw() throws Throwable {
        // The drawable never gets bounds, so they stay empty. The hook must then fall through to
        // SystemUI's own draw. That shows up as drawRect calls on the counting canvas, while mood
        // stays null from setup.
        HorizontalBatteryContentDrawable battery = new HorizontalBatteryContentDrawable(systemUi);
        // A one-element array, because the anonymous Canvas can only capture an effectively final
        // variable but still needs to increment the count.
        int[] rects = {0};
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint p) {
                rects[0]++;
            }
        };
        XposedBridge.callHooked(battery.getClass().getMethod("draw", Canvas.class), battery, canvas);
        assertTrue(rects[0] > 0);
        assertNull(ShadowBatteryPaint.mood);
    }

    @Test
    public void mood_followsTheThresholdsAtTheirEdges() throws Throwable {
        // With thresholds 80/40/20, each band includes its lower bound: 80 is happy and 79
        // neutral, 40 neutral and 39 sad, 20 sad and 19 dead. Level 0 checks the bottom end.
        save("happy_min", 80, "neutral_min", 40, "sad_min", 20);
        assertEquals(HAPPY, moodAt(80));
        assertEquals(NEUTRAL, moodAt(79));
        assertEquals(NEUTRAL, moodAt(40));
        assertEquals(SAD, moodAt(39));
        assertEquals(SAD, moodAt(20));
        assertEquals(DEAD, moodAt(19));
        assertEquals(DEAD, moodAt(0));
    }

    @Test
    public void charging_comesFromBatteryManagerElseFromChargeIconId() throws Throwable {
        // BatteryManager's charging state wins over the charge-icon flag. Charging true turns
        // level 5 into HAPPY. Charging false with the flag true still gives DEAD.
        shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(true);
        draw(systemUi, 5, false);
        assertEquals(HAPPY, ShadowBatteryPaint.mood);
        shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(false);
        draw(systemUi, 5, true);
        assertEquals(DEAD, ShadowBatteryPaint.mood);

        // With a null context there is no BatteryManager to ask, so the flag decides: true gives
        // HAPPY and false gives DEAD at level 5.
        draw(null, 5, true);
        assertEquals(HAPPY, ShadowBatteryPaint.mood);
        draw(null, 5, false);
        assertEquals(DEAD, ShadowBatteryPaint.mood);
    }

    @Test
    public void colours_followTheModeAndMalformedCustomHexFallsBackToLight() throws Throwable {
        // outline_thickness 100 maps to 0.30, the top of the stroke range.
        save("color_mode", "light", "outline_thickness", 100);
        draw(systemUi, 50, false);
        assertEquals(BatteryPaint.LIGHT_OUTLINE, ShadowBatteryPaint.outline);
        assertEquals(0.30f, ShadowBatteryPaint.stroke, 1e-6);
        // save adds keys to what is already stored, so thickness stays 100 and only color_mode
        // changes.
        save("color_mode", "dark");
        draw(systemUi, 50, false);
        assertEquals(BatteryPaint.DARK_OUTLINE, ShadowBatteryPaint.outline);
        assertEquals(BatteryPaint.DARK_FILL, ShadowBatteryPaint.fill);
        save("color_mode", "custom", "custom_outline_color", "#FF0000", "custom_fill_color", "#0000FF");
        draw(systemUi, 50, false);
        assertEquals(0xFFFF0000, ShadowBatteryPaint.outline);
        assertEquals(0xFF0000FF, ShadowBatteryPaint.fill);
        // color_mode stays custom from the previous save. Both hex values fail to parse, so
        // outline and fill fall back to the light pair.
        save("custom_outline_color", "#GG0000", "custom_fill_color", "blue-ish");
        draw(systemUi, 50, false);
        assertEquals(BatteryPaint.LIGHT_OUTLINE, ShadowBatteryPaint.outline);
        assertEquals(BatteryPaint.LIGHT_FILL, ShadowBatteryPaint.fill);
    }

    @Test
    public void prefs_areCachedFor2sAndKeptWhenTheQueryFails() throws Throwable {
        save("color_mode", "dark");
        draw(systemUi, 50, false);
        // Written straight to prefs without clearing Hook.Prefs.cached, so the next draw still
        // uses the cached dark values.
        app.getSharedPreferences(SettingsActivity.PREFS_NAME, 0).edit().putString("color_mode", "light").commit();
        draw(systemUi, 50, false);
        assertEquals(BatteryPaint.DARK_OUTLINE, ShadowBatteryPaint.outline);
        // Moving the timestamp back 2000 ms makes the cache expire, so the next draw queries again
        // and picks up light.
        Hook.Prefs.cachedAt -= 2000;
        draw(systemUi, 50, false);
        assertEquals(BatteryPaint.LIGHT_OUTLINE, ShadowBatteryPaint.outline);

        // Replaces the provider with one whose query throws. After the cache expires, the hook
        // logs the failure and keeps its last values. The outline therefore stays light even
        // though prefs now say dark.
        ShadowContentResolver.registerProviderInternal(PrefsProvider.AUTHORITY, new PrefsProvider() {
            @Override
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                throw new IllegalStateException("provider gone");
            }
        });
        app.getSharedPreferences(SettingsActivity.PREFS_NAME, 0).edit().putString("color_mode", "dark").commit();
        Hook.Prefs.cachedAt -= 2000;
        draw(systemUi, 50, false);
        assertEquals(BatteryPaint.LIGHT_OUTLINE, ShadowBatteryPaint.outline);
        assertTrue(xposedLog().contains("ColorStatch: prefs query failed -> java.lang.IllegalStateException: provider gone"));
    }

    @Test
    public void chargeIcon_cordSwapsInThePlugAtTheIconsSize() throws Throwable {
        // Cord style swaps in a new drawable with the bolt's intrinsic 24 by 36 size. With the
        // light charge colour, the pixel near the bottom is opaque black and the one near the top
        // is transparent.
        save("charge_icon_style", "cord", "charge_color_mode", "light");
        GradientDrawable bolt = SystemUiExample.systemChargeIcon();
        Drawable shown = setChargeIcon(SystemUIContext.BATTERY_CHARGE_ICON, bolt);
        assertNotSame(bolt, shown);
        assertEquals(24, shown.getIntrinsicWidth());
        assertEquals(36, shown.getIntrinsicHeight());
        Bitmap plug = Bitmap.createBitmap(24, 36, Bitmap.Config.ARGB_8888);
        shown.setBounds(0, 0, 24, 36);
        shown.draw(new Canvas(plug));
        assertEquals(0xFF000000, plug.getPixel(12, 33));
        assertEquals(0, plug.getPixel(12, 3));
        // The reverse-charging view id gets the plug as well.
        assertNotSame(bolt, setChargeIcon(SystemUIContext.BATTERY_CHARGE_REVERSE, bolt));
    }

    @Test
    public void chargeIcon_originalIsRetintedUnlessTheColourIsSystem() throws Throwable {
        // A custom charge colour keeps the very same bolt object but puts a colour filter on it,
        // so drawing it fills red at its centre.
        save("charge_color_mode", "custom", "charge_custom_color", "#FF0000");
        GradientDrawable bolt = SystemUiExample.systemChargeIcon();
        assertSame(bolt, setChargeIcon(SystemUIContext.BATTERY_CHARGE_ICON, bolt));
        Bitmap tinted = Bitmap.createBitmap(24, 36, Bitmap.Config.ARGB_8888);
        bolt.setBounds(0, 0, 24, 36);
        bolt.draw(new Canvas(tinted));
        assertEquals(0xFFFF0000, tinted.getPixel(12, 18));

        // The "system" colour mode leaves a fresh bolt as it is: the same object comes back and it
        // has no colour filter.
        save("charge_color_mode", "system");
        GradientDrawable untouched = SystemUiExample.systemChargeIcon();
        assertSame(untouched, setChargeIcon(SystemUIContext.BATTERY_CHARGE_ICON, untouched));
        assertNull(untouched.getColorFilter());
    }

    @Test
    public void chargeIcon_otherViewsAreLeftAlone() throws Throwable {
        save("charge_icon_style", "cord");
        GradientDrawable bolt = SystemUiExample.systemChargeIcon();
        // Even with cord saved, these keep the bolt and add no filter: a new ImageView, an id the
        // hook does not match, and a framework id.
        assertSame(bolt, SystemUiExample.setIcon(new ImageView(systemUi), bolt));
        assertSame(bolt, setChargeIcon(0x7f0a9999, bolt));
        assertSame(bolt, setChargeIcon(android.R.id.icon, bolt));
        assertNull(bolt.getColorFilter());
    }
}
