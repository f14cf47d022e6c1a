/*
 * Pairs a chat session given at construction with a contact that is set later and has no getter
 * here.
 */
package contacts;

public class ContactHolder {

	com.ellazo.manager.ChatSession session;
	Contact contact;

	public ContactHolder(com.ellazo.manager.ChatSession session) {
		this.session = session;
	}

	public com.ellazo.manager.ChatSession getSession() {
		return session;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

}
