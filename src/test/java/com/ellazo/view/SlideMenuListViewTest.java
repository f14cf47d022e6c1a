/*
 * Checks the swipe menu of a list view inside a Robolectric activity. setUp lays out a 480×800
 * list of two rows, each with three 100-px-wide menu buttons, and records every menu click in
 * clicks as a row and index pair. The tests move rows with synthetic drags and read each row's
 * open state.
 */
package com.ellazo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.contact.widget.SlideMenuAdapter;
import app.contact.widget.SlideMenuItemData;

/** The swipe menu of the conversations list: a row slides open, its buttons report row and index. */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuListViewTest {
    SlideMenuListView list;
    /**
     * Each entry is {position, index} for one menu click, so the tests can tell which row and
     * which button fired.
     */
    final List<int[]> clicks = new ArrayList<int[]>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new SlideMenuListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        list.setMenuCreator(menu -> {
            for (String title : new String[]{"video", "audio", "delete"}) {
                menu.addItem(new SlideMenuItemData.SlideMenuItemBuilder(activity).setWidth(100).setTitle(title).build());
            }
        });
        // clicks.add always returns true, so the whole expression is false: the add still runs,
        // because && stops only on a false left side, and the listener returns false for every
        // click.
        list.setOnMenuItemClickListener((position, menu, index) -> clicks.add(new int[]{position, index}) && false);
        activity.setContentView(list, new ViewGroup.LayoutParams(480, 800));
        // Measuring and laying out by hand at the same 480×800 size gives the rows real bounds at
        // once, so row(i), getTop and getHeight work without waiting for a layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Sends down, a move halfway, a move to toX and up, all at one y and 50 ms apart, straight to
     * the list. For example, drag(460, 100, y) travels 360 px left, more than the 300 px the three
     * buttons need, while drag(460, 420, y) travels only 40.
     */
    void drag(float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }

    SlideMenuListView.SlideRow row(int i) {
        // The list's children are the rows on screen, so i counts from the top; the cast holds
        // only while the list wraps each adapter row in a SlideRow.
        return (SlideMenuListView.SlideRow) list.getChildAt(i);
    }

    @Test
    public void swipeOpensTheRowAndItsButtonsReportRowAndIndex() {
        SlideMenuListView.SlideRow second = row(1);
        second.menu.getChildAt(2).performClick();
        assertTrue("a closed menu does not act", clicks.isEmpty());

        // Uses the vertical centre of the second row so that every event of the drag lands on that
        // row and not on its neighbour.
        float y = second.getTop() + second.getHeight() / 2f;
        drag(460, 100, y);
        assertTrue(second.isOpen());
        assertFalse(row(0).isOpen());

        second.menu.getChildAt(2).performClick();
        assertEquals(1, clicks.size());
        assertEquals(1, clicks.get(0)[0]);
        assertEquals(2, clicks.get(0)[1]);
        assertFalse("the menu closes after its action", second.isOpen());
    }

    @Test
    public void shortDragSnapsBack() {
        SlideMenuListView.SlideRow first = row(0);
        // A 40 px pull uncovers well under one 100 px button, and the row is expected to fall back
        // closed.
        drag(460, 420, first.getTop() + first.getHeight() / 2f);
        assertFalse(first.isOpen());
    }
}
