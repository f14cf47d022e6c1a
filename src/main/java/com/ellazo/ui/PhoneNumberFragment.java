/*
 * Builds the contact list while the view is created, local contacts first, then phone ones,
 * loading each contact in full and keeping only those with at least one phone or SIP number. The
 * adapter takes each contact as a group with its numbers as children, and the list is expanded. A
 * child tap marks that number checked, returns it with the contact's data and finishes the host.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.ellazo.androidcontacts.ContactConstants;
import com.ellazo.view.AllExpandListView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.adapter.PhoneSelectAdapter;
import contacts.Contact;
import contacts.ContactHelper;
import contacts.CursorUtils;
import contacts.PermissionUtils;
import ng.stn.app.enterprise.R;

/**
 * Picks one number of a contact (local and phone contacts with their numbers, grouped by letter)
 * for the dial pad. The result carries number, contactid, contacttype and displayname.
 */
public class PhoneNumberFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {
    /**
     * Filled before the adapter is built, and the same instance is handed to it.
     */
    final List<Contact> contacts = new ArrayList<>();
    PhoneSelectAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_number, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view, getString(R.string.number_select_title), true);
        // Local contacts are added first, so they come before phone contacts in the list.
        addContacts(ContactConstants.ContactUriHolder.CONTENT_URI, false);
        if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            addContacts(ContactsContract.Contacts.CONTENT_URI, true);
        }
        AllExpandListView list = view.findViewById(R.id.phone_select_list);
        adapter = new PhoneSelectAdapter(getActivity(), contacts);
        list.setAdapterWithAutoExpand(adapter, true);
        list.setOnChildClickListener(this);
    }

    /** Adds the contacts of uri that have a number, with their data rows loaded. */
    private void addContacts(android.net.Uri uri, boolean system) {
        // Only ids are queried; each contact's data is then loaded one by one through
        // ContactHelper, and sort_key orders each source on its own.
        Cursor cursor = CursorUtils.query(getActivity().getContentResolver(), uri, new String[]{"_id"}, null, null, "sort_key ASC");
        while (CursorUtils.moveToNext(cursor)) {
            long id = cursor.getLong(0);
            // The lookup can give null, and such ids are skipped below.
            Contact c = system ? ContactHelper.findSystemContactById(getActivity(), id) : ContactHelper.findLocalContactById(getActivity(), id);
            // Contacts without numbers are left out, so every group has at least one child to
            // pick.
            if (c != null && !c.getPhoneAndSipNumbers().isEmpty()) {
                contacts.add(c);
            }
        }
        CursorUtils.close(cursor);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // A group position is a contact and a child position one of its labeled numbers.
        Contact contact = (Contact) adapter.getGroup(groupPosition);
        Contact.LabeledValue number = (Contact.LabeledValue) adapter.getChild(groupPosition, childPosition);
        adapter.setChecked(number.getItemId(), true);
        Intent data = new Intent();
        data.putExtra("number", number.getValue());
        // The lookup key is returned as contactid, not the row id used to load the contact.
        data.putExtra("contactid", contact.getLookupKey());
        data.putExtra("contacttype", contact.getContactType().ordinal());
        data.putExtra("displayname", contact.getDisplayName());
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
        return true;
    }
}
