/*
 * Replaces ImageView drawing with a circle filled through a BitmapShader. The current drawable is
 * rendered into a bitmap of the view's size, scaled to cover it, and cached together with its
 * source drawable. The cache is reused until the drawable or the view size changes. onDraw paints
 * the largest centred circle, shrunk by the border width, then strokes the border so it ends at
 * the view's edge.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.neusoft.libuicustom.R;

/**
 * ImageView that shows its image cropped to the centred circle, with an optional ring around it
 * (attributes border_width and border_color).
 */
public class CircleImageView extends ImageView {

    /**
     * Ring width in pixels, read from the attribute; 0 draws no ring.
     */
    private int borderWidth = 0;
    private int borderColor = Color.BLACK;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cached render; it is compared with bitmapSource and the view size in onDraw to decide
     * whether to render again.
     */
    private Bitmap bitmap;
    private Drawable bitmapSource;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        // Draws nothing until a drawable exists and layout gives a size, which also keeps
        // createBitmap from getting zero dimensions.
        if (drawable == null || width == 0 || height == 0) {
            return;
        }
        if (bitmap == null || bitmapSource != drawable || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = toCenterCropBitmap(drawable, width, height);
            bitmapSource = drawable;
            bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        float cx = width / 2f;
        float cy = height / 2f;
        // The radius fits the shorter side: a 200x120 view gives radius 60 around (100, 60).
        float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(cx, cy, radius - borderWidth, bitmapPaint);
        if (borderWidth > 0) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            // A stroke is centred on its path, so half the width in from the radius puts the
            // ring's outer edge at the radius: radius 60 and border 4 give a ring from 56 to 60,
            // meeting the image circle of radius 56.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    private static Bitmap toCenterCropBitmap(Drawable drawable, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // A drawable with no intrinsic size, such as a plain colour, is stretched to fill.
        if (dw <= 0 || dh <= 0) {
            drawable.setBounds(0, 0, width, height);
        } else {
            // The larger ratio makes the image cover both sides; centring with negative offsets
            // crops the overflow: a 100x50 image in 80x80 gives scale 1.6, size 160x80, left -40,
            // top 0.
            float scale = Math.max((float) width / dw, (float) height / dh);
            int sw = (int) (dw * scale);
            int sh = (int) (dh * scale);
            int left = (width - sw) / 2;
            int top = (height - sh) / 2;
            drawable.setBounds(left, top, left + sw, top + sh);
        }
        drawable.draw(canvas);
        return result;
    }
}
