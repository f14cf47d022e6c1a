/*
 * Shows prefix rules as rows with a rule name, a move handle and a delete button. The delete
 * listener from the constructor is attached to a row's delete button when the row is inflated.
 * Every bind tags that button with the rule's id, so the listener can tell which rule to remove.
 * Row ids are rule ids, not positions.
 */
package app.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ng.stn.app.enterprise.R;

import app.contact.widget.CallRuleViewHolder;
import app.contact.widget.ContextListAdapter;
import app.contacts.PrefixRule;

public class CallRuleAdapter extends ContextListAdapter<PrefixRule> {

    private final LayoutInflater inflater;
    private final Context context;



    private View.OnClickListener deleteListener = null;
    //构造函数
    public CallRuleAdapter(Context context,List<PrefixRule> rules,View.OnClickListener deletelistenr) {
        super(context,rules);
        this.context = context;
        inflater = LayoutInflater.from(context);
        deleteListener = deletelistenr;
    }

    HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();



    int textSize=16;


    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {

        CallRuleViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_callrule_item, null);
            holder = new CallRuleViewHolder();

            convertView.setTag(holder);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.callrule_item_del);
            holder.mover = (ImageView) convertView.findViewById(R.id.callrule_item_mover);
            holder.name = (TextView) convertView.findViewById(R.id.callrule_item_name);

            // Attached only at inflation; recycled rows keep it, so the single constructor
            // listener serves every row.
            holder.deleteButton.setOnClickListener(deleteListener);

        } else {
            holder = (CallRuleViewHolder) convertView.getTag();
        }
        PrefixRule item = items.get(position);
        // Re-tagged on every bind because a recycled row may now show a different rule.
        holder.deleteButton.setTag(item.getId());
        holder.name.setText(item.getRuleName());


        return convertView;
    }


    /**
     * Uses the rule's own id, so an id stays with its rule when rules are reordered.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }
}
