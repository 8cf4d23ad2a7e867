/*
 * Records the arguments of each BatteryPaint.drawCuteBattery call in static fields, then runs the
 * real method through a Robolectric reflector so the face is still drawn on the canvas. Tests read
 * mood, fill, outline and stroke after a draw. The fields are shared by every test in the JVM and
 * are only ever overwritten here, so a test that expects no face to be drawn must reset mood
 * itself first.
 */
package io.github.ralsavik.batterybuddy;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Notes what the last battery face was drawn with, then draws it as BatteryPaint does. Needs
 * BatteryPaint instrumented: @Config(instrumentedPackages = ShadowBatteryPaint.PAINT, shadows = ...).
 */
@Implements(BatteryPaint.class)
public class ShadowBatteryPaint {

    static final String PAINT = "io.github.ralsavik.batterybuddy.BatteryPaint";

    static BatteryPaint.Mood mood;
    static int fill;
    static int outline;
    static float stroke;

    @Implementation
    public static void drawCuteBattery(Canvas canvas, RectF slot, int fillColor, int outlineColor,
                                       BatteryPaint.Mood faceMood, float outlineThickness) {
        mood = faceMood;
        fill = fillColor;
        outline = outlineColor;
        stroke = outlineThickness;
        // @Direct runs BatteryPaint's own body and skips this shadow; calling
        // BatteryPaint.drawCuteBattery plainly would land back here and recurse.
        reflector(Original.class).drawCuteBattery(canvas, slot, fillColor, outlineColor, faceMood, outlineThickness);
    }

    @ForType(BatteryPaint.class)
    interface Original {
        @Static
        @Direct
        void drawCuteBattery(Canvas canvas, RectF slot, int fillColor, int outlineColor,
                             BatteryPaint.Mood mood, float outlineThickness);
    }
}
