/*
 * Lists chat messages found by a search. Each row shows the remote party's name and avatar, the
 * message date and text, and a checkbox in multiple-choice mode. getView inflates or reuses a row
 * through its MessageItemHolder tag and calls bindItem. On every bind, bindItem looks up the
 * message's ChatSession in the database to find the other party. Selection is read from
 * selectedIds, keyed by message row id, the same value getItemId returns.
 */
package app.contacts.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.contacts.DateFormatter;
import app.contacts.SipUriUtils;
import app.contacts.StringUtils;

import app.contact.widget.MessageItemHolder;

import com.ellazo.database.ContactDao;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;

import contacts.ContactHelper;
import contacts.ContactType;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ng.stn.app.enterprise.R;

public class MessageSearchAdapter extends BaseAdapter {

    List<ChatMessage> items = null;
    /**
     * Message row ids mapped to selection; a missing key counts as not selected.
     */
    HashMap<Long, Boolean> selectedIds = new HashMap<Long, Boolean>();

    private LayoutInflater inflater;
    private Context context;
    int primaryTextSize;
    int secondaryTextSize;
    int unseeTextSize;

    public MessageSearchAdapter(Context c, List<ChatMessage> items) {
        this.items = items;
        this.context = c;
        // Dimension resources are returned in pixels and truncated to int.
        primaryTextSize = (int) context.getResources().getDimension(R.dimen.textsize_16sp);
        secondaryTextSize = (int) context.getResources().getDimension(R.dimen.textsize_16sp);
        unseeTextSize = (int) context.getResources().getDimension(R.dimen.textsize_unsee);
        inflater = LayoutInflater.from(context);
    }

    private void bindItem(MessageItemHolder holder, ChatMessage message, ListView listView) {
        // One database lookup per bound row; the session supplies the remote name, contact id,
        // contact type and remote URI.
        ChatSession session = ContactDao.findSessionById(context, message.getSessionId());
        String content = message.getPlainContent();
        String remote = session.getRemoteName();
        long time = message.getTimestamp();
        String date = DateFormatter.formatDateTime(new Date(time), context);
        holder.dateView.setText(date);
        // Empty content is shown as StringUtils.getDefaultName(), so a row never has a blank
        // headline.
        String headline = StringUtils.isEmpty(content) ? StringUtils.getDefaultName() : content;
        holder.contentView.setText(headline);
        String contactId = session.getRcontactId();
        ContactType contactType = session.getType();
        // find the display name from contactId and contactType
        String displayName = ContactHelper.getDisplayName(context, contactType, contactId, remote);
        // No remote displayname
        if (TextUtils.isEmpty(displayName)) {
            // Falls back to whatever SipUriUtils.getUserName returns for the session's remote URI.
            displayName = SipUriUtils.getUserName(session.getRemoteUri());
        }
        // Load avatar of remote contact
        ContactHelper.showAvatar(context, holder.avatarImage, holder.avatarText, contactId, contactType, displayName);
        holder.nameView.setText(displayName);

        // Show / hide checkbox based on choice mode
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // Support check/uncheck
            boolean checked = isSelected(message.getRowId());
            if (checked) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }



    /**
     * An absent id makes get return null, and unboxing it throws NullPointerException, which is
     * caught and read as false.
     */
    public boolean isSelected(long msgId) {
        boolean selected;
        try {
            // Get boolean, return false when there is no value for this key
            selected = selectedIds.get(msgId);
        } catch (NullPointerException e) {
            selected = false;
        }
        return selected;
    }


    @Override
    public int getCount() {
        // A null list reads as an empty list.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        ChatMessage message = (ChatMessage) getItem(position);
        // The item id is the message row id, the same key selectedIds uses.
        return message.getRowId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is built here, but it is replaced by the tagged one when a row is reused.
        MessageItemHolder holder = new MessageItemHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.messages_search_item, null);
            holder.nameView = convertView.findViewById(R.id.messages_item_textView_remote);
            holder.dateView = convertView.findViewById(R.id.messages_item_textView_date);
            holder.contentView = convertView.findViewById(R.id.messages_item_textView_content);
            holder.avatarText = convertView.findViewById(R.id.user_avatar_text);
            holder.avatarImage = convertView.findViewById(R.id.user_avatar_image);
            holder.checkBox = convertView.findViewById(R.id.message_item_radiobox);
            convertView.setTag(holder);
        } else {
            holder = (MessageItemHolder) convertView.getTag();
            // first clear the image, for re-set the avatar text place holder
            holder.avatarImage.setImageDrawable(null);
        }

        ChatMessage message = (ChatMessage) getItem(position);
        // The parent is cast to ListView to read its choice mode, so this adapter must back a
        // ListView.
        bindItem(holder, message, (ListView) parent);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
