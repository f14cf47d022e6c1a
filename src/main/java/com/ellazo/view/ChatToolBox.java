/*
 * Shows a grid of tool entries, each with an icon and a name, and runs an entry's onSelected
 * action when its cell is tapped. The grid creates its own private adapter in the constructor, so
 * callers only hand over data through setData. The column count is fixed at construction from the
 * screen width. ToolBoxItem is the contract each entry supplies.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.contacts.DisplayUtil;

import java.util.List;

import ng.stn.app.enterprise.R;

public class ChatToolBox extends GridView {

    /**
     * getIcon must return a drawable resource id; it is applied as the background of the cell's
     * image view.
     */
    public interface ToolBoxItem{
        public String getName();
        public int getIcon();
        public void onSelected();
    }

    private ToolBoxAdapter adapter;

    public ChatToolBox(Context context, AttributeSet attrs) {
        // Passes defStyleAttr 0 so that setup runs in a single constructor.
        this(context, attrs, 0);
    }

    public ChatToolBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupToolBox();
    }

    private void setupToolBox(){
        adapter = new ToolBoxAdapter(getContext());
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null when no list has been set yet, which the null check below
                // covers.
                ToolBoxItem item = ((ToolBoxAdapter)parent.getAdapter()).getItem(position);
                if(item != null){
                    item.onSelected();
                }
            }
        });
        // A transparent selector hides the default highlight on tapped cells.
        setSelector(android.R.color.transparent);

        int screenWidth = DisplayUtil.getScreenWidth(this.getContext());

        int portWidth = DisplayUtil.dpToPx(getContext(), 80);

        // Integer division. For example, if the screen is 1080 px wide and dpToPx gives 240 for 80
        // dp, the grid gets 4 columns, and STRETCH_COLUMN_WIDTH spreads the leftover width among
        // them. A screen narrower than portWidth gives 0.
        int columnCount = screenWidth / portWidth;

        setNumColumns(columnCount);
        setStretchMode(STRETCH_COLUMN_WIDTH);
    }

    /**
     * Keeps the caller's list reference itself and redraws the grid; passing null empties it,
     * since getCount then returns 0.
     */
    public void setData(List<ToolBoxItem> items){
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private static class ToolBoxAdapter extends BaseAdapter {
        Context context;
        List<ToolBoxItem> items;

        public ToolBoxAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            if(items != null){
                return items.size();
            }
            return 0;
        }

        @Override
        public ToolBoxItem getItem(int position) {
            if(items != null){
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ToolBoxViewHolder viewHolder;
            // Only new cells are inflated and have their children looked up; recycled cells reuse
            // the holder stored in their tag.
            if(convertView == null){
                convertView = View.inflate(context, R.layout.item_tool_box, null);
                viewHolder = new ToolBoxViewHolder();
                viewHolder.text = (TextView)convertView.findViewById(R.id.tool_text);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.tool_img);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ToolBoxViewHolder)convertView.getTag();
            }
            ToolBoxItem item = getItem(position);
            // A cell whose item is missing keeps whatever its recycled view showed before.
            if(viewHolder != null && item != null){
                viewHolder.icon.setBackgroundResource(item.getIcon());
                viewHolder.text.setText(item.getName());
            }
            return convertView;
        }

        public void setItems(List<ToolBoxItem> items) {
            this.items = items;
        }

        static class ToolBoxViewHolder{
            ImageView icon;
            TextView text;
        }
    }

}
