/*
 * Lists contact origins; fromIndex maps an ordinal back, and any index outside 0 to 4, such as 5,
 * yields CONTACT_TYPE_SYSTEM.
 */
package contacts;

public enum ContactType {
	CONTACT_TYPE_LOCAL,
	CONTACT_TYPE_SYSTEM,
	CONTACT_TYPE_NETWORK,
	CONTACT_TYPE_EXTENSION,
	NONE;
	
	public static ContactType fromIndex(int index) {
		if(index < 0 || ContactType.values().length <= index) {
			return CONTACT_TYPE_SYSTEM;
		}
		return ContactType.values()[index];
	}

	
}
