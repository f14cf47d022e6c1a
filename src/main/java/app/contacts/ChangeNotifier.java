/*
 * Marks the object changed before notifying, since Observable notifies observers only after
 * setChanged.
 */
package app.contacts;

import java.util.Observable;

public abstract class ChangeNotifier extends Observable {

    public void notifyChanged(Object data) {
        super.setChanged();
        super.notifyObservers(data);
    }
}
