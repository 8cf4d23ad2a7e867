package io.github.ralsavik.batterybuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the settings app on Robolectric as a launcher does, writes its screen to
 * target/settings.png and prints the preview's caption. Not part of the test run:
 * mvn test -Dtest=StartSettings [-Dlevel=74 -Dcharging=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSettings {

    /** The phone's battery: the sticky ACTION_BATTERY_CHANGED broadcast. */
    static void setBattery(int level, boolean charging) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The package manager's launch intent for this package, then the activity it names. */
    static SettingsActivity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (SettingsActivity) Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lays the view out at width by its full height and writes it, on the window's background, as PNG. */
    static void writePng(View view, View background, int width, File file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.getBackground().setBounds(0, 0, width, bitmap.getHeight());
        background.getBackground().draw(canvas);
        view.draw(canvas);
        writePng(bitmap, file);
    }

    static void writePng(Bitmap bitmap, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        String level = System.getProperty("level");
        if (level != null) setBattery(Integer.parseInt(level), Boolean.getBoolean("charging"));
        SettingsActivity activity = launch();
        View decor = activity.getWindow().getDecorView();
        File png = new File("target/settings.png");
        writePng(activity.findViewById(android.R.id.content), decor, decor.getWidth(), png);
        System.out.println("Preview: " + activity.previewCaption.getText());
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
