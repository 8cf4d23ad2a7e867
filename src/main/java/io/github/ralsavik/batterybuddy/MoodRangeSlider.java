/*
 * Draws a 0..100 track split into four colored bands by three thresholds kept in the order sad <
 * neutral < happy, with a ringed circle and a percentage label for each threshold. On touch down,
 * nearestHandle picks a handle. Each down and move then goes through moveActive, which maps x to a
 * value with valueForX, clamps it between the neighboring thresholds, redraws and reports all
 * three values to the listener. xFor and valueForX share the same inset mapping, so drawn
 * positions and touch positions agree.
 */
package io.github.ralsavik.batterybuddy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * One track with THREE draggable handles marking the remaining-battery
 * thresholds (sad, neutral, happy). The 0..100 track is divided into
 * fixed-color segments between the handles.
 *
 * Dragging one handle never moves another. A touch picks the nearest
 * handle within the touch slop.
 */
public class MoodRangeSlider extends View {

    /**
     * Called from moveActive on every handle update; setValues does not call it.
     */
    public interface Listener { void onChanged(int happy, int neutral, int sad); }

    static final int COLOR_HAPPY = Color.parseColor("#8FBF8A");
    static final int COLOR_NEUTRAL = Color.parseColor("#F2C94C");
    static final int COLOR_SAD = Color.parseColor("#F2994A");
    static final int COLOR_DEAD = Color.parseColor("#D9534F");

    int happy = 75;
    int neutral = 50;
    int sad = 10;
    Listener listener;
    /**
     * -1 means no handle is being dragged; 0 is sad, 1 is neutral and 2 is happy, matching
     * nearestHandle and moveActive.
     */
    int activeHandle = -1;

    final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint handleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint handleBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path clipPath = new Path();

    final float density;
    final float trackHeight;
    final float handleRadius;

    /**
     * Inset equals the handle radius so a handle at 0 or 100 is drawn fully inside the view.
     */
    final float sidePad;
    final float touchSlopPx;

    public MoodRangeSlider(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        trackHeight = 14 * density;
        handleRadius = 15 * density;
        sidePad = handleRadius;
        touchSlopPx = 28 * density;

        labelPaint.setTextSize(12 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        handleFill.setColor(0xFFFFFFFF);
        handleBorder.setStyle(Paint.Style.STROKE);
        handleBorder.setStrokeWidth(3.5f * density);
        setClickable(true);
    }

    /**
     * Stores the values as given and redraws without notifying the listener.
     */
    public void setValues(int happy, int neutral, int sad) {
        this.happy = happy;
        this.neutral = neutral;
        this.sad = sad;
        invalidate();
    }

    public void setListener(Listener l) { this.listener = l; }

    public int getHappy() { return happy; }
    public int getNeutral() { return neutral; }
    public int getSad() { return sad; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is fixed at 64dp; width is the spec size whatever the measure mode.
        int height = (int) (64 * density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    float usableWidth() {
        // The floor of 1 keeps valueForX from dividing by zero while the width is still 0 before
        // layout.
        return Math.max(1, getWidth() - 2 * sidePad);
    }

    float xFor(int value) {
        // Example at density 1 with a 330px width: sidePad is 15 and usable width is 300, so 50
        // maps to 15 + 150 = 165.
        return sidePad + usableWidth() * (value / 100f);
    }

    int valueForX(float x) {
        float fraction = (x - sidePad) / usableWidth();
        // Inverse of xFor: x 165 gives fraction 0.5, which is 50; a touch left of the inset gives
        // a negative fraction, which clamps to 0.
        return Math.max(0, Math.min(100, Math.round(fraction * 100f)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track sits above center, leaving room for the labels drawn under the handles.
        float centerY = getHeight() * 0.42f;
        float top = centerY - trackHeight / 2f;
        float bottom = centerY + trackHeight / 2f;
        float left = sidePad;
        float right = getWidth() - sidePad;

        // The rounded clip gives the square segment rectangles rounded ends; it is restored before
        // the handles are drawn so the circles are not cut off.
        canvas.save();
        clipPath.reset();
        clipPath.addRoundRect(new RectF(left, top, right, bottom),
                trackHeight / 2f, trackHeight / 2f, Path.Direction.CW);
        canvas.clipPath(clipPath);

        // Each band takes the color of the mood below its right edge, so values under sad use the
        // dead color.
        drawSegment(canvas, top, bottom, 0, sad, COLOR_DEAD);
        drawSegment(canvas, top, bottom, sad, neutral, COLOR_SAD);
        drawSegment(canvas, top, bottom, neutral, happy, COLOR_NEUTRAL);
        drawSegment(canvas, top, bottom, happy, 100, COLOR_HAPPY);
        canvas.restore();

        // Handles are drawn after the track so they sit on top; on overlap, happy is drawn last
        // and ends up uppermost.
        drawHandle(canvas, sad, centerY, COLOR_SAD);
        drawHandle(canvas, neutral, centerY, COLOR_NEUTRAL);
        drawHandle(canvas, happy, centerY, COLOR_HAPPY);
    }

    void drawSegment(Canvas canvas, float top, float bottom, int start, int end, int color) {
        trackPaint.setColor(color);
        canvas.drawRect(xFor(start), top, xFor(end), bottom, trackPaint);
    }

    void drawHandle(Canvas canvas, int value, float cy, int color) {
        float cx = xFor(value);
        canvas.drawCircle(cx, cy, handleRadius, handleFill);
        handleBorder.setColor(color);
        // A stroke is centered on its path, so insetting by half the stroke width keeps the ring
        // inside the white fill radius.
        canvas.drawCircle(cx, cy, handleRadius - handleBorder.getStrokeWidth() / 2f, handleBorder);

        labelPaint.setColor(color);
        // Baseline: circle bottom plus one text height plus a 4dp gap.
        canvas.drawText(value + "%", cx, cy + handleRadius + labelPaint.getTextSize() + 4 * density,
                labelPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activeHandle = nearestHandle(event.getX());
                // Asked on every down, before it is known whether a handle was hit.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (activeHandle != -1) {
                    moveActive(event.getX());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (activeHandle != -1) {
                    moveActive(event.getX());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeHandle = -1;
                // Hands touch interception back to the parent once the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    int nearestHandle(float x) {
        float dSad = Math.abs(x - xFor(sad));
        float dNeutral = Math.abs(x - xFor(neutral));
        float dHappy = Math.abs(x - xFor(happy));
        float min = Math.min(dSad, Math.min(dNeutral, dHappy));
        // At density 1 the slop is 28px, so a touch more than 28px from every handle starts no
        // drag.
        if (min > touchSlopPx) return -1;
        // On equal distances the lower threshold wins, in the order sad, neutral, happy.
        if (min == dSad) return 0;
        if (min == dNeutral) return 1;
        return 2;
    }

    void moveActive(float x) {
        int value = valueForX(x);
        switch (activeHandle) {
            // Each clamp keeps a gap of at least 1 to its neighbors; for example, with sad 10 and
            // happy 75, dragging neutral to 90 stops at 74. Sad never goes below 1.
            case 0: sad = clamp(value, 1, neutral - 1); break;
            case 1: neutral = clamp(value, sad + 1, happy - 1); break;
            case 2: happy = clamp(value, neutral + 1, 100); break;
            default: break;
        }
        invalidate();
        // Fires on every move event, even when the clamped value did not change.
        if (listener != null) listener.onChanged(happy, neutral, sad);
    }

    static int clamp(int value, int min, int max) {
        // An empty range returns its lower bound; for example, neutral 1 gives sad the range [1,
        // 0], so sad becomes 1.
        if (min > max) return min;
        return Math.max(min, Math.min(max, value));
    }
}
