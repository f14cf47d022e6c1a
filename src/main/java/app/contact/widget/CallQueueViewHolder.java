package app.contact.widget;

import android.widget.CheckedTextView;
import android.widget.TextView;

/**
 * Views of one call-queue row (CallQueueAdapter) and the position it shows.
 */
public class CallQueueViewHolder {
    public CheckedTextView name;
    public TextView status;
    public int position;
}
