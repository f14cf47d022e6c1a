/*
 * Screen that hosts a single VPSelectFragment in its content container.
 */
package com.ellazo.ui;

import android.os.Bundle;

import ng.stn.app.enterprise.R;

public class PortActivityVPSelect extends EllaZoBaseActivity {
	VPSelectFragment fragment;

	void addFragment() {
		fragment = new VPSelectFragment();
		getFragmentManager().beginTransaction().add(R.id.conten_fragment, fragment).show(fragment).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contact_select);

		// Adds the fragment only on first creation, since a recreated activity gets it back from
		// the fragment manager.
		if (savedInstanceState == null) {
			addFragment();
		} else {
			fragment = (VPSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
