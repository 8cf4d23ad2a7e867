/*
 * Runs inside SystemUI as an Xposed module and installs two method hooks. The first replaces the
 * draw of the horizontal battery drawable class named by HORIZONTAL: it reads level and colors
 * from the drawable's private fields by reflection, overrides them from user prefs, chooses a Mood
 * and paints with BatteryPaint. The second intercepts ImageView.setImageDrawable for the
 * charge-icon views and either swaps in a plug drawable or re-tints the system icon. Both hooks
 * read settings through Prefs.read, which queries PrefsProvider and shares a two-second static
 * cache between them.
 */
package io.github.ralsavik.batterybuddy;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Replaces the draw method of the Oplus
 * HorizontalBatteryContentDrawable with a cute battery face. Colors and
 * mood thresholds come from the prefs, then setResult(null) makes sure
 * SystemUI's own draw() never executes.
 *
 * Charging is detected two ways:
 *   - BatteryManager.isCharging()
 *   - falling back to the private `chargeIconId != 0` field on the drawable
 */
public class Hook implements IXposedHookLoadPackage {

    static final String SYSUI = "com.android.systemui";
    /**
     * Fully qualified name of the SystemUI drawable whose draw is replaced. It is loaded through
     * SystemUI's class loader; if loading fails, setup is logged and only the charge-icon hook is
     * installed.
     */
    static final String HORIZONTAL = "com.oplus.systemui.statusbar.pipeline.battery.ui.drawable.HorizontalBatteryContentDrawable";

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpp) throws Throwable {
        // Called for every loaded package; everything below applies to SystemUI only.
        if (!SYSUI.equals(lpp.packageName)) return;
        XposedBridge.log("ColorStatch: loaded in SystemUI, pid scope ok");

        try {
            Class<?> horizontal = lpp.classLoader.loadClass(HORIZONTAL);
            // Takes the first method named draw found while walking up from the class, or null
            // when there is none.
            Method drawCanvas = findMethod(horizontal, "draw");

            if (drawCanvas == null) {
                XposedBridge.log("ColorStatch: draw(Canvas) not found, aborting");
                return;
            }

            // Runs before the original draw so it can paint first and then cancel the original
            // with setResult.
            XposedBridge.hookMethod(drawCanvas, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        Drawable base = (Drawable) param.thisObject;
                        Canvas canvas = (Canvas) param.args[0];
                        Rect b = base.getBounds();
                        // Empty bounds return without setResult, so the original draw still runs.
                        if (b.width() <= 0 || b.height() <= 0) return;

                        // Each read falls back to the given default when the field is absent or
                        // not an Integer; for example, a missing level reads as 50.
                        int level = getInt(param.thisObject, "batteryLevel", 50);
                        int fillColor = getInt(param.thisObject, "progressColor", 0xFF4CAF50);
                        int outlineColor = getInt(param.thisObject, "outlineColor", 0xFFFFFFFF);

                        // Resolve the drawable's Context (used for both charging detection and
                        // pref read) from its `context` or `mContext` field.
                        Object raw = getField(param.thisObject, "context");
                        // Tries the field named context, then mContext. A null ctx later skips the
                        // BatteryManager check and makes Prefs.read return only its cache.
                        if (!(raw instanceof Context)) {
                            raw = getField(param.thisObject, "mContext");
                        }
                        Context ctx = (raw instanceof Context) ? (Context) raw : null;

                        // Apply user colors / thresholds.
                        Prefs p = Prefs.read(ctx);
                        // With no prefs the mode is treated as system, keeping the drawable's own
                        // colors.
                        switch (p != null ? p.colorMode : "system") {
                            case "light":
                                fillColor = BatteryPaint.LIGHT_FILL;
                                outlineColor = BatteryPaint.LIGHT_OUTLINE;
                                break;
                            case "dark":
                                fillColor = BatteryPaint.DARK_FILL;
                                outlineColor = BatteryPaint.DARK_OUTLINE;
                                break;
                            case "custom":
                                // Unparseable or missing custom colors fall back to the LIGHT
                                // pair, one color at a time.
                                fillColor = p != null ? parseColorOr(p.customFillColor, BatteryPaint.LIGHT_FILL) : BatteryPaint.LIGHT_FILL;
                                outlineColor = p != null ? parseColorOr(p.customOutlineColor, BatteryPaint.LIGHT_OUTLINE) : BatteryPaint.LIGHT_OUTLINE;
                                break;
                            case "system":
                            default:
                                break;
                        }

                        int happyMin = p != null ? p.happyMin : SettingsActivity.DEFAULT_HAPPY_MIN;
                        int neutralMin = p != null ? p.neutralMin : SettingsActivity.DEFAULT_NEUTRAL_MIN;
                        int sadMin = p != null ? p.sadMin : SettingsActivity.DEFAULT_SAD_MIN;
                        // Maps the 0–100 thickness pref linearly onto 0.06–0.30 of block height: 0
                        // gives 0.06, 50 gives 0.18 and 100 gives 0.30.
                        float stroke = 0.06f + ((p != null ? p.outlineThickness : SettingsActivity.DEFAULT_OUTLINE_THICKNESS) / 100f) * 0.24f;

                        // Charging detection: prefer BatteryManager; fall back to
                        // the drawable's chargeIconId field.
                        Boolean deviceCharging = ctx == null ? null : isDeviceCharging(ctx);
                        // isDeviceCharging returns null when the service or the call fails, which
                        // selects the chargeIconId fallback; there, a non-zero id means charging.
                        boolean charging;
                        if (deviceCharging != null) {
                            charging = deviceCharging;
                        } else {
                            charging = getInt(param.thisObject, "chargeIconId", 0) != 0;
                        }

                        BatteryPaint.Mood mood;
                        // Charging forces HAPPY. Otherwise the thresholds are checked from the
                        // top, so with 60/30/10 a level of 25 fails 60 and 30, passes 10 and is
                        // SAD, while a level of 5 is DEAD.
                        if (charging) mood = BatteryPaint.Mood.HAPPY;
                        else if (level >= happyMin) mood = BatteryPaint.Mood.HAPPY;
                        else if (level >= neutralMin)   mood = BatteryPaint.Mood.NEUTRAL;
                        else if (level >= sadMin) mood = BatteryPaint.Mood.SAD;
                        else                            mood = BatteryPaint.Mood.DEAD;

                        // new RectF(b) converts the integer bounds so BatteryPaint can work in
                        // float coordinates.
                        BatteryPaint.drawCuteBattery(canvas, new RectF(b), fillColor, outlineColor, mood, stroke);
                        // Skips the original draw. If anything above throws, this line is never
                        // reached and the original draw runs after the log.
                        param.setResult(null);
                    } catch (Throwable t) {
                        XposedBridge.log(t);
                    }
                }
            });

            XposedBridge.log("ColorStatch: hooked draw(Canvas), cute battery active");
        } catch (Throwable t) {
            XposedBridge.log("ColorStatch: setup failed -> " + t);
        }

        // Sits outside the try, so the charge icon hook is installed even when setup of the draw
        // hook failed.
        hookChargeIcon();
    }

    /**
     * Swaps or re-tints the charging icon set on the
     * battery_charge_icon / battery_charge_reverse views.
     *
     * Two styles are supported:
     *   "original"  — system icon, re-tinted unless the color mode is "system"
     *   "cord"      — power-plug icon drawn by BatteryPaint
     */
    void hookChargeIcon() {
        try {
            // Hooks setImageDrawable for every ImageView in the process; the filter below narrows
            // it to the two charge-icon views.
            Method setImageDrawable = ImageView.class.getMethod("setImageDrawable", Drawable.class);

            XposedBridge.hookMethod(setImageDrawable, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        View view = (View) param.thisObject;
                        // Views without an id can't be matched by resource name.
                        if (view.getId() == View.NO_ID) return;

                        String res;
                        // getResourceEntryName throws for ids that are not resources, such as
                        // generated ones, and those views are skipped.
                        try {
                            res = view.getResources().getResourceEntryName(view.getId());
                        } catch (Throwable ignored) {
                            return;
                        }

                        if (!"battery_charge_icon".equals(res) && !"battery_charge_reverse".equals(res))
                            return;

                        Drawable incoming = (Drawable) param.args[0];
                        if (incoming == null) return;

                        Context ctx = view.getContext();
                        // Prefs come from this module's exported ContentProvider.
                        Prefs p = Prefs.read(ctx);
                        String style = p != null ? p.chargeIconStyle : "original";
                        // Missing prefs count as the system color mode.
                        boolean useSystemColor = "system".equals(p != null ? p.chargeColorMode : "system");

                        Drawable replacement;

                        // Any style other than cord keeps the original icon, which is re-tinted
                        // only outside system color mode.
                        if ("cord".equals(style)) {
                            int chargeFill = resolveChargeIconColor(ctx, p);
                            // Reuses the incoming icon's intrinsic size so the plug takes the same
                            // space; in system mode the plug accepts SystemUI's color filter.
                            replacement = buildCordDrawable(
                                chargeFill,
                                incoming.getIntrinsicWidth(),
                                incoming.getIntrinsicHeight(),
                                useSystemColor
                            );
                        } else if (!useSystemColor) {
                            // Original icon with a chosen color: re-tint it.
                            int chargeFill = resolveChargeIconColor(ctx, p);
                            // mutate gives this drawable its own state, so the color filter does
                            // not spread to other drawables sharing the same resource.
                            Drawable working = incoming.mutate();
                            // SRC_IN keeps the icon's alpha shape and replaces its color with
                            // chargeFill.
                            working.setColorFilter(chargeFill, PorterDuff.Mode.SRC_IN);
                            param.args[0] = incoming;
                            return;
                        } else {
                            // "system" color mode: leave the incoming drawable as-is.
                            return;
                        }

                        param.args[0] = replacement;
                    } catch (Throwable t) {
                        XposedBridge.log(t);
                    }
                }
            });

            XposedBridge.log("ColorStatch: hooked charging icon swap");
        } catch (Throwable t) {
            XposedBridge.log("ColorStatch: charge icon hook setup failed -> " + t);
        }
    }

    /**
     * Returns the fill color to use for the charging icon, resolved from prefs.
     * - "light" = black (#000000)
     * - "dark" = white (#FFFFFF)
     * - "custom" = user's custom color, fallback to black
     * - otherwise ("system") = white in night mode, black otherwise
     */
    static int resolveChargeIconColor(Context ctx, Prefs p) {
        // Called with a null p when the provider is unavailable, which lands in the night-mode
        // branch.
        String mode = p != null ? p.chargeColorMode : "system";

        switch (mode) {
            case "light":
                return 0xFF000000;
            case "dark":
                return 0xFFFFFFFF;
            case "custom":
                return p != null ? parseColorOr(p.chargeCustomColor, 0xFF000000) : 0xFF000000;
            default:
                // Handles system and any unrecognised mode by checking the night bit of the
                // Context's UI mode: white in night mode, black otherwise.
                boolean night = (ctx.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                return night ? 0xFFFFFFFF : 0xFF000000;
        }
    }

    /**
     * Returns a drawable that renders the power-plug icon path filled.
     * If honorSystemRetint is true, the paint honours any ColorFilter
     * set on the drawable, so "system" color mode keeps the system's tint.
     */
    static Drawable buildCordDrawable(
            final int color, final int intrinsicW, final int intrinsicH, final boolean honorSystemRetint) {

        // An anonymous drawable that redraws the plug into its current bounds on each draw,
        // capturing the color, size and retint flag.
        return new Drawable() {
            // Filled with the given color; a ColorFilter passed via setColorFilter
            // is only applied when honorSystemRetint is true.
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
            }

            @Override
            public void draw(Canvas canvas) {
                RectF slot = new RectF(getBounds());
                BatteryPaint.drawPlug(canvas, slot, paint);
            }

            @Override
            public int getIntrinsicWidth() {
                // Drawables without an intrinsic size report a value ≤ 0, and 48 px is used in
                // that case.
                return intrinsicW > 0 ? intrinsicW : 48;
            }

            @Override
            public int getIntrinsicHeight() {
                return intrinsicH > 0 ? intrinsicH : 48;
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
                invalidateSelf();
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
                // When false, filters from SystemUI's tinting are dropped, so the chosen color
                // stays.
                if (honorSystemRetint) {
                    paint.setColorFilter(filter);
                    invalidateSelf();
                }
            }

            @Override
            public int getOpacity() {
                // Translucent, since the plug covers only part of its bounds and has anti-aliased
                // edges.
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Charging state from BatteryManager.isCharging(). Returns null if the
     * service is unavailable or the call fails.
     */
    static Boolean isDeviceCharging(Context ctx) {
        // Tri-state result: true or false from BatteryManager, or null on any failure so the
        // caller can fall back.
        try {
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            if (bm == null) return null;
            return bm.isCharging();
        } catch (Throwable ignored) {
            return null;
        }
    }

    // -- reflection helpers ------------------------------------------------------

    static Method findMethod(Class<?> cls, String name) {
        // Scans declared methods, including private ones, from the class up through its
        // superclasses and returns the first name match made accessible; overloads are not
        // distinguished.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    static Object getField(Object o, String name) {
        Class<?> c = o.getClass();
        // Walks up the hierarchy, moving to the superclass when a field is missing or unreadable.
        // A null result means either that the field was not found or that it holds null.
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (Throwable ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    static int getInt(Object o, String name, int dflt) {
        Object v = getField(o, name);
        // A boxed Integer is unboxed; anything else, including null, yields dflt.
        return (v instanceof Integer) ? (Integer) v : dflt;
    }

    static int parseColorOr(String hex, int fallback) {
        // Any parse failure returns fallback instead of throwing.
        try {
            return Color.parseColor(hex);
        } catch (Throwable t) {
            return fallback;
        }
    }

    // ── Prefs read from this module's ContentProvider (PrefsProvider) ────

    static class Prefs {
        /**
         * Snapshot of one provider row. The thresholds are battery percentages compared against
         * level, and colors stay as strings until parseColorOr reads them.
         */
        int happyMin;
        int neutralMin;
        int sadMin;
        String colorMode;
        String customOutlineColor;
        String customFillColor;
        int outlineThickness;
        String chargeIconStyle;
        String chargeColorMode;
        String chargeCustomColor;

        /**
         * Static cache shared by both hooks in the process; cachedAt is in wall-clock
         * milliseconds.
         */
        static Prefs cached;
        static long cachedAt;

        /**
         * Reads via PrefsProvider. Results are cached for 2s; on a null
         * context or a failed query the last cached value is returned.
         */
        static Prefs read(Context ctx) {
            long now = System.currentTimeMillis();
            // A cache less than 2000 ms old is returned without a query, even when ctx is null.
            if (cached != null && (now - cachedAt) < 2000) return cached;
            if (ctx == null) return cached;

            try (Cursor c = ctx.getContentResolver().query(
                    PrefsProvider.URI, null, null, null, null)) {
                // No cursor or no row keeps the previous cache, which may still be null.
                if (c == null || !c.moveToFirst()) return cached;

                Prefs out = new Prefs();
                // getColumnIndexOrThrow throws on a missing column; the catch below then keeps the
                // old cache and discards the partly filled out.
                out.happyMin = c.getInt(c.getColumnIndexOrThrow("happy_min"));
                out.neutralMin = c.getInt(c.getColumnIndexOrThrow("neutral_min"));
                out.sadMin = c.getInt(c.getColumnIndexOrThrow("sad_min"));
                out.colorMode = c.getString(c.getColumnIndexOrThrow("color_mode"));
                // Null string columns get the same defaults the hooks use when prefs are absent.
                if (out.colorMode == null) out.colorMode = "system";
                out.customOutlineColor = c.getString(c.getColumnIndexOrThrow("custom_outline_color"));
                out.customFillColor = c.getString(c.getColumnIndexOrThrow("custom_fill_color"));
                out.outlineThickness = c.getInt(c.getColumnIndexOrThrow("outline_thickness"));
                out.chargeIconStyle = c.getString(c.getColumnIndexOrThrow("charge_icon_style"));
                if (out.chargeIconStyle == null) out.chargeIconStyle = "original";
                out.chargeColorMode = c.getString(c.getColumnIndexOrThrow("charge_color_mode"));
                if (out.chargeColorMode == null) out.chargeColorMode = "system";
                out.chargeCustomColor = c.getString(c.getColumnIndexOrThrow("charge_custom_color"));

                // cachedAt is set only on a successful read, so after a failure each later call
                // queries again.
                cached = out;
                cachedAt = now;
            } catch (Throwable t) {
                XposedBridge.log("ColorStatch: prefs query failed -> " + t);
            }

            return cached;
        }
    }
}
