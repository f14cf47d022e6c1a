package app.contact.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a list the caller keeps: rows are built by getItemView, and moveItem
 * reorders the list itself, so the caller sees the new order (DragListView moves rows this way).
 */
public abstract class ContextListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;

    public ContextListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    /** Moves the item at from to to, shifting those between, and redraws. */
    public void moveItem(int from, int to) {
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }
}
