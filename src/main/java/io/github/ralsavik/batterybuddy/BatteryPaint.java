/*
 * Draws the battery-with-a-face icon and two charging glyphs, a plug and a bolt, onto a Canvas
 * inside a RectF slot given by the caller. Every size is derived as a fraction of that slot, so
 * the same code scales from status-bar size to preview size. drawCuteBattery lays out an outlined
 * rounded body, an inset fill and a terminal cap, then picks eye and mouth shapes from a Mood and
 * a face color from bestOn. The methods keep no state: each call builds its own Path objects, and
 * its own Paint objects except in the Paint overload of drawPlug.
 */
package io.github.ralsavik.batterybuddy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Shared drawing code for the battery face and charging icons.
 * Used in two places:
 *   1. inside SystemUI's drawable draw(Canvas) hook (Hook.java)
 *   2. inside the preview view (BatteryPreviewView)
 */
public class BatteryPaint {

    /**
     * Outline/fill pairs picked by the "dark" and "light" color modes in Hook; the DARK pair has a
     * white outline and the LIGHT pair a black one, and both share the same fill.
     */
    public static final int DARK_OUTLINE = 0xFFFFFFFF;
    public static final int DARK_FILL    = 0xFF8FBF8A;
    public static final int LIGHT_OUTLINE = 0xFF000000;
    public static final int LIGHT_FILL    = 0xFF8FBF8A;

    /**
     * Inset of the whole battery block from the top/bottom of the slot,
     * as a fraction of the slot height.
     */
    static final float VERTICAL_INSET_FRACTION = 0.06f;

    /**
     * Lays out, left to right, a stroked body and then a cap that ends on the slot's right edge.
     * outlineThickness is a fraction of the inset block height, not a pixel width, so both Hook's
     * 0.06–0.30 range and the preview's raw ratio scale with the slot.
     */
    public static void drawCuteBattery(
            Canvas canvas,
            RectF slot,
            int fillColor,
            int outlineColor,
            Mood mood,
            float outlineThickness
    ) {
        // Inset the block top+bottom so the icon never touches the slot edges.
        float verticalInset = slot.height() * VERTICAL_INSET_FRACTION;
        RectF block = new RectF(
            slot.left,
            slot.top + verticalInset,
            slot.right,
            slot.bottom - verticalInset
        );
        // All part sizes scale from block height. With a 100 px slot the block is 88 px tall, so a
        // 0.16 thickness gives a 14.08 px stroke, a 6.16 px bezel, a 44 px cap height and a 2.64
        // px gap.
        float stroke   = block.height() * outlineThickness; // relative to block height
        float bezel    = block.height() * 0.07f;
        float nubH     = block.height() * 0.50f;
        float gap      = block.height() * 0.03f;

        // Cap width is 55% of its height, which is 24.2 px in the 100 px example.
        float capW     = nubH * 0.55f;

        // Half the stroke is added back on each side because Android centers a stroke on the path,
        // so the outer edge of the outline lands on the block edge.
        float bodyLeft = block.left + stroke / 2f;
        float bodyTop  = block.top + stroke / 2f;
        // The right edge leaves room for the gap and the cap; in the example it ends 24.2 + 2.64 +
        // 7.04 = 33.88 px left of block.right.
        float bodyRight = block.right - capW - gap - stroke / 2f;
        float bodyBot   = block.bottom - stroke / 2f;
        RectF body = new RectF(bodyLeft, bodyTop, bodyRight, bodyBot);

        // A radius of 42% of the height rounds the short sides into near half-circles.
        float r = body.height() * 0.42f;
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(stroke);
        outline.setColor(outlineColor);
        canvas.drawRoundRect(body, r, r, outline);

        // The fill starts a bezel beyond the stroke's inner edge, so a band of background shows
        // between the outline and the fill.
        float inset = bezel + stroke / 2f;
        RectF inner = new RectF(
                body.left   + inset,
                body.top    + inset,
                body.right  - inset,
                body.bottom - inset
        );
        float ri = inner.height() * 0.42f;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(fillColor);
        canvas.drawRoundRect(inner, ri, ri, fill);

        // Cap left is body.right + stroke/2 + gap, which equals block.right − capW, so the cap
        // ends exactly on the block's right edge. It is vertically centred, starting (88 − 44) / 2
        // = 22 px below block.top in the example.
        RectF cap = new RectF(
                body.right + stroke / 2f + gap,
                block.top + (block.height() - nubH) / 2f,
                body.right + stroke / 2f + gap + capW,
                block.top + (block.height() - nubH) / 2f + nubH
        );
        float cr = cap.height() / 2f;
        Path capPath = new Path();
        // Radii go top-left, top-right, bottom-right, bottom-left, so only the right corners are
        // rounded. With cr at half the height, the outer end is a half-circle while the side
        // facing the body stays flat.
        capPath.addRoundRect(
            cap,
            new float[] { 0, 0, cr, cr, cr, cr, 0, 0 },
            Path.Direction.CW
        );
        Paint capFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        capFill.setStyle(Paint.Style.FILL);
        capFill.setColor(outlineColor);
        canvas.drawPath(capPath, capFill);

        // ── Face: eyes + mouth ────────────────────────────────────────
        int faceColor = bestOn(fillColor);
        // Face parts use a color chosen by bestOn against the fill, so the face stays readable
        // whatever fill is configured.
        Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
        fp.setColor(faceColor);
        fp.setStyle(Paint.Style.FILL);
        Paint strokeP = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeP.setColor(faceColor);
        strokeP.setStyle(Paint.Style.STROKE);
        // Line width is 13% of the inner height but never below 1.5 px, so the mouth and X eyes
        // stay visible on small status-bar icons.
        strokeP.setStrokeWidth(Math.max(1.5f, inner.height() * 0.13f));
        strokeP.setStrokeCap(Paint.Cap.ROUND);

        // Eye positions are fractions of the inner rectangle, which keeps the face inside the fill
        // at any size.
        float eyeR = inner.height() * 0.105f;
        float eyeY = inner.top + inner.height() * 0.40f;
        float eyeLX = inner.left + inner.width() * 0.30f;
        float eyeRX = inner.left + inner.width() * 0.62f;

        // Only DEAD draws X eyes, using the eye radius as the half-size of each X; every other
        // mood draws filled dots.
        if (mood == Mood.DEAD) {
            drawX(canvas, eyeLX, eyeY, eyeR, strokeP);
            drawX(canvas, eyeRX, eyeY, eyeR, strokeP);
        } else {
            canvas.drawCircle(eyeLX, eyeY, eyeR, fp);
            canvas.drawCircle(eyeRX, eyeY, eyeR, fp);
        }

        // ── Mouth by mood ─────────────────────────────────────────────
        float ml = inner.left + inner.width() * 0.33f;
        // The mouth spans 33%–59% of the inner width at 62% of its height, and ms sets how far the
        // curve bends.
        float mr = inner.left + inner.width() * 0.59f;
        float mm = (ml + mr) / 2f;
        float my = inner.top + inner.height() * 0.62f;
        float ms = inner.height() * 0.22f;

        Path mouth = new Path();
        // NEUTRAL and DEAD fall to default and get a straight line.
        switch (mood) {
            case HAPPY:
                mouth.moveTo(ml, my);
                // Canvas y grows downward, so a control point at my + ms pulls the curve down into
                // a smile.
                mouth.quadTo(mm, my + ms, mr, my);
                break;
            case SAD:
                // Both ends drop by 0.6·ms and the control point rises by the same amount, turning
                // the curve into a frown.
                mouth.moveTo(ml, my + ms * 0.6f);
                mouth.quadTo(mm, my - ms * 0.6f, mr, my + ms * 0.6f);
                break;
            default:
                mouth.moveTo(ml, my);
                mouth.lineTo(mr, my);
                break;
        }
        canvas.drawPath(mouth, strokeP);
    }

    /**
     * Two diagonals of a 2r-wide square centred on (cx, cy) form the X.
     */
    static void drawX(Canvas canvas, float cx, float cy, float r, Paint p) {
        canvas.drawLine(cx - r, cy - r, cx + r, cy + r, p);
        canvas.drawLine(cx - r, cy + r, cx + r, cy - r, p);
    }

    /** Black on light backgrounds, white on dark ones. */
    static int bestOn(int bg) {
        // Uses weighted luma on 0–255 channels. For the default fill 0xFF8FBF8A, (0.299·143 +
        // 0.587·191 + 0.114·138) / 255 ≈ 0.669, which is above 0.55, so the face is black.
        double lum = (0.299 * Color.red(bg)
                    + 0.587 * Color.green(bg)
                    + 0.114 * Color.blue(bg)) / 255.0;
        return lum > 0.55 ? 0xFF000000
                          : 0xFFFFFFFF;
    }

    // ── Charging icon paths ───

    /**
     * Draws a power-plug icon filled with the given color.
     * Used when the "cord" style is selected.
     */
    public static void drawPlug(Canvas canvas, RectF slot, int color) {
        // Builds a plain fill Paint and defers to the Paint overload, so both overloads share one
        // path.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        drawPlug(canvas, slot, p);
    }

    /**
     * As above, but uses the caller-supplied Paint as is — including its
     * color and any active ColorFilter. The caller is
     * responsible for setting the Paint's style to FILL and ANTI_ALIAS.
     */
    public static void drawPlug(Canvas canvas, RectF slot, Paint p) {
        // An empty or inverted slot draws nothing.
        if (slot.width() <= 0 || slot.height() <= 0) return;

        // Pads 6% of the width on each side and 3% of the height at top and bottom before laying
        // out the shape.
        float padX = slot.width() * 0.06f;
        float padY = slot.height() * 0.03f;
        float left = slot.left + padX;
        float width = slot.width() - 2 * padX;
        float top = slot.top + padY;
        float height = slot.height() - 2 * padY;

        // Traced from the outer top corner of the left prong. The prongs occupy 20–40% and 60–80%
        // of the width down to 25% height, and the sides curve out to full width at 29.2% height.
        // The shape then narrows to a stem between 40% and 60% width that runs to the bottom, and
        // the notch between the prongs is cut back up to the top before closing.
        Path path = new Path();
        float x = left + width * 0.20f;
        float y = top + height * 0.25f;
        path.moveTo(x, top);
        path.lineTo(x, y);
        path.quadTo(left, y, left, top + height * 0.292f);
        path.quadTo(left, top + height * 0.45f, left + width * 0.40f, top + height * 0.583f);
        path.lineTo(left + width * 0.40f, top + height);
        float right = left + width * 0.60f;
        path.lineTo(right, top + height);
        path.lineTo(right, top + height * 0.583f);
        path.quadTo(left + width, top + height * 0.45f, left + width, top + height * 0.292f);
        path.quadTo(left + width, top + height * 0.25f, left + width * 0.80f, top + height * 0.25f);
        path.lineTo(left + width * 0.80f, top);
        path.lineTo(right, top);
        path.lineTo(right, top + height * 0.25f);
        path.lineTo(left + width * 0.40f, top + height * 0.25f);
        path.lineTo(left + width * 0.40f, top);
        path.close();

        canvas.drawPath(path, p);
    }

    /**
     * Draws a lightning bolt filled with the given color.
     * Used for every style other than "cord".
     */
    public static void drawBolt(Canvas canvas, RectF slot, int color) {
        // Unlike drawPlug there is no padding here, so the bolt's tips touch the slot's top and
        // bottom edges.
        if (slot.width() <= 0 || slot.height() <= 0) return;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);

        float w = slot.width();
        float h = slot.height();
        Path path = new Path();
        // Six points form the zigzag: the upper tip sits at 58% width on the top edge and the
        // lower tip at 42% width on the bottom edge, with the step edges at 58% and 42% height.
        path.moveTo(slot.left + w * 0.58f, slot.top);
        path.lineTo(slot.left + w * 0.18f, slot.top + h * 0.58f);
        path.lineTo(slot.left + w * 0.46f, slot.top + h * 0.58f);
        path.lineTo(slot.left + w * 0.42f, slot.top + h);
        path.lineTo(slot.left + w * 0.82f, slot.top + h * 0.42f);
        path.lineTo(slot.left + w * 0.54f, slot.top + h * 0.42f);
        path.close();

        canvas.drawPath(path, p);
    }

    /**
     * Hook maps battery level to these through descending thresholds and maps any charging state
     * to HAPPY. drawCuteBattery uses DEAD for X eyes and HAPPY/SAD for curved mouths.
     */
    public enum Mood {
        HAPPY,
        NEUTRAL,
        SAD,
        DEAD
    }
}
