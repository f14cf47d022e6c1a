/*
 * Draws a placeholder avatar: a string centred over one fill colour covering either the whole
 * bounds or the oval inscribed in them. Builder gathers text colour, typeface, boldness, font
 * size, intrinsic size and the round flag, and build copies them into a new drawable with the text
 * and fill colour.
 */
package com.ellazo.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A letter (or badge) drawable: text centred on a filled rectangle or circle. Built with
 * builder().beginConfig()...endConfig().build(text, color), or .round() before build for a circle.
 */
public class AvatarPlaceholder extends Drawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final boolean round;
    private final int width, height, fontSize;

    private AvatarPlaceholder(Builder b, String text, int color) {
        // A null text is kept as the empty string, so draw always has a string for drawText.
        this.text = text == null ? "" : text;
        this.round = b.round;
        this.width = b.width;
        this.height = b.height;
        this.fontSize = b.fontSize;
        fillPaint.setColor(color);
        textPaint.setColor(b.textColor);
        textPaint.setTypeface(b.font);
        textPaint.setFakeBoldText(b.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * A fontSize of -1 means sizing the text from the bounds at draw time; width and height of
         * -1 are returned as the intrinsic size, which Drawable callers read as having none.
         */
        int textColor = 0xFFFFFFFF, fontSize = -1, width = -1, height = -1;
        Typeface font = Typeface.DEFAULT;
        boolean bold, round;

        /**
         * beginConfig and endConfig change nothing; they only let a chain read as a configuration
         * block.
         */
        public Builder beginConfig() { return this; }
        public Builder endConfig() { return this; }
        public Builder textColor(int color) { textColor = color; return this; }
        public Builder useFont(Typeface typeface) { font = typeface; return this; }
        public Builder fontSize(int size) { fontSize = size; return this; }
        public Builder width(int w) { width = w; return this; }
        public Builder height(int h) { height = h; return this; }
        public Builder bold() { bold = true; return this; }
        public Builder round() { round = true; return this; }

        public AvatarPlaceholder build(String text, int color) {
            return new AvatarPlaceholder(this, text, color);
        }
    }

    @Override
    public int getIntrinsicWidth() { return width; }

    @Override
    public int getIntrinsicHeight() { return height; }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        if (round) {
            canvas.drawOval(new RectF(r), fillPaint);
        } else {
            canvas.drawRect(r, fillPaint);
        }
        // Without a fixed size the text is half the shorter side of the bounds, e.g. 96 by 80
        // bounds give size 40.
        textPaint.setTextSize(fontSize < 0 ? Math.min(r.width(), r.height()) / 2f : fontSize);
        // ascent is negative, so this lowers the baseline to centre the glyphs: ascent -30 and
        // descent 8 put it 11 pixels below centreY.
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    /**
     * Alpha goes to both paints so the shape and its text fade together; setColorFilter does the
     * same.
     */
    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
        fillPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
