/*
 * A square-padded image button for a sticker grid whose measured width is always a quarter of the
 * screen width in pixels, while its height follows the parent's height spec. The constructor
 * taking a source string also has Glide load that image into the button.
 */
package com.ellazo.view.emotion.item;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.bumptech.glide.Glide;

import ng.stn.app.enterprise.R;

public class StickerItem extends androidx.appcompat.widget.AppCompatImageButton {
	/**
	 * Zero until initView runs; with zero, onMeasure falls back to normal measuring.
	 */
	private int stickerWidth = 0;
	public StickerItem(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		this.setScaleType(ScaleType.CENTER_INSIDE);
		setBackgroundResource(R.drawable.sticker_style);
		this.setPadding(5, 5, 5, 5);
        // Integer division, for example 1080 / 4 = 270 pixels; a screen narrower than 4 pixels
        // would give 0.
        stickerWidth = context.getResources().getDisplayMetrics().widthPixels / 4;
	}
	
	public StickerItem(Context context, String source) {
		this(context);
		Glide.with(context).load(source).into(this);
	}
	public StickerItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickerItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(stickerWidth != 0) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(stickerWidth, MeasureSpec.EXACTLY);
			// Height is the parent's size for an exact or at-most spec, otherwise the suggested
			// minimum height.
			int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			this.setMeasuredDimension(stickerWidth, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}


	
}
