/*
 * Builds one row of slide-out menu buttons from the adapter's item list and passes button taps on
 * to a listener. The constructor adds one vertical, centered child container per item and gives it
 * the item's index as its view id, so onClick can report which item was tapped through v.getId().
 * A tap is passed on only when a listener is set and the gate given to setLayout reports that it
 * is open. The position field is stored for callers and is not read here.
 */
package com.ellazo.view;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.widget.SlideMenuAdapter;
import app.contact.widget.SlideMenuItemData;
import app.contact.widget.SlideMenuGate;

public class SlideMenuItemView extends LinearLayout implements View.OnClickListener {

    private OnSlideItemClickListener onSlideItemClickListener;
    private SlideMenuAdapter menu;
    private SlideMenuListView listView;
    private int position;
    private SlideMenuGate layout;

    public SlideMenuItemView(SlideMenuAdapter menu, SlideMenuListView listView) {
        super(menu.getContext());
        this.listView = listView;
        this.menu = menu;
        int id = 0;
        for (SlideMenuItemData item : menu.getMenuItems()) {
            addMenuItem(item, id);
            ++id;
        }
    }

    /**
     * Each child takes the item's own width and the row's full height. The icon sits above the
     * label because the container is vertical. Either part is left out when the icon is null or
     * the title is empty, which leaves only a clickable background.
     */
    private void addMenuItem(SlideMenuItemData item, int id) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item.getWidth(),
            ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout parent = new LinearLayout(getContext());
        // The id is the item's index in getMenuItems, so the third item gets id 2, and onClick
        // hands that value to the listener as num.
        parent.setId(id);
        parent.setGravity(Gravity.CENTER);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setLayoutParams(params);
        parent.setBackgroundDrawable(item.getBackground());
        parent.setOnClickListener(this);
        addView(parent);

        if (item.getIcon() != null) {
            parent.addView(createIcon(item));
        }

        if (!TextUtils.isEmpty(item.getTitle())) {
            parent.addView(createLabel(item));
        }
    }

    private ImageView createIcon(SlideMenuItemData item) {
        ImageView iv = new ImageView(getContext());
        iv.setImageDrawable(item.getIcon());
        return iv;
    }

    private TextView createLabel(SlideMenuItemData item) {
        TextView tv = new TextView(getContext());
        tv.setText(item.getTitle());
        tv.setGravity(Gravity.CENTER);
        // A single line with marquee ellipsizing keeps a long title to one row inside the item's
        // fixed width.
        tv.setSingleLine(true);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setTextSize(item.getTitleSize());
        tv.setTextColor(item.getTitleColor());
        return tv;
    }

    public OnSlideItemClickListener getOnSlideItemClickListener() {
        return onSlideItemClickListener;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while the gate is closed. A listener is checked first, but once one is
        // set, setLayout must have been called before any tap arrives, because layout is read
        // here.
        if ((onSlideItemClickListener == null) || (!layout.isOpen())) {
            return;
        }
        onSlideItemClickListener.onItemClick(this, menu, v.getId());
    }

    public void setLayout(SlideMenuGate layout) {
        this.layout = layout;
    }

    public void setOnSlideItemClickListener(OnSlideItemClickListener onSlideItemClickListener) {
        this.onSlideItemClickListener = onSlideItemClickListener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Receives the row view, its adapter and the index of the tapped item.
     */
    public static interface OnSlideItemClickListener {
        public abstract void onItemClick(SlideMenuItemView view, SlideMenuAdapter menu,
                                         int num);
    }

}
