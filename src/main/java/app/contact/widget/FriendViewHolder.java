package app.contact.widget;

import android.widget.CheckBox;
import android.widget.TextView;

import com.ellazo.view.RoundedImageView;

/** Row views of a number row (name, number, presence, avatar) in the number lists. */
public class FriendViewHolder {
    public CheckBox checkBox;
    public TextView displayName;
    public TextView number;
    public TextView presence;
    public TextView avatarText;
    public RoundedImageView avatarImage;
}
