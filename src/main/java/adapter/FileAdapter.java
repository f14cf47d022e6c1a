/*
 * Shows the entries of one folder in a RecyclerView and keeps the set of files the user has
 * picked. The caller hands in entries with setItems, and each row is bound from them; a tap on a
 * directory row is passed to OnItemClickListener together with the current pick count, and a tap
 * on a file row goes through toggle. Toggle changes the shared selected list, redraws every row so
 * each checkbox reads its state from that list again, and then tells OnSelectListener. Directory
 * rows never show a checkbox and can never enter the selection.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import model.ImageFolder;
import ng.stn.app.enterprise.R;

/**
 * The entries of the open folder. A tap on a folder opens it (OnItemClickListener); a tap on a file selects
 * or unselects it, up to maxCount files (0 = no limit), or only that one in single mode.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    public interface OnSelectListener {
        void onSelected(ImageFolder image, boolean select, int selectCount);
    }

    public interface OnItemClickListener {
        void onItemClick(ImageFolder image, int selectCount);
    }

    private final Context context;
    private final int maxCount;
    private final boolean single;
    private List<ImageFolder> items;
    /**
     * The picked files, in the order they were picked; row checkboxes are derived from it on every
     * bind.
     */
    private final ArrayList<ImageFolder> selected = new ArrayList<ImageFolder>();
    private OnSelectListener selectListener;
    private OnItemClickListener itemClickListener;

    public FileAdapter(Context context, int maxCount, boolean single) {
        this.context = context;
        this.maxCount = maxCount;
        this.single = single;
    }

    /**
     * Returns the live list, not a copy, so later taps keep changing what the caller holds.
     */
    public ArrayList<ImageFolder> getSelectedItems() {
        return selected;
    }

    public void setItems(List<ImageFolder> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ImageFolder item = items.get(position);
        holder.name.setText(item.getName());
        holder.check.setVisibility(item.isDirectory() ? View.GONE : View.VISIBLE);
        // The check state is set on every bind, because a recycled holder still carries the state
        // of the row it showed before.
        holder.check.setChecked(selected.contains(item));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.isDirectory()) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(item, selected.size());
                    }
                } else {
                    toggle(item);
                }
            }
        });
    }

    /**
     * Unpicks a picked file, or else picks it: in single mode the new file replaces any earlier
     * pick, and otherwise it is added while under maxCount. With maxCount 3 and three files
     * picked, a tap on a fourth file changes nothing and no listener is called, while a tap on one
     * of the three removes it and reports false with count 2.
     */
    private void toggle(ImageFolder item) {
        boolean select = !selected.contains(item);
        if (!select) {
            selected.remove(item);
        } else if (single) {
            selected.clear();
            selected.add(item);
        } else if (maxCount <= 0 || selected.size() < maxCount) {
            selected.add(item);
        } else {
            return;
        }
        // Every row is redrawn because in single mode the row that lost its check is somewhere
        // else in the list.
        notifyDataSetChanged();
        if (selectListener != null) {
            selectListener.onSelected(item, select, selected.size());
        }
    }

    @Override
    public int getItemCount() {
        // Zero until setItems is first called.
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        CheckBox check;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_file_name);
            check = itemView.findViewById(R.id.cb_file_select);
        }
    }
}
