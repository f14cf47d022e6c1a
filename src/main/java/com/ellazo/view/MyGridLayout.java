package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * The dial pad's key grid: its first 12 children are the keys 1-9, *, 0, #, laid out in columns.
 */
public class MyGridLayout extends GridLayout {

    public MyGridLayout(Context context) {
        super(context);
    }

    public MyGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
