package app.contact.widget;

import android.widget.CheckBox;
import android.widget.TextView;

/** Row views of one number in the number picker. */
public class PhoneViewHolder {
    public TextView title;
    public CheckBox checkBox;
}
