/*
 * List view that sizes itself to show every row. setAdapter and setAdapterFixedHeight set the
 * layout height from the rows' measured heights, and onMeasure passes a very large AT_MOST height
 * so the list measures all its content.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ExpandListView extends ListView {

	public ExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setAdapterFixedHeight(ListAdapter adapter, boolean fixed) {
		super.setAdapter(adapter);
	    adjustHeightToChildren(adapter, fixed);
	}

	public void adjustHeightToChildren(ListAdapter adapter, boolean fixed) {
		if (adapter == null) {
            return;
        }

        int totalHeight = 0;
		// Fixed mode measures only the first row and treats every row as that height: 5 rows of 48
		// px give 240.
		if (fixed) {
			int adapterCount = adapter.getCount();
			if (adapterCount > 0) {
	            View listItem = adapter.getView(0, null, this);
	            listItem.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
	            final int itemHeight = listItem.getMeasuredHeight(); 
	            totalHeight = (totalHeight + itemHeight) * adapterCount;
			}
		} else {
            // Otherwise each row is built from the adapter and measured, so the cost grows with
            // the row count.
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, this);
                listItem.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
		}
        ViewGroup.LayoutParams params = getLayoutParams();
        // Adds one divider between each pair of rows; with a 1 px divider the 5 rows above come to
        // 244. An empty adapter gets height 0.
        params.height = totalHeight + (getDividerHeight() * Math.max(0, adapter.getCount() - 1));

        setLayoutParams(params);
	}
	
	@Override
	public void focusableViewAvailable(View v) {
		super.focusableViewAvailable(v);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting by 2 keeps the size out of MeasureSpec's mode bits.
        super.onMeasure(widthMeasureSpec,
        		MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                        MeasureSpec.AT_MOST));
    }
    
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        adjustHeightToChildren(adapter, false);
    }

}
