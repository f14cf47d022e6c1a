/*
 * Autocomplete text field that draws a fixed prefix inside its left padding, outside the editable
 * text. setPreSuffix measures the prefix and widens the left padding by that width, and onDraw
 * paints the prefix in that space on the text baseline. The prefix is never part of the text
 * itself: getTextWithPreSuffix adds it in front and setTextRemovePreSuffix strips it. By default
 * the drop-down filters even on empty input.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class DropDownListTextView extends AppCompatAutoCompleteTextView {

    /**
     * Left padding that leaves room for the prefix
     */
    private int textLeftInset;
    /**
     * Width of the prefix currently included in the left padding
     */
    private int preSuffixWidth;
    boolean alwaysFilter = true;
    String preSuffix = "";
    /**
     * Initial value that onDraw treats as no custom color; the paint color is only changed once
     * setPreSuffixColor stores a different value.
     */
    int preSuffixColor = -421837491;

    public DropDownListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * 设置phoneNumer前面的前缀
     *
     * @param preSuffix 前缀
     * @param hasSpace  是否在前缀后加空格
     */
    public void setPreSuffix(CharSequence preSuffix, boolean hasSpace) {
        this.preSuffix = preSuffix == null ? "" : preSuffix.toString();
        // Subtracting the previous prefix width recovers the base padding, so repeated calls don't
        // stack. Example: padding 20 plus a prefix measuring 30 gives 50; switching to one
        // measuring 48 gives 50 - 30 + 48 = 68.
        textLeftInset = getPaddingLeft() - preSuffixWidth;

        //在前缀后插入一个空格
        String preText = this.preSuffix;
        if (!TextUtils.isEmpty(preText) && hasSpace) {
            preText += " ";
        }

        // The width includes the optional space, but onDraw draws only the prefix, so the space
        // becomes a gap before the text.
        preSuffixWidth = (int) getPaint().measureText(preText);
        textLeftInset += preSuffixWidth;

        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        //利用左padding距离显示前缀
        setPadding(textLeftInset, paddingTop, getPaddingRight(), paddingBottom);
        invalidate();
    }

    @Override
    public boolean enoughToFilter() {
        // When alwaysFilter is true, filtering runs whatever the typed length, so the list can
        // show for empty input.
        return alwaysFilter ? alwaysFilter : super.enoughToFilter();
    }

    public String getTextWithPreSuffix() {
        String text = "";
        if (super.getText() != null) {
            text = super.getText().toString();
        }
        //添加前缀
        if (!TextUtils.isEmpty(preSuffix)) {
            text = preSuffix + text;
        }
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint textPaint = getPaint();
        if (!TextUtils.isEmpty(preSuffix)) {
            if (preSuffixColor != -421837491) {
                textPaint.setColor(preSuffixColor);
            }
            // x is scrollX plus the base padding, so the prefix stays at the left edge while the
            // text scrolls horizontally.
            canvas.drawText(preSuffix, getScrollX() + textLeftInset - preSuffixWidth, getBaseline(), textPaint);
        }
    }

    /**
     * 设置是否总是显示filterDropdownlist
     */
    public void setAlwaysFilter(boolean alwaysFilter) {
        this.alwaysFilter = alwaysFilter;
    }

    /**
     * 设置前缀的文字颜色
     */
    public void setPreSuffixColor(int colorId) {
        // Takes a color resource id and stores the resolved color value.
        preSuffixColor = this.getResources().getColor(colorId);

    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }

    public void setTextRemovePreSuffix(CharSequence text) {
        //去除text的前缀
        if (!TextUtils.isEmpty(preSuffix) && !TextUtils.isEmpty(text)) {
            String textStr = text.toString();
            // Only an exact leading match of the prefix, without any space, is removed.
            if (textStr.startsWith(preSuffix)) {
                text = textStr.substring(preSuffix.length());
            }
        }
        super.setText(text);
    }

    @Override
    public void setText(CharSequence text, boolean filter) {
        super.setText(text, filter);
    }
}
