/*
 * Holds the views of one call history row, looked up once so the adapter can fill them again each
 * time the row is reused.
 */
package app.contact.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ellazo.view.RoundedImageView;

/** Row views of a call history entry (CallHistoryAdapter). */
public class CallHistoryItemHolder {
    public TextView callName;
    public TextView callNumber;
    public TextView startTime;
    public TextView avatarText;
    public RoundedImageView avatarImage;
    public View moreButton;
    public View root;
    public CheckBox checkBox;
}
