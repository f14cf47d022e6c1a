/*
 * Edit text that takes over paste: it converts the clipboard text with EmojiParser into a
 * spannable tied to this view and inserts it at the selection. Any other menu action, or a paste
 * that throws, goes to the default handling.
 */
package com.ellazo.view;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import emoji.EmojiParser;

/** 支持表情符号的编辑框 */
public class EmotionEditText extends AppCompatEditText {

    public EmotionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                String clip = clipboard.getText().toString();
                Editable editable = getEditableText();
                SpannableString charSequence = EmojiParser.getInstance().convertToSpannable(clip, EmotionEditText.this);
                // Selection ends can come in either order, so min and max put them in order; a
                // bare cursor gives start == end, so the text is inserted there.
                int start = Math.min(getSelectionStart(), getSelectionEnd());
                int end = Math.max(getSelectionStart(), getSelectionEnd());
                // A negative start, or one at the end of the text, appends instead of replacing.
                if (start < 0 || start >= editable.length()) {
                    editable.append(charSequence);
                } else {
                    editable.replace(start, end, charSequence);
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return super.onTextContextMenuItem(id);
    }

}
