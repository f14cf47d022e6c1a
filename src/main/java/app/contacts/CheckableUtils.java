/*
 * Bulk helpers that test whether every CheckableItem in a list is checked, or set all of their
 * flags to one value.
 */
package app.contacts;

import java.util.ArrayList;

public class CheckableUtils<T> {
	
	public static <T> boolean isAllChecked(ArrayList<CheckableItem<T>> list) {
		for (CheckableItem<T> item : list) {
			if (!item.isChecked()) {
				return false;
			}
		}
		// An empty list returns true.
		return true;
	}
	
	public static <T> void setAllChecked(ArrayList<CheckableItem<T>> list, boolean checked) {
		for (CheckableItem<T> item : list) {
			item.setChecked(checked);
		}
	}
}
