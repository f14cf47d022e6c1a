package com.ellazo.ui;

import android.os.Bundle;

import ng.stn.app.enterprise.R;

public class PortActivityContactSelect extends EllaZoBaseActivity {
	ContactSelectFragment contactFragment;

	/**
	 * Adds a new selection fragment to the conten_fragment container each time onCreate runs.
	 */
	void showContactFragment() {
		contactFragment = new ContactSelectFragment();
		getFragmentManager().beginTransaction().add(R.id.conten_fragment,contactFragment).show(contactFragment).commit();
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		showContactFragment();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
