/*
 * Every accessor opens the private "setting" file through the given Context on each call, so
 * nothing is cached here. Writes use apply(), which updates the in-memory values at once and
 * writes to disk in the background, so the put methods never report a write failure. Codec lists
 * are stored as an unordered string set, and their order is rebuilt by sorting when they are read
 * back.
 */
package contacts;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.contacts.PriorityItem;

/**
 * The app's settings. They live in the SharedPreferences file "setting", which some classes
 * (NotificationHelper, BootBroadcastReceiver) also read directly.
 */
public class AppPreferences {

    private static final AppPreferences instance = new AppPreferences();

    public static AppPreferences getInstance() {
        return instance;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /** The codec list saved under key, else the default string-array; sorted by priority. */
    public List<PriorityItem> getCodecs(Context context, String key, int defaultArrayId) {
        // The null default separates a list that was never saved, which falls back to the resource
        // array, from one that was saved.
        Set<String> saved = getPreferences(context).getStringSet(key, null);
        List<PriorityItem> list = saved != null ? PriorityItem.parseSet(saved)
                : PriorityItem.parseArray(context.getResources().getStringArray(defaultArrayId));
        // Sorts in place by PriorityItem's natural ordering, so the saved positions come back in
        // the order they were written.
        Collections.sort(list);
        return list;
    }

    /** Saves the list in its order: each item's priority becomes its position + 1. */
    public void putCodecs(Context context, String key, List<PriorityItem> list) {
        // A string set keeps no order, so each item's position is written into its priority before
        // it is serialised. For example, [A, B, C] are saved with priorities 1, 2 and 3, and the
        // caller's items are changed too. Items with equal strings collapse into one entry.
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setPriority(i + 1);
            set.add(list.get(i).toString());
        }
        getPreferences(context).edit().putStringSet(key, set).apply();
    }
}
