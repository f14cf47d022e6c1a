/*
 * Shows the user's starred contacts from two sources, the platform contacts provider and the app's
 * own contact provider, merged into one grouped, expandable list that can be searched, opened,
 * multi-selected, messaged or unstarred. Two cursor loaders query starred rows, and onLoadFinished
 * turns each row id into a Contact, rebuilds the shown list as system contacts followed by app
 * contacts, and notifies the adapter. A long press on a child row enters select mode, which hides
 * the activity's tabs behind a bottom bar, swaps the parent toolbar's menu groups and disables tab
 * clicks; exitSelectMode reverses these steps and clears the checks. Typing in search restarts
 * both loaders with the text in a Bundle. The parent fragment's view must already exist, because
 * the toolbar and tabs are looked up through it.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.ellazo.androidcontacts.ContactConstants;
import com.ellazo.view.AllExpandListView;
import com.ellazo.view.ContactSideBar;

import app.contact.widget.ContactViewHolder;
import app.contacts.adapter.GroupedContactAdapter;
import contacts.Contact;
import contacts.ContactHelper;
import contacts.ContactItem;
import contacts.ContactType;
import contacts.CursorUtils;
import contacts.LoaderHelper;
import contacts.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ng.stn.app.enterprise.R;

public class FavoriteContactFragment extends BaseFragment implements View.OnClickListener,
		ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener,
		Toolbar.OnMenuItemClickListener, ContactSideBar.SideBarListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Ids that tell the two loaders apart in onCreateLoader and onLoadFinished; being final with
	 * constant initializers lets them serve as switch case labels.
	 */
	final int systemLoaderId = 1858;
	final int localLoaderId = 1859;
	/**
	 * Bundle key that carries the search text from onQueryTextChange into onCreateLoader.
	 */
	final String constraintKey = "CONSTRAIN";


	GroupedContactAdapter adapter = null;
	private String queryText = "";
	private AllExpandListView favoritesListView;
	String searchText = null;

	/**
	 * The adapter is built on this exact list instance, so it is cleared and refilled in place,
	 * never reassigned. The other two lists keep each loader's latest result, so when one loader
	 * finishes, the other's last rows are merged back in unchanged.
	 */
	List<Contact> displayedContacts=new ArrayList<>();
	List<Contact> systemContacts=new ArrayList<>();
	List<Contact> appContacts=new ArrayList<>();

	/**
	 * Last number chooser dialog; it is handed back to showNumberChooser on the next call.
	 */
	Dialog dialog = null;

	/**
	 * Turns on multi-select: adds a bottom bar with left (chat) and right (unstar) buttons,
	 * switches the toolbar to its select menu group and title, and locks the tabs so the user
	 * cannot leave the page mid-selection.
	 */
	private void enterSelectMode() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View bottomToolbar = inflater.inflate(R.layout.view_bottombar, null);
		FrameLayout layout = activity.findViewById(R.id.activity_main_bottombar);
		View btnRight = bottomToolbar.findViewById(R.id.bottombar_right);
		btnRight.setOnClickListener(this);
		View btnLeft = bottomToolbar.findViewById(R.id.bottombar_left);
		btnLeft.setOnClickListener(this);
		btnLeft.setEnabled(true);

		// The tabs are hidden rather than removed so exitSelectMode can simply make them visible
		// again; the bottom bar is stacked into the same frame.
		layout.findViewById(R.id.activity_main_tabs).setVisibility(View.INVISIBLE);
		layout.addView(bottomToolbar);

		//toolbar部分
		Toolbar actionBarToolbar = getParentFragment().getView().findViewById(R.id.toolBar);
		if (actionBarToolbar != null) {

			actionBarToolbar.setNavigationIcon(R.drawable.nav_back_ico);
			actionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					exitSelectMode();
				}
			});

			// Menu clicks in select mode go to onMenuItemClick, which handles select-all and home.
			actionBarToolbar.setOnMenuItemClickListener(this);

			actionBarToolbar.getMenu().setGroupVisible(R.id.group_normal, false);
			actionBarToolbar.getMenu().setGroupVisible(R.id.group_select, true);

			actionBarToolbar.invalidate();

			actionBarToolbar.setTitle(getString(R.string.contact_select_contact));
		}

		// CHOICE_MODE_MULTIPLE is the flag that onBackPressed, onChildClick, onItemLongClick and
		// updateSelectionUi test to know select mode is on; the adapter is notified so rows are
		// redrawn for the new mode.
		favoritesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		if (adapter != null)
			adapter.notifyDataSetChanged();

		TabLayout tabs = (TabLayout) getParentFragment().getView().findViewById(R.id.tabLayout);

		//禁用所有 Tab 防止从选择模式中切换到其他界面
		ViewGroup tabStrip = (LinearLayout) tabs.getChildAt(0);
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			View tabView = tabStrip.getChildAt(i);
			if (tabView != null) {
				tabView.setClickable(false);
			}
		}
	}

	/**
	 * Undoes enterSelectMode. The bottom bar lookup tolerates its absence, which matters because
	 * the chat button path can call this twice in a row.
	 */
	private void exitSelectMode() {

		FrameLayout layout = activity.findViewById(R.id.activity_main_bottombar);
		View bottomBar = layout.findViewById(R.id.bottom_toolbar);
		if (bottomBar != null)
			layout.removeView(bottomBar);

		layout.findViewById(R.id.activity_main_tabs).setVisibility(View.VISIBLE);

		//toolbar部分
		Toolbar actionBarToolbar = getParentFragment().getView().findViewById(R.id.toolBar);
		if (actionBarToolbar != null) {

			actionBarToolbar.setNavigationIcon(null);
			actionBarToolbar.setNavigationOnClickListener(null);

			actionBarToolbar.getMenu().setGroupVisible(R.id.group_normal, true);
			actionBarToolbar.getMenu().setGroupVisible(R.id.group_select, false);

			actionBarToolbar.invalidate();

			actionBarToolbar.setTitle(R.string.ellazo_title_contact);
		}

		TabLayout tabs = (TabLayout) getParentFragment().getView().findViewById(R.id.tabLayout);

		//开启所有 Tab
		ViewGroup tabStrip = (LinearLayout) tabs.getChildAt(0);
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			View tabView = tabStrip.getChildAt(i);
			if (tabView != null) {
				tabView.setClickable(true);
			}
		}

		// Dropping back to CHOICE_MODE_NONE ends select mode for every other handler; clearChecked
		// then discards the selection so the next select session starts empty.
		favoritesListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		if (adapter != null) {
			adapter.clearChecked();
			adapter.notifyDataSetChanged();
		}
	}


	/**
	 * Binds the adapter to displayedContacts. The observer re-expands every group after each data
	 * change, so loader results and check changes always show with all groups open.
	 */
	private void initListView(View view) {
		favoritesListView = (AllExpandListView) view.findViewById(R.id.favorites_listView);

		adapter = new GroupedContactAdapter(activity, displayedContacts);

		favoritesListView.setAdapter(adapter);

		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (FavoriteContactFragment.this.favoritesListView != null)
					FavoriteContactFragment.this.favoritesListView.expandAllGroups(FavoriteContactFragment.this.adapter);
			}
		});

		favoritesListView.setOnChildClickListener(this);
		favoritesListView.setOnItemLongClickListener(this);
	}

	/**
	 * Refreshes the select-all title, then in select mode sets the title and buttons from the
	 * checked count. For example, with 3 checked the title shows 3 and the right button is
	 * enabled, but the left button is disabled because it needs exactly 1; with 0 checked both are
	 * disabled and the plain select title returns.
	 */
	private void updateSelectionUi() {
		Toolbar toolbar = getParentFragment().getView().findViewById(R.id.toolBar);

		// Every menu item is passed on, but updateSelectAllItem only changes menu_contact_select.
		int count = toolbar.getMenu().size();
		for (int i = 0; i < count; i++) {
			MenuItem mi = toolbar.getMenu().getItem(i);
			updateSelectAllItem(mi);
		}

		int mode = favoritesListView.getChoiceMode();
		switch (mode) {
			case ListView.CHOICE_MODE_NONE:
				break;
			case ListView.CHOICE_MODE_MULTIPLE: {
				int selectedCount = adapter.getCheckedContacts().size();

				FrameLayout layout = activity.findViewById(R.id.activity_main_bottombar);
				View bottomBar = layout.findViewById(R.id.bottom_toolbar);

				if (adapter.getCheckedContacts().size() > 0) {
					toolbar.setTitle(String.format(getString(R.string.contact_selected_contact), selectedCount));
					if (bottomBar != null) {
						View btnRight = bottomBar.findViewById(R.id.bottombar_right);
						btnRight.setEnabled(true);
					}
				} else {
					if (bottomBar != null) {
						View btnRight = bottomBar.findViewById(R.id.bottombar_right);
						btnRight.setEnabled(false);
					}
					toolbar.setTitle(R.string.contact_select_contact);
				}

				if (adapter.getCheckedContacts().size() == 1) {
					if (bottomBar != null) {
						View btnLeft = bottomBar.findViewById(R.id.bottombar_left);
						btnLeft.setEnabled(true);
					}
				} else {
					if (bottomBar != null) {
						View btnLeft = bottomBar.findViewById(R.id.bottombar_left);
						btnLeft.setEnabled(false);
					}
				}
			}
			break;
			case ListView.CHOICE_MODE_SINGLE:
				break;
		}
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		final int token = loader.getId();
		switch (token) {
			case systemLoaderId: {

				systemContacts.clear();
				while (CursorUtils.moveToNext(cursor)) {
					// Column 0 is "_id", per the projection in onCreateLoader. Rows whose contact
					// cannot be read are dropped.
					long contactId = cursor.getLong(0);
					Contact portContact = ContactHelper.findSystemContact(getActivity(), contactId + "");
					if (portContact != null) {
						systemContacts.add(portContact);
					}
				}

				// The merged list is rebuilt as system contacts then app contacts whichever loader
				// finished, so the order stays the same no matter which result arrives first.
				displayedContacts.clear();

				displayedContacts.addAll(systemContacts);
				displayedContacts.addAll(appContacts);

				adapter.notifyDataSetChanged();

			}
			break;
			// Same steps for the app's own provider, with rows resolved through findLocalContact.
			case localLoaderId: {

				appContacts.clear();
				while (CursorUtils.moveToNext(cursor)) {
					long contactId = cursor.getLong(0);
					Contact portContact = ContactHelper.findLocalContact(getActivity(), contactId + "");
					if (portContact != null) {
						appContacts.add(portContact);
					}
				}

				displayedContacts.clear();

				displayedContacts.addAll(systemContacts);
				displayedContacts.addAll(appContacts);

				adapter.notifyDataSetChanged();

			}
			break;
		}
	}

	/**
	 * Only the shown list is cleared; the per-source lists keep their rows and the adapter is not
	 * notified here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		displayedContacts.clear();
	}

	/**
	 * Toggles the select-all item's title: it offers to clear when every contact is already
	 * checked, otherwise to select all.
	 */
	void updateSelectAllItem(MenuItem item) {
		if (item == null)
			return;

		switch (item.getItemId()) {
			case R.id.menu_contact_select: {
				if (adapter.isAllChecked()) {
					item.setTitle(getString(R.string.clear_all));
				} else {
					item.setTitle(getString(R.string.select_all));
				}
			}
			break;
		}
	}

	/**
	 * In select mode, back only leaves select mode and returns true to consume the press.
	 * Otherwise it returns false, first removing this fragment's entry from the map when
	 * removeOnPop is set.
	 */
	@Override
	public boolean onBackPressed(FragmentManager manager, Map<Integer, Fragment> fragmentMaps, Bundle extra) {
		if (favoritesListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			exitSelectMode();
			return true;
		} else if (removeOnPop) {
			fragmentMaps.remove(fragmentKey);
			return false;
		}
		return false;
	}

	@Override
	public void onTouchReleased() {

	}

	/**
	 * Scrolls to the first group whose name contains the selected side bar letter.
	 *
	 * @param sideLetter
	 */
	@Override
	public void onLetterSelected(String sideLetter) {

		// Matching is case-insensitive and by substring, and the loop stops at the first group
		// that matches; for example, "b" becomes "B" and matches a group named "B".
		int groupCount = adapter.getGroupCount();

		if (sideLetter != null)
			sideLetter = sideLetter.toUpperCase();

		for (int i = 0; i < groupCount; i++) {

			String groupName = (String) adapter.getGroup(i);

			if (groupName != null && groupName.toUpperCase().contains(sideLetter)) {

				// Packs group i with child 0 and converts it to a flat position, so the scroll
				// lands on the group's first contact.
				long longPos = ExpandableListView.getPackedPositionForChild(i, 0);
				int pos = favoritesListView.getFlatListPosition(longPos);
				favoritesListView.smoothScrollToPosition(pos);
				break;
			}
		}
	}

	/**
	 * The system loader starts only with READ_CONTACTS granted, so without it the list shows only
	 * app contacts; the local loader always starts. This runs after onViewCreated, so the adapter
	 * already exists when results arrive.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)){
			LoaderHelper.initLoader(activity, loaderManager, systemLoaderId, null, FavoriteContactFragment.this);
		}

		LoaderHelper.initLoader(activity, loaderManager, localLoaderId, null, FavoriteContactFragment.this);
	}

	/**
	 * The contact comes from the row's checkbox tag. In select mode a click toggles its check and
	 * refreshes the counts; otherwise it opens the detail screen with the lookup key and the
	 * type's ordinal. The click is consumed even when the row carries no contact.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		ContactViewHolder holder = (ContactViewHolder) v.getTag();
		Object data = holder.checkBox.getTag();
		Contact portContact = null;
		if (data instanceof Contact) {
			portContact = (Contact) data;
		}

		if (portContact != null) {

			int mode = favoritesListView.getChoiceMode();
			if (mode == ListView.CHOICE_MODE_MULTIPLE) {
				adapter.setChecked(v, portContact, !adapter.isChecked(portContact));
				updateSelectionUi();
			} else {
				Intent intent = new Intent();
				intent.putExtra("contact_id", portContact.getLookupKey());
				intent.putExtra("contact_type", portContact.getContactType().ordinal());
				intent.setClass(activity, PortActivityContactDetail.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// Starts a chat with a selected contact. The button is enabled only for exactly one
			// checked contact; the loop stops after the first contact with a number list.
			case R.id.bottombar_left: {
				boolean atLeastOnePrompted = false;
				List<Contact> selectedContactList = adapter.getCheckedContacts();
				for (Contact c : selectedContactList) {
					if (c != null) {
						String lookupKey = c.getLookupKey();
						ContactType type = c.getContactType();
						// list rows carry no numbers; they are read on demand
						if (c.getPhoneAndSipNumbers().isEmpty() && type == ContactType.CONTACT_TYPE_LOCAL) ContactHelper.loadLocalContactDetails(getActivity(), c);
						else if (c.getPhoneAndSipNumbers().isEmpty()) ContactHelper.loadSystemContactDetails(getActivity(), c);

						List<ContactItem> numberList = c.getPhoneAndSipNumbers();

						if (numberList != null) {

							int size = numberList.size();
							// One slot per list item; only LabeledValue items are copied in, in
							// list order.
							String[] numberArray = new String[size];

							int index = 0;
							for (Object o : numberList) {
								Contact.LabeledValue lv = null;
								if (o instanceof Contact.LabeledValue) {
									lv = (Contact.LabeledValue) o;
								}
								if (lv != null) {
									numberArray[index++] = lv.getValue();
								}
							}

							// One number starts the chat directly and several open a chooser. An
							// empty list still counts as handled, so select mode ends without any
							// prompt.
							if (size == 1) {
								//只有一个号码发送聊天信息
								String number = numberArray[0];
								PortActivityRecycleChat.startChat(getActivity(), number, lookupKey, type, c.getDisplayName());
							} else if ((numberList != null && numberList.size() > 1) && (size > 1)) {
								dialog = PortActivityRecycleChat.showNumberChooser(getActivity(), dialog, numberArray, c.getDisplayName(), lookupKey, type);
							}

							atLeastOnePrompted = true;
						}

						if (atLeastOnePrompted) {
							exitSelectMode();
							break;
						}
					}
				}
				exitSelectMode();
			}
			break;
			// Hands the checked contacts to setStarredContacts with false, against the platform
			// contacts authority and URI, then leaves select mode.
			case R.id.bottombar_right: {
				List<Contact> selectedContactList = adapter.getCheckedContacts();
				if (selectedContactList.size() > 0) {
					ContactHelper.setStarredContacts(activity, ContactsContract.AUTHORITY,
							ContactsContract.Contacts.CONTENT_URI, selectedContactList, false);
				}
				exitSelectMode();
			}
			break;
		}
	}

	/**
	 * Both loaders share the projection and sort_key ordering and filter on starred = 1. A
	 * non-empty search adds a bound LIKE clause; for example, "an" gives "... AND display_name
	 * LIKE ?" with the argument "%an%".
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Uri baseUri = null;
		String[] projection = null;
		String sortOrder = null;

		switch (id) {
			case systemLoaderId: {
				boolean hasReadPermission
						= PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS);
				// No loader is created without read permission, matching the checks done before
				// init and restart.
				if (!hasReadPermission) {
					return null;
				}

				baseUri = ContactsContract.Contacts.CONTENT_URI;

				// Column 0 must stay _id, because onLoadFinished reads the contact id with
				// getLong(0).
				projection = new String[]{"_id", "display_name", "photo_id", "sort_key"};
				sortOrder = "sort_key" + " ASC";

				String selection = ContactsContract.Contacts.STARRED + " = " + " 1 ";

				String[] selectionArgs = null;
				if (args != null) {
					String searchKey = args.getString(constraintKey);
					if (!TextUtils.isEmpty(searchKey)) {
						String like = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
						selection = selection + " AND " + like;
						selectionArgs = new String[]{"%" + searchKey + "%"};
					}
				}
				return new CursorLoader(getActivity(), baseUri, projection, selection, selectionArgs, sortOrder);
			}
			case localLoaderId: {

				// Queries the app's own contact provider with the same column names and filter as
				// the system query.
				baseUri = ContactConstants.ContactUriHolder.CONTENT_URI;

				projection = new String[]{"_id", "display_name", "photo_id", "sort_key"};
				sortOrder = "sort_key" + " ASC";

				String selection = ContactsContract.CommonDataKinds.Phone.STARRED + " = " + " 1 ";

				String[] selectionArgs = null;
				if (args != null) {
					String searchKey = args.getString(constraintKey);
					if (!TextUtils.isEmpty(searchKey)) {
						String like = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
						selection = selection + " AND " + like;
						selectionArgs = new String[]{"%" + searchKey + "%"};
					}
				}
				return new CursorLoader(getActivity(), baseUri, projection, selection, selectionArgs, sortOrder);
			}
		}

		// Unknown ids get no loader.
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);

		// Brings the menu titles and selection state up to date whenever the menu is rebuilt.
		updateSelectionUi();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

		View rootView = layoutInflater.inflate(R.layout.activity_main_favorite_fragment, null);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Converts the flat row to a packed position. Only child rows act: select mode is entered
		// if needed, then the pressed contact is checked and the press consumed. Group headers and
		// empty space return false.
		long longPressPos = favoritesListView.getExpandableListPosition(position);
		int itemType = ExpandableListView.getPackedPositionType(longPressPos);
		int groupPosition = ExpandableListView.getPackedPositionGroup(longPressPos);
		int childPos = ExpandableListView.getPackedPositionChild(longPressPos);

		switch (itemType) {
			case ExpandableListView.PACKED_POSITION_TYPE_NULL:
				break;
			case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
				break;
			case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
				if (favoritesListView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE)
					enterSelectMode();

				if (favoritesListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
					Contact c = (Contact) adapter.getChild(groupPosition, childPos);

					adapter.setChecked(view, c, true);
				}
				return true;
		}

		return false;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// home leaves select mode, add opens the edit screen with an empty contact id, and select
		// toggles between checking all and clearing all. Every click then refreshes the selection
		// UI.
		switch (menuItem.getItemId()) {
			case android.R.id.home: {
				exitSelectMode();
			}
			break;
			case R.id.menu_contact_add: {
				Intent intent = new Intent();
				intent.putExtra("contactid", "");
				intent.setClass(activity, PortActivityContactEdit.class);
				activity.startActivity(intent);
			}
			break;
			case R.id.menu_contact_select: {
				if (adapter != null && adapter.isAllChecked()) {
					adapter.clearChecked();
				} else {
					adapter.checkAll();
				}
				adapter.notifyDataSetChanged();
			}
			break;
		}
		updateSelectionUi();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public synchronized boolean onQueryTextChange(String newText) {
		// The text is stored and sent under constraintKey; restartLoader makes onCreateLoader
		// build fresh queries. Empty text drops the LIKE clause, so the full starred list returns.
		Bundle bundle = new Bundle();
		this.queryText = newText;
		bundle.putString(constraintKey, queryText);

		// Both searches restart with the same text. The system loader is gated on permission, as
		// in onActivityCreated.
		if(PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)){
		    LoaderHelper.restartLoader(activity, loaderManager, systemLoaderId, bundle, FavoriteContactFragment.this);
		}
		LoaderHelper.restartLoader(activity, loaderManager, localLoaderId, bundle, FavoriteContactFragment.this);

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String s) {

		return super.onQueryTextSubmit(s);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The list and adapter are set up here, before onActivityCreated starts the loaders that
		// fill them.
		initListView(view);

		Toolbar toolbar = getParentFragment().getView().findViewById(R.id.toolBar);
		MenuItem mi = toolbar.getMenu().findItem(R.id.menu_contact_search);
		// Makes the search item visible and routes toolbar menu clicks to this fragment.
		mi.setVisible(true);

		toolbar.setOnMenuItemClickListener(this);
	}

}
