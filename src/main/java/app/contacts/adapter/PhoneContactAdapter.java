/*
 * Binds a cursor in which each row holds one phone number. Each list row shows the contact's name,
 * a "label: number" line and an initial-letter avatar. newView inflates the row and tags it with a
 * FriendViewHolder; bindView reads that tag back, and bindPhoneRow fills it from named columns of
 * the current cursor row. Each number view also carries a ContactTag with the contact id, name,
 * network contact type and number.
 */
package app.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.annotation.Dimension;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import app.contact.widget.ContactTag;
import app.contact.widget.FriendViewHolder;
import app.contacts.StringUtils;

import contacts.ContactType;
import contacts.CursorUtils;

import ng.stn.app.enterprise.R;

public class PhoneContactAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    RequestManager glide;
    int avatarTextSize = 16;
    private String keyword;

    public PhoneContactAdapter(Context context, Cursor cr, int flags, String keyword) {
        super(context, cr, flags);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Avatar text size comes from the contact_avatar_textsize integer and is applied in sp in
        // newView.
        avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
        glide = Glide.with(context);
        this.keyword = keyword;
    }


    private void bindAvatarText(FriendViewHolder holder, String displayName) {
        holder.avatarText.setText(StringUtils.getInitials(displayName));
        holder.avatarText.setVisibility(View.VISIBLE);
        holder.avatarImage.setVisibility(View.GONE);
    }

    /**
     * The cursor must carry the phonetypename, phonetype, phonenumber, displayname and
     * phonecontactid columns, and their indexes are looked up on every bind.
     */
    private void bindPhoneRow(FriendViewHolder holder, Cursor cursor) {
        int typeNameIdx = CursorUtils.getColumnIndex(cursor, "phonetypename");
        int typeIdx = CursorUtils.getColumnIndex(cursor, "phonetype");
        int numberIdx = CursorUtils.getColumnIndex(cursor, "phonenumber");
        int displayNameIdx = CursorUtils.getColumnIndex(cursor, "displayname");
        int contactIdIdx = CursorUtils.getColumnIndex(cursor, "phonecontactid");
        String typeName = cursor.getString(typeNameIdx);
        int type = cursor.getInt(typeIdx);
        String displayName = cursor.getString(displayNameIdx);
        String contactId = cursor.getString(contactIdIdx);
        String number = cursor.getString(numberIdx);
        // custom label
        if (typeName == null) {
            // fetch default label
            typeName = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, null);
        }
        // Set as the number view's tag, so code reading that tag gets the contact id, name, type
        // and number together.
        ContactTag contact = new ContactTag(contactId, displayName, ContactType.CONTACT_TYPE_NETWORK, number);
        holder.number.setTag(contact);
        holder.displayName.setText(displayName);
        String numberInfo = "";
        // Example: label "Mobile" and number "1234" give "Mobile: 1234"; a label still null after
        // the fallback leaves just the number.
        if (typeName != null) {
            numberInfo = typeName + ": ";
        }
        numberInfo += number;
        holder.number.setText(numberInfo);
        holder.checkBox.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the presence view's space in the layout.
        holder.presence.setVisibility(View.INVISIBLE);

        // bind avatar, by default, no remote contact(phone contact always not regarded as remote contact)
        bindAvatarText(holder, displayName);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on newView having set a FriendViewHolder as the view's tag.
        FriendViewHolder holder = (FriendViewHolder) view.getTag();
        bindPhoneRow(holder, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        FriendViewHolder holder = new FriendViewHolder();
        View view = inflater.inflate(R.layout.activity_friend_numberlvitem, null);

        holder.checkBox = view.findViewById(R.id.friend_item_radiobox);
        holder.displayName = view.findViewById(R.id.friend_item_textView_displayname);
        holder.number = view.findViewById(R.id.friend_item_textView_number);
        holder.avatarText = view.findViewById(R.id.user_avatar_text);
        holder.avatarImage = view.findViewById(R.id.user_avatar_image);
        holder.avatarText.setTextSize(Dimension.SP, avatarTextSize);
        holder.presence = view.findViewById(R.id.friend_item_textView_presence);
        view.setTag(holder);
        return view;
    }


}
