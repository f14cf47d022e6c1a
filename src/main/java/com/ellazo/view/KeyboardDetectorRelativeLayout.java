/*
 * Relative layout that infers soft keyboard changes from height changes between measure passes and
 * reports them to a SoftKeyboardListener.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class KeyboardDetectorRelativeLayout extends RelativeLayout {

	public interface SoftKeyboardListener {
		void onKeyboardShown(int keyboardHeight);
		void onKeyboardHidden();
		void onKeyboardMeasured();
	}

	private SoftKeyboardListener softKeyboardListener;

	public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Compares the current height with the height offered before measuring. Example: 1800 now
		// and 1100 offered give diff 700 and onKeyboardShown(700); changes within 100 px report
		// nothing. On the first pass getHeight() is 0, so any offered height above 100 reports
		// onKeyboardHidden.
		int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
		int actualHeight = getHeight();
		int diff = actualHeight - proposedheight;
		int margin = 100;
		if (diff > margin) {
			if (softKeyboardListener != null) {
				softKeyboardListener.onKeyboardShown(diff);
			}
		} else if (diff < -margin) {
			if (softKeyboardListener != null) {
				softKeyboardListener.onKeyboardHidden();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Called after every measure pass, whether or not a change was reported.
		if (softKeyboardListener != null) {
			softKeyboardListener.onKeyboardMeasured();
		}
	}

	public void setOnSoftKeyboardListener(SoftKeyboardListener listener) {
		this.softKeyboardListener = listener;
	}
}
