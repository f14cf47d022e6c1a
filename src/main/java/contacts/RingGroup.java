/*
 * Holds one ring group read from a JSON object. fromJson needs all five keys, with ring_time
 * readable as an int, and returns null otherwise.
 */
package contacts;

import android.widget.Checkable;

import app.contacts.ChangeNotifier;

import org.json.JSONException;
import org.json.JSONObject;

public class RingGroup extends ChangeNotifier implements Checkable {

    String id;
    String extensionNumber;
    String name;
    int ringTime;
    String ringStrategy;

    public static RingGroup fromJson(JSONObject jsonObject) {
        RingGroup queue = new RingGroup();
        try {
            queue.extensionNumber = jsonObject.getString("extension_number");
            queue.name = jsonObject.getString("name");
            queue.id = jsonObject.getString("id");
            // getInt also throws when the value can't be read as a number, which likewise ends in
            // null.
            queue.ringTime = jsonObject.getInt("ring_time");
            queue.ringStrategy = jsonObject.getString("ring_strategy");
        } catch (JSONException e) {
            e.printStackTrace();
            queue = null;
        }
        return queue;
    }

    public String getId() {
        return id;
    }

    /**
     * No checked state is kept: isChecked is always false, and setChecked and toggle do nothing.
     */
    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void setChecked(boolean b) {

    }

    @Override
    public void toggle() {

    }
}
