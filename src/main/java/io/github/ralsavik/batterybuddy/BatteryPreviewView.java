/*
 * Shows an in-app preview of the status-bar battery by calling the same BatteryPaint routines that
 * Hook uses, with settings pushed in through update. onMeasure fixes a wide aspect, and onDraw
 * centres the battery and, when charging, draws a plug or bolt to its right.
 */
package io.github.ralsavik.batterybuddy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

/**
 * Live preview of the battery face. Delegates the actual
 * paint to BatteryPaint so the preview shows what the
 * SystemUI hook will produce.
 */
public class BatteryPreviewView extends View {

    int fillColor = BatteryPaint.LIGHT_FILL;
    int outlineColor = BatteryPaint.LIGHT_OUTLINE;
    /**
     * Passed straight to drawCuteBattery as a fraction of block height, unlike Hook, which maps a
     * 0–100 pref into 0.06–0.30.
     */
    float strokeRatio = 0.16f;
    BatteryPaint.Mood mood = BatteryPaint.Mood.HAPPY;
    boolean charging = false;

    // Charge icon style preview properties
    String chargeIconStyle = "original"; // "cord" draws a plug, anything else a bolt
    int chargeColor = BatteryPaint.LIGHT_OUTLINE;

    public BatteryPreviewView(Context c) {
        super(c);
    }

    /**
     * Replaces every setting at once, then invalidate schedules onDraw to repaint with the new
     * values.
     */
    public void update(
            int fill, int outline, float stroke,
            BatteryPaint.Mood mood, boolean charging,
            String chargeIconStyle, int chargeColor
    ) {
        this.fillColor = fill;
        this.outlineColor = outline;
        this.strokeRatio = stroke;
        this.mood = mood;
        this.charging = charging;
        this.chargeIconStyle = chargeIconStyle;
        this.chargeColor = chargeColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        int w = View.MeasureSpec.getSize(wMeasureSpec);
        // Height is width / 2.4, capped at 150 dp; a 1000 px width at density 2 gives 416, which
        // is capped to 300 px.
        int h = (int) (w / 2.4f);
        setMeasuredDimension(w, Math.min(h, (int) (getResources().getDisplayMetrics().density * 150)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shrink the preview box so the battery aspect is ~2:1 centered
        float pad = getHeight() * 0.18f;
        // The battery uses the middle 64% of the height and is twice as wide as it is tall. The
        // charge icon and its gap scale from the same height and are zero when not charging.
        float top = pad;
        float bot = getHeight() - pad;
        float h = bot - top;
        float batW = h * 2f;
        float chargeW = charging ? (h * 0.55f) : 0f;
        float chargeGap = charging ? (h * 0.14f) : 0f;

        // For a view 300 px tall and 1000 px wide, h = 192, the battery is 384, the gap 26.88 and
        // the icon 105.6. The group is therefore 516.48 wide and starts at x = 241.76.
        float totalW = Math.min(getWidth(), batW) + chargeGap + chargeW;
        float left = (getWidth() - totalW) / 2f;
        float battWidth = Math.min(getWidth() - chargeGap - chargeW, batW);

        RectF battSlot = new RectF(left, top, left + battWidth, bot);

        BatteryPaint.drawCuteBattery(
                canvas,
                battSlot,
                fillColor,
                outlineColor,
                mood,
                strokeRatio
        );

        if (charging) {
            RectF iconSlot = new RectF(
                    battSlot.right + chargeGap,
                    top,
                    battSlot.right + chargeGap + chargeW,
                    bot
            );

            // The literal is compared first, so a null style falls through to the bolt.
            if ("cord".equals(chargeIconStyle)) {
                BatteryPaint.drawPlug(canvas, iconSlot, chargeColor);
            } else {
                BatteryPaint.drawBolt(canvas, iconSlot, chargeColor);
            }
        }
    }
}
