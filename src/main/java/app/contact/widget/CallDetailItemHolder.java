package app.contact.widget;

import android.widget.ImageView;
import android.widget.TextView;

/** Row views of one call under a day header (CallDetailAdapter). */
public class CallDetailItemHolder {
    public TextView startTime;
    public TextView connectTime;
    public TextView inOutText;
    public ImageView typeIcon;
    public ImageView recordIcon;
}
