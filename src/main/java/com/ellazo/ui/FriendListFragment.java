/*
 * Shows a friend list built from two loaders, one over the app's own status and contact-data URIs
 * and one over the system ContactsContract status and data tables. Each loader merges a presence
 * cursor with an IM data cursor. onLoadFinished turns each merged row into a Contact, keeps the
 * result for that source, filters it by the current search text, sorts it and refills the friends
 * list handed to the adapter. A long press enters a multiple-choice selection mode that swaps the
 * bottom bar, toggles the toolbar menu groups and locks the tabs, and exitSelectionMode undoes
 * each of those steps. Search changes and presence broadcasts restart both loaders, and the
 * receiver is registered in onResume and unregistered in onPause.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.ellazo.androidcontacts.ContactConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import app.contacts.adapter.FriendListAdapter;
import contacts.Contact;
import contacts.ContactHelper;
import contacts.LoaderHelper;
import contacts.PermissionUtils;
import app.cursor.ContactRowIterator;
import app.cursor.CursorResult;
import app.cursor.IntegerPairComparator;
import app.cursor.MergeCursorLoader;
import ng.stn.app.enterprise.R;
import app.contact.widget.ContactViewHolder2;

public class FriendListFragment extends BaseFragment
		implements
			View.OnClickListener,
			AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener,
			Toolbar.OnMenuItemClickListener,
			LoaderManager.LoaderCallbacks<CursorResult> {

	private ListView listView;

	/**
	 * Both ids are used as switch case labels in onCreateLoader, so they must stay final fields
	 * with constant initializers.
	 */
	final int systemLoaderId = 4835;
	final int localLoaderId = 4836;

	List items = new ArrayList();
	FriendListAdapter adapter = null;
	List<Contact> friends = new ArrayList<Contact>();

	private String searchQuery = "";

	/**
	 * Bundle key under which onQueryTextChange passes the search text to the restarted loaders.
	 */
	final String constrainKey = "Constrain";

	int loadState = 0;

	/**
	 * Each loader's last result is kept separately, so a finished loader replaces only its own
	 * source and the other source's contacts still appear in the merged list.
	 */
	List<Contact> appContacts = new ArrayList<Contact>();
	List<Contact> systemContacts = new ArrayList<Contact>();

	public FriendListFragment() {
	}

	/**
	 * The list's choice mode is set to CHOICE_MODE_MULTIPLE here, and the other handlers read that
	 * mode to tell whether selection is active.
	 */
	private void enterSelectionMode() {
		View bottomView = LayoutInflater.from(activity).inflate(R.layout.view_bottombar, null);
		// The right button leads to onClick, which deletes the checked contacts.
		bottomView.findViewById(R.id.bottombar_right).setOnClickListener(this);

		bottomView.findViewById(R.id.bottombar_left).setVisibility(View.INVISIBLE);

		FrameLayout bottomBar = ((FrameLayout) activity
				.findViewById(R.id.activity_main_bottombar));
		// The tabs are hidden rather than removed, so exitSelectionMode only has to make them
		// visible again.
		bottomBar.findViewById(R.id.activity_main_tabs).setVisibility(View.INVISIBLE);
		bottomBar.addView(bottomView);

		// change toolbar view, title, menu
		Toolbar toolbar = (Toolbar) this.getParentFragment().getView().findViewById(R.id.toolBar);
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.nav_back_ico);

			// Back navigation from the toolbar leaves selection mode through the static helper at
			// the bottom of the class.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleNavigationClick(FriendListFragment.this);
				}
			});

			toolbar.setOnMenuItemClickListener(this);
			// Only the group_select menu items are shown while selecting, and exitSelectionMode
			// restores group_normal.
			toolbar.getMenu().setGroupVisible(R.id.group_normal, false);
			toolbar.getMenu().setGroupVisible(R.id.group_select, true);

			toolbar.invalidate();
			toolbar.setTitle(getString(R.string.contact_select_contact));
		}

		this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// disable tab
		LinearLayout tabStrip = ((LinearLayout) ((TabLayout) this.getParentFragment().getView()
				.findViewById(R.id.tabLayout)).getChildAt(0));

		// The tab views are the children of the TabLayout's first child. Making them unclickable
		// keeps the user on this tab while selecting.
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			View tabView = tabStrip.getChildAt(i);
			if (tabView != null) {
				tabView.setClickable(false);
			}
		}

	}

	private void exitSelectionMode() {
		// change bottombar view
		FrameLayout bottomBar = ((FrameLayout) activity
				.findViewById(R.id.activity_main_bottombar));
		// The inserted bar is found by the bottom_toolbar id. If no view has that id, nothing is
		// removed.
		View bottomView = bottomBar.findViewById(R.id.bottom_toolbar);
		if (bottomView != null) {
			bottomBar.removeView(bottomView);
		}

		bottomBar.findViewById(R.id.activity_main_tabs).setVisibility(View.VISIBLE);

		// change toolbar view, title, menu
		Toolbar toolbar = (Toolbar) this.getParentFragment().getView().findViewById(R.id.toolBar);

		if (toolbar != null) {
			toolbar.setNavigationIcon(null);
			toolbar.setNavigationOnClickListener(null);

			toolbar.getMenu().setGroupVisible(R.id.group_normal, true);
			toolbar.getMenu().setGroupVisible(R.id.group_select, false);

			toolbar.invalidate();
			toolbar.setTitle(R.string.ellazo_title_contact);
		}

		// enable tabs
		LinearLayout tabStrip = ((LinearLayout) ((TabLayout) this.getParentFragment().getView()
				.findViewById(R.id.tabLayout)).getChildAt(0));

		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			View tabView = tabStrip.getChildAt(i);
			if (tabView != null) {
				tabView.setClickable(true);
			}
		}

		this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		if (adapter != null) {
			// Checks are cleared before the refresh, so the next selection starts empty.
			adapter.clearChecked();
			adapter.notifyDataSetChanged();
		}

	}

	private void initListView(View view) {

		listView = (ListView) view.findViewById(R.id.friend_listView);
		adapter = new FriendListAdapter(activity, friends);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

    }

	/**
	 * Keeps the select item's label in step with the toggle in onMenuItemClick: it reads clear_all
	 * when everything is checked and select_all otherwise.
	 */
	private void updateMenuItemTitle(MenuItem item) {
		if (item.getItemId() == R.id.menu_contact_select) {
			if (adapter.isAllChecked()) {
				item.setTitle(getString(R.string.clear_all));
			} else {
				item.setTitle(getString(R.string.select_all));
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<CursorResult> loader, CursorResult resultCursor) {
		// The merged iterator advances both cursors, so the first and second cursors are read at
		// the current row after each next().
		ContactRowIterator cursor = resultCursor.getMergedCursor();
		Cursor statusCursor = resultCursor.getFirstCursor();
		Cursor phonesCursor = resultCursor.getSecondCursor();
		if (loader.getId() == localLoaderId) {
			appContacts.clear();
		} else {
			systemContacts.clear();
		}
		List<Contact> tempList = new ArrayList<Contact>();

		// A RIGHT row has a data row but no status row, and a BOTH row has both. Any other row
		// type reaches default and adds nothing. A contact with two matching data rows is appended
		// twice.
		while (cursor.hasNext()) {
			ContactRowIterator.ContactRowType rowType = cursor.next();
			switch (rowType) {
				case RIGHT : {
					// The contact is resolved by CONTACT_ID through the local or the system
					// lookup, depending on which loader finished. A null result is skipped.
					int pindex = phonesCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
					int contactId = phonesCursor.getInt(pindex);

					Contact c = null;
					if (loader.getId() == localLoaderId) {
						c = ContactHelper.findLocalContactById(this.getActivity(), contactId);
					} else {
						c = ContactHelper.findSystemContactById(this.getActivity(), contactId);
					}

					if (c != null
							&& (TextUtils.isEmpty(searchQuery) || (c.getDisplayName() != null && c
									.getDisplayName().contains(searchQuery)))) {
						tempList.add(c);
					}

					if (c != null) {
						if (loader.getId() == localLoaderId) {
							appContacts.add(c);
						} else {
							systemContacts.add(c);
						}
					}
				}
					break;
				case BOTH : {

					int pindex = phonesCursor.getColumnIndex(Phone.CONTACT_ID);
					String name = getString(R.string.activity_main_contact_no_name);
					/*
					 * presence table
					 */

					int presence_data_id = statusCursor
							.getInt(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.DATA_ID));

					String status = statusCursor
							.getString(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.STATUS));

					int mode = statusCursor.getInt(statusCursor
							.getColumnIndex(ContactsContract.StatusUpdates.PRESENCE));

					int status_label = statusCursor
							.getInt(statusCursor
									.getColumnIndex(ContactsContract.StatusUpdates.STATUS_LABEL));

					int status_icon = statusCursor.getInt(statusCursor
							.getColumnIndex(ContactsContract.StatusUpdates.STATUS_ICON));

					/*
					 * phone table
					 */
					String number = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.DATA));

					int contactId = phonesCursor.getInt(pindex);

					TextUtils.isEmpty(number);

					Contact c = null;
					if (loader.getId() == localLoaderId) {
						c = ContactHelper.findLocalContactById(this.getActivity(), contactId);
					} else {
						c = ContactHelper.findSystemContactById(this.getActivity(), contactId);
					}

					if (c != null
							&& (TextUtils.isEmpty(searchQuery) || (c.getDisplayName() != null && c
									.getDisplayName().contains(searchQuery)))) {

						// Presence values are copied only onto contacts that match the search. The
						// PRESENCE mode goes into timesContacted, which the sort below orders by.
						c.setTimesContacted(mode);
						c.setIconResId(status_icon);
						c.setStatusResId(status_label);

						c.setMemo(status);

					}

					if (c != null) {
						if (loader.getId() == localLoaderId) {
							appContacts.add(c);
						} else {
							systemContacts.add(c);
						}
					}

				}
					break;
				default :
					break;
			}
		}

		// The displayed list is every app contact followed by every system contact that matches
		// the search, whichever loader finished.
		tempList.clear();
		for (Contact c : appContacts) if (TextUtils.isEmpty(searchQuery) || (c.getDisplayName() != null && c.getDisplayName().contains(searchQuery))) tempList.add(c);
		for (Contact c : systemContacts) if (TextUtils.isEmpty(searchQuery) || (c.getDisplayName() != null && c.getDisplayName().contains(searchQuery))) tempList.add(c);

		// The sort is descending by timesContacted. For example, c1 at 2 and c2 at 5 give 5 - 2 =
		// 3, which is positive, so c2 comes first.
		Collections.sort(tempList, new Comparator<Contact>() {

			@Override
			public int compare(Contact c1, Contact c2) {
				if (c1 == null || c2 == null) {
					return 1;
				}

				return c2.getTimesContacted() - c1.getTimesContacted();
			}

		});

		// The list is refilled in place and then the adapter is notified. This relies on
		// initListView having created the adapter first.
		friends.clear();
		friends.addAll(tempList);

		adapter.notifyDataSetChanged();

	}

	/**
	 * Menu titles are refreshed in every mode. Bottom-bar and title updates happen only while
	 * selecting.
	 */
	void refreshSelectionState() {
		Toolbar toolbar = (Toolbar) this.getParentFragment().getView().findViewById(R.id.toolBar);
		int itemCount = toolbar.getMenu().size();
		for (int i = 0; i < itemCount; i++) {
			MenuItem item = toolbar.getMenu().getItem(i);
			updateMenuItemTitle(item);
		}
		if (this.listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
			return;
		}
		int checkedCount = adapter.getCheckedIds().size();
		FrameLayout bottomBar = ((FrameLayout) activity
				.findViewById(R.id.activity_main_bottombar));
		View bottomView = bottomBar.findViewById(R.id.bottom_toolbar);

		// With three contacts checked, the title is contact_selected_contact formatted with 3 and
		// the right button is enabled. With none checked, the plain select title returns and the
		// button is disabled.
		if (adapter.getCheckedIds().size() > 0) {
			toolbar.setTitle(String
					.format(getString(R.string.contact_selected_contact), checkedCount));
			if (bottomView != null) {
				bottomView.findViewById(R.id.bottombar_right).setEnabled(true);
			}

		} else {
			if (bottomView != null) {
				bottomView.findViewById(R.id.bottombar_right).setEnabled(false);
			}

			toolbar.setTitle(R.string.contact_select_contact);
		}

		// The left button is enabled only when exactly one contact is checked.
		if (adapter.getCheckedIds().size() == 1) {
			if (bottomView != null) {
				bottomView.findViewById(R.id.bottombar_left).setEnabled(true);
			}

		} else {
			if (bottomView != null) {
				bottomView.findViewById(R.id.bottombar_left).setEnabled(false);
			}

		}
	}

	@Override
	public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> tabFragments,
			Bundle savedInstanceState) {
		// Returning true consumes the back press, so leaving selection mode takes one press and
		// the fragment is not popped.
		if (this.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			this.exitSelectionMode();
			return true;
		}
		// When removeOnPop is set, the fragment's entry is removed from the tab map. Returning
		// false then lets the caller carry on with the normal back handling.
		if (this.removeOnPop) {
			tabFragments.remove(this.fragmentKey);
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    }

	@Override
	public void onClick(View v) {
		// The checked friends are deleted only when something is checked, but selection mode is
		// left either way.
		if (v.getId() == R.id.bottombar_right) {
			List<String> ids = adapter.getCheckedIds();
			if (ids.size() > 0) {
				List<Contact> checked = new ArrayList<Contact>();
				// Each friend is matched by the string formed from its contact type followed by
				// its lookup key.
				for (Contact c : friends) if (ids.contains(c.getContactType() + c.getLookupKey())) checked.add(c);
				ContactHelper.deleteContacts(this.getActivity(), checked);
			}
			exitSelectionMode();
		}
    }

	@Override
	public Loader<CursorResult> onCreateLoader(int id, Bundle args) {
		Uri contentUri = null;
		Uri phoneUri = null;
		Loader<CursorResult> loader = null;

		switch (id) {
			// Local loader falls through into the system case. Its URIs are already set, so the
			// permission check and the system URIs below are skipped for it.
			case localLoaderId :
				contentUri = ContactConstants.StatusUris.CONTENT_URI;
				phoneUri = ContactConstants.ContactDataUris.CONTENT_URI;
			case systemLoaderId :
				// Only the system loader reaches here with a null URI. It needs READ_CONTACTS, and
				// returns no loader without it.
				if (contentUri == null) {
					if (!PermissionUtils.hasPermission(this.getActivity(),
							Manifest.permission.READ_CONTACTS)) {
						return null;
					}

					contentUri = ContactsContract.StatusUpdates.CONTENT_URI;
					phoneUri = Data.CONTENT_URI;
				}

				String[] phonesColumns = new String[]{Data._ID, Data.CONTACT_ID, Phone.DATA,};

				// In the Im data kind, DATA5 is the protocol column, where -1 means a custom
				// protocol, and DATA6 holds the custom protocol name. Only IM rows for that custom
				// protocol are loaded.
				String selectionPhones = Data.MIMETYPE + "=? AND " + Data.DATA6 + "=? AND "
						+ Data.DATA5 + "=?";
				String[] selectionPhonesArgs = new String[]{Im.CONTENT_ITEM_TYPE,
						// sip account
						"ellazo_sip",
						// phone number type
						"-1"
				};

				String orderPhones = Data._ID + " ASC";

				// Status rows are joined to data rows by DATA_ID (presence_data_id) against Data._ID. Both
				// queries sort ascending on those keys, and IntegerPairComparator compares them.
				loader = new MergeCursorLoader(activity, contentUri, null, null, null,
						ContactsContract.StatusUpdates.DATA_ID + " ASC", phoneUri, phonesColumns,
						selectionPhones, selectionPhonesArgs, orderPhones, new String[]{
								ContactsContract.StatusUpdates.DATA_ID,},
						new String[]{Data._ID,}, new IntegerPairComparator());
				break;

			default :
				loader = null;
				break;
		}
		return loader;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The system loader needs READ_CONTACTS. The local loader always starts.
		if (PermissionUtils.hasPermission(this.getActivity(), Manifest.permission.READ_CONTACTS)) {
			// Loaders are initialized before the view is inflated. Their results update the
			// adapter, which is created later in onViewCreated.
			LoaderHelper.initLoader(activity, loaderManager, systemLoaderId, null, this);
		}
		LoaderHelper.initLoader(activity, loaderManager, localLoaderId, null, this);

		// Inflating with a null root means the layout's root layout parameters are not applied
		// from a parent.
		View view = inflater.inflate(R.layout.activity_main_friend_fragment, null);
		return view;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactViewHolder2 holder = (ContactViewHolder2) view.getTag();
		// The row's id is read from the tag stored on its checkbox, and the same id is used for
		// checking and for the detail screen.
		String contactid = (String) holder.checkBox.getTag();

		Contact contact = (Contact) adapter.getItem(position);
		if (this.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			adapter.setChecked(contactid, !adapter.isChecked(contactid));

			// refresh view
			holder.checkBox.setChecked(adapter.isChecked(contactid));

			// refresh toolbar title text
			this.refreshSelectionState();

		} else {
			// Outside selection mode, a tap opens the detail screen with the id string and the
			// contact type's ordinal.
			Intent intent = new Intent();
			intent.putExtra("contact_id", contactid);
			intent.putExtra("contact_type", contact.getContactType().ordinal());

			intent.setClass(activity, PortActivityContactDetail.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Selection mode is entered on the first long press, then the pressed row is checked.
		if (this.listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
			enterSelectionMode();
		}

		ContactViewHolder2 holder = (ContactViewHolder2) view.getTag();

		String contactid = (String) holder.checkBox.getTag();

		if (this.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			adapter.setChecked(contactid, true);
			holder.checkBox.setChecked(true);
			this.refreshSelectionState();
		}

		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	@Override
	public void onLoaderReset(Loader<CursorResult> loader) {
		// Only the displayed list is emptied here. appContacts and systemContacts keep their
		// entries until the next load for their source.
		friends.clear();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_contact_add) {
			Intent intent = new Intent();
			// An empty contactid together with the friend flag opens the edit screen for a new
			// friend.
			intent.putExtra("contactid", "");
			intent.putExtra("friend", true);
			intent.setClass(activity, PortActivityContactEdit.class);
			activity.startActivity(intent);
		} else if (itemId == R.id.menu_contact_select) {
			if (adapter.isAllChecked()) {
				adapter.clearChecked();
			} else {
				adapter.checkAll();
			}
			adapter.notifyDataSetChanged();
		}
		// This runs for every menu item, handled or not, so the select title and the bottom bar
		// stay current.
		this.refreshSelectionState();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver is only registered while the
		// fragment is resumed.
		activity.unregisterReceiver(presenceReceiver);
    }

	/** Each presence batch (ContactHelper) reloads the list: the statuses shown and their order. */
	final BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reuses the current search text, so the reload keeps the same filter.
			onQueryTextChange(searchQuery);
		}
	};

	@Override
	public boolean onQueryTextChange(String newText) {
		Bundle bundle = new Bundle();
		// The assignment stores newText in searchQuery before the loaders restart, so
		// onLoadFinished filters by the new text.
		bundle.putString(constrainKey, searchQuery = newText);

		// The system loader is restarted only with READ_CONTACTS, matching how it is started.
		if (PermissionUtils.hasPermission(this.getActivity(), Manifest.permission.READ_CONTACTS)) {
			LoaderHelper.restartLoader(activity, loaderManager, systemLoaderId, bundle, this);
		}
		// The local loader is restarted with no permission check.
		LoaderHelper.restartLoader(activity, loaderManager, localLoaderId, bundle, this);

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return super.onQueryTextSubmit(query);
	}

	@Override
	public void onResume() {
		super.onResume();
		ContactHelper.registerPresenceReceiver(activity, presenceReceiver);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is created here, after the loaders were started in onCreateView.
		initListView(view);
		Toolbar toolbar = (Toolbar) this.getParentFragment().getView().findViewById(R.id.toolBar);
		// The toolbar menu is routed to this fragment from the start. enterSelectionMode sets the
		// same listener again.
		toolbar.setOnMenuItemClickListener(this);
    }

	/**
	 * Static so the anonymous navigation listener can leave selection mode through an explicit
	 * fragment reference.
	 */
	static void handleNavigationClick(FriendListFragment fragment) {
		fragment.exitSelectionMode();
    }
}
