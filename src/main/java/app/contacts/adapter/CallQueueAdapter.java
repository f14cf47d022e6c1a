/*
 * Lists call queues, each row showing a checkable queue name and an agent status line. The name
 * and checked state come from the CallQueue2 item. The status is looked up through an optional
 * AgentStatusProvider, keyed by the queue's extension number, so rows drawn before
 * setStatusProvider is called show no status until they are bound again. Row views keep their
 * child views in a CallQueueViewHolder stored as the view tag.
 */
package app.contacts.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ellazo.javabean.Agent_status;
import contacts.CallQueue2;

import java.util.List;

import ng.stn.app.enterprise.R;

import app.contact.widget.CallQueueViewHolder;

/**
 * 选择call queue id 的适配器
 */
public class CallQueueAdapter extends BaseAdapter {


    private final Context context;
    private final LayoutInflater inflater;
    private List<CallQueue2> queues;

    int textSize = 16;


    /**
     * Returns the agent status for an extension number; a null result leaves the row's status line
     * empty.
     */
    public interface AgentStatusProvider {
        Agent_status getAgentStatus(String extension_number);
    }


    //构造函数
    public CallQueueAdapter(Context context,List<CallQueue2> queues) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.queues=queues;
    }

    /**
     * Optional; while null, no status lookup is made and every status line is cleared.
     */
    AgentStatusProvider statusProvider;
    public void setStatusProvider(AgentStatusProvider provider)
    {
        this.statusProvider = provider;
    }
    @Override
    public int getCount() {
        return queues.size();
    }

    @Override
    public Object getItem(int location) {
        if(queues!=null && queues.size()>location)
        {
            return queues.get(location);         // 必须返回这个条目
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        CallQueueViewHolder holder;
        // On first use the row is inflated and its views are cached in the tag, so recycled rows
        // skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_callqueue_item, null);
            holder = new CallQueueViewHolder();
            convertView.setTag(holder);
            holder.name = (CheckedTextView)convertView.findViewById(R.id.tx_callqueue_name);
            holder.status = (TextView)convertView.findViewById(R.id.tx_callqueue_status);
        } else {
            holder = (CallQueueViewHolder)convertView.getTag();
        }
        Object objitem = getItem(position);
        Agent_status agent = null;
        if(objitem!=null)
        {
            CallQueue2 item = (CallQueue2)objitem;
            // The holder records which row index it currently shows, and the index changes when
            // the view is recycled.
            holder.position=position;
            holder.name.setChecked(item.isChecked());
            holder.name.setText(item.getName());
            if(statusProvider!=null)
           {
               agent = statusProvider.getAgentStatus(item.getExtension_number());
           }

        }

        SpannableString status = null;

        if(agent!=null)
        {
             status = agent.getStatusDesc(context);
        }
        // With no status the text is cleared, so a recycled row does not keep another queue's status.
        holder.status.setText(status);

        return convertView;
    }






    /**
     * The row id is simply the position.
     */
    @Override
    public long getItemId(int id) {
        return id;
    }
}
