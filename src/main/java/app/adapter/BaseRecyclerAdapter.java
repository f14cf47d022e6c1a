/*
 * Backs a RecyclerView with a cursor. Each bind moves the shared cursor to the row's position and
 * lets the subclass read that row in onBindCursor. The _id column gives item ids, and an optional
 * content observer calls onContentChanged when the data behind the cursor changes.
 */
package app.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.widget.CursorAdapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor: one row per cursor row, the row's _id as item id. With
 * the flag 2 (as CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) a change of the cursor's content
 * calls onContentChanged.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context context;
    protected Cursor cursor;

    public BaseRecyclerAdapter(Context context, Cursor cursor, int flags) {
        this.context = context;
        this.cursor = cursor;
        if (cursor != null && (flags & CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) != 0) {
            // new Handler() takes the Looper of the thread running the constructor, so onChange
            // arrives on that thread, and the constructor needs a thread that has a Looper.
            cursor.registerContentObserver(new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            });
        }
    }

    /**
     * Does nothing here; a subclass overrides it to requery or redraw.
     */
    protected void onContentChanged() {
    }

    public abstract void onBindCursor(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The subclass only sees a cursor that sits on this position; if the move fails, the
        // holder keeps its old content.
        if (cursor.moveToPosition(position)) {
            onBindCursor(holder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        // A missing or closed cursor counts as an empty list rather than failing on getCount.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Looks up the column on each call; with no _id column, or with a position the cursor
        // cannot reach, the result is NO_ID. It also moves the shared cursor.
        int index = cursor == null ? -1 : cursor.getColumnIndex("_id");
        return index >= 0 && cursor.moveToPosition(position) ? cursor.getLong(index) : RecyclerView.NO_ID;
    }
}
