/*
 * Shows a list of contacts, each with a display name, an avatar, a presence line and an optional
 * checkbox. A contact's selection key is its contact type joined to its lookup key. checkAll,
 * isAllChecked and bindView all build that key the same way, so checkedIds stays consistent across
 * them. Binding a row while the list is not in multiple-choice mode clears every selection.
 */
package app.contacts.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.view.RoundedImageView;

import app.contacts.UserStatus;

import contacts.Contact;
import contacts.ContactHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ng.stn.app.enterprise.R;

import app.contact.widget.ContactViewHolder2;

public class FriendListAdapter extends BaseAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Holds the keys of checked contacts as type plus lookup key. A key is present only while that
	 * contact is checked.
	 */
	HashMap<String, Boolean> checkedIds = new HashMap<String, Boolean>();
	/**
	 * The default of 16 is replaced in the constructor by an integer resource, applied in sp units
	 * when a row is inflated.
	 */
	int avatarTextSize = 16;
	private List<Contact> friends;

	@Override
	public int getCount() {
		// friends must not be null; it is dereferenced directly here and in the other members.
		return this.friends.size();
	}

	public FriendListAdapter(final Context context,
			final List<Contact> friends) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.friends = friends;
		this.avatarTextSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
	}

	@Override
	public Object getItem(final int position) {
		// Returns null past the end of the list. bindView returns early on a null contact.
		if (friends.size() > position) {
			return friends.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(final int position) {
		// The row id is the lookup key's hash only, without the type. Two contacts of different
		// types with equal lookup keys get the same id, unlike the selection key.
		return friends.get(position).getLookupKey().hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	public void clearChecked() {
		checkedIds.clear();
	}

	public ArrayList<String> getCheckedIds() {
		ArrayList<String> ids = new ArrayList<String>();
		ids.addAll(checkedIds.keySet());
		return ids;
	}

	public boolean isAllChecked() {
		for (int i = 0, t = getCount(); i < t; i++) {
			Contact contact = (Contact)getItem(i);
			// Builds the same type-plus-lookup-key string as bindView. Returns true for an empty
			// list.
			if (!checkedIds.containsKey(contact.getContactType() + contact.getLookupKey())) {
				return false;
			}
		}
		return true;
	}

	public boolean isChecked(String id) {
		boolean checked = false;
		try {
			// A key that is absent unboxes null and throws NullPointerException; catching it
			// leaves the result false.
			checked = checkedIds.get(id);
		}
		catch (NullPointerException e) {
		}
		return checked;
	}

	public void setChecked(String id, boolean checked) {
		if (checked) {
			checkedIds.put(id, checked);
		}
		else {
			checkedIds.remove(id);
		}
		// Redraws rows so checkbox states follow the map. checkAll and clearChecked do not redraw.
		notifyDataSetChanged();
	}

	public void checkAll() {
        checkedIds.clear();
        for (int i = 0, t = getCount(); i < t; i++) {
        	Contact contact = (Contact)getItem(i);
            checkedIds
                .put(contact.getContactType() + contact.getLookupKey(), true);
        }
	}

	private void bindView(final ContactViewHolder2 holder,
			final Contact contact, ListView lv) {
		if (contact == null) {
			return;
		}

		String symbol = contact.getDisplayName();
		// App and device contacts number their ids apart, so the type keeps equal ids apart.
		String id = contact.getContactType() + contact.getLookupKey();
		
		// The checkbox tag holds the same composite key that is used in checkedIds.
		holder.checkBox.setTag( id );
        holder.nameView.setText(symbol);
        
        if (lv.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			holder.checkBox.setVisibility(View.VISIBLE);
			boolean checked = isChecked(id);
			holder.checkBox.setChecked(checked);
		}
		else {
			holder.checkBox.setVisibility(View.GONE);
			// Runs on every row bind outside multiple-choice mode. Selections therefore do not
			// survive leaving that mode.
			checkedIds.clear();
		}

		ContactHelper.showContactAvatar(context, holder.avatarImage, holder.avatarText, contact, contact.getDisplayName());

		// bind presence
		int textId = R.string.status_offline;
		Contact.InstantMessage sip = contact.getSipInstantMessage();

		// Presence is looked up by the label of the contact's SIP instant-message entry. With no
		// status found, the text stays "offline" and the offline icon is drawn.
		UserStatus status = ContactHelper.getInstance().getPresenceStatus(sip.getLabel());
		if ( status != null ) {
			textId = status.getTextResId();
			status.applyIcon(context, holder.presenceView);
		}
		else {
			// The WithIntrinsicBounds variant sizes the drawable itself, so no setBounds call is
			// needed here.
			holder.presenceView.setCompoundDrawablesWithIntrinsicBounds(
					null, null, context.getResources().getDrawable(
					R.drawable.mid_content_status_offline_ico), null);
		}

		holder.presenceView.setText(context.getString(textId));
	}

	@Override
	public View getView(final int position, final View view,
			final ViewGroup parent) {

		ContactViewHolder2 holder = null;
		View convertView = view;

		if (view == null) {
			holder = new ContactViewHolder2();
			convertView = inflater.inflate(R.layout.activity_friend_lvitem, null);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.friend_item_radiobox);
			holder.nameView = (TextView) convertView.findViewById(R.id.friend_item_textView_displayname);
			holder.avatarText = (TextView) convertView.findViewById(R.id.user_avatar_text);
			holder.avatarImage = (RoundedImageView) convertView.findViewById(R.id.user_avatar_image);
			// Applied once when the row is inflated; recycled rows keep that size.
			holder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarTextSize);
			holder.presenceView = (TextView) convertView.findViewById(R.id.friend_item_textView_presence);
			convertView.setTag(holder);
		}
		else {
			holder = (ContactViewHolder2) convertView.getTag();
			// Clears the recycled row's old avatar image before showContactAvatar binds this
			// contact.
			holder.avatarImage.setImageDrawable(null);
		}

		Contact contact = (Contact)getItem(position);
		// The parent must be a ListView, because bindView reads its choice mode.
		ListView lv = (ListView)parent;
		bindView(holder, contact, lv);

		return convertView;
	}
}
