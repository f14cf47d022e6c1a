package contacts;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * One data row of a Contact (phone, SIP address, name, organization...). The row maps to the
 * provider's data columns as data1 = data, data2 = type, data3 = extra (the custom type label).
 * The action says what saving the contact does with the row.
 */
public class ContactItem {

    public enum ItemAction {ACTION_ADD, ACTION_DEL, ACTION_NONE}

    int id;
    String data;
    int type;
    String extra;
    private ItemAction action = ItemAction.ACTION_NONE;

    public ContactItem(int id, String data, int type, String extra) {
        this.id = id;
        this.data = data;
        this.type = type;
        this.extra = extra;
    }

    boolean hasData() {
        return !TextUtils.isEmpty(data);
    }

    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("data1", data);
        values.put("data2", type);
        values.put("data3", extra);
        return values;
    }

    public boolean isValid() {
        return hasData();
    }

    public ItemAction getAction() {
        return action;
    }

    public void setAction(ItemAction action) {
        this.action = action;
    }

    public int getItemId() {
        return id;
    }

    public String getValue() {
        return data;
    }

    public void setValue(String value) {
        this.data = value;
    }

    /** For phones and SIP addresses the type indexes the label list; 0 is a custom label. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** For phones and SIP addresses this is the custom label. */
    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getDisplayValue() {
        return data;
    }
}
