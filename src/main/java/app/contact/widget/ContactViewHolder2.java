package app.contact.widget;

import android.widget.CheckBox;
import android.widget.TextView;

import com.ellazo.view.RoundedImageView;

/** Row views of a friend (name, avatar, presence) in the friend lists. */
public class ContactViewHolder2 {
    public CheckBox checkBox;
    public TextView nameView;
    public TextView avatarText;
    public TextView presenceView;
    public RoundedImageView avatarImage;
}
