package contacts;

/**
 * Holds a call record with a count that the caller sets; it starts at 0.
 */
public class ManagerCounter {
    com.ellazo.manager.CallRecord manager;
    int count;

    public ManagerCounter(com.ellazo.manager.CallRecord manager){
        this.manager=manager;
    }

    public int getCount() {
        return count;
    }

    public com.ellazo.manager.CallRecord getManager() {
        return manager;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
