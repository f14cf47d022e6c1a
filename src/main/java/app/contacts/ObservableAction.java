/*
 * Carries one change notification: the Observable it came from, the affected payload and the kind
 * of change (add, remove, clear, update, or connection add/remove). Consumers read it through
 * getAction and getPayload.
 */
package app.contacts;

import java.util.Observable;

public class ObservableAction {
    ActionType action = ActionType.ACTIONT_ADD;
    Observable observable;
    Object payload;
    boolean changed = false;

    public enum ActionType {
        ACTIONT_ADD,
        ACTIONT_ADD_CONNECTION,
        ACTIONT_REMOVE,
        ACTIONT_REMOVE_CONNECTION,
        ACTIONT_CLEAR,
        ACTIONT_UPDATE
    }

    public ObservableAction(Observable o, Object payload, ActionType action) {
        this.observable = o;
        this.payload = payload;
        this.action = action;
    }

    public ActionType getAction() {
        return this.action;
    }

    public Object getPayload() {
        return this.payload;
    }
}
