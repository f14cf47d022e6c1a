/*
 * Binds cursor rows of contacts into a RecyclerView, with an optional group header above each row
 * and click and long-press handling. onBindCursor turns the current row into a Contact, chooses
 * whether to show the header from the sort key and database lookups, then hands the row to
 * bindContact for the name and avatar. Each ContactViewHolder is an inner class, so its clicks
 * reach the adapter's clickListener and its long presses write longPressedPosition.
 * onCreateContextMenu later passes that position on as the menu position. isAllChecked reads
 * checkedIds, keyed by item id.
 */
package app.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ellazo.database.ContactDao;
import com.ellazo.view.RoundedImageView;

import app.adapter.BaseRecyclerAdapter;
import app.contacts.StringUtils;

import contacts.Contact;
import contacts.ContactGroup;
import contacts.ContactHelper;
import contacts.CursorUtils;

import java.util.HashMap;

import ng.stn.app.enterprise.R;

/**
 * Implements OnCreateContextMenuListener itself so it can wrap the long-pressed position in an
 * AdapterContextMenuInfo before delegating to contextMenuListener.
 */
public class ContactRecyclerAdapter extends BaseRecyclerAdapter<ContactRecyclerAdapter.ContactViewHolder> implements View.OnCreateContextMenuListener {


    /**
     * Receives the menu built by onCreateContextMenu; while it is null this adapter adds nothing
     * to the menu.
     */
    View.OnCreateContextMenuListener contextMenuListener;
    Context context;
    private LayoutInflater inflater;
    RequestManager glide;
    /**
     * Account whose contact groups and group sizes are queried for each header.
     */
    int accountId;
    /**
     * Adapter position of the last long-pressed row; it stays -1 until a long press happens.
     */
    long longPressedPosition = -1;
    ContactClickListener clickListener;
    /**
     * Item ids counted as checked; isAllChecked looks only at whether a key is present, never at
     * the stored Boolean.
     */
    HashMap<Long, Boolean> checkedIds = new HashMap<Long, Boolean>();

    public ContactRecyclerAdapter(Context context, @Nullable Cursor c, int flags, int accountId) {
        super(context, c, flags);
        this.context = context;
        inflater = LayoutInflater.from(context);
        glide = Glide.with(this.context);
        this.accountId = accountId;
    }

    private void bindAvatarText(ContactViewHolder holder, Contact contact) {
        holder.avatarText.setText(contact.getShortName());
        holder.avatarText.setVisibility(View.VISIBLE);
        holder.avatarImage.setVisibility(View.GONE);
    }

    /**
     * Tags the checkbox with the Contact and hides it, so rows in this list show no selection box.
     */
    private void bindContact(ContactViewHolder holder, Contact contact) {
        String displayName = contact.getDisplayName();
        holder.checkBox.setTag(contact);
        holder.nameView.setText(displayName);
        holder.checkBox.setVisibility(View.GONE);
        // Load the photo when there is one, otherwise show the short name
        if (!StringUtils.isEmpty(contact.getPhotoId())) {
            ContactHelper.showContactAvatar(context, holder.avatarImage, holder.avatarText, contact, contact.getDisplayName());
        } else {
            bindAvatarText(holder, contact);
        }
    }

    /**
     * Walks every position and returns false at the first item id missing from checkedIds. With
     * zero items the loop never runs and the result is true.
     */
    public boolean isAllChecked() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            long id = getItemId(i);
            if (!checkedIds.containsKey(id)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onContentChanged() {

    }

    @Override
    public void onBindCursor(ContactViewHolder holder, Cursor cursor) {
        // The row at the cursor's current position is read before any cursor movement below.
        Contact contact = ContactDao.contactFromCursor(cursor);

        boolean isLastItem = CursorUtils.isLastRow(cursor);
        Contact nextContact = null;
        if (!isLastItem) {
            // When there is more than one contact in the same group, check if has more row and read next_contact
            if (CursorUtils.hasNextRow(cursor)) {
                nextContact = ContactDao.contactFromCursor(cursor);
                CursorUtils.moveToNextRow(cursor);
            }
        }

        String nextSortKey = null;
        if (nextContact != null) {
            nextSortKey = nextContact.getSortKey();
        }

        // A null contact leaves the holder untouched, so a recycled holder keeps whatever it
        // showed before.
        if (null != contact) {

            String sortKey = contact.getSortKey();
            // The header is hidden only when nextSortKey is non-empty and StringUtils.equals,
            // called with its third argument true, matches it to this row's key. A null
            // nextSortKey always falls through to the header branch.
            if (!StringUtils.isEmpty(nextSortKey) && StringUtils.equals(sortKey, nextSortKey, true)) {
                // Next contact has the same sortKey, so no group header here
                holder.groupView.setVisibility(View.GONE);
            } else {
                // The group and its count are queried from the database on every bind. If no group
                // is found, the header is hidden.
                ContactGroup group = ContactDao.findContactGroup(context, accountId, sortKey);
                int size = ContactDao.countContactsInGroup(context, sortKey, accountId);
                if (null != group) {
                    holder.groupView.setVisibility(View.VISIBLE);
                    // Example: group name "B" with size 4 gives "B( 4 )". The span runs from the
                    // "(" to just past the ")", so "( 4 )" is drawn at 70% of the title size.
                    String groupTitle = group.getName() + "( " + size + " )";
                    SpannableString spannableGroupTitle = new SpannableString(groupTitle);
                    // indexOf takes the first parenthesis, so a group name that itself contains
                    // "(" moves the start of the smaller span into the name.
                    spannableGroupTitle.setSpan(new RelativeSizeSpan(0.7f), groupTitle.indexOf("("), groupTitle.indexOf(")") + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    holder.groupTitle.setText(spannableGroupTitle);
                } else {
                    holder.groupView.setVisibility(View.GONE);
                }
            }

            // Stored on the holder so onClick hands this exact Contact to the click listener.
            holder.contact = contact;
            bindContact(holder, contact);
        }

    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.pbxcontact_recycle_item, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onViewRecycled(ContactViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public void setOnContactClickListener(ContactClickListener contactClickListener) {
        this.clickListener = contactClickListener;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (contextMenuListener != null) {
            // The cast narrows the stored long position to int, and the row id passed is always 0.
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = new AdapterView.AdapterContextMenuInfo(v, (int) longPressedPosition, 0);
            contextMenuListener.onCreateContextMenu(menu, v, adapterContextMenuInfo);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // One view type: every row uses the same layout, which holds both the group header and the
        // contact views.
        return 0;
    }

    public interface ContactClickListener {

        void onContactClick(Contact contact);
    }

    /**
     * Non-static so clicks and long presses can reach the adapter's clickListener and
     * longPressedPosition.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView nameView;
        public TextView groupTitle;
        public TextView avatarText;
        public RoundedImageView avatarImage;
        public CheckBox checkBox;

        View groupView;
        View contactView;
        Contact contact;

        ContactViewHolder(View itemView) {
            super(itemView);
            groupView = itemView.findViewById(R.id.pbxcontact_group_view);
            contactView = itemView.findViewById(R.id.pbxcontact_contact_view);
            contactView.setOnClickListener(this::onClick);
            contactView.setOnLongClickListener(this::onLongClick);
            groupTitle = groupView.findViewById(R.id.view_list_header_title);
            checkBox = contactView.findViewById(R.id.contacts_item_radiobox);
            nameView = contactView.findViewById(R.id.contacts_item_textView_displayname);
            avatarText = contactView.findViewById(R.id.user_avatar_text);
            avatarImage = contactView.findViewById(R.id.user_avatar_image);
        }

        @Override
        public void onClick(View v) {
            // Copies the listener into a local so the null check and the call use the same
            // reference.
            ContactClickListener listener = clickListener;
            if (null != listener) {
                listener.onContactClick(this.contact);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // remember the position for the context menu
            longPressedPosition = getAdapterPosition();
            // Returning false leaves the long click unconsumed, so the view goes on to build its
            // context menu.
            return false;
        }
    }
}
