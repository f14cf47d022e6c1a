/*
 * Carries display fields for a list entry, plus a checked flag for the Checkable interface and an
 * integer state. The constructor stores its position argument as time, which getTime returns.
 * isLocal and isRemote read state, which is 0 until setState runs, so both start false.
 */
package contacts;

import android.widget.Checkable;

public class SelectableItem implements Checkable {

    private String key;
    protected String description;
    protected String name;
    protected long time;
    protected String label;
    boolean checked;
    int count;
    private int state;

    public SelectableItem(String description, String nickName, String key, String label, long position, int count) {

        this.name = nickName;
        this.key = key;
        this.description = description;
        this.time = position;
        this.count = count;
        this.label = label;

    }

    public String getKey() {
        return key;
    }

    public long getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {

        return name;
    }


    public boolean isLocal() {
        return state == 1;
    }

    public boolean isRemote() {
        return state == 2;
    }

    /**
     * Any value other than 1 or 2 makes both isLocal and isRemote false.
     */
    public void setState(int newState) {
        state = newState;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean b) {
        checked = b;
    }

    @Override
    public void toggle() {
        checked = !checked;
    }
}
