package app.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor: one item per row, the row id as item id. With flags 2
 * (CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) a change of the cursor's data calls
 * onContentChanged.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final Cursor cursor;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    public BaseRecyclerAdapter(Context context, Cursor c, int flags) {
        cursor = c;
        setHasStableIds(true);
        if (c != null && (flags & 2) != 0) {
            c.registerContentObserver(observer);
        }
    }

    protected abstract void onContentChanged();

    public abstract void onBindCursor(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (cursor.moveToPosition(position)) {
            onBindCursor(holder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        return cursor != null && cursor.moveToPosition(position) ? cursor.getLong(cursor.getColumnIndexOrThrow("_id")) : RecyclerView.NO_ID;
    }
}
