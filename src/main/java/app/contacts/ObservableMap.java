/*
 * Insertion-ordered map that notifies its own observers on changes. When built with notifyChanges,
 * it subscribes to Observable values and relays their notifications unchanged. A path that
 * replaces or removes a value unsubscribes from the old one, unless the old value is the same
 * instance that is still stored. putAll and clear send ObservableAction objects, whereas put and
 * relayed updates send the bare value.
 */
package app.contacts;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ObservableMap<K, V> extends ChangeNotifier implements Observer {

    private final LinkedHashMap<K, V> entries;
    private final boolean notifyChanges;

    public ObservableMap(boolean notifyChanges) {
        entries = new LinkedHashMap<K, V>();
        this.notifyChanges = notifyChanges;
    }

    /**
     * Subscribes to the new value before storing it. If the key already held that same instance,
     * it is not unsubscribed, and Observable ignores the repeated addObserver.
     */
    public boolean putAll(HashMap<K, V> bindings) {
        if (bindings != null && bindings.size() > 0) {
            for (Map.Entry<K, V> e : bindings.entrySet()) {
                try {
                    K key = e.getKey();
                    V value = e.getValue();
                    if (notifyChanges && value instanceof Observable) {
                        ((Observable) value).addObserver(this);
                    }

                    V previous = entries.put(key, value);
                    if (notifyChanges && previous != value && previous instanceof Observable) {
                        ((Observable) previous).deleteObserver(this);
                    }
                } catch (Exception e1) {
                    // An exception stops the loop; entries already stored stay, and no
                    // notification is sent.
                    return false;
                }
            }
        }
        // Sent even for a null or empty argument, in which case nothing changed.
        super.notifyChanged(new ObservableAction(this, bindings, ObservableAction.ActionType.ACTIONT_ADD_CONNECTION));
        return true;
    }

    public boolean clear() {
        int count = entries.size();
        if (count > 0) {

            if (notifyChanges) {
                Set<Map.Entry<K, V>> items = entries.entrySet();

                Iterator<Map.Entry<K, V>> iterator = items.iterator();

                while (iterator.hasNext()) {
                    Map.Entry<K, V> e = iterator.next();

                    V value = e.getValue();
                    if (value != null && value instanceof Observable) {

                        ((Observable) value).deleteObserver(this);
                    }

                }
            }

            entries.clear();

            super.notifyChanged(new ObservableAction(this, null, ObservableAction.ActionType.ACTIONT_CLEAR));
        }

        return true;
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return entries.entrySet();
    }

    public V get(K key) {
        return entries.get(key);
    }

    /**
     * Walks the insertion order, so the cost grows with the index; after putting keys a, b and c,
     * getAt(1) returns b's value. Negative or too-large indexes return null.
     */
    public V getAt(int index) {

        final Set<Map.Entry<K, V>> entriesSet = entries.entrySet();

        int ix = 0;

        for (Map.Entry<K, V> entry : entriesSet) {
            if (ix == index) {
                return entry.getValue();
            }
            ++ix;
        }

        return null;
    }

    public V put(K key, V value) {

        // A null value is never stored: nothing changes, no notification is sent and null is
        // returned, the same result as a key with no previous mapping.
        if (value == null) {
            return null;
        }

        V previousValue = entries.put(key, value);
        if (notifyChanges && previousValue != value && previousValue instanceof Observable) {
            ((Observable) previousValue).deleteObserver(this);
        }

        if (notifyChanges && value instanceof Observable) {
            ((Observable) value).addObserver(this);
        }

        // Observers receive the replaced value, or null for a new key, rather than an
        // ObservableAction.
        super.notifyChanged(previousValue);

        return previousValue;
    }

    public int size() {
        return entries.size();
    }

    @Override
    public void update(Observable observable, Object o) {
        super.notifyChanged(o);
    }
}
