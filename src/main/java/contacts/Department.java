/*
 * Holds one department read from a JSON object. fromJson returns it only when extension_number,
 * name, id and status are all present, and null otherwise.
 */
package contacts;

import android.widget.Checkable;

import app.contacts.ChangeNotifier;

import org.json.JSONException;
import org.json.JSONObject;

public class Department extends ChangeNotifier implements Checkable {
    String id;
    String extensionNumber;
    String name;
    String status;

    public static Department fromJson(JSONObject jsonObject) {
        Department department = new Department();
        try {
            department.extensionNumber = jsonObject.getString("extension_number");
            department.name = jsonObject.getString("name");
            department.id = jsonObject.getString("id");
            department.status = jsonObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            // The partly filled object is dropped, so callers see null rather than missing fields.
            department = null;
        }
        return department;

    }

    public String getId() {
        return id;
    }

    /**
     * A department has no checked state: isChecked is always false, and setChecked and toggle do
     * nothing.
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
