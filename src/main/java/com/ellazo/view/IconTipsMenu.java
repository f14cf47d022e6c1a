/*
 * Builds a toolbar action view in code: an icon centred in a FrameLayout and a red text badge
 * pinned to its top right corner. The badge starts invisible and setNumTips only changes its text,
 * so callers show it with setTipsVisable separately.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ng.stn.app.enterprise.R;

/**
 * Toolbar action view: an icon with a small count badge in its top right corner.
 */
public class IconTipsMenu extends FrameLayout {
    final TextView tipsView;

    public IconTipsMenu(Context context) {
        this(context, null);
    }

    public IconTipsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.online);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        tipsView = new TextView(context);
        tipsView.setTextColor(Color.WHITE);
        tipsView.setBackgroundColor(Color.RED);
        tipsView.setTextSize(10);
        // INVISIBLE, unlike GONE, keeps the hidden badge in layout.
        tipsView.setVisibility(INVISIBLE);
        addView(tipsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void setTipsVisable(int visibility) {
        tipsView.setVisibility(visibility);
    }

    public void setNumTips(int num) {
        tipsView.setText(String.valueOf(num));
    }
}
