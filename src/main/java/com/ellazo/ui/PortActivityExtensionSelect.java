package com.ellazo.ui;

import android.os.Bundle;

import ng.stn.app.enterprise.R;

public class PortActivityExtensionSelect extends EllaZoBaseActivity {
	ExtensionSelectFragment extensionFragment;

	void showExtensionFragment() {
		extensionFragment = new ExtensionSelectFragment();
		getFragmentManager().beginTransaction().add(R.id.conten_fragment,extensionFragment).show(extensionFragment).commit();
	}


	/**
	 * Shares the contact select layout; only the fragment placed in conten_fragment differs.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		if (savedInstanceState == null) {
			showExtensionFragment();
		} else {
			extensionFragment = (ExtensionSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
