package com.oplus.systemui.statusbar.pipeline.battery.ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.android.systemui.SystemUIContext;

/**
 * Stand-in for SystemUI's status-bar battery drawable: the fields the module reads, and a plain
 * draw of its own (an outline and a fill as wide as the level).
 */
public class HorizontalBatteryContentDrawable extends Drawable {

    private final Context context;
    private int batteryLevel = 100;
    private int progressColor = 0xFF4CAF50;
    private int outlineColor = 0xFFFFFFFF;
    /** The charge icon's drawable id while charging, 0 otherwise. */
    private int chargeIconId;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalBatteryContentDrawable(Context context) {
        this.context = context;
    }

    public void setBattery(int level, boolean charging) {
        batteryLevel = level;
        chargeIconId = charging ? SystemUIContext.STAT_SYS_CHARGING : 0;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressColor);
        canvas.drawRect(b.left, b.top, b.left + b.width() * batteryLevel / 100f, b.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(outlineColor);
        canvas.drawRect(b, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
