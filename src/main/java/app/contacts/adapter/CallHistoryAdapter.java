/*
 * Shows a list of ManagerCounter entries, each a CallRecord plus a count, as call history rows.
 * Each row has a name, number, time, media and direction icons, an avatar and an optional
 * checkbox. Selection is kept in checkedIds, keyed by the call's record id. setChecked redraws the
 * list; checkAll and clearChecked only change the map. Each row's more button gets the shared
 * click listener, with the row's ManagerCounter in its tag.
 */
package app.contacts.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.manager.CallRecord;
import com.ellazo.view.RoundedImageView;

import app.contacts.DateFormatter;
import app.contacts.MediaType2;
import app.contacts.SipUriUtils;

import contacts.ContactHelper;
import contacts.ContactType;
import contacts.ManagerCounter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ng.stn.app.enterprise.R;

import app.contact.widget.CallHistoryItemHolder;

public class CallHistoryAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * Attached to every row's more button. The button's tag holds that row's ManagerCounter, so
     * one listener can serve all rows.
     */
    View.OnClickListener clickListener;
    /**
     * May be null. getCount then reports 0 rows.
     */
    private List<ManagerCounter> calls;

    /**
     * Keys are record ids cast to int. Only checked ids are stored: unchecking removes the key
     * instead of storing false.
     */
    HashMap<Integer, Boolean> checkedIds = new HashMap<Integer, Boolean>();
    Drawable videoIcon;
    Drawable audioIcon;
    Drawable outgoingIcon;
    Drawable answeredIcon;
    Drawable missedIcon;

    @Override
    public int getCount() {
        if (calls == null)
            return 0;

        return calls.size();
    }

    public CallHistoryAdapter(Context context, List<ManagerCounter> calls,
            View.OnClickListener clickListener) {
        this.context = context;
        this.calls = calls;
        this.clickListener = clickListener;
        this.inflater = LayoutInflater.from(context);
        audioIcon = this.context.getResources().getDrawable(R.drawable.recent_call_style_audio_ico);
        // Bounds are set once here because setCompoundDrawables draws with each drawable's
        // existing bounds. Without them, the icons would have no size.
        audioIcon.setBounds(0, 0, audioIcon.getIntrinsicWidth(), audioIcon.getIntrinsicHeight());

        videoIcon = this.context.getResources().getDrawable(R.drawable.recent_call_style_video_ico);
        videoIcon.setBounds(0, 0, videoIcon.getIntrinsicWidth(), videoIcon.getIntrinsicHeight());

        answeredIcon = this.context.getResources().getDrawable(R.drawable.recent_call_in_answer_ico);
        answeredIcon.setBounds(0, 0, answeredIcon.getIntrinsicWidth(), answeredIcon.getIntrinsicHeight());

        outgoingIcon = this.context.getResources().getDrawable(R.drawable.recent_call_outr_ico);
        outgoingIcon.setBounds(0, 0, outgoingIcon.getIntrinsicWidth(), outgoingIcon.getIntrinsicHeight());

        missedIcon = this.context.getResources().getDrawable(R.drawable.recent_call_in_noanswer_ico);
        missedIcon.setBounds(0, 0, missedIcon.getIntrinsicWidth(), missedIcon.getIntrinsicHeight());
    }

    @Override
    public Object getItem(int position) {
        return calls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the record id of the counter's call. The check helpers cast it to int to
        // match the Integer keys of checkedIds.
        return calls.get(position).getCall().getRecordId();
    }

    /**
     * Returns a new list of the checked ids, in HashMap key order.
     */
    public ArrayList<Integer> getCheckedIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.addAll(checkedIds.keySet());
        return ids;
    }

    /**
     * Returns true for an empty list, because the loop never runs.
     */
    public boolean isAllChecked() {
        for (int i = 0, t = getCount(); i < t; i++) {
            int uid = (int)getItemId(i);
            if (!checkedIds.containsKey(uid)) {
                return false;
            }
        }
        return true;
    }

    public boolean isChecked(int id) {
        boolean checked = false;
        try {
            // get returns null for an id that is not checked. Unboxing that null throws
            // NullPointerException, which is caught, so the result stays false.
            checked = checkedIds.get(id);
        }
        catch (NullPointerException e) {
        }
        return checked;
    }

    public void setChecked(int id, boolean checked) {
        if (checked) {
            checkedIds.put(id, checked);
        }
        else {
            checkedIds.remove(id);
        }
        // Redraws rows so their checkboxes follow the map. checkAll and clearChecked do not
        // redraw, so callers of those must notify themselves.
        notifyDataSetChanged();
    }

    public void checkAll() {
        checkedIds.clear();
        // Rebuilds the map from scratch with every row's record id, dropping any ids no longer in
        // the list.
        for (int i = 0, t = getCount(); i < t; i++) {
            int uid = (int)getItemId(i);
            checkedIds
                .put(uid, true);
        }
    }

    public void clearChecked() {
        checkedIds.clear();
    }

    private void bindView(CallHistoryItemHolder holder, ManagerCounter callcounter, ListView lv) {

        CallRecord call = callcounter.getCall();
        // The tag tells the shared listener which entry's more button was pressed.
        holder.moreButton.setOnClickListener(clickListener);
        holder.moreButton.setTag(callcounter);

        long start = call.getStartTime();
        String animText = DateFormatter.formatTime(new Date(start), context);
        boolean outgoing = call.isCallout();
        boolean connected = call.isConnected();
        MediaType2 mediaType = call.getMediaType();
        holder.startTime.setText(animText);
        ContactType type = call.getContactType();
        String id = call.getContactId();

        switch (mediaType) {
        case Audio:
            holder.callName.setCompoundDrawables(null, null, audioIcon, null);
            break;
        case Video:
        case AudioVideo:
            holder.callName.setCompoundDrawables(null, null, videoIcon, null);
            break;
        default:
            break;

        }

        holder.callNumber.setText(SipUriUtils.getUserName(call.getRemoteUri()));
        // Sets the direction icon in two steps. Outgoing calls get the outgoing icon and incoming
        // calls the answered icon. The missed check below then replaces the answered icon for an
        // incoming call that never connected.
        if (outgoing) {
            holder.callNumber.setCompoundDrawables(outgoingIcon, null, null, null);
        }
        else {
            holder.callNumber.setCompoundDrawables(answeredIcon, null, null, null);
        }

        // Any unconnected call, outgoing or incoming, gets a red name; connected calls get a black
        // name.
        if (connected) {
            holder.callName.setTextColor(context.getResources().getColor(android.R.color.black));
        }
        else {
            holder.callName.setTextColor(context.getResources().getColor(R.color.ellazo_color_red));
        }

        if (!outgoing && !connected) {
            holder.callNumber.setCompoundDrawables(missedIcon, null, null, null);
        }

        String displayName = call.getRemoteDisplayName();
        String sipName = SipUriUtils.getUserName(call.getRemoteUri());
        // The remote display name passes through ContactHelper with the contact type and id. If
        // that gives an empty name, the SIP user name is shown instead.
        displayName = ContactHelper.getDisplayName(context, type, id, displayName);
        if (TextUtils.isEmpty(displayName)) {
            displayName = sipName;
        }
        ContactHelper.loadAvatar(context, holder.avatarImage, holder.avatarText, id, type, sipName, displayName);
        // A grouped entry shows its count after the name. For example, a count of 3 shows as
        // "Name(3)"; a count of 1 shows the bare name.
        if (callcounter.getCount() > 1) {
            holder.callName.setText(displayName + "(" + callcounter.getCount() + ")");
        }
        else {
            holder.callName.setText(displayName);
        }

        // The checkbox is shown only in multiple-choice mode, with its state read from checkedIds
        // by record id. Otherwise it is removed from layout.
        if (lv.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (isChecked(call.getRecordId())) {
                holder.checkBox.setChecked(true);
            }
            else {
                holder.checkBox.setChecked(false);
            }
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CallHistoryItemHolder holder = null;
        View convertView = view;

        // A new row is inflated and its views are cached in a holder tag. A recycled row reuses
        // that tag.
        if (view == null) {
            convertView = inflater.inflate(R.layout.history_detail_item, null);
            holder = new CallHistoryItemHolder();
            holder.callName = (TextView)convertView.findViewById(R.id.history_detail_call_name);
            holder.callNumber = (TextView)convertView.findViewById(R.id.history_detail_call_number);
            holder.startTime = (TextView)convertView.findViewById(R.id.history_detail_starttime);
            holder.avatarImage = (RoundedImageView)convertView
                    .findViewById(R.id.user_avatar_image);
            holder.avatarText = (TextView)convertView.findViewById(R.id.user_avatar_text);
            holder.moreButton = convertView.findViewById(R.id.history_detail_more);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.history_item_radiobox);
            holder.root = convertView;
            convertView.setTag(holder);
        }
        else {
            holder = (CallHistoryItemHolder)convertView.getTag();
            // Clears the avatar left from the row's previous binding before loadAvatar runs for
            // this entry.
            holder.avatarImage.setImageDrawable(null);
        }

        ManagerCounter counter = (ManagerCounter)getItem(position);
        // The parent must be a ListView, because bindView reads its choice mode. Any other parent
        // makes this cast throw ClassCastException.
        ListView lv = (ListView)parent;
        bindView(holder, counter, lv);
        return convertView;
    }
}
