/*
 * List that notifies its observers with an ObservableAction on every add, remove and clear. It can
 * also watch Observable items and relay their own changes as ACTIONT_UPDATE actions. Items live in
 * a copy-on-write list, so an iteration sees a snapshot while other threads modify the list.
 */
package app.contacts;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableList<T> extends ChangeNotifier implements Observer {

    private final CopyOnWriteArrayList<T> items;
    private boolean observeItems;

    public ObservableList(final boolean observeItems) {
        items = new CopyOnWriteArrayList<T>();
        this.observeItems = observeItems;
    }

    /**
     * An index outside 0..size throws from the list before any observer is attached or any
     * notification is sent; for example, addAt(5, x) on a 3-item list.
     */
    public void addAt(int index, T object) {
        items.add(index, object);
        if (observeItems && object instanceof Observable) {
            ((Observable) object).addObserver(this);
        }
        super.notifyChanged(new ObservableAction(this, object, ObservableAction.ActionType.ACTIONT_ADD));
    }

    public boolean add(T object) {
        addAt(items.size(), object);
        return true;
    }

    /**
     * Detaches from every Observable item even when observeItems is false, because deleteObserver
     * ignores an observer that was never added. Clearing an empty list sends nothing.
     */
    public void clear() {
        int count = items.size();

        if (count>0) {
            for (T o : items) {
                if (o instanceof Observable) {
                    ((Observable) o).deleteObserver(this);
                }
            }

            items.clear();
            super.notifyChanged(new ObservableAction(this, null, ObservableAction.ActionType.ACTIONT_CLEAR));
        }
    }

    public List<T> getItems() {
        return items;
    }

    public boolean remove(T obj) {
        if (obj == null) {
            return false;
        }
        boolean r = items.remove(obj);
        if (r && obj instanceof Observable) {
            ((Observable) obj).deleteObserver(this);
        }
        super.notifyChanged(new ObservableAction(this, obj, ObservableAction.ActionType.ACTIONT_REMOVE));
        return r;
    }

    @Override
    public void update(Observable observable, Object o) {
        super.notifyChanged(new ObservableAction(observable, o, ObservableAction.ActionType.ACTIONT_UPDATE));
    }
}
