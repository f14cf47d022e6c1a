/*
 * Models a contact group that round-trips through JSON and gathers contacts keyed by lookup key.
 * fromJson parses a string and hands the object to fromJsonObject, and toString writes the same
 * four keys back. Either parser returns null on empty input or on any missing or mistyped key,
 * printing the JSON error. Added contacts keep insertion order, and a lookup key seen again
 * replaces the earlier contact without moving its place.
 */
package contacts;

import android.text.TextUtils;

import app.contacts.ChangeNotifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroup extends ChangeNotifier {
	private final String groupId;
	/**
	 * Package-private, so other classes in this package reach the map directly, while getItems
	 * hands out a fresh list instead.
	 */
	final LinkedHashMap<String, Contact> items = new LinkedHashMap<>();
	private String name;
	/**
	 * The count read from JSON, kept apart from getSize, which counts only the contacts actually
	 * added.
	 */
	private int count;
	private String description;
	public static String maxId = "9223372036854775806";

	public ContactGroup(String id, String name, int count, String description) {
		this.groupId = id;
		this.name = name;
		this.count = count;
		this.description = description;
	}

	public static ContactGroup fromJson(String json) {
		if(!TextUtils.isEmpty(json)) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				return fromJsonObject(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached for an empty or null string and after a parse failure alike, so callers cannot
		// tell the two apart.
		return null;
	}

	public static ContactGroup fromJsonObject(JSONObject jsonObject) {
		if(jsonObject != null) {
			try {
				String id = jsonObject.getString("id");
				int count = jsonObject.getInt("count");
				String name = jsonObject.getString("name");
				String description = jsonObject.getString("description");
				return new ContactGroup(id, name, count, description);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void addItem(Contact contact) {
		items.put(contact.getLookupKey(), contact);
	}

	public List<Contact> getItems() {
		List<Contact> items = new ArrayList<>();
		items.addAll(this.items.values());
		return items;
	}

	public String getName() {
		return name;
	}

	public String getGroupId() {
		return groupId;
	}

	public int getSize() {
		return items.size();
	}

	/**
	 * The JSON that fromJson reads back.
	 */
	public String toString() {
		try {
			return new JSONObject().put("id", groupId).put("count", count)
					.put("name", name).put("description", description).toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
