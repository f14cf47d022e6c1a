/*
 * Callback the friend adapters call with each Contact2 as it is bound to a row.
 */
package app.contacts.adapter;

import contacts.Contact2;

public interface ContactBoundListener {
    void onContactBound(Contact2 contact);
}
