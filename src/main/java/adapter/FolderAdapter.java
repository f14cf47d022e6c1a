/*
 * Lists the picker's root folders, each row showing a name and a path, and reports a tapped folder
 * to OnFolderSelectListener. The list is the caller's own and is read at bind and count time, so
 * if the caller changes it, it must also notify this adapter. A tap made before any listener is
 * set does nothing.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import model.ImageFolder;
import ng.stn.app.enterprise.R;

/** The file picker's root folders; a tap picks one. */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {

    public interface OnFolderSelectListener {
        void onFolderSelect(ImageFolder folder);
    }

    private final Context context;
    private final ArrayList<ImageFolder> folders;
    private OnFolderSelectListener listener;

    public FolderAdapter(Context context, ArrayList<ImageFolder> folders) {
        this.context = context;
        this.folders = folders;
    }

    public void setOnFolderSelectListener(OnFolderSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ImageFolder folder = folders.get(position);
        holder.name.setText(folder.getName());
        holder.path.setText(folder.getPath());
        // The click handler holds the folder bound to this holder, so a recycled holder gets a new
        // handler on each bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFolderSelect(folder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Finds the two text views once per inflated row, so binding does not search the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, path;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_folder_item_name);
            path = itemView.findViewById(R.id.tv_folder_item_path);
        }
    }
}
