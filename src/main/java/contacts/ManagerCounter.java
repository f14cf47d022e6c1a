/*
 * Pairs a call record given at construction with a mutable count, which stays 0 until setCount
 * changes it.
 */
package contacts;

public class ManagerCounter {
    com.ellazo.manager.CallRecord call;
    int count;

    public ManagerCounter(com.ellazo.manager.CallRecord call){
        this.call=call;
    }

    public int getCount() {
        return count;
    }

    public com.ellazo.manager.CallRecord getCall() {
        return call;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
