package app.contact.widget;

import android.widget.ImageView;
import android.widget.TextView;

/** Row views of one number of a contact, with its call and message buttons. */
public class PhoneNumberViewHolder {
    public ImageView audioCall;
    public ImageView videoCall;
    public ImageView sendMessage;
    public TextView number;
    public TextView type;
}
