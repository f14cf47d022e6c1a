package com.ellazo.ui;

import android.os.Bundle;

import ng.stn.app.enterprise.R;

public class PortActivityContactSelect extends EllaZoBaseActivity {
	ContactSelectFragment contactFragment;

	/**
	 * Adds a new selection fragment to the conten_fragment container; onCreate calls it only on a fresh start.
	 */
	void showContactFragment() {
		contactFragment = new ContactSelectFragment();
		getFragmentManager().beginTransaction().add(R.id.conten_fragment,contactFragment).show(contactFragment).commit();
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		if (savedInstanceState == null) {
			showContactFragment();
		} else {
			contactFragment = (ContactSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
