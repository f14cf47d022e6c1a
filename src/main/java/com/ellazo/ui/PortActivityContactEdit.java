package com.ellazo.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ng.stn.app.enterprise.R;

/**
 * Hosts ContactEditFragment. The intent extras (contactid, contacttype, contactname, contactphone,
 * remoteid, friend) are handed to the fragment under EXTRA_ARGS; an empty contactid means a new
 * contact.
 */
public class PortActivityContactEdit extends EllaZoBaseActivity {
	ContactEditFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		if (savedInstanceState != null) {
			fragment = (ContactEditFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
			return;
		}
		fragment = new ContactEditFragment();
		Bundle args = new Bundle();
		args.putBundle("EXTRA_ARGS", getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
		fragment.setArguments(args);
		fragment.setHasOptionsMenu(true);
		getFragmentManager().beginTransaction().add(R.id.conten_fragment, fragment).show(fragment).commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// the fragment's toolbar shows its menu (save to phone, save locally)
		setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
	}
}
