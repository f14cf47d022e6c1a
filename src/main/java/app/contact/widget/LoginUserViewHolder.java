package app.contact.widget;

import android.view.View;
import android.widget.ImageView;

import com.ellazo.view.TextViewWithSuffix;

/**
 * Views of one remembered-account row of the login drop-down.
 */
public class LoginUserViewHolder {
    public View itemView;
    public TextViewWithSuffix userName;
    public ImageView deleteButton;
}
