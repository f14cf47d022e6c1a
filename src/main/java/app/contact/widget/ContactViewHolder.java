package app.contact.widget;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/** Row views of a contact in the grouped contact lists. */
public class ContactViewHolder {
    public CheckBox checkBox;
    public TextView displayName;
    public TextView avatarText;
    public ImageView avatarImage;
    public View contactType;
}
