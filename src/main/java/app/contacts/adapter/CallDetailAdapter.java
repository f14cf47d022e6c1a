/*
 * Shows call records in an expandable list, one group per map key, with that key's list of
 * CallRecord entries as the group's children. Both getGroup and getGroupView find a group by
 * indexing an array of the map's keys, so group order is the HashMap's iteration order. Child rows
 * keep their views in a CallDetailItemHolder stored as the view tag. bindCall fills that holder
 * from one record: start time, media icon, direction text, duration or not-connected text, text
 * colour and recording icon.
 */
package app.contacts.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellazo.manager.CallRecord;

import app.contacts.MediaType2;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import ng.stn.app.enterprise.R;

import app.contact.widget.CallDetailItemHolder;

public class CallDetailAdapter extends BaseExpandableListAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Keys are the group header texts, which getGroupView casts to String. Values are the child
     * lists, indexed by child position.
     */
    HashMap<String, List<CallRecord>> groups;
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Formats the start time as hours and minutes in the default time zone. For example, a call
     * starting at 14:05:33 local time shows as "14:05".
     */
    SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
    int maxCount = Integer.MAX_VALUE;

    public CallDetailAdapter(Context context, HashMap<String, List<CallRecord>> groups) {
        this.groups = groups;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is read straight from the group's list, so a child position outside that list
        // throws IndexOutOfBoundsException.
        return ((List<CallRecord>)getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the position inside the group, so the same id repeats across groups.
        // hasStableIds therefore reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        CallDetailItemHolder holder = null;

        // A recycled row already has its holder in the tag. Only a newly inflated row needs its
        // five views looked up.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_detail_call_lvitem, null);
            holder = new CallDetailItemHolder();
            holder.startTime = (TextView)convertView
                    .findViewById(R.id.contact_details_listview_call_starttime);
            holder.typeIcon = (ImageView)convertView
                    .findViewById(R.id.contact_details_listview_call_type);
            holder.connectTime = (TextView)convertView
                    .findViewById(R.id.contact_details_listview_call_connecttime);
            holder.inOutText = (TextView)convertView
                    .findViewById(R.id.contact_details_listview_call_inout);
            holder.recordIcon = (ImageView)convertView
                    .findViewById(R.id.contact_details_listview_record);
            // Storing the holder as the tag is what lets the else branch skip findViewById on
            // reuse.
            convertView.setTag(holder);
        }
        else {
            holder = (CallDetailItemHolder)convertView.getTag();
        }

        CallRecord call = (CallRecord)getChild(groupPosition, childPosition);
        bindCall(holder, call);
        return convertView;
    }

    private void bindCall(CallDetailItemHolder holderCall, CallRecord call) {
        long start = call.getStartTime();
        // SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds, so the
        // long start time is formatted directly.
        String startTime = shortTimeFormat.format(start);
        String duration = "";

        // The duration is held as a Calendar and rendered as a clock time. For example, a Calendar
        // holding 1:02:05 shows "01:02:05".
        duration += DateFormat.format("HH:mm:ss", call.getDurationCalendar());

        boolean outgoing = call.isCallout();
        boolean connected = call.isConnected();
        MediaType2 mediaType = call.getMediaType();
        String displayName = call.getDisplayName();

        // Video and AudioVideo share the video icon. Any other media type leaves the icon as it
        // is.
        switch (mediaType) {
        case Audio:
            holderCall.typeIcon
                    .setImageResource(R.drawable.recent_call_list_style_audio_ico);
            break;
        case Video:
        case AudioVideo:
            holderCall.typeIcon
                    .setImageResource(R.drawable.recent_call_list_style_video_ico);
            break;
        default:
            break;

        }

        if (outgoing) {
            holderCall.inOutText.setText(R.string.callout);
        }
        else {
            holderCall.inOutText.setText(R.string.callin);
        }
        holderCall.startTime.setText(startTime);

        // Both connected branches show the same duration, whatever the direction. Only an
        // unconnected call shows the unconnect string.
        if (outgoing && connected) {
            holderCall.connectTime.setText(duration);
        }
        else if (!outgoing && connected) {
            holderCall.connectTime.setText(duration);
        }
        else {
            holderCall.connectTime.setText(R.string.unconnect);
        }

        // Missed incoming calls get a red time.
        if (!outgoing && !connected) {
            holderCall.connectTime.setTextColor(context.getResources().getColor(
                    R.color.ellazo_color_red));
        }
        else {
            holderCall.connectTime.setTextColor(context.getResources().getColor(
                    R.color.ellazo_color_darkgray));
        }
        // decide whether to show recorder icon
        holderCall.recordIcon.setVisibility(call.isHasRecords()?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the list that getGroup resolves for this position.
        return ((List)getGroup(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // A group position maps to the map's key iteration order. getGroup and getGroupView
        // both build the key array the same way, so they agree only while the map is unchanged.
        // Each call copies the whole key set.
        Object key = groups.keySet().toArray()[groupPosition];
        // Returns the whole child list for the key, not the key. getChild and getChildrenCount
        // cast the result back to a List.
        return groups.get(key);
    }

    @Override
    public int getGroupCount() {
        // An empty map gives zero groups, so no group or child methods are reached.
        return groups.keySet().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group reports the same id, 1. Ids are declared unstable by hasStableIds.
        return 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        // A fresh header is inflated on every call and convertView is ignored. The layout's root
        // must be a TextView, or this cast fails.
        TextView textpv = (TextView)inflater.inflate(R.layout.history_detail_call_lvitem_group, null);
        // Uses the same key-array indexing as getGroup, so the header text matches the children
        // shown beneath it.
        textpv.setText((String)groups.keySet().toArray()[groupPosition]);
        return textpv;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every call row can be selected.
        return true;
    }
}
