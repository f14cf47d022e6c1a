/*
 * Shows a List of Contact2 friends in a ListView with name, presence and avatar, and keeps a
 * checked state per id for multiple-choice mode. getView reuses rows through the
 * ContactViewHolder2 tag, notifies the ContactBoundListener, then bindItem fills the row. Check
 * state lives in checkedKeys, keyed by contact id. setChecked writes it and refreshes the list,
 * isChecked reads it, and any bind outside CHOICE_MODE_MULTIPLE empties it. getView casts its
 * parent to ListView, so the adapter works only when attached to one.
 */
package app.contacts.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ellazo.view.AvatarPlaceholder;

import app.contact.widget.ContactViewHolder2;
import app.contacts.PbxApi;
import app.contacts.SipUriUtils;
import app.contacts.StringUtils;
import app.contacts.UserStatus;

import contacts.Contact2;
import contacts.ContactHelper;

import java.util.HashMap;
import java.util.List;

import ng.stn.app.enterprise.R;

/**
 * Adapter for displaying contacts
 */
public class FriendListAdapter2 extends BaseAdapter {

    /**
     * Holds only true entries, because setChecked removes a key instead of storing false.
     */
    HashMap<String, Boolean> checkedKeys = new HashMap<String, Boolean>();
    ContactBoundListener listener;
    RequestManager glide;
    int avatarTextSize = 16;
    private String accountKey;
    /**
     * Backing list, held by reference; getCount, getItem and getItemId read it directly.
     */
    private List<Contact2> friends;
    private final LayoutInflater inflater;
    private final Context context;

    public FriendListAdapter2(Context context, @NonNull List<Contact2> friends, String accountKey, ContactBoundListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.friends = friends;
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
        this.glide = Glide.with(context);
        this.accountKey = accountKey;
    }

    /**
     * Presence by URI from the extension number and accountKey, falling back to the offline icon
     * and text when no status is found.
     */
    private void bindStatus(ContactViewHolder2 holder, Contact2 contact) {
        String uri = SipUriUtils.normalizeUri(contact.getExtensionNumber(), accountKey);
        UserStatus userStatus = ContactHelper.getInstance().getPresenceStatus(uri);

        int textId;
        if (null != userStatus) {
            textId = userStatus.getTextResId();
            userStatus.applyIcon(context, holder.presenceView);
        } else {
            Drawable statusIcon = context.getResources().getDrawable(R.drawable.mid_content_status_offline_ico);
            holder.presenceView.setCompoundDrawablesWithIntrinsicBounds(null, null, statusIcon, null);
            textId = R.string.status_offline;
        }
        String displayStatus = context.getString(textId);
        holder.presenceView.setText(displayStatus);
    }

    private void bindAvatar(ContactViewHolder2 holder, Contact2 contact) {
        String photoId = contact.getAvatar();
        // Show contact name's initial as placeholder
        holder.avatarText.setText(contact.getInitial());
        if (StringUtils.isEmpty(contact.getAvatar())) {
            holder.avatarText.setVisibility(View.VISIBLE);
            holder.avatarImage.setVisibility(View.GONE);
        } else {
            // The initial stays in the text view here, and the image is drawn over it once loaded.
            holder.avatarText.setVisibility(View.VISIBLE);
            holder.avatarImage.setVisibility(View.VISIBLE);
            // Show avatar image instead of placeholder
            String fileUrl = PbxApi.buildFileDownloadUrl(photoId);
            RequestBuilder<Drawable> builder = glide.load(fileUrl);
            if (null != builder) {
                // Clears the old drawable before the request so the letter placeholder is what
                // appears first.
                holder.avatarImage.setImageDrawable(null);
                AvatarPlaceholder avatarPlaceholder = ContactHelper.createLetterAvatar(context, R.dimen.contact_detail_namesize, R.dimen.message_avatar_size, contact.getInitial());
                builder.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                        .apply(new RequestOptions().placeholder(avatarPlaceholder))
                        .into(holder.avatarImage);
            }
        }
    }

    private void bindItem(ContactViewHolder2 holder, Contact2 contact, ListView listView) {
        String displayName = contact.getDisplayName();
        String id = contact.getId();
        holder.checkBox.setTag(id);
        holder.nameView.setText(displayName);

        //<editor-fold desc="Show checkbox when in 'choice' mode">
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // Support check/uncheck
            boolean checked = isChecked(id);
            holder.checkBox.setChecked(checked);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            // clear all checks here
            checkedKeys.clear();

        }
        //</editor-fold>
        bindStatus(holder, contact);
        bindAvatar(holder, contact);
    }

    public void clearChecked() {
        checkedKeys.clear();
    }

    /**
     * A missing key makes get return null, and unboxing that null throws NullPointerException,
     * which is caught and read as false.
     */
    public boolean isChecked(String key) {
        boolean checked;
        try {
            // Get boolean, return false when there is no value for this key
            checked = checkedKeys.get(key);
        } catch (NullPointerException e) {
            checked = false;
        }
        return checked;
    }

    /**
     * notifyDataSetChanged rebinds the visible rows so their checkboxes reflect the change.
     */
    public void setChecked(String key, boolean checked) {
        if (checked) {
            checkedKeys.put(key, checked);
        } else {
            checkedKeys.remove(key);
        }
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        // Only the upper bound is checked; a position at or past the size yields null.
        if (friends.size() > position) {
            return friends.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        Contact2 contact = friends.get(position);
        // The item id is the hash of the string id, so two different ids can map to the same
        // value; hasStableIds reports false.
        return contact.getId().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ContactViewHolder2 holder;

        if (convertView == null) {
            holder = new ContactViewHolder2();
            convertView = inflater.inflate(R.layout.activity_friend_lvitem, null);

            holder.checkBox = convertView.findViewById(R.id.friend_item_radiobox);
            holder.nameView = convertView.findViewById(R.id.friend_item_textView_displayname);
            holder.avatarText = convertView.findViewById(R.id.user_avatar_text);
            holder.avatarImage = convertView.findViewById(R.id.user_avatar_image);
            holder.avatarText.setTextSize(Dimension.SP, avatarTextSize);
            holder.presenceView = convertView.findViewById(R.id.friend_item_textView_presence);
            convertView.setTag(holder);

        } else {
            holder = (ContactViewHolder2) convertView.getTag();
            // Clears the reused row's image before rebinding so the previous friend's avatar does
            // not linger.
            holder.avatarImage.setImageBitmap(null);
        }

        Contact2 contact = (Contact2) getItem(position);
        //Notify listener this contact is bind to a view
        if (null != this.listener) {
            this.listener.onContactBound(contact);
        }

        // Casts parent to ListView to read its choice mode; any other parent type throws
        // ClassCastException.
        bindItem(holder, (Contact2) getItem(position), (ListView) parent);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
