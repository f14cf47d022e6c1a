/*
 * Expandable list that sets its own layout height from the measured heights of its group and child
 * views before the adapter is installed. setExpandableAdapter measures first, then hands the
 * adapter and the expand flag to setAdapterWithAutoExpand. onMeasure passes a very large AT_MOST
 * height so the list measures all its content.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

public class MeasureExpandListView extends AllExpandListView {
    public MeasureExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void measureExpandableHeight(ExpandableListAdapter adapter, boolean fixed) {
        if (adapter == null) return;
        int groupCount = adapter.getGroupCount();
        int childCount = 0;
        int totalHeight = 0;
        // Fixed mode measures group 0 once and the first child of the first group that has
        // children, then uses those heights for all groups and children. Example: 3 groups of 50
        // px with 2, 0 and 4 children of 40 px give 150 + 240 = 390.
        if (fixed) {
            if (groupCount > 0) {
                int groupHeight = 0;
                int childHeight = 0;
                int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
                View groupView = adapter.getGroupView(0, false, null, this);
                groupView.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                groupHeight += groupView.getMeasuredHeight();
                for (int i = 0; i < groupCount; i++) {
                    int itemChildCount = adapter.getChildrenCount(i);
                    childCount += itemChildCount;
                    // childHeight stays 0 until one child is measured, so only one child view is
                    // built.
                    if (itemChildCount > 0 && childHeight == 0) {
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
                        View childView = adapter.getChildView(i, 0, false, null, this);
                        childView.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                        childHeight += childView.getMeasuredHeight();
                    }
                }
                totalHeight = groupHeight * groupCount + childCount * childHeight;
            }
        } else {
            // Otherwise every group view and every child view is built and measured, so the height
            // covers all children, as if every group were expanded.
            int groupHeight = 0;
            for (int i = 0; i < groupCount; i++) {
                int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
                View groupView = adapter.getGroupView(i, false, null, this);
                groupView.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                groupHeight += groupView.getMeasuredHeight();
            }

            int childHeight = 0;
            for (int i = 0; i < groupCount; i++) {
                int itemChildCount = adapter.getChildrenCount(i);
                childCount += itemChildCount;
                for (int j = 0; j < itemChildCount; j++) {
                    int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
                    View childView = adapter.getChildView(i, j, false, null, this);
                    childView.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
                    childHeight += childView.getMeasuredHeight();
                }
            }

            totalHeight = groupHeight + childHeight;
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        // Divider space is counted from the child total alone: 6 children and a 2 px divider add
        // 10 px, and with no children Math.abs yields one divider.
        params.height = totalHeight + (getDividerHeight() * Math.abs(childCount - 1));

        setLayoutParams(params);
    }

    public void setExpandableAdapter(ExpandableListAdapter adapter, boolean fixed, boolean expand) {
        measureExpandableHeight(adapter, fixed);
        setAdapterWithAutoExpand(adapter, expand);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST));
    }
}
