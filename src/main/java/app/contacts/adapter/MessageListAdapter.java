/*
 * Shows chat sessions, each wrapped in a ContactHolder, as message rows. Each row has a date, the
 * last message with emoji parsed, a resolved name with an unread badge, an avatar and an optional
 * checkbox. Selection is kept in checkedIds, keyed by session id. setChecked updates the map and,
 * when given a row view, ticks that row's checkbox directly instead of redrawing the list. The
 * unread badge is drawn as a round drawable to the right of the name.
 */
package app.contacts.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.manager.ChatSession;
import com.ellazo.view.AvatarPlaceholder;

import app.contacts.DateFormatter;
import app.contacts.SipUriUtils;
import app.contacts.StringUtils;

import contacts.ContactHelper;
import contacts.ContactHolder;
import contacts.ContactType;

import emoji.EmojiParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ng.stn.app.enterprise.R;

import app.contact.widget.MessageItemHolder;

public class MessageListAdapter extends BaseAdapter {
    List<ContactHolder> items = null;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Keys are session ids, which are also the row ids. Only checked sessions are stored.
     */
    HashMap<Long, Boolean> checkedIds = new HashMap<Long, Boolean>();
    private Drawable defaultAvatar;
    /**
     * These hold pixel sizes read from dimension resources; nameTextSize also sets the badge's
     * width and height.
     */
    int nameTextSize;
    int contentTextSize;
    int badgeTextSize;

    public MessageListAdapter(Context context, List<ContactHolder> items) {
        this.items = items;
        this.context = context;
        // getDimension returns a float in pixels, which the cast truncates to int.
        nameTextSize = (int)context.getResources().getDimension(R.dimen.textsize_16sp);
        contentTextSize = (int)context.getResources().getDimension(R.dimen.textsize_16sp);
        badgeTextSize = (int)context.getResources().getDimension(R.dimen.textsize_unsee);
        defaultAvatar = this.context.getDrawable(R.drawable.set_about_logo);
        this.inflater = LayoutInflater.from(context);

    }

    private void bindView(MessageItemHolder holderMessage, ContactHolder chat, ListView lv) {

        ChatSession mgrchat = chat.getSession();
        int unseenCount = mgrchat.getUnreadCount();

        String remoteDisplayName = mgrchat.getRemoteName();
        long lastConnectTime = mgrchat.getLastConnectTime();

        // A session with no recorded connect time shows the current time instead of the epoch.
        if (lastConnectTime == 0) {
            lastConnectTime = new Date().getTime();
        }

        String lastMessage = mgrchat.getStatus();
        String remoteId = mgrchat.getRcontactId();
        ContactType type = mgrchat.getType();

        String animText = DateFormatter.formatDateTime(new Date(lastConnectTime), context);
        holderMessage.dateView.setText(animText);
        EmojiParser emojiParser = EmojiParser.getInstance();
        String last = lastMessage;
        // An empty status text is replaced by StringUtils.getDefaultName() before emoji parsing.
        if (StringUtils.isEmpty(last)) {
            last = StringUtils.getDefaultName();
        }
        holderMessage.contentView.setText(emojiParser.parse(last, holderMessage.contentView));
        if (unseenCount > 0) {
            String unreadCount = "";
            // The badge shows counts from 1 to 99 as digits; larger counts show "..". For example,
            // 150 unread messages shows "..".
            if (unseenCount <= 99) {
                unreadCount += unseenCount;
            }
            else {
                unreadCount += "..";
            }
            // Builds a round badge with a red fill and bold white serif text in badgeTextSize. It
            // is nameTextSize pixels on each side.
            Drawable d = AvatarPlaceholder.builder()
                    .beginConfig().textColor(android.graphics.Color.WHITE)
                    .useFont(Typeface.SERIF).fontSize(badgeTextSize).bold()
                    .width(nameTextSize).height(nameTextSize).endConfig().round()
                    .build(unreadCount + "", context.getResources().getColor(R.color.ellazo_color_red));
            holderMessage.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        }
        else {
            // Removing the drawable matters on recycled rows, which could otherwise keep a badge
            // from a session with unread messages.
            holderMessage.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        String sipName = SipUriUtils.getUserName(mgrchat.getRemoteUri());
        // The remote name passes through ContactHelper with the contact type and id. If that gives
        // an empty name, the SIP user name is used.
        remoteDisplayName = ContactHelper.getDisplayName(context, type, remoteId, remoteDisplayName);
        if (TextUtils.isEmpty(remoteDisplayName)) {
            remoteDisplayName = sipName;
        }
        ContactHelper.loadAvatar(context, holderMessage.avatarImage, holderMessage.avatarText, remoteId, type, sipName, remoteDisplayName);

        holderMessage.nameView.setText(remoteDisplayName);

        // The checkbox is shown only in multiple-choice mode, with its state read from checkedIds
        // by session id.
        if (lv.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holderMessage.checkBox.setVisibility(View.VISIBLE);
            if (isChecked(mgrchat.getId())) {
                holderMessage.checkBox.setChecked(true);
            }
            else {
                holderMessage.checkBox.setChecked(false);
            }
        }
        else {
            holderMessage.checkBox.setVisibility(View.GONE);
        }
    }

    public ArrayList<Long> getCheckedIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.addAll(checkedIds.keySet());
        return ids;
    }

    public boolean isAllChecked() {
        for (int i = 0, t = getCount(); i < t; i++) {
            // Returns true for an empty list; each row is matched by its session id.
            long uid = getItemId(i);
            if (!checkedIds.containsKey(uid)) {
                return false;
            }
        }
        return true;
    }

    public boolean isChecked(long id) {
        boolean checked = false;
        try {
            // An unchecked id unboxes null and throws NullPointerException; catching it leaves the
            // result false.
            checked = checkedIds.get(id);
        }
        catch (NullPointerException e) {
        }
        return checked;
    }

    /**
     * Does not notify the adapter. When view is non-null, it must contain message_item_radiobox,
     * whose state is set here. With a null view, only the map changes until the next redraw.
     */
    public void setChecked(View view, long id, boolean checked) {
        if (checked) {
            checkedIds.put(id, checked);
        }
        else {
            checkedIds.remove(id);
        }

        if (view != null) {
            CheckBox cb = (CheckBox)view.findViewById(R.id.message_item_radiobox);
            cb.setChecked(checked);
        }

    }

    /**
     * Rebuilds the map with every row's session id, without redrawing.
     */
    public void checkAll() {
        checkedIds.clear();
        for (int i = 0, t = getCount(); i < t; i++) {
            long uid = getItemId(i);
            checkedIds
                .put(uid, true);
        }
    }

    public void clearChecked() {
        checkedIds.clear();
    }

    @Override
    public int getCount() {
        return (items == null) ?0:items.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list yields null, but getCount then reports 0, so positions are not requested.
        return (items == null) ?null:items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Reads the session id, which doubles as the key in checkedIds.
        return ((ContactHolder)getItem(position)).getSession().getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // This new holder is replaced by the tagged one when a view is recycled; only fresh views
        // use it.
        MessageItemHolder holder = new MessageItemHolder();

        if (view == null) {
            view = inflater.inflate(R.layout.activity_messages_item, null);
            holder.nameView = (TextView)view.findViewById(R.id.messages_item_textView_remote);
            holder.dateView = (TextView)view.findViewById(R.id.messages_item_textView_date);
            holder.contentView = (TextView)view.findViewById(R.id.messages_item_textView_content);
            holder.avatarText = (TextView)view.findViewById(R.id.user_avatar_text);
            holder.avatarImage = (ImageView)view.findViewById(R.id.user_avatar_image);
            holder.checkBox = (CheckBox)view.findViewById(R.id.message_item_radiobox);
            view.setTag(holder);
        }
        else {
            holder = (MessageItemHolder)view.getTag();
            // Clears the previous session's avatar image before loadAvatar binds this one.
            holder.avatarImage.setImageDrawable(null);
        }

        ContactHolder o = (ContactHolder)getItem(position);
        // The parent must be a ListView, because bindView reads its choice mode.
        ListView lv = (ListView)parent;
        bindView(holder, o, lv);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
