/*
 * Builds a plain list of contact names from two providers and returns the tapped row's id and
 * type. addContacts appends to ids, types and the adapter's names at the same index, so
 * onItemClick maps a list position straight back to its id and type. Local contacts come first,
 * then phone contacts, each source sorted by name on its own.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ellazo.androidcontacts.ContactConstants;

import java.util.ArrayList;
import java.util.List;

import contacts.ContactType;
import contacts.CursorUtils;
import contacts.PermissionUtils;

/**
 * Picks a local contact, or a phone contact when contacts may be read, and gives it back to the
 * screen that started the host as extras contact_id and contact_type (the ordinal) with RESULT_OK.
 */
public class ContactSelectFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Parallel to types and to the adapter's rows: index i in all three is the same contact.
	 */
	final List<String> ids = new ArrayList<>();
	final List<ContactType> types = new ArrayList<>();
	ArrayAdapter<String> adapter;

	void addContacts(Uri uri, ContactType type) {
		// Columns are read by index, so the projection order matters: 0 is _id and 1 is
		// display_name.
		Cursor cursor = CursorUtils.query(getActivity().getContentResolver(), uri, new String[]{"_id", "display_name"}, null, null, "display_name ASC");
		while (CursorUtils.moveToNext(cursor)) {
			ids.add(cursor.getString(0));
			types.add(type);
			adapter.add(cursor.getString(1));
		}
		// The cursor is closed once the rows are copied into the lists.
		CursorUtils.close(cursor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		// The adapter has to exist before addContacts runs, since addContacts adds names to it.
		adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		getActivity().setTitle(ng.stn.app.enterprise.R.string.select_contact);
		addContacts(ContactConstants.ContactUriHolder.CONTENT_URI, ContactType.CONTACT_TYPE_LOCAL);
		if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
			addContacts(ContactsContract.Contacts.CONTENT_URI, ContactType.CONTACT_TYPE_SYSTEM);
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("contact_id", ids.get(position));
		// The type is sent as its ordinal, so the receiver has to map it back through the enum's
		// order.
		data.putExtra("contact_type", types.get(position).ordinal());
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
}
