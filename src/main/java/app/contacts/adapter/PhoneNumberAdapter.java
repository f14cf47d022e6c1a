/*
 * Lists a contact's phone numbers and SIP addresses, each row with audio call, video call and
 * message buttons. All three buttons share one click listener and carry the row's number as their
 * tag, so the listener reads the tag to act on the right number. The listener is attached only
 * when a row is first inflated, so setClickListener must be called before the list builds its
 * rows.
 */
package app.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ng.stn.app.enterprise.R;

import app.contact.widget.PhoneNumberViewHolder;
import contacts.Contact;

public class PhoneNumberAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

    private View.OnClickListener clickListener;

	private final Context context;

	private List<Contact.LabeledValue> phones;

	//构造函数
	public PhoneNumberAdapter(Context context, List<Contact.LabeledValue> phones) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.phones = phones;
	}

    public void setClickListener(View.OnClickListener listener)
    {
         this.clickListener = listener;
    }


	@Override
	public int getCount() {
		// Requires a non-null list.
		return phones.size();
	}

	@Override
	public Object getItem(int location) {
		// No bounds check; the position is expected to come from the list view, within getCount.
		return phones.get(location);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		PhoneNumberViewHolder holder;
		if (view == null) {
			holder = new PhoneNumberViewHolder();

			view = inflater.inflate(R.layout.contact_detail_phones_lvitem, null);
			holder.audioCall = (ImageView) view
					.findViewById(R.id.activity_main_contact_fragment_detail_audiocall);
            holder.videoCall = (ImageView) view
                    .findViewById(R.id.activity_main_contact_fragment_detail_videocall);
            holder.sendMessage = (ImageView) view
                    .findViewById(R.id.activity_main_contact_fragment_detail_sendmsg);
            holder.sendMessage.setEnabled(true);
            holder.videoCall.setEnabled(true);

			holder.number = (TextView) view
					.findViewById(R.id.activity_main_contact_fragment_detail_nubmer);

			holder.type = (TextView) view
					.findViewById(R.id.activity_main_contact_fragment_detail_type);

            // Attached once per inflated view; recycled rows keep whatever listener was set when
            // they were created.
            holder.audioCall.setOnClickListener(clickListener);
            holder.videoCall.setOnClickListener(clickListener);
            holder.sendMessage.setOnClickListener(clickListener);

			view.setTag(holder);
		} else {
			holder = (PhoneNumberViewHolder) view.getTag();
		}

        Contact.LabeledValue phone = (Contact.LabeledValue) getItem(position);
        /**
         * 适当区分sip 有的没手机
         */
        if (phone instanceof Contact.SipAddress){
            // Entries that are Contact.SipAddress are labelled as SIP, and every other labelled
            // value is labelled as a phone.
            holder.type.setText(context.getString(R.string.phone_type_sip));
        }else {
            holder.type.setText(context.getString(R.string.phone_type_phone));
        }

		holder.number.setText(phone.getValue());
        // Tags are reset on every bind because a recycled row may now show a different number.
        holder.audioCall.setTag(phone.getValue());
        holder.videoCall.setTag(phone.getValue());
        holder.sendMessage.setTag(phone.getValue());
		return view;
	}

}
