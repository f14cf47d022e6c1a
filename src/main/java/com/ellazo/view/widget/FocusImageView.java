/*
 * Draws a focus marker centred on a touched point inside a RelativeLayout. It shows a focusing
 * image with an animation, then a success or failure image, and hides itself later. A single
 * Handler holds the pending hide, and each show call cancels it first, so only the most recent
 * delay applies: 3.5 s after showAt, or 1 s after a result.
 */
package com.ellazo.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.res.StyleableIds;

import ng.stn.app.enterprise.R;

public class FocusImageView extends ImageView {

private Animation focusAnimation;
	
	private Handler handler;
	
	/**
	 * Holds -1 when the layout does not set the attribute; the setters replace these values.
	 */
	private int focusImg = -1;
	private int focusSucceedImg = -1;
	private int focusFailedImg = -1;
	public FocusImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.focusImageViewAttrs);
        focusImg = a.getResourceId(R.styleable.FocusImageView_focus_focusing_id, -1);
        focusSucceedImg = a.getResourceId(R.styleable.FocusImageView_focus_success_id, -1);
        focusFailedImg = a.getResourceId(R.styleable.FocusImageView_focus_fail_id, -1);
        a.recycle();
        focusAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.focusview_show);
		// A Handler built with no arguments uses the constructing thread's Looper, so the hides
		// run on that thread.
		handler = new Handler();
	}

	public void showFailed() {
		setImageResource(focusFailedImg);
		// Also cancels the 3.5 s hide from showAt, so the failure image is hidden after 1 s.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				setVisibility(View.GONE);
			}
		}, 1000);
	}

	public void showSucceeded() {
		setImageResource(focusSucceedImg);
		// Same as showFailed: replaces any pending hide with a 1 s hide.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.GONE);
			}
		}, 1000);
	}

	public void showAt(final Point point) {
		// The cast fails unless the parent supplies RelativeLayout params. The margins use the
		// current size, so a 80×80 view at (300, 500) gets left 260 and top 460, while a view not
		// yet laid out has its corner at the point.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		params.topMargin = point.y - getHeight() / 2;
		params.leftMargin = point.x - getWidth() / 2;
		this.setLayoutParams(params);
		this.setVisibility(View.VISIBLE);
		this.setImageResource(focusImg);
		this.startAnimation(focusAnimation);
		// Earlier pending hides are cleared here, so only the hide from this call fires.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.GONE);
			}
		}, 3500);
	}
	/**
	 * Takes effect on the next showAt; an image already showing is not changed.
	 */
	public void setFocusImg(int focusImg) {
		this.focusImg = focusImg;
	}


	public void setFocusSucceedImg(int focusSucceedImg) {
		this.focusSucceedImg = focusSucceedImg;
	}


}
