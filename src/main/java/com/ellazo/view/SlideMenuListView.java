/*
 * Lets each list row slide left to uncover a strip of menu buttons. setAdapter wraps the caller's
 * adapter in a RowAdapter, which places each returned view in a SlideRow whose SlideMenuItemView
 * is filled by the SlideMenuCreator. Touch handling records the row under ACTION_DOWN, takes the
 * gesture once the finger moves sideways more than vertically, moves that row's content with the
 * finger and on release snaps it open or shut. openRow is the one row left open; a touch outside
 * its menu closes it and consumes the rest of that gesture.
 */
package com.ellazo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.contact.widget.SlideMenuAdapter;
import app.contact.widget.SlideMenuGate;
import slidemenu.SlideMenuCreator;

/**
 * A list whose rows slide left to show a row of menu buttons (built by the SlideMenuCreator). A row opens
 * when dragged past half its menu width; a touch outside the open menu closes it.
 */
public class SlideMenuListView extends ListView {

    public interface OnSlideMenuItemClickListener {
        /** Returns true to keep the menu open. */
        boolean onSlideMenuItemClick(int position, SlideMenuAdapter menu, int index);
    }

    private SlideMenuCreator menuCreator;
    private OnSlideMenuItemClickListener menuItemClickListener;
    private final int touchSlop;
    private float downX, downY;
    /**
     * touchRow is the row under the last ACTION_DOWN, null if that touch missed a SlideRow;
     * openRow is null while no row is open.
     */
    private SlideRow touchRow, openRow;
    /**
     * swallow makes every later event of a gesture that closed a row do nothing.
     */
    private boolean dragging, swallow;

    public SlideMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SlideMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnSlideMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            dragging = false;
            swallow = false;
            int position = pointToPosition((int) x, (int) y);
            // pointToPosition gives an adapter position, so the first visible position is
            // subtracted to find the child.
            View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            touchRow = child instanceof SlideRow ? (SlideRow) child : null;
            // The open row stays open only when this touch lands on it within the right-hand strip
            // as wide as its menu; any other touch closes it and is intercepted, so no row gets
            // the tap.
            if (openRow != null && !(touchRow == openRow && x >= openRow.getWidth() - openRow.menu.getWidth())) {
                openRow.setOffset(0);
                openRow = null;
                swallow = true;
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalDrag(x, y)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Needs a row under the touch, a menu creator, and a sideways move past touch slop and larger
     * than the vertical one: with slop 8, dx 20 and dy 5 qualifies, dx 20 and dy 25 does not.
     */
    private boolean isHorizontalDrag(float x, float y) {
        return touchRow != null && menuCreator != null && Math.abs(x - downX) > touchSlop
                && Math.abs(x - downX) > Math.abs(y - downY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swallow) {
            return true;
        }
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isHorizontalDrag(x, ev.getY())) {
                    dragging = true;
                    // A cancel copy ends ListView's own press or scroll handling once the row
                    // starts to follow the finger.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // The drag starts from the row's resting place: with a 200 pixel menu, an open
                    // row dragged 50 right goes to -150, a shut row dragged 50 left to -50.
                    touchRow.setOffset((touchRow == openRow ? -touchRow.menu.getWidth() : 0) + x - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Released past half the menu width the row opens: with a 200 pixel menu, -120
                    // snaps to -200, -80 back to 0.
                    boolean open = touchRow.content.getTranslationX() < -touchRow.menu.getWidth() / 2f;
                    touchRow.setOffset(open ? -touchRow.menu.getWidth() : 0);
                    openRow = open ? touchRow : null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** A list row: the adapter's view over its menu, slid left by the drag. */
    class SlideRow extends FrameLayout implements SlideMenuGate, SlideMenuItemView.OnSlideItemClickListener {
        View content;
        final SlideMenuItemView menu;

        SlideRow(SlideMenuAdapter items) {
            super(SlideMenuListView.this.getContext());
            menu = new SlideMenuItemView(items, SlideMenuListView.this);
            menu.setLayout(this);
            menu.setOnSlideItemClickListener(this);
            menu.setVisibility(INVISIBLE);
            // The menu is added first at the end edge, so content added later draws over it until
            // slid away.
            addView(menu, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.END));
        }

        /**
         * A new view replaces the old one; either way the row is reset to shut, since a reused row
         * may have been open.
         */
        void setContent(View view) {
            if (content != view) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            setOffset(0);
        }

        void setOffset(float offset) {
            // Keeps the offset between minus the menu width and 0; the menu shows only while the
            // content is moved.
            offset = Math.max(-menu.getWidth(), Math.min(0, offset));
            content.setTranslationX(offset);
            menu.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }

        @Override
        public boolean isOpen() {
            // A menu of width 0, not yet laid out, never counts as open.
            return menu.getWidth() > 0 && content.getTranslationX() <= -menu.getWidth();
        }

        @Override
        public void onItemClick(SlideMenuItemView view, SlideMenuAdapter items, int index) {
            // The row shuts after a button click unless the listener returns true; with no
            // listener it always shuts.
            if (menuItemClickListener == null
                    || !menuItemClickListener.onSlideMenuItemClick(view.getPosition(), items, index)) {
                setOffset(0);
                if (openRow == this) {
                    openRow = null;
                }
            }
        }
    }

    /** Wraps each view of the caller's adapter in a SlideRow; the caller's adapter sees this list as parent. */
    class RowAdapter extends BaseAdapter {
        final ListAdapter adapter;

        private final DataSetObserver observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            };
        /**
         * Counts this adapter's observers, so the observer on the caller's adapter is added with
         * the first and removed with the last.
         */
        private int observers;

        RowAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver o) {
            super.registerDataSetObserver(o);
            if (observers++ == 0) {
                adapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver o) {
            super.unregisterDataSetObserver(o);
            if (--observers == 0) {
                adapter.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SlideRow row;
            if (convertView instanceof SlideRow) {
                row = (SlideRow) convertView;
            } else {
                // A new row gets its own menu items, filled once by the menu creator; reused rows
                // keep theirs.
                SlideMenuAdapter items = new SlideMenuAdapter(getContext());
                if (menuCreator != null) {
                    menuCreator.create(items);
                }
                row = new SlideRow(items);
            }
            // A reused row now shows another position, so it stops counting as the open row.
            if (row == openRow) {
                openRow = null;
            }
            // The row's current content goes back as the convert view so the caller's adapter can
            // reuse it.
            row.setContent(adapter.getView(position, row.content, SlideMenuListView.this));
            row.menu.setPosition(position);
            return row;
        }
    }
}
