/*
 * Draws one stroked arc inside the largest square centred in its bounds, starting at the top. Each
 * setter stores its value and invalidates, so every animated step redraws.
 */
package com.neusoft.snap.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Ring that fills clockwise from the top with its progress (0 to 1), in its ring colour. The
 * task screen animates both through the properties "progress" and "ringColor".
 */
public class CircularProgressDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float progress;
    private int ringColor = 0xFF00CC7A;
    /**
     * Fixed at construction, in pixels; it is both the stroke width and twice the inset.
     */
    private final float ringWidth;

    public CircularProgressDrawable(float ringWidth) {
        this.ringWidth = ringWidth;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    public int getRingColor() {
        return ringColor;
    }

    public void setRingColor(int ringColor) {
        this.ringColor = ringColor;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The oval is inset by half the stroke so the ring stays inside the square: bounds 100x80
        // with width 10 give an oval from (15, 5) to (85, 75).
        float inset = ringWidth / 2;
        float size = Math.min(b.width(), b.height());
        arcBounds.set(b.exactCenterX() - size / 2 + inset, b.exactCenterY() - size / 2 + inset,
                b.exactCenterX() + size / 2 - inset, b.exactCenterY() + size / 2 - inset);
        paint.setColor(ringColor);
        // Progress is clamped to 0..1 before becoming degrees, so 0.25 sweeps 90 degrees to three
        // o'clock, and values outside the range give an empty or a full ring.
        canvas.drawArc(arcBounds, -90, 360 * Math.max(0, Math.min(1, progress)), false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the arc is painted and the rest stays see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
