/*
 * Activity that lists five fixed presence statuses, checks the row matching the current account,
 * and on a tap sends the chosen status to the call controller and stores it on the account. It
 * registers with the AccountManager observable in onCreate and unregisters in onDestroy, and each
 * notification refreshes the adapter's online flag. Taps do nothing unless the login state is 1,
 * the same value the adapter treats as online.
 */
package com.ellazo.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.contacts.adapter.StatusAdapter;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import contacts.AppPreferences;
import contacts.ContactHelper;
import app.contacts.UserStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ng.stn.app.enterprise.R;

public class PortActivityStatus extends EllaZoBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, Observer {
	ListView listView;
	StatusAdapter adapter;
	List<UserStatus> statusItems = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		application.addActivity(this);
		// Paired with deleteObserver in onDestroy so the shared AccountManager stops calling back
		// into a destroyed activity.
		AccountManager.getInstance().addObserver(PortActivityStatus.this);
		setupStatusList();
		// Find the toolbar view inside the activity layout
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		if (null != toolbar) {
			toolbar.setBackgroundColor (getResources().getColor (R.color.ellazo_color_toobar_gray));
			toolbar.setTitle(R.string.status_title);
			toolbar.setTitleTextAppearance (this, R.style.ToolBarTextAppearance);
			toolbar.setNavigationIcon(R.drawable.nav_back_ico);

			// Sets the Toolbar to act as the ActionBar for this Activity window.
			setSupportActionBar(toolbar);

			// Get a support ActionBar corresponding to this toolbar
			ActionBar ab = getSupportActionBar ();

			// Enable the Up button
			ab.setDisplayHomeAsUpEnabled (true);
		}
	}

	@Override
	protected void onDestroy() {
		AccountManager.getInstance().deleteObserver(PortActivityStatus.this);
		application.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Insertion order fixes each status's row position, which findStatusIndex and setItemChecked
	 * rely on.
	 */
	void loadStatusItems() {
		statusItems.clear();
		statusItems.add(new UserStatus.Builder()
				.setStatus("Available")
				.build(this)
		);
		statusItems.add(new UserStatus.Builder()
				.setStatus("Away")
				.build(this)
		);
		statusItems.add(new UserStatus.Builder()
				.setStatus("Do Not Disturb")
				.build(this)
		);
		statusItems.add(new UserStatus.Builder()
				.setStatus("Business Trip")
				.build(this)
		);
		statusItems.add(new UserStatus.Builder()
				.setStatus("Lunch")
				.build(this)
		);
	}

	/**
	 * @return status index in the list, or 0 when the status is empty or not listed.
	 */
	int findStatusIndex(String status) {
		int retVal = 0;
		int index = -1;
		boolean found = false;

		if (TextUtils.isEmpty(status)) {
			return retVal;
		}

		// index counts rows visited, so a match on "Away" stops with index 1; with no match found
		// stays false and 0 is returned.
		for (UserStatus item : statusItems) {
			index++;
			if (status.equalsIgnoreCase(item.getStatus())) {
				found = true;
				break;
			}
		}
		if (index >= 0 && found) {
			retVal = index;
		}

		return retVal;
	}

	/**
	 * Needs setContentView to have run first, since it looks up the list view in the layout.
	 */
	void setupStatusList() {
		loadStatusItems();
		listView = (ListView) findViewById(R.id.status_listview);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new StatusAdapter(this, statusItems);
		listView.setAdapter(adapter);
		AccountManager am = AccountManager.getInstance();
		adapter.setOnline(am.getLoginState() == 1);

		String status = "Available";
		Account a = AccountManager.getCurrentAccount(this);
		// Presence from ContactHelper wins; otherwise the status string cached on the account by
		// onItemClick is used.
		if (am.getLoginState() == 1) {
			// Prefer the known presence status, fall back to the cached one
			UserStatus userStatus = ContactHelper.getInstance().getPresenceStatus(a.getExtensionUri());
			if (null == userStatus) {
				userStatus = new UserStatus.Builder().setStatus(a.getStatus()).build(this);
			}
			if (null != userStatus) {
				status = userStatus.getStatus();
			}

		} else {
			// "Offline" is not among the listed statuses, so findStatusIndex returns 0 and the
			// first row, "Available", is checked.
			status = "Offline";
		}

		int index = findStatusIndex(status);
		listView.setItemChecked(index, true);

		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {
		final AccountManager am = AccountManager.getInstance();
		if (am.getLoginState() != 1) {
			return;
		}
		UserStatus status = (UserStatus) adapterView.getAdapter().getItem(position);
		final String s = status.getStatus();
		final int code = status.getAvailability();

		// The preference default comes from a boolean resource; when true the status is sent once
		// with id -1L, otherwise once per session id held by SessionRegistry.
		boolean usePresenceAgent = prefs.getBoolean(this, "tewqt", getResources().getBoolean(R.bool.presence_agent));
		if (usePresenceAgent) {
			callController.setPresenceStatus(-1L, s);
		} else {
			for (Map.Entry<Integer, Long> entry : SessionRegistry.getSessions().entrySet()) {
				Long val = entry.getValue();
				callController.setPresenceStatus(val, s);
			}
		}


		final Account a = AccountManager.getCurrentAccount(this);
		if (null != a) {
			a.setAvailability(code);
			// Availability code 4 turns the do-not-disturb flag on (1) and any other code turns it
			// off (0); only a change in the flag notifies AccountManager and may show the tip
			// toast.
			int dstatus = code == 4 ? 1 : 0;
			if (dstatus != a.getDoNotDisturb()) {
				a.setDoNotDisturb(dstatus);
				am.onAccountChanged(getBaseContext(), a);
				if (a.isDoNotDisturbEnabled()) {
					Toast.makeText(getBaseContext(), R.string.nodisturb_tips, Toast.LENGTH_SHORT).show();
				}
			}
			// cache status for future use
			a.setAvailability(code);
			a.setStatus(s);

			// Persisting the account lets the cached status serve as the fallback in
			// setupStatusList on a later visit.
			AccountManager.saveAccount(this, a, true);
		}

		// Redraws rows so they reflect the newly saved status.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's Up button closes this screen.
		if (item.getItemId() ==
				android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Observer notifications may arrive on any thread, so adapter changes are posted to the UI
		// thread; the null check skips updates made before the adapter exists.
		PortActivityStatus.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != adapter) {
					adapter.setOnline(AccountManager.getInstance().getLoginState() == 1);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
}
