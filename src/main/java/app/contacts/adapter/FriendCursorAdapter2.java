/*
 * Binds a cursor of friends into ListView rows that show a name, presence text and icon, and
 * either an avatar image or an initial. newView inflates each row and stores a ContactViewHolder2
 * as its tag. bindView recovers that holder, builds a Contact2 from the current row and tells the
 * ContactBoundListener, then bindItem fills the name, status and avatar. Presence comes from
 * ContactHelper, looked up by a URI formed from the extension number and accountKey. Avatar images
 * are fetched through Glide from a download URL built from the contact's avatar id.
 */
package app.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.annotation.Dimension;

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

import ng.stn.app.enterprise.R;

/**
 * Adapter for displaying contacts
 */
public class FriendCursorAdapter2 extends CursorAdapter {

    /**
     * Told about each contact just before its row is filled; may be null.
     */
    ContactBoundListener listener;
    /**
     * Default 16, replaced in the constructor by the contact_avatar_textsize integer and applied
     * in sp units.
     */
    int avatarTextSize = 16;
    RequestManager glide;
    /**
     * Account used to turn extension numbers into presence URIs.
     */
    private String accountKey;
    private final LayoutInflater inflater;
    private final Context context;

    public FriendCursorAdapter2(Context context, Cursor cr, int flags, String accountKey, ContactBoundListener listener) {
        super(context, cr, flags);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
        this.glide = Glide.with(context);
        this.accountKey = accountKey;
    }

    /**
     * Asks ContactHelper for the presence of the URI built from the extension number and
     * accountKey. With no known status the row gets the offline icon on its right edge and the
     * offline text; otherwise UserStatus supplies both the icon and the text resource.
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
        String displayStatus = context.getResources().getString(textId);
        holder.presenceView.setText(displayStatus);
    }

    private void bindAvatar(ContactViewHolder2 holder, Contact2 contact) {
        String photoId = contact.getAvatar();
        // Show contact name's initial as placeholder
        holder.avatarText.setText(contact.getInitial());
        // With no avatar id, the initial set above is the only picture.
        if (StringUtils.isEmpty(contact.getAvatar())) {
            holder.avatarText.setVisibility(View.VISIBLE);
            holder.avatarImage.setVisibility(View.GONE);
        } else {
            holder.avatarText.setVisibility(View.VISIBLE);
            // The text view stays visible but is emptied, so only the Glide placeholder shows the
            // letter while the image loads.
            holder.avatarText.setText("");
            holder.avatarImage.setVisibility(View.VISIBLE);
            // Show avatar image instead of placeholder
            String fileUrl = PbxApi.buildFileDownloadUrl(photoId);
            RequestBuilder<Drawable> builder = glide.load(fileUrl);
            if (null != builder) {
                AvatarPlaceholder avatarPlaceholder = ContactHelper.createLetterAvatar(context, R.dimen.contact_detail_namesize, R.dimen.message_avatar_size, contact.getInitial());
                // DiskCacheStrategy.DATA keeps the downloaded data in Glide's disk cache; the
                // letter avatar shows until the request completes.
                builder.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                        .apply(new RequestOptions().placeholder(avatarPlaceholder))
                        .into(holder.avatarImage);
            }
        }
    }

    private void bindItem(ContactViewHolder2 holder, Contact2 contact) {
        String displayName = contact.getDisplayName();
        String id = contact.getId();
        // The checkbox carries the contact id as its tag and is always hidden in this adapter.
        holder.checkBox.setTag(id);
        holder.nameView.setText(displayName);
        holder.checkBox.setVisibility(View.GONE);
        bindStatus(holder, contact);
        bindAvatar(holder, contact);
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        ContactViewHolder2 holder;
        // CursorAdapter normally passes the view made by newView, so the else branch is the usual
        // path; the null branch repeats newView's setup.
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
            // Drops the previous row's bitmap so a reused view does not show the wrong avatar
            // while the new one loads.
            holder.avatarImage.setImageBitmap(null);
        }

        Contact2 contact = Contact2.fromCursor(cursor);
        //Notify listener this contact is bind to a view
        if (null != this.listener) {
            // The listener runs before any view field is set for this contact.
            this.listener.onContactBound(contact);
        }

        bindItem(holder, contact);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ContactViewHolder2 holder = new ContactViewHolder2();
        // Builds the same row and holder that bindView's null branch builds, so bindView can
        // always read the holder from the tag.
        View itemView = inflater.inflate(R.layout.activity_friend_lvitem, null);
        holder.checkBox = itemView.findViewById(R.id.friend_item_radiobox);
        holder.nameView = itemView.findViewById(R.id.friend_item_textView_displayname);
        holder.avatarText = itemView.findViewById(R.id.user_avatar_text);
        holder.avatarImage = itemView.findViewById(R.id.user_avatar_image);
        holder.avatarText.setTextSize(Dimension.SP, avatarTextSize);

        holder.presenceView = itemView.findViewById(R.id.friend_item_textView_presence);
        itemView.setTag(holder);
        return itemView;
    }


}
