/*
 * Keeps a private observable list of accounts, built with a true argument.
 */
package contacts;

import app.contacts.ObservableList;

import com.ellazo.manager.Account;

public class ContactCacheHolder {
    private final ObservableList<Account> cache = new ObservableList<>(true);
}
