/*
 * Screen that hosts a NumberSelectFragment, keeping transferId and transferAttached across
 * recreation through the saved state bundle and exposing whether it is in the foreground through
 * resumed. The overlay is turned off while it is created and turned back on when it pauses.
 */
package com.ellazo.ui;

import android.os.Bundle;

import ng.stn.app.enterprise.R;

public class PortActivityTransferNumberSelect extends EllaZoBaseActivity {
	public boolean resumed;
	public boolean transferAttached = false;
	public long transferId = -1;
	NumberSelectFragment numberFragment;

	void addFragment() {
		numberFragment = new NumberSelectFragment();
		getFragmentManager().beginTransaction().add(R.id.conten_fragment, numberFragment).show(numberFragment).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores values written by onSaveInstanceState; transferId falls back to -1 when absent.
		if (null != savedInstanceState) {
			transferId = savedInstanceState.getLong("ATTACH_TRANSFER_ID", -1);
			transferAttached = savedInstanceState.getBoolean("ATTACH_TRANSFER");
		}
		setOverlayEnabled(false);
		setContentView(R.layout.activity_chat);
		// On recreation the fragment manager restores the fragment itself, so adding another would
		// stack a duplicate; the existing one is looked up instead.
		if (savedInstanceState == null) {
			addFragment();
		} else {
			numberFragment = (NumberSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("ATTACH_TRANSFER_ID", transferId);
		outState.putBoolean("ATTACH_TRANSFER", transferAttached);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		setOverlayEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}
}
