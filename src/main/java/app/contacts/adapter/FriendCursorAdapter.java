/*
 * Binds rows of a contacts cursor to a list that shows a name, a number and an avatar. newView
 * inflates a row and caches its views in a FriendViewHolder stored as the view tag. bindView reads
 * the contact id, name and number by fixed column index and hands them to bindFriendRow.
 * bindFriendRow fills the row, hides the checkbox, tags the number view with a ContactTag and
 * loads the contact's system photo for the avatar.
 */
package app.contacts.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ellazo.view.RoundedImageView;

import app.contacts.StringUtils;

import contacts.ContactHelper;
import contacts.ContactType;

import app.contact.widget.ContactTag;
import app.contact.widget.FriendViewHolder;

import ng.stn.app.enterprise.R;

/**
 * 通讯录cursor数据源适配器类
 *
 */
public class FriendCursorAdapter extends CursorAdapter {

	private final LayoutInflater inflater;

	private final Context context;



	/**
	 * 构造函数
	 * @param context 上下文
	 * @param c 游标
	 * @param flags the flags
	 */
	public FriendCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context;
		inflater = LayoutInflater.from(context);
        // Field initializers run before this line, so the field's default of 16 is replaced by the
        // resource value used for the avatar initials.
        textSize = context.getResources().getInteger(R.integer.contact_avatar_textsize);
	}

    int textSize=16;

	/**
	 * 设置显示的第一个头像
	 */
	private void setAvatar(FriendViewHolder holder, String name, Bitmap imgbmp) {

        // The initials are set first. With no photo they show alone and the image view is hidden;
        // with a photo the initials text is emptied and the photo is shown.
        holder.avatarText.setText(StringUtils.getInitials(name));

        // Drops any bitmap left from the contact a recycled row showed before.
        holder.avatarImage.setImageBitmap(null);
		if(imgbmp == null)
		{
				holder.avatarText.setVisibility(View.VISIBLE);
                holder.avatarImage.setVisibility(View.GONE);
		}
		else
		{
			holder.avatarText.setVisibility(View.VISIBLE);
            holder.avatarText.setText("");
            holder.avatarImage.setVisibility(View.VISIBLE);
            holder.avatarImage.setImageDrawable(new BitmapDrawable(imgbmp));
		}
	}



	private void bindFriendRow(FriendViewHolder holder, int ID, String name, String number) {
        // The tag holds the id as a string, the name, the system-contact type and the number, so
        // code handling the number view can identify the contact.
        ContactTag tag = new ContactTag(ID+"", name, ContactType.CONTACT_TYPE_SYSTEM,number);
        holder.number.setTag(tag);
        holder.displayName.setText(name);
        holder.number.setText(number);

        // The selection checkbox is hidden in every row this adapter binds.
        holder.checkBox.setVisibility(View.GONE);
        setAvatar(holder,name, ContactHelper.loadSystemPhoto(context, "" + ID));

	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		FriendViewHolder holder = (FriendViewHolder) view.getTag();
		// The cursor must come from a query whose columns line up with these indexes: 1 is the int
		// id, 2 the display name and 5 the number.
		int id = cursor.getInt(1);
		String displayName = cursor.getString(2);
		String number = cursor.getString(5);
        cursor.getString(6);

        bindFriendRow(holder, id, displayName, number);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		FriendViewHolder holder = new FriendViewHolder();

		// Inflated without a parent, so the row layout's own root layout parameters are not
		// applied.
		View view = inflater.inflate( R.layout.activity_friend_numberlvitem,
				null);
		holder.checkBox = (CheckBox) view.findViewById(R.id.friend_item_radiobox);
		holder.displayName = (TextView) view
				.findViewById(R.id.friend_item_textView_displayname);
		holder.number = (TextView) view
				.findViewById(R.id.friend_item_textView_number);
		holder.avatarText = (TextView) view
				.findViewById(R.id.user_avatar_text);
		holder.avatarImage = (RoundedImageView) view
				.findViewById(R.id.user_avatar_image);
        holder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);

		holder.presence = (TextView) view.findViewById(R.id.friend_item_textView_presence);
		view.setTag(holder);
		return view;
	}

}
