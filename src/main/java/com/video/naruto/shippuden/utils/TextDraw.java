/*
 * A Drawable that fills its bounds with an anti-aliased rounded rectangle in one colour and draws
 * white text centred on it. Instances come only from the nested Builder. The builder's width and
 * height become the intrinsic size, which is -1 (none) when not set. Text, colour and corner
 * radius are passed to buildRoundRect. Alpha and colour filter affect the background paint only.
 */
package com.video.naruto.shippuden.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * A rounded rectangle in one colour with a text centred on it, used as an image placeholder.
 */
public class TextDraw extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int width;
    private final int height;
    private final int radius;

    private TextDraw(Builder builder, String text, int color, int radius) {
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        this.radius = radius;
        paint.setColor(color);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRoundRect(new RectF(bounds), radius, radius, paint);
        // The text size is half the bounds' height, so the text scales with whatever size the
        // drawable is given.
        textPaint.setTextSize(bounds.height() / 2f);
        // ascent is negative, so (descent + ascent) / 2 is the offset from the baseline to the
        // middle of the glyphs. For example, ascent -30 and descent 8 put the baseline 11 px below
        // the centre.
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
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
        // Reported as translucent because the rounded corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int width = -1;
        private int height = -1;

        /**
         * beginConfig and endConfig return the builder unchanged and only mark the chain.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDraw buildRoundRect(String text, int color, int radius) {
            return new TextDraw(this, text, color, radius);
        }
    }
}
