/*
 * getDrawable draws the span's text, in its colour and size, into a new bitmap of the measured
 * text size, bottom-aligned with the line. Setters only store values and draw nothing themselves.
 * The value object is carried along for callers to read back.
 */
package com.neusoft.snap.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Span that shows an "@name" mention as one picture of its text, so it is deleted as a whole, and
 * carries the mentioned member as its value.
 */
public class MyTextDynamicDrawableSpan extends DynamicDrawableSpan {

    private Object value;
    private String text = "";
    private int textColor = Color.BLACK;
    /**
     * Size in pixels, as Paint takes it.
     */
    private float textSize = 16;

    public MyTextDynamicDrawableSpan() {
        super(ALIGN_BOTTOM);
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    @Override
    public Drawable getDrawable() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // At least 1 px each way, since createBitmap rejects a zero size, which empty text would
        // give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, fm.descent - fm.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The baseline at -ascent puts the tops of the glyphs on the first row: ascent -15 and
        // descent 4 give height 19 and baseline 15.
        new Canvas(bitmap).drawText(text, 0, -fm.ascent, paint);
        BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
