/*
 * Holds one call queue read from a JSON object, with a checked flag so a list can mark it selected
 * through the Checkable calls. fromJson is the only shown way to fill the fields, and the getters
 * read them back.
 */
package contacts;

import android.widget.Checkable;

import app.contacts.ChangeNotifier;

import org.json.JSONException;
import org.json.JSONObject;

public class CallQueue2 extends ChangeNotifier implements Checkable {
    String id;
    String name;
    String pollingStrategy;

    String status;
    String extensionNumber;
    /**
     * Starts false on a new queue, and fromJson leaves it false. Only setChecked and toggle change
     * it.
     */
    boolean checked;

    /**
     * Returns null when any of the five keys is missing, never a partly filled queue. The checked
     * state is the queue picked in the call-queue panel.
     */
    public static CallQueue2 fromJson(JSONObject jsonObject) {
        CallQueue2 callQueue = new CallQueue2();
        try {
            callQueue.pollingStrategy = jsonObject.getString("polling_strategy");
            callQueue.extensionNumber = jsonObject.getString("extension_number");
            callQueue.name = jsonObject.getString("name");
            callQueue.id = jsonObject.getString("id");
            callQueue.status = jsonObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            callQueue = null;
        }
        return callQueue;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExtension_number() {
        return extensionNumber;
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
        // Flips the flag, so two toggles bring it back to where it started.
        checked = !checked;
    }
}
