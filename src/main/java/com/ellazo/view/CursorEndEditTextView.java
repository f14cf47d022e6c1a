/*
 * An AppCompat edit field whose setTextCursorEnd overloads set text, either directly or from a
 * string resource, and then put the cursor after the last character so that typing continues at
 * the end.
 */
package com.ellazo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CursorEndEditTextView extends AppCompatEditText
{

    public CursorEndEditTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public final void setTextCursorEnd(CharSequence text)
    {
        this.setText(text);
        if (!TextUtils.isEmpty(text))
        {
            // The length is read from the field's own text after setText, not from the argument;
            // empty input leaves the selection untouched.
            this.setSelection(this.getText().toString().length());
        }
    }

    public final void setTextCursorEnd(int resid)
    {
        String str = getContext().getResources().getString(resid);
        this.setText(str);
        if (!TextUtils.isEmpty(str))
        {
            this.setSelection(this.getText().toString().length());
        }
    }
}
