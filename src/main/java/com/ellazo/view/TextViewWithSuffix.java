package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** A text field that shows a fixed suffix after the text it is given. */
public class TextViewWithSuffix extends EditText {
    private String suffix = "";
    private boolean showSuffix;

    public TextViewWithSuffix(Context context) {
        super(context);
    }

    public TextViewWithSuffix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuffix(String suffix, boolean show) {
        this.suffix = suffix == null ? "" : suffix;
        this.showSuffix = show;
    }

    /** Sets text without any suffix it already carries, then adds the suffix when shown. */
    public void setTextRemovePreSuffix(String text) {
        if (text == null) {
            text = "";
        }
        if (!suffix.isEmpty() && text.endsWith(suffix)) {
            text = text.substring(0, text.length() - suffix.length());
        }
        setText(showSuffix ? text + suffix : text);
    }
}
