package io.github.ralsavik.batterybuddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.systemui.SystemUIContext;
import com.oplus.systemui.statusbar.pipeline.battery.ui.drawable.HorizontalBatteryContentDrawable;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Xposed module in SystemUI, on stand-ins. As the framework it loads the module that
 * assets/xposed_init names into com.android.systemui; as SystemUI it draws its battery drawable
 * and sets the charge icon through the hooked calls, writes both to target/*.png and prints the
 * mood and the icon. The settings are saved through the settings app first. Not part of the test
 * run: mvn test -Dtest=SystemUiExample -Dlevel=30 [-Dcharging=true] [-Dtheme=Light|Dark]
 * [-Dstyle=Cord] [-DiconColor=Light|Dark]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ShadowBatteryPaint.PAINT, shadows = ShadowBatteryPaint.class)
public class SystemUiExample {

    /** As the Xposed framework: creates the class xposed_init names and loads it into the package. */
    static void loadModule(String packageName, ClassLoader classLoader) throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        String entry;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))) {
            entry = in.readLine().trim();
        }
        XC_LoadPackage.LoadPackageParam lpp = new XC_LoadPackage.LoadPackageParam();
        lpp.packageName = packageName;
        lpp.classLoader = classLoader;
        ((IXposedHookLoadPackage) Class.forName(entry, true, SystemUiExample.class.getClassLoader())
                .getDeclaredConstructor().newInstance()).handleLoadPackage(lpp);
    }

    /** As SystemUI: draws the battery drawable at width by height through the hooked draw. */
    static Bitmap drawBattery(Drawable battery, int width, int height) throws Throwable {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        battery.setBounds(0, 0, width, height);
        XposedBridge.callHooked(battery.getClass().getMethod("draw", Canvas.class), battery, new Canvas(bitmap));
        return bitmap;
    }

    /** As SystemUI: sets the icon through the hooked setImageDrawable; returns what the view shows. */
    static Drawable setIcon(ImageView view, Drawable icon) throws Throwable {
        XposedBridge.callHooked(ImageView.class.getMethod("setImageDrawable", Drawable.class), view, icon);
        return view.getDrawable();
    }

    /** SystemUI's own charging icon: a solid white 24 by 36 shape. */
    static GradientDrawable systemChargeIcon() {
        GradientDrawable icon = new GradientDrawable();
        icon.setColor(0xFFFFFFFF);
        icon.setSize(24, 36);
        return icon;
    }

    /** Clicks the segment whose label is value, as the user does. */
    static void choose(String value, TextView... segments) {
        for (TextView segment : segments) {
            if (segment.getText().toString().equalsIgnoreCase(value)) segment.performClick();
        }
    }

    /** Writes the bitmap on a grey status bar, where both light and dark icons show. */
    static void write(Bitmap bitmap, String path) throws Exception {
        Bitmap bar = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bar);
        canvas.drawColor(0xFF808080);
        canvas.drawBitmap(bitmap, 0, 0, null);
        File file = new File(path);
        StartSettings.writePng(bar, file);
        System.out.println("Written: " + file.getAbsolutePath());
    }

    @Test
    public void run() throws Throwable {
        ShadowLog.stream = System.out;
        SettingsActivity settings = StartSettings.launch();
        choose(System.getProperty("theme"), settings.segSystem, settings.segLight, settings.segDark);
        choose(System.getProperty("style"), settings.segChargeOriginal, settings.segChargeCord);
        choose(System.getProperty("iconColor"), settings.segChargeSystem, settings.segChargeLight, settings.segChargeDark);
        settings.save();

        boolean charging = Boolean.getBoolean("charging");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(charging);
        loadModule("com.android.systemui", SystemUiExample.class.getClassLoader());

        SystemUIContext systemUi = new SystemUIContext(app);
        HorizontalBatteryContentDrawable battery = new HorizontalBatteryContentDrawable(systemUi);
        battery.setBattery(Integer.getInteger("level", 50), charging);
        write(drawBattery(battery, 120, 48), "target/battery.png");
        System.out.println("Mood: " + ShadowBatteryPaint.mood);

        GradientDrawable bolt = systemChargeIcon();
        Drawable shown = setIcon(systemUi.imageView(SystemUIContext.BATTERY_CHARGE_ICON), bolt);
        Bitmap icon = Bitmap.createBitmap(shown.getIntrinsicWidth() * 2, shown.getIntrinsicHeight() * 2,
                Bitmap.Config.ARGB_8888);
        shown.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        shown.draw(new Canvas(icon));
        write(icon, "target/charge_icon.png");
        System.out.println("Charge icon: " + (shown != bolt ? "cord (plug)"
                : bolt.getColorFilter() != null ? "original, re-tinted" : "original, as SystemUI set it"));
    }
}
