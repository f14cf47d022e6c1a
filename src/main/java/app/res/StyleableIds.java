package app.res;

import ng.stn.app.enterprise.R;

/**
 * The attribute arrays of the app's custom views, read by index: focusImageViewAttrs 0 failed,
 * 1 focusing, 2 success; phoneItemViewAttrs 0 the action icon.
 */
public class StyleableIds {
    public static final int[] focusImageViewAttrs = R.styleable.FocusImageView;
    public static final int[] phoneItemViewAttrs = R.styleable.PhoneItemView;
}
