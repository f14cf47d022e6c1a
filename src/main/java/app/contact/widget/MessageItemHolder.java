package app.contact.widget;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/** Views of a row of activity_messages_item (a chat session or a found message). */
public class MessageItemHolder {
    public TextView nameView;
    public TextView dateView;
    public TextView contentView;
    public TextView avatarText;
    public ImageView avatarImage;
    public CheckBox checkBox;
}
