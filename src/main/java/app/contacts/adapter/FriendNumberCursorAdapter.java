/*
 * Shows extension contacts from a cursor as clickable list rows. newView inflates a row, stores a
 * FriendViewHolder as the row's tag and attaches the shared click listener. bindView turns the
 * current cursor row into a Contact2 and fills in the name, the extension number, a ContactTag and
 * the avatar. An avatar shows the contact's initial when there is no picture; otherwise Glide
 * loads the file download URL behind a letter placeholder.
 */
package app.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ellazo.view.AvatarPlaceholder;

import app.contacts.StringUtils;
import app.contacts.PbxApi;

import contacts.Contact2;
import contacts.ContactType;
import contacts.ContactHelper;
import contacts.CursorUtils;

import ng.stn.app.enterprise.R;

import app.contact.widget.FriendViewHolder;
import app.contact.widget.ContactTag;

public class FriendNumberCursorAdapter extends CursorAdapter {

    Context context;

    private final LayoutInflater inflater;

    /**
     * Created once from the constructor's context and reused for every avatar load.
     */
    RequestManager glideManager;
    /**
     * Set on every row in newView; since the row's tag is its FriendViewHolder, a handler can
     * reach the ContactTag stored on holder.number.
     */
    private View.OnClickListener clickListener;

    public FriendNumberCursorAdapter(Context context, Cursor c, int flags, View.OnClickListener onClickListener) {
        // If Loader is used then FLAG_REGISTER_CONTENT_OBSERVER flag should be passed
        super(context, c, flags);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        glideManager = Glide.with(this.context);
        this.clickListener = onClickListener;
    }

    private Contact2 readEntry(Cursor cursor)
    {
        // Looks up both columns by name on each call, then hands the text and the version number
        // to Contact2.parse.
        return Contact2.parse(cursor.getString(CursorUtils.getColumnIndex(cursor, "extJContent")), cursor.getInt(CursorUtils.getColumnIndex(cursor, "version")));
    }

    private void loadAvatar(FriendViewHolder holder, Contact2 userEntry)
    {
        String photoId = userEntry.getAvatar();
        // Cleared first so a recycled row doesn't keep the previous contact's picture while a new
        // load runs.
        holder.avatarImage.setImageDrawable(null);
        holder.avatarText.setText(userEntry.getInitial());
        if (StringUtils.isEmpty(userEntry.getAvatar()))
        {
            holder.avatarText.setVisibility(View.VISIBLE);
            holder.avatarImage.setVisibility(View.GONE);
        }
        else
        {
            // The text view stays visible but is emptied, leaving the image and its placeholder as
            // the only avatar content.
            holder.avatarText.setVisibility(View.VISIBLE);
            holder.avatarText.setText("");
            holder.avatarImage.setVisibility(View.VISIBLE);
            String photopath = PbxApi.buildFileDownloadUrl(photoId);
            RequestBuilder<Drawable> spec = (glideManager).load(photopath);
            if (spec != null) {
                // The letter placeholder shows the initial until Glide has the downloaded image.
                AvatarPlaceholder placeholder = ContactHelper.createLetterAvatar(context, R.dimen.contact_detail_namesize, R.dimen.message_avatar_size, userEntry.getInitial());

                // DATA keeps the downloaded source bytes in Glide's disk cache; the two option
                // objects are applied in turn and merged.
                spec.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                        .apply(new RequestOptions().placeholder(placeholder)).into(holder.avatarImage);
            }
        }

    }

    private void bindEntry(FriendViewHolder holder, Contact2 userEntry)
    {
        String name = userEntry.getDisplayName();

        String userId = userEntry.getId();
        // The tag carries the id, name, extension type and extension number for click handlers.
        ContactTag channel = new ContactTag(userId, name, ContactType.CONTACT_TYPE_EXTENSION, userEntry.getExtensionNumber());
        holder.number.setTag(channel);

        holder.displayName.setText(name);
        holder.number.setText(userEntry.getExtensionNumber());
        holder.number.setTag(channel);
        // The checkbox is removed from the layout while presence is only hidden, so the presence
        // view keeps its space.
        holder.checkBox.setVisibility(View.GONE);
        holder.presence.setVisibility(View.INVISIBLE);

        loadAvatar(holder, userEntry);
    }

    @Override
    public String convertToString(Cursor cursor) {
        // Example: display name Front Desk with extension 204 yields "Front Desk 204", the text
        // CursorAdapter uses when it converts a row to a string.
        Contact2 userEntry = readEntry(cursor);
        return userEntry.getDisplayName() + " " + userEntry.getExtensionNumber();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cast relies on newView having stored a FriendViewHolder as the tag.
        bindEntry((FriendViewHolder)view.getTag(), Contact2.fromCursor(cursor));
    }


    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        FriendViewHolder holder = new FriendViewHolder();

        // Inflated without a parent, so the root's layout params from the XML are not applied.
        View view = inflater.inflate(R.layout.activity_friend_numberlvitem, null);
        view.setClickable(true);
        /*
         * extract photo and names index
         */
        holder.checkBox = view.findViewById(R.id.friend_item_radiobox);
        holder.displayName = view.findViewById(R.id.friend_item_textView_displayname);
        holder.number = view.findViewById(R.id.friend_item_textView_number);
        holder.avatarText = view.findViewById(R.id.user_avatar_text);

        holder.avatarImage = view.findViewById(R.id.user_avatar_image);
        holder.presence = view.findViewById(R.id.friend_item_textView_presence);

        view.setOnClickListener(clickListener);
        view.setTag(holder);
        return view;
    }
}
