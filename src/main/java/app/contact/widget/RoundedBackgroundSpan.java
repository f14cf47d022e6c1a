/*
 * Draws a text range on a coloured rounded rectangle that is as tall as the font's ascent to
 * descent. getSize returns the text width plus one radius of padding on each side and stores it in
 * width for draw to use.
 */
package app.contact.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan{

    private int color;
    /**
     * Set only by getSize, so draw uses the width from the most recent measurement.
     */
    private int width;
    private int radius;

    public RoundedBackgroundSpan(int color, int radius){
        this.color = color;
        this.radius = radius;
    }

    @Override
    public void draw (Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int tempColor = paint.getColor();
        paint.setColor(this.color);
        paint.setAntiAlias(true);

        // The rectangle runs from the ascent to the descent around the baseline y, not from top to
        // bottom of the line.
        RectF rect = new RectF(x, y + paint.ascent(), x + width, y + paint.descent());
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setColor(tempColor);
        // The original paint colour is restored before the text is drawn, and the text is shifted
        // right by one radius to sit inside the padding.
        canvas.drawText(text, start, end, x + this.radius, y, paint);
    }

    @Override
    public int getSize (Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // For example, radius 8 and text measuring 40 pixels give a width of 56.
        width = (int) (radius*2 + paint.measureText(text, start, end));
        return width;
    }
}
