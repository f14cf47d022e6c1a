package contacts;

/**
 * Pairs a chat session with a Contact set later; both fields may be null.
 */
public class ContactHolder {

	com.ellazo.manager.ChatSession manager;
	Contact listener;

	public ContactHolder(com.ellazo.manager.ChatSession manager) {
		this.manager = manager;
	}

	public com.ellazo.manager.ChatSession getManager() {
		return manager;
	}

	public void setListener(Contact listener) {
		this.listener = listener;
	}

}
