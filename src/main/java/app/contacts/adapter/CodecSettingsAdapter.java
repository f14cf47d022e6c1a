/*
 * Lists codec priority items, each with an on/off toggle, or with a move handle instead of the
 * toggle while in edit mode. getItemView styles each row from the item's read-only and pinned
 * flags and from the adapter-wide enabled flag. Toggle changes from unlocked rows are forwarded to
 * the listener given through setCheckedListener. Each toggle is tagged with its row position so
 * that listener can find the item. setToggleEnabled and setEditMode only set fields, so they show
 * up on the next bind of each row.
 */
package app.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import ng.stn.app.enterprise.R;

import app.contact.widget.ContextListAdapter;
import app.contacts.PriorityItem;

public class CodecSettingsAdapter extends ContextListAdapter<PriorityItem> implements CompoundButton.OnCheckedChangeListener{

    /**
     * Adapter-wide switch; when false, every toggle is disabled whatever the item's flags.
     */
    boolean enabled = true;

    boolean editMode = false;
    LayoutInflater inflater = null;

    public CodecSettingsAdapter(Context context , List<PriorityItem> list)
    {
        super(context,list);
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {

        CodecViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate( R.layout.activity_main_setting_fragment_codec_item,
                    parent, false);
            holder = new CodecViewHolder();
            holder.name = (TextView) convertView
                    .findViewById(R.id.activity_main_fragment_setting_codec_itemname);
            holder.toggle = (ToggleButton) convertView
                    .findViewById(R.id.activity_main_fragment_setting_codec_itemtoggle);
            holder.mover = (ImageView) convertView.findViewById(R.id.activity_main_fragment_setting_codec_itemmover);
            convertView.setTag(holder);
        } else {
            holder = (CodecViewHolder) convertView.getTag();
        }

        PriorityItem item = items.get(position);

        // The background is reset on every bind because a recycled row may still have the gray
        // one.
        convertView.setBackgroundResource(R.color.ellazo_color_white);
        // Read-only items get a marker icon after the name; read-only items that are not pinned
        // also get the gray background.
        if (item.isReadOnly())
        {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources()
                    .getDrawable(R.drawable.set_important), null);
            if(!item.isPinned())
                convertView.setBackgroundResource(R.color.ellazo_color_unavalable_gray);
        }
        else
        {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        }

        if (editMode)
        {
            holder.mover.setVisibility(View.VISIBLE);
            holder.toggle.setVisibility(View.GONE);
        }
        else
        {
            holder.toggle.setVisibility(View.VISIBLE);
            holder.mover.setVisibility(View.GONE);
        }
        holder.name.setText(item.getLabel());
        holder.toggle.setTag(position);
        // The listener is removed before setChecked, so restoring the item's stored state does not
        // fire onCheckedChanged and report a change the user never made.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(item.isActive());

        holder.toggle.setOnCheckedChangeListener(this);

        // The toggle is locked when the item is read-only and not pinned, or when the adapter is
        // disabled; its listener is removed too, so nothing is forwarded. Read-only pinned items
        // stay switchable.
        if ((item.isReadOnly() && !item.isPinned()) || !enabled)
        {
            holder.toggle.setEnabled(false);
            holder.toggle.setOnCheckedChangeListener(null);
        }
        else
        {

            holder.toggle.setEnabled(true);
        }


        return convertView;
    }

    CompoundButton.OnCheckedChangeListener checkedListener = null;

    public void setCheckedListener(CompoundButton.OnCheckedChangeListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    public void setToggleEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }
    /**
     * The row id is the item's type, not its position.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getType();
    }

    class CodecViewHolder {
        TextView name;
        ImageView mover;
        ToggleButton toggle;

    }


    /**
     * Passes the event to the external listener, and does nothing if none is set.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (checkedListener!=null)
        {
            checkedListener.onCheckedChanged(buttonView,isChecked);
        }
    }
}
