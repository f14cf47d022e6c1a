/*
 * Shows the device's phone-book contacts and the app's own contacts in one grouped, expandable
 * list, with letter jumping, search filtering and a multi-select mode. Two cursor loaders fill
 * separate lists, and each time either finishes, the combined list is rebuilt with system contacts
 * first and app contacts second. The adapter is then notified, so the UI updates no matter which
 * loader returns last. Select mode is entered by long-pressing a row and left through back, the
 * toolbar navigation or a bottom-bar action. While it is active, the tab bar is hidden and made
 * unclickable and the toolbar switches menu groups. Reading or editing phone-book data is gated on
 * the READ_CONTACTS and WRITE_CONTACTS runtime permissions.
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
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.ellazo.PortApplication;
import com.ellazo.androidcontacts.ContactConstants;
import com.ellazo.view.AllExpandListView;
import com.ellazo.view.ContactSideBar;
import com.ellazo.view.HintSideBar;

import app.contacts.adapter.GroupedContactAdapter;
import contacts.Contact;
import contacts.ContactHelper;
import contacts.ContactItem;
import contacts.ContactType;
import contacts.CursorUtils;
import contacts.LoaderHelper;
import contacts.PermissionUtils;
import app.contact.widget.ContactViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ng.stn.app.enterprise.R;

public class ContactsFragment extends BaseFragment
        implements View.OnClickListener,
        ExpandableListView.OnChildClickListener,
        AdapterView.OnItemLongClickListener,
        Toolbar.OnMenuItemClickListener,
        ContactSideBar.SideBarListener, LoaderManager.LoaderCallbacks<Cursor>,
        Observer {

    /**
     * Loader ids route each onCreateLoader and onLoadFinished call to the right query; the two
     * values must differ.
     */
    final int contactsLoaderId = 2100;
    final int phoneLoaderId = 2101;
    GroupedContactAdapter adapter = null;
    Dialog dialog = null;
    private AllExpandListView listView;
    private View headerView;

    /**
     * Bundle key under which the search text travels from onQueryTextChange (or a permission
     * grant) into onCreateLoader.
     */
    final String searchKey = "Constrain";

    /**
     * Combined list handed to the adapter; each loader callback rebuilds it from systemContacts
     * followed by localContacts.
     */
    List<Contact> allContacts = new ArrayList<>();

    List<Contact> localContacts = new ArrayList<>();
    List<Contact> systemContacts = new ArrayList<>();
    /**
     * Last search text, kept so that a later READ_CONTACTS grant can rerun the phone query with
     * the same filter.
     */
    private String query = "";
    public ContactsFragment() {
        super();
    }

    /**
     * Builds select mode on views owned by the activity and the parent fragment, so both must
     * already be laid out; exitSelectMode undoes each of these changes.
     */
    private void enterSelectMode() {
        View bottomBar = LayoutInflater.from(activity).inflate(R.layout.view_bottombar, null);
        bottomBar.findViewById(R.id.bottombar_right).setOnClickListener(this);
        bottomBar.findViewById(R.id.bottombar_left).setOnClickListener(this);
        bottomBar.findViewById(R.id.bottombar_left).setEnabled(true);
        FrameLayout bottombarParent = activity.findViewById(R.id.activity_main_bottombar);
        bottombarParent.findViewById(R.id.activity_main_tabs).setVisibility(View.INVISIBLE);
        bottombarParent.addView(bottomBar);
        Toolbar toolBar = getParentFragment().getView().findViewById(R.id.toolBar);
        toolBar.setOnMenuItemClickListener(this);
        toolBar.setNavigationIcon(R.drawable.nav_back_ico);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectMode();
            }
        });
        toolBar.getMenu().setGroupVisible(R.id.group_normal, false);
        toolBar.getMenu().setGroupVisible(R.id.group_select, true);
        toolBar.invalidate();
        toolBar.setTitle(getString(R.string.contact_select_contact));
        // Switching the choice mode is what the other handlers check to decide whether a tap
        // toggles a check or opens a contact.
        listView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
        if (adapter != null) adapter.notifyDataSetChanged();
        //disable all tab items click event
        LinearLayout bottomTabsLayout = (LinearLayout) (((TabLayout) getParentFragment().getView().findViewById(R.id.tabLayout))).getChildAt(0);
        // Index 0 of the TabLayout is its strip of tab views; making each one unclickable keeps
        // the user from switching tabs while rows are checked.
        for (int i = 0; i < bottomTabsLayout.getChildCount(); i++) {
            View item = bottomTabsLayout.getChildAt(i);
            if (null != item) {
                item.setClickable(false);
            }
        }
    }

    /**
     * Reverses enterSelectMode; it can be called more than once, since the bottom bar is removed
     * only when a view with id bottom_toolbar is found.
     */
    private void exitSelectMode() {
        FrameLayout bottombarParent = activity.findViewById(R.id.activity_main_bottombar);
        View bottomBar = bottombarParent.findViewById(R.id.bottom_toolbar);
        if (bottomBar != null) {
            bottombarParent.removeView(bottomBar);
        }
        bottombarParent.findViewById(R.id.activity_main_tabs).setVisibility(View.VISIBLE);
        Toolbar toolBar = getParentFragment().getView().findViewById(R.id.toolBar);
        toolBar.setNavigationIcon(null);
        toolBar.setNavigationOnClickListener(null);
        toolBar.getMenu().setGroupVisible(R.id.group_normal, true);
        toolBar.getMenu().setGroupVisible(R.id.group_select, false);
        toolBar.invalidate();
        toolBar.setTitle(R.string.ellazo_title_contact);
        LinearLayout bottomTabsLayout = (LinearLayout) (((TabLayout) getParentFragment().getView().findViewById(R.id.tabLayout))).getChildAt(0);
        //enable all items click event
        for (int i = 0; i < bottomTabsLayout.getChildCount(); i++) {
            View item = bottomTabsLayout.getChildAt(i);
            if (null != item) {
                item.setClickable(true);
            }
        }
        // Clearing the checks before notifying lets the adapter redraw every row unchecked.
        listView.setChoiceMode(ExpandableListView.CHOICE_MODE_NONE);
        if (null != adapter) {
            adapter.clearChecked();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Must run before any loader delivers data, because onLoadFinished writes through adapter and
     * listView.
     */
    private void initViews(View root) {
        listView = (AllExpandListView) root.findViewById(R.id.contacts_listView);
        allContacts.clear();
        adapter = new GroupedContactAdapter(activity, allContacts);
        // Each notifyDataSetChanged triggers expandAllGroups, so groups stay expanded after every
        // reload and filter change.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (listView != null) {
                    listView.expandAllGroups(adapter);
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);
        listView.setOnItemLongClickListener(this);
        HintSideBar sideBar = (HintSideBar) root.findViewById(R.id.quick_searchbar);
        sideBar.setOnChooseLetterChangedListener(this);
    }

    /**
     * Only the select-all item is retitled: it reads "clear" when every contact is checked and
     * "all" otherwise, so the same item toggles.
     */
    private void updateMenuItemTitle(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_contact_select) {
            if (adapter.isAllChecked()) {
                item.setTitle(getString(R.string.contact_clear));
            } else {
                item.setTitle(getString(R.string.contact_all));
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Both cases replace only their own source list and then rebuild allContacts from both
        // lists, so a result from one loader never drops the other loader's contacts.
        switch (loader.getId()) {
            case contactsLoaderId: {
                List<Contact> portContacts = new ArrayList<>();
                LinkedHashMap<String, Contact> localContactMap = new LinkedHashMap<String, Contact>();
                String sortKey = ContactHelper.sortKeyColumn();
                // Rows that Contact.fromCursor turns into null are skipped; the rest are tagged as
                // local and collected for the shared contact cache keyed by lookup key.
                while (CursorUtils.moveToNext(cursor)) {
                    Contact c = Contact.fromCursor(cursor, getActivity(), sortKey);
                    if (null != c) {
                        portContacts.add(c);
                        c.setContactType(ContactType.CONTACT_TYPE_LOCAL);
                        localContactMap.put(c.getLookupKey(), c);
                    }
                }
                localContacts.clear();
                localContacts.addAll(portContacts);
                allContacts.clear();
                allContacts.addAll(systemContacts);
                allContacts.addAll(localContacts);
                ContactHelper.getInstance().getContactCache().putAll(localContactMap);
                adapter.notifyDataSetChanged();
                break;
            }
            case phoneLoaderId: {
                // Without READ_CONTACTS the phone result is ignored, and any earlier
                // systemContacts stay in place.
                if(!PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS))
                    break;
                // Once permission exists, the header that asked for it is removed.
                if(null!=headerView) {
                    listView.removeHeaderView(headerView);
                    headerView=null;
                }

                LinkedHashMap<String, Contact> map = new LinkedHashMap<String, Contact>();
                String orderKey = ContactHelper.phonebookLabelColumn();
                // The Phone table gives one row per number, so rows with the same lookup key fall
                // into one map entry; LinkedHashMap keeps the slot of the first such row but holds
                // the Contact from the last one.
                while (CursorUtils.moveToNext(cursor)) {
                    Contact c = Contact.fromCursorWithContactId(cursor, getActivity(), orderKey);
                    c.setContactType(ContactType.CONTACT_TYPE_SYSTEM);
                    PortApplication.getEngine().log("localcontact", c.getIndexLabel()+c.getDisplayName());
                    map.put(c.getLookupKey(), c);
                }
                systemContacts.clear();
                systemContacts.addAll(map.values());
                allContacts.clear();
                allContacts.addAll(systemContacts);
                allContacts.addAll(localContacts);
                ContactHelper.getInstance().getContactCache().putAll(map);
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Menu titles are refreshed in every mode; the title and bottom-bar buttons change only while
     * multiple choice is active.
     */
    void updateSelectionUi() {
        Toolbar toolBar = getParentFragment().getView().findViewById(R.id.toolBar);
        int count = toolBar.getMenu().size();
        for (int i = 0; i < count; i++) {
            MenuItem item = toolBar.getMenu().getItem(i);
            updateMenuItemTitle(item);
        }
        if (listView.getChoiceMode() != ExpandableListView.CHOICE_MODE_MULTIPLE) return;
        int checkedCount = adapter.getCheckedContacts().size();
        FrameLayout bottomBarParent = ((FrameLayout) activity.findViewById(R.id.activity_main_bottombar));
        View bottomBar = bottomBarParent.findViewById(R.id.bottom_toolbar);
        // The right button (delete in onClick) needs at least one check, while the left button
        // (chat) needs exactly one; for example, 3 checked shows the count 3, enables right and
        // disables left.
        if (adapter.getCheckedContacts().size() > 0) {
            toolBar.setTitle(String.format(getString(R.string.contact_selected_contact), checkedCount));
            if (null != bottomBar) {
                bottomBar.findViewById(R.id.bottombar_right).setEnabled(true);
            }
        } else {
            if (null != bottomBar) {
                bottomBar.findViewById(R.id.bottombar_right).setEnabled(false);
            }
            toolBar.setTitle(getString(R.string.contact_select_contact));
        }
        if (checkedCount == 1) {
            if (null != bottomBar) {
                bottomBar.findViewById(R.id.bottombar_left).setEnabled(true);
            }
        } else {
            if (null != bottomBar) {
                bottomBar.findViewById(R.id.bottombar_left).setEnabled(false);
            }
        }
    }

    /**
     * In select mode Back is consumed and only leaves that mode; otherwise it returns false so the
     * caller carries on with normal back handling.
     */
    @Override
    public boolean onBackPressed(FragmentManager fragmentManager, Map<Integer, Fragment> mFragmentList, Bundle savedInstanceState) {
        if (listView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE) {
            exitSelectMode();
            return true;
        }
        if (removeOnPop) {
            mFragmentList.remove(fragmentKey);
        }
        return false;
    }

    @Override
    public void onTouchReleased() {
    }

    /**
     * Jumps to the first group whose title contains the letter, matching a substring rather than a
     * prefix; if no group matches, nothing moves.
     */
    @Override
    public void onLetterSelected(String letter) {
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            String title = (String) adapter.getGroup(i);
            if (title.contains(letter)) {
                listView.setSelectedGroup(i);
                break;
            }
        }
    }

    /**
     * The phone-book loader starts only with READ_CONTACTS; without it, a header row goes in whose
     * click leads to a permission request. The app's own contacts loader always starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)){
            LoaderHelper.initLoader(activity, loaderManager, phoneLoaderId, null, this);
            if(null!=headerView) {
                listView.removeHeaderView(headerView);
                headerView=null;
            }
        }else{
            headerView =getActivity().getLayoutInflater().inflate(R.layout.activity_contacts_header, null);
            // Clicks on the header go to onClick, which asks for READ_CONTACTS with request code
            // 106 when the view id is contacts_item_headview.
            headerView.setOnClickListener(this::onClick);
            listView.addHeaderView(headerView);
        }

        LoaderHelper.initLoader(activity, loaderManager, contactsLoaderId, null, this);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The contact is taken from the checkbox tag in the row's holder; if that tag is not a
        // Contact, the tap does nothing but is still consumed.
        ContactViewHolder holder = (ContactViewHolder) v.getTag();
        Object object = holder.checkBox.getTag();
        Contact contact = (object instanceof Contact) ? (Contact) object : null;
        if (null != contact) {
            if (listView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE) {
                adapter.setChecked(v, contact, !adapter.isChecked(contact));
                updateSelectionUi();
            } else {
                // Opening details needs WRITE_CONTACTS; if it is missing, code 100 is requested
                // and the tap stops here, so the user must tap again after granting.
                if(!PermissionUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CONTACTS)){
                    PermissionUtils.requestPermission(this,
                            Manifest.permission.WRITE_CONTACTS,
                            getString(R.string.contact_permission_need),
                            100);
                    return true;
                }
                Intent intent = new Intent();
                // The detail screen receives the lookup key plus the ordinal of the ContactType,
                // so reordering that enum changes what is sent.
                intent.putExtra("contact_id", contact.getLookupKey());
                intent.putExtra("contact_type", contact.getContactType().ordinal());
                intent.setClass(activity, PortActivityContactDetail.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Code 106 is the only request code onRequestPermissionsResult acts on; it restarts
            // the phone loader when the grant comes back.
            case R.id.contacts_item_headview:
                PermissionUtils.requestPermission(this,
                        Manifest.permission.READ_CONTACTS,
                        getString(R.string.contact_permission_need),
                        106);
                break;
            case android.R.id.home:
                exitSelectMode();
                break;
            // Left button: starts a chat with the one checked contact, or offers a chooser when it
            // has several numbers.
            case R.id.bottombar_left: {
                List<Contact> contacts = adapter.getCheckedContacts();
                // only the first usable checked contact is handled
                for (Contact contact : contacts) {
                    if (null == contact) continue;
                    // list rows carry no numbers; they are read on demand
                    if (contact.getPhoneAndSipNumbers().isEmpty() && contact.getContactType() == ContactType.CONTACT_TYPE_LOCAL) ContactHelper.loadLocalContactDetails(getActivity(), contact);
                    else if (contact.getPhoneAndSipNumbers().isEmpty()) ContactHelper.loadSystemContactDetails(getActivity(), contact);
                    List<ContactItem> phones = contact.getPhoneAndSipNumbers();
                    // A contact whose number list is still null after loading is passed over and
                    // the next checked one is tried.
                    if (null == phones) continue;
                    String lookupKey = contact.getLookupKey();
                    ContactType contactType = contact.getContactType();
                    int len = phones.size();
                    // Sized by all items, but only LabeledValue items are copied, packed from
                    // index 0. The array is then trimmed to the copied count.
                    String[] sipArr = new String[len];
                    int i = 0;
                    for (ContactItem item : phones) {
                        if (null == item) continue;
                        if (item instanceof Contact.LabeledValue) {
                            Contact.LabeledValue phone = (Contact.LabeledValue) item;
                            sipArr[i] = phone.getValue();
                            i++;
                        }
                    }
                    len = i;
                    sipArr = Arrays.copyOf(sipArr, len);
                    // Example: 3 items, 2 of them LabeledValue, trims sipArr to 2 values and opens
                    // the chooser; exactly 1 value starts the chat directly, and 0 values do
                    // neither.
                    if (len == 1) {
                        String number = sipArr[0];
                        PortActivityRecycleChat.startChat(getActivity(), number, lookupKey, contactType, contact.getDisplayName());
                    } else if (phones.size() > 1 && len > 1) {
                        // The returned dialog is stored so that onDestroyView can dismiss it if it
                        // is still showing.
                        dialog = PortActivityRecycleChat.showNumberChooser(getActivity(), dialog, sipArr, contact.getDisplayName(), lookupKey, contactType);
                    }
                    exitSelectMode();
                    break;
                }
                // Reached when the loop finds no contact with a number list, so select mode is
                // still left in that case.
                exitSelectMode();
            }
            break;
            // Right button: deletes every checked contact through ContactHelper, then leaves
            // select mode; with nothing checked, it only leaves the mode.
            case R.id.bottombar_right: {
                List<Contact> contacts = adapter.getCheckedContacts();
                if (contacts.size() > 0) {
                    ContactHelper.deleteContacts(getActivity(), contacts);
                }
                exitSelectMode();
            }
            break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> l = null;
        switch (id) {
            // App contacts query: with a non-empty filter, a display-name LIKE match is used, for
            // example "ann" becomes "%ann%"; otherwise every row is returned, sorted by the
            // sort-key column.
            case contactsLoaderId: {
                String key = null;
                String[] params = null;
                if (null != bundle) {
                    String constraint = bundle.getString(searchKey);

                    if (!TextUtils.isEmpty(constraint)) {
                        params = new String[1];
                        params[0] = "%" + constraint + "%";
                        key = "display_name LIKE ?";
                    }
                }
                l = new CursorLoader(getActivity(),
                        ContactConstants.ContactUriHolder.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone._ID, "display_name", "photo_id", ContactHelper.sortKeyColumn()},
                        key,
                        params,
                        ContactHelper.sortKeyColumn() + " ASC");
                break;
            }
            // Phone-book query over the Phone table: the filter matches either the display name or
            // data1, the number column for phone rows, using the same pattern bound twice. Rows
            // are ordered by phonebook label, then by localized name.
            case phoneLoaderId: {
                String key = null;
                String[] params = null;
                if (null != bundle) {
                    String constraint = bundle.getString(searchKey);

                    if (!TextUtils.isEmpty(constraint)) {
                        params = new String[2];
                        params[0] = "%" + constraint + "%";
                        params[1] = "%" + constraint + "%";
                        key = "display_name LIKE ? OR data1 LIKE ?";
                    }
                }
                l = new CursorLoader(getActivity(),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{
                                ContactsContract.Data._ID,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                                ContactHelper.phonebookLabelColumn(),
                        },
                        key,
                        params,
                        ContactHelper.phonebookLabelColumn() + ",display_name COLLATE LOCALIZED ASC");

                break;
            }
            default:
                break;
        }
        // Unknown ids yield null.
        return l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without attaching it to container.
        return inflater.inflate(R.layout.activity_main_contact_fragment, null);
    }

    @Override
    public void onDestroyView() {
        // Dismisses a number chooser still on screen so it does not outlive the fragment's view.
        if (null != dialog && dialog.isShowing()) dialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
        // Flat list positions include headers, so the expandable packed position is decoded to
        // tell group rows from child rows.
        long packedPosition = listView.getExpandableListPosition(pos);
        int positionType = ExpandableListView.getPackedPositionType(packedPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        // Every long press, even on a group row, first needs WRITE_CONTACTS; without it, code 100
        // is requested and the press is consumed.
        if(!PermissionUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CONTACTS)){
            PermissionUtils.requestPermission(this,
                    Manifest.permission.WRITE_CONTACTS,
                    getString(R.string.contact_permission_need),
                    100);
            return true;
        }
        switch (positionType) {
            // Group and empty positions return false, so the press is not consumed and select mode
            // is not entered.
            case ExpandableListView.PACKED_POSITION_TYPE_NULL: {
            }
            return false;
            case ExpandableListView.PACKED_POSITION_TYPE_GROUP: {
            }
            return false;
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD: {
                // The first long press on a contact enters select mode; in either case the pressed
                // contact is then checked.
                if (listView.getChoiceMode() != ExpandableListView.CHOICE_MODE_MULTIPLE) {
                    enterSelectMode();
                }
                if (listView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE) {
                    Contact contact = (Contact)adapter.getChild(groupPosition, childPosition);
                    adapter.setChecked(v, contact, true);
                }
            }
            return true;
            default:
                return false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the combined list is emptied; localContacts and systemContacts keep their last
        // results until the next load.
        allContacts.clear();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_contact_select:
                // Toggles between checking every contact and clearing all checks;
                // updateSelectionUi below then retitles the item to match.
                if (adapter != null && adapter.isAllChecked()) {
                    adapter.clearChecked();
                } else {
                    adapter.checkAll();
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.menu_contact_add:
                Intent intent = new Intent();
                intent.putExtra("contactid", "");
                intent.setClass(activity, PortActivityContactEdit.class);
                activity.startActivity(intent);
                break;
            case android.R.id.home:
                exitSelectMode();
                break;
        }
        // Runs for every menu item so the title and buttons reflect the new checks.
        updateSelectionUi();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String key) {
        Bundle args = new Bundle();
        // The text is saved in query so that a later READ_CONTACTS grant can reload the phone book
        // with the same filter.
        query=key;
        args.putString(searchKey, key);
        // Restarting discards the previous cursor and runs onCreateLoader again with the new
        // filter; the phone-book loader is restarted only while READ_CONTACTS is held.
        LoaderHelper.restartLoader(activity, loaderManager, contactsLoaderId, args, this);
        if(PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS))
            LoaderHelper.restartLoader(activity, loaderManager, phoneLoaderId, args, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String key) {
        return super.onQueryTextSubmit(key);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on code 106 (READ_CONTACTS from the header) when the first result is granted;
        // code 100 grants just return, and the user repeats the action.
        if(106 == requestCode && grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0] ) {
            // Permission Granted
            if(null!=headerView) {
                listView.removeHeaderView(headerView);
                headerView=null;
                Bundle args = new Bundle();
                args.putString(searchKey, query);
                LoaderHelper.restartLoader(activity, loaderManager, phoneLoaderId, args, this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The toolbar belongs to the parent fragment, so that fragment's view must exist here;
        // this fragment makes search visible and takes over menu clicks.
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        Toolbar toolBar = getParentFragment().getView().findViewById(R.id.toolBar);
        toolBar.getMenu().findItem(R.id.menu_contact_search).setVisible(true);
        toolBar.setOnMenuItemClickListener(this);
    }

    /**
     * Observer callback; notifications cause no change here.
     */
    @Override
    public void update(Observable o, Object arg) {

    }
}
