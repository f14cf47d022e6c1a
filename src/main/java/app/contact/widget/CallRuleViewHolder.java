package app.contact.widget;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one dial-rule row (CallRuleAdapter).
 */
public class CallRuleViewHolder {
    public ImageView deleteButton;
    public ImageView mover;
    public TextView name;
}
