/*
 * Callback contract for code that reacts to an event string raised for an Account.
 */
package app.contacts;

import com.ellazo.manager.Account;

public interface AccountEventListener {
     public void onAccountEvent(Account account, String event);
}
