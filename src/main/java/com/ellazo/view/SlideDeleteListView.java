package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List of the editable rows of a contact form (numbers, SIP addresses). Given a full-height adapter it
 * measures to all its rows, so it can sit in a scrolling form.
 */
public class SlideDeleteListView extends ListView {

    public interface SlideDeleteListener {
        void onDeleteClick(View view);
    }

    private boolean fullHeight;

    public SlideDeleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter, boolean fullHeight) {
        this.fullHeight = fullHeight;
        setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
