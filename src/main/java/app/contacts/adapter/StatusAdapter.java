/*
 * Lists presence statuses as single-choice rows, each taking its text and trailing icon from its
 * UserStatus. The online flag is read only when a row is bound, so after setOnline the list must
 * redraw its rows before they turn enabled or disabled.
 */
package app.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.contact.widget.ContextListAdapter;
import app.contacts.UserStatus;

/**
 * The presence statuses to pick from, one checkable row each with its text and icon. While
 * offline the rows are shown disabled.
 */
public class StatusAdapter extends ContextListAdapter<UserStatus> {
    private boolean online = false;

    public StatusAdapter(Context context, List<UserStatus> statuses) {
        super(context, statuses);
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of this platform layout is itself a text view (a checkable one), which is
            // why the row is cast straight to TextView below.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        TextView text = (TextView) convertView;
        UserStatus status = getItem(position);
        text.setText(status.getTextResId());
        status.applyIcon(context, text);
        text.setEnabled(online);
        return convertView;
    }
}
