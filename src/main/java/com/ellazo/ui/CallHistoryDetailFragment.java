/*
 * Shows the call history of one chat session and the contact behind it, with actions to call,
 * message, open recordings or save the number as a contact. onCreateView reads the session id,
 * record count, group id and missed-only flag from the "EXTRA_ARGS" bundle, onViewCreated binds
 * the views, and onActivityCreated starts the calls loader. Each finished load rebuilds the
 * day-grouped map that CallDetailAdapter shows, then refreshDetail fills the name, avatar, phone
 * numbers and footers. Show more, show less and a newly created contact change what is shown by
 * restarting the same loader, so each of these refreshes passes through onLoadFinished.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellazo.database.PortDatabase;
import com.ellazo.database.ContactDao;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.ChatSession;
import com.ellazo.view.ExpandListView;
import com.ellazo.view.MeasureExpandListView;
import com.ellazo.view.RoundedImageView;

import app.contacts.FileUtils;
import app.contacts.SipUriUtils;
import app.contacts.StringUtils;
import app.contacts.adapter.CallDetailAdapter;
import app.contacts.adapter.PhoneNumberAdapter;

import contacts.Contact;
import contacts.ContactHelper;
import contacts.ContactItem;
import contacts.ContactType;
import contacts.CursorUtils;
import contacts.LoaderHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ng.stn.app.enterprise.R;

/**
 * Serves as its own click, child-click and loader callback; the view id or loader id picks the
 * branch, so a new button needs a case in onClick and a new loader needs id checks in the loader
 * callbacks.
 */
public class CallHistoryDetailFragment extends BaseFragment
		implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
		android.widget.CompoundButton.OnCheckedChangeListener, ExpandableListView.OnChildClickListener {

	final int loaderIdDetail = 3245;
	/**
	 * Id of the loader that onCreateLoader builds; onLoadFinished and onLoaderReset act only when
	 * a loader has this id.
	 */
	final int loaderIdCalls = 3246;

	ChatSession session = null;
	/**
	 * Refilled from the cursor on each load and then regrouped into groupedRecords, the map the
	 * call list adapter was built on.
	 */
	ArrayList<CallRecord> records = new ArrayList<CallRecord>();

	CallDetailAdapter callAdapter;
	MeasureExpandListView callList;

	/**
	 * The PhoneNumberAdapter is built on this list, and refreshDetail clears and refills it in
	 * place before notifying that adapter.
	 */
	List<Contact.LabeledValue> contactItems = new ArrayList<Contact.LabeledValue>();
	PhoneNumberAdapter contactAdapter;
	ExpandListView phoneList;
	View footerView;
	/**
	 * Record count passed in as "detail_count"; above defaultLimit it enables the show more/less
	 * buttons, and the first query is limited to the smaller of it and defaultLimit.
	 */
	int showLimit = 1;
	boolean missedOnly;
	boolean hasMoreRecords = false;
	/**
	 * Passed in as "detail_id" and used as the second selection argument, matched against the
	 * _group column.
	 */
	int groupId;
	/**
	 * With showLimit 7 the first query uses 4, show more raises it to 7 and show less returns it
	 * to 4; with showLimit 3 the limit stays 3 and the show more/less buttons are hidden.
	 */
	final int defaultLimit = 4;

	final int requestPickContact = 843;
	final int requestNewContact = 844;
	/**
	 * Given to the CursorLoader as its sort-order argument and built from the
	 * history_fragment_detail_limit format string with the current count; a new value only takes
	 * effect once the loader is restarted.
	 */
	String limitText = "";
	RoundedImageView avatarImage = null;
	TextView avatarText = null;
	View contactFooter;

	/**
	 * Relies on onCreateView having already set hasMoreRecords, since that flag decides here
	 * whether the show more/less buttons get listeners or are hidden.
	 */
	private void bindViews(View view) {

		phoneList = (ExpandListView) view.findViewById(R.id.activity_main_history_fragment_phones);

		avatarImage = (RoundedImageView) view.findViewById(R.id.user_avatar_image);

		view.findViewById(R.id.fragment_detail_audio).setOnClickListener(this);
		view.findViewById(R.id.fragment_detail_video).setOnClickListener(this);
		view.findViewById(R.id.fragment_detail_message).setOnClickListener(this);

		LinearLayout qlink = (LinearLayout) view.findViewById(R.id.llquicklink);

		view.findViewById(R.id.fragment_detail_message).setEnabled(true);
		view.findViewById(R.id.fragment_detail_video).setEnabled(true);

		// The three quick-link buttons (audio, video, message) share the row's weight.
		qlink.setWeightSum(3);

		avatarText = (TextView) view.findViewById(R.id.user_avatar_text);
		avatarText.setOnClickListener(this);
		avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				getResources().getInteger(R.integer.detail_avatar_textsize));

		avatarImage.setOnClickListener(this);

		contactAdapter = new PhoneNumberAdapter(activity, contactItems);
		contactAdapter.setClickListener(this);

		View detailFooterView;

		callList = (MeasureExpandListView) view.findViewById(R.id.activity_main_history_fragment_call_detail);

		// groupedRecords is initialised when the fragment is constructed, so the adapter receives
		// the same map instance that groupRecordsByDate later clears and refills.
		callAdapter = new CallDetailAdapter(activity, groupedRecords);

		callList.setOnChildClickListener(this);

		// create footer
		detailFooterView = LayoutInflater.from(activity)
				.inflate(R.layout.activity_main_history_fragment_detail_foot, null);
		footerView = detailFooterView;

		if (hasMoreRecords) {
			footerView.findViewById(R.id.history_detail_show_more).setOnClickListener(this);
			footerView.findViewById(R.id.history_detail_show_less).setOnClickListener(this);

		} else {
			footerView.findViewById(R.id.history_detail_show_more).setVisibility(View.GONE);
			footerView.findViewById(R.id.history_detail_show_less).setVisibility(View.GONE);
		}

		// These two buttons are shown or hidden later by refreshDetail, depending on whether the
		// caller resolves to a known contact.
		footerView.findViewById(R.id.hisroty_fragment_detail_newcontact).setOnClickListener(this);
		footerView.findViewById(R.id.hisroty_fragment_detail_addtocontact).setOnClickListener(this);

		callList.addFooterView(footerView);

		// set adapter for call detail
		callList.setExpandableAdapter(callAdapter, true, true);

		// The contact footer is attached for every new view; updateFavoriteFooter removes it again
		// unless the contact's lookup key is "-1".
		contactFooter = createFooterView();
		phoneList.addFooterView(contactFooter);
		phoneList.setAdapterFixedHeight(contactAdapter, true);

	}

	private View createFooterView() {

		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, so the root's layout params are not resolved against any
		// container here.
		View contactFooterView = li
				.inflate(R.layout.activity_main_contact_fragment_detail_footer, null, false);

		return contactFooterView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// After the contact picker returns OK, the chosen contact id and type go to the contact
		// editor together with this session's remote user name and URI. A cancelled pick does
		// nothing.
		case requestPickContact:

			if (resultCode == Activity.RESULT_OK) {

				String contactId = data.getStringExtra("contact_id");
				int contactType = data.getIntExtra("contact_type", -1);

				Intent intent = new Intent();

				intent.putExtra("contactid", contactId);
				intent.putExtra("contacttype", contactType);
				intent.putExtra("contactname", SipUriUtils.getUserName(session.getRemoteUri()));
				intent.putExtra("contactphone", session.getRemoteUri());

				intent.setClass(activity, PortActivityContactEdit.class);
				activity.startActivity(intent);

			}

			break;

		// Runs whatever the result code is; reloading the calls makes onLoadFinished call
		// refreshDetail, which looks the contact up again and updates the add-contact buttons.
		case requestNewContact:

			LoaderHelper.restartLoader(activity, loaderManager, loaderIdCalls, null, this);
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a day key to that day's calls; a LinkedHashMap keeps the days in the order they were
	 * first met, which is the group order the adapter receives.
	 */
	HashMap<String, List<CallRecord>> groupedRecords = new LinkedHashMap<String, List<CallRecord>>();

	SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd");

	/**
	 * Rebuilds groupedRecords from scratch on each call, days in the order of the calls (newest
	 * first, as loaded). The key is "MM-dd" for calls in the
	 * current year and "yyyy-MM-dd" otherwise, so calls on the same calendar day share one list.
	 */
	private void groupRecordsByDate(List<CallRecord> recordList) {
		Date now = new Date();

		groupedRecords.clear();

		for (CallRecord record : recordList) {
			long time = record.getStartTime();

			Date callTime = new Date(time);

			// Date.getYear counts from 1900 for both dates, so comparing the two values still
			// tells whether the call fell in the current year.
			int year = callTime.getYear();

			String timeString;

			if (year == now.getYear()) {
				// shorter format;
				timeString = shortDateFormat.format(callTime);

			} else {

				timeString = fullDateFormat.format(callTime);
			}

			// Calls whose keys are equal end up in one list, in the order the cursor returned
			// them.
			List<CallRecord> rList = groupedRecords.get(timeString);

			if (rList == null) {

				rList = new ArrayList<CallRecord>();

				rList.add(record);

				groupedRecords.put(timeString, rList);
			} else {
				rList.add(record);
			}

		}

	}

	/**
	 * Does nothing when the parent or child view is missing, and writes "" for null or empty text,
	 * so a field with no data is blanked instead of keeping an earlier value.
	 */
	private void setTextOrEmpty(View parentView, int child, String text) {

		if (parentView == null) {
			return;
		}

		TextView label = (TextView) parentView.findViewById(child);

		if (label != null) {
			label.setText(TextUtils.isEmpty(text) ? "" : text);
		}
	}

	/**
	 * Keeps the footer only when the contact's lookup key is "-1"; a null contact or any other key
	 * removes it. A new footer is created and added only when contactFooter is null.
	 */
	private void updateFavoriteFooter(Contact contact) {

		if (contact == null) {

			if (phoneList.getFooterViewsCount() > 0) {
				phoneList.removeFooterView(contactFooter);
			}

			return;
		}

		if (!"-1".equals(contact.getLookupKey())) {

			if (phoneList.getFooterViewsCount() > 0) {
				phoneList.removeFooterView(contactFooter);
			}

			return;
		}

		if (contactFooter == null) {

			contactFooter = createFooterView();

			phoneList.addFooterView(contactFooter);
		}

		// fragment_detail_favorite
		CheckBox favoriteBox = (CheckBox) contactFooter.findViewById(R.id.fragment_detail_favorite);
		// The box only displays the favorite state; it cannot be toggled here.
		favoriteBox.setEnabled(false);

		// An ordinal of 1 gets the in-favorite text and a checked box; any other value gets the
		// not-favorite text and an unchecked box.
		if (contact.getOrdinal() == 1) {

			setTextOrEmpty(contactFooter, R.id.fragment_detail_favorite_description,
					getString(R.string.history_fragment_detail_in_favorite));

			favoriteBox.setChecked(true);

		} else {

			setTextOrEmpty(contactFooter, R.id.fragment_detail_favorite_description,
					getString(R.string.history_fragment_detail_not_favorite));

			favoriteBox.setChecked(false);
		}

		// Organizations
		List<ContactItem> orgs = contact.getOrganizations();

		if (null != orgs) {

			// Only the first non-null Organization is used: its title, company and department go
			// into the department, company and job views respectively.
			for (ContactItem ci : orgs) {

				if (ci != null && ci instanceof Contact.Organization) {

					Contact.Organization org = (Contact.Organization) ci;

					setTextOrEmpty(contactFooter, R.id.fragment_detail_department, org.getTitle());

					setTextOrEmpty(contactFooter, R.id.fragment_detail_compony, org.getCompany());

					setTextOrEmpty(contactFooter, R.id.fragment_detail_job, org.getDepartment());

					break;
				}
			}
		}

		// StructuredName
		List<ContactItem> names = contact.getNames();

		if (null != names) {
			// Only the first non-null StructuredName fills the family and given name views.
			for (ContactItem ci : names) {
				if (ci != null && ci instanceof Contact.StructuredName) {

					Contact.StructuredName name = (Contact.StructuredName) ci;

					setTextOrEmpty(contactFooter, R.id.fragment_detail_familyname, name.getFamilyName());

					setTextOrEmpty(contactFooter, R.id.fragment_detail_givingname, name.getGivenName());

					break;
				}
			}
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// records is cleared first, so a reload after show more or show less replaces the earlier
		// rows instead of appending to them.
		if (loader.getId() == loaderIdCalls) {
			records.clear();

			while (CursorUtils.moveToNext(cursor)) {

				CallRecord record = CallRecord.fromJoinedCursor(cursor);

				records.add(record);

			}

			groupRecordsByDate(records);

			// The adapter is set again and notified because the map it reads was changed in place
			// by groupRecordsByDate.
			callList.setExpandableAdapter(callAdapter, true, true);
			callAdapter.notifyDataSetChanged();

			// make sure the contact icon and other information exist;
			refreshDetail();
		}
	}

	/**
	 * Reads views through getView(), so it may only run while the view exists; here that is from
	 * onLoadFinished. A contact counts as unknown when the lookup returns null or its lookup key
	 * is "-1": the add-contact buttons are then shown and the session's display name is kept.
	 */
	void refreshDetail() {
		// get contact name and number
		String userId = session.getRcontactId();
		ContactType type = session.getType();
		Contact contact = ContactHelper.findContactByType(activity, type, userId);
		String userName = session.getDisplayName();

		if (contact == null || "-1".equals(contact.getLookupKey())) {

			if (footerView != null) {
				footerView.findViewById(R.id.hisroty_fragment_detail_newcontact).setVisibility(View.VISIBLE);
				footerView.findViewById(R.id.hisroty_fragment_detail_addtocontact).setVisibility(View.VISIBLE);
			}

		} else {

			userName = contact.getDisplayName();

			// known contact: hide the add-contact actions
			if (footerView != null) {
				footerView.findViewById(R.id.hisroty_fragment_detail_newcontact).setVisibility(View.GONE);
				footerView.findViewById(R.id.hisroty_fragment_detail_addtocontact).setVisibility(View.GONE);
			}

			// Show Phone Number/
			contactItems.clear();
			// Only LabeledValue items are kept, and the list was emptied just before, so numbers
			// from an earlier load are not repeated.
			List<ContactItem> numbers = contact.getPhoneAndSipNumbers();

			if (null != numbers) {

				for (ContactItem ci : numbers) {
					if (ci != null && ci instanceof Contact.LabeledValue) {
						contactItems.add((Contact.LabeledValue) ci);
					}
				}
			}

			contactAdapter.notifyDataSetChanged();

		}

		// try to load avatar if exist;

		TextView avatarText = (TextView) this.getView().findViewById(R.id.user_avatar_text);

		ImageView avatarImage = (ImageView) this.getView().findViewById(R.id.user_avatar_image);

		// The avatar is looked up with the session's contact id and type, and receives the
		// resolved name.
		ContactHelper.showAvatar(this.getContext(), avatarImage, avatarText, userId, type, userName);

		TextView userNameView = (TextView) this.getView().findViewById(R.id.activity_main_contact_fragment_detail_username);

		userNameView.setText(userName);

		// favorite, organization and name footer
		updateFavoriteFooter(contact);

	}

	/**
	 * The transaction removes this fragment every time. The fragment stored under targetKey is
	 * shown only when targetKey and containerId are not -1 and that fragment exists, and true is
	 * returned only in that case.
	 */
	@Override
	public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> fragments,
			Bundle data) {

		// With removeOnPop set, the stored fragment under fragmentKey is dropped as well.
		if (removeOnPop) {
			fragments.remove(fragmentKey);
		}

		fm.beginTransaction().remove(this).commit();
		BaseFragment bf = (BaseFragment) fragments.get(targetKey);
		if (targetKey != -1 && bf != null && containerId != -1) {
			showFragment(this.getActivity(), fm, fragments, containerId, bf);

			return true;
		}

		return false;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Show more, show less and a new contact restart this same loader id; this is where it is
		// first started.
		LoaderHelper.initLoader(activity, loaderManager, loaderIdCalls, null, this);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
			long id) {
		// Only calls that have recordings react. The records table is queried for rows whose
		// sessionid equals the call id. For each stored filename, every file in that folder whose
		// name contains the filename minus its extension is collected; for example, "/dir/abc.wav"
		// gathers every file in "/dir" with "abc" in its name. The method returns false in every
		// case.
		CallRecord rcd = (CallRecord) callAdapter.getChild(groupPosition, childPosition);

		if (rcd.isHasRecords()) {
			String where = "sessionid=" + rcd.getCallId();

			String fileName;

			ArrayList<String> recordFiles = new ArrayList<>();
			Cursor recordCursor = CursorUtils.query(getActivity().getContentResolver(),
					PortDatabase.RecordsColumns.contentUri, null, where, null, null);

			while (CursorUtils.moveToNext(recordCursor)) {
				int i = CursorUtils.getColumnIndex(recordCursor, "filename");
				if (i > -1) {
					fileName = recordCursor.getString(i);
					if (StringUtils.isNotEmpty(fileName)) {

						File recordFile = new File(fileName);

						String wavFileName = FileUtils
								.removeExtension(recordFile.getName());

						String basePath = recordFile.getParent();

						if (!TextUtils.isEmpty(wavFileName) && !TextUtils.isEmpty(basePath)) {

							String[] files = FileUtils.listFilesContaining(basePath, wavFileName);

							for (int j = 0, k = files.length; j < k; j++) {
								recordFiles.add(String.format("%s/%s", basePath, files[j]));
							}
						}
					}
				}
			}

			// Closed only after every row has been read, and before the records screen is opened.
			CursorUtils.close(recordCursor);

			PortActivityRecords.openRecords(getActivity(), recordFiles);

		}

		return false;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.fragment_detail_audio:

			// The three quick actions work only once at least one day group has loaded and the
			// session exists.
			if (callAdapter.getGroupCount() > 0) {

				if (session != null) {
					activity.startCall(CallSession.CALL_TYPE_AUDIO, session);
				}

			}
			break;

		case R.id.fragment_detail_video:

			if (callAdapter.getGroupCount() > 0) {

				if (session != null) {
					activity.startCall(CallSession.CALL_TYPE_VIDEO, session);
				}
			}
			break;

		case R.id.fragment_detail_message:

			if (callAdapter.getGroupCount() > 0) {

				if (session != null) {

					// A session marked removed is passed to ContactDao.showSession before its chat
					// is opened.
					if (session.isRemoved()) {
						ContactDao.showSession(getContext(), session.getId(), false);
					}

					PortActivityRecycleChat.startChat(activity, session.getId(), -1L);

				}
			}
			break;

		case R.id.hisroty_fragment_detail_addtocontact:
			Intent intent = new Intent();
			intent.setClass(activity, PortActivityContactSelect.class);
			activity.startActivityForResult(intent, requestPickContact);
			break;

		case R.id.hisroty_fragment_detail_newcontact:

			intent = new Intent();
			intent.putExtra("remoteid", session.getRemoteId());
			intent.putExtra("contactid", "");
			intent.putExtra("contactname", SipUriUtils.getUserName(session.getRemoteUri()));
			intent.putExtra("contactphone", session.getRemoteUri());

			intent.setClass(activity, PortActivityContactEdit.class);
			activity.startActivityForResult(intent, requestNewContact);

			break;

		case R.id.activity_main_contact_fragment_detail_audiocall:

			// The phone-list buttons carry the number as their view tag. A session is obtained for
			// that number, using this session's account and the domain of its local URI. For
			// audio, the chat is opened first and the call is then started on that session.
			String part = (String) view.getTag();

			if (session != null) {

				ChatSession chat = ContactDao.obtainSessionByNumber(getContext(),
						session.getAccountId(),
						part, SipUriUtils.getDomain(session.getLocalUri()));

				PortActivityRecycleChat.startChat(activity, chat.getId(), -1L);

				activity.startCall(CallSession.CALL_TYPE_AUDIO, chat);
			}

			break;

		case R.id.activity_main_contact_fragment_detail_videocall:

			part = (String) view.getTag();

			if (session != null) {

				ChatSession chat = ContactDao.obtainSessionByNumber(getContext(),
						session.getAccountId(),
						part, SipUriUtils.getDomain(session.getLocalUri()));

				activity.startCall(CallSession.CALL_TYPE_VIDEO, chat);
			}

			break;

		case R.id.activity_main_contact_fragment_detail_sendmsg:

			part = (String) view.getTag();

			if (session != null) {

				ChatSession chat = ContactDao.obtainSessionByNumber(getContext(),
						session.getAccountId(),
						part, SipUriUtils.getDomain(session.getLocalUri()));

				PortActivityRecycleChat.startChat(activity, chat.getId(), -1L);

			}
			break;

		case R.id.history_detail_show_more:
			// Raises the query limit to the full showLimit, swaps this button for show less, and
			// reloads.
			limitText = String.format(getString(R.string.history_fragment_detail_limit), showLimit);
			view.setVisibility(View.GONE);
			footerView.findViewById(R.id.history_detail_show_less).setVisibility(View.VISIBLE);
			LoaderHelper.restartLoader(activity, loaderManager, loaderIdCalls, null, this);
			break;

		case R.id.history_detail_show_less:
			// Caps the limit again at defaultLimit, swaps this button back for show more, and
			// reloads.
			limitText = String.format(getString(R.string.history_fragment_detail_limit),
					showLimit > defaultLimit ? defaultLimit : showLimit);

			view.setVisibility(View.GONE);
			footerView.findViewById(R.id.history_detail_show_more).setVisibility(View.VISIBLE);
			LoaderHelper.restartLoader(activity, loaderManager, loaderIdCalls, null, this);
			break;

		default:
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Loader<Cursor> loader = null;

		if (id == loaderIdCalls) {

			// No account or no session means no loader at all, so onLoadFinished never runs and the
			// lists stay empty.
			if (session == null || AccountManager.getCurrentAccount(activity) == null) {
				return null;
			}

			// sid matches the session id and _group matches the group id, both passed as strings;
			// missedOnly adds connected=0 so that only rows with connected equal to 0 are loaded.
			String where = "sid=? AND _group=?";

			if (missedOnly) {
				where = where + " AND connected=0";
			}

			String[] selectionArgs = { session.getId() + "", groupId + "" };

			// the limit clause is passed along with the sort order
			loader = new CursorLoader(activity, PortDatabase.HistoryColumns.noGroupContentUri, null,
					where,
					selectionArgs, limitText);
		}

		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// All four values come from the nested "EXTRA_ARGS" bundle, and a missing key reads as 0
		// or false; for example, a missing "detail_count" gives showLimit 0, so the limit count is
		// 0.
		int sessionId = this.getArguments().getBundle("EXTRA_ARGS").getInt("detail_remote");

		showLimit = this.getArguments().getBundle("EXTRA_ARGS").getInt("detail_count");

		groupId = this.getArguments().getBundle("EXTRA_ARGS").getInt("detail_id");

		missedOnly = this.getArguments().getBundle("EXTRA_ARGS").getBoolean("detail_mis");

		if (showLimit > this.defaultLimit) {
			hasMoreRecords = true;
		}

		limitText = String.format(getString(R.string.history_fragment_detail_limit),
				showLimit > defaultLimit ? defaultLimit : showLimit);

		session = ContactDao.findSessionById(getActivity(), sessionId);

		// finish() does not end this method: the view is still inflated and returned with session
		// null. onCreateLoader then creates no loader, and several click handlers check for null.
		if (session == null) {

			getActivity().finish();
		}

		View result = inflater.inflate(R.layout.activity_main_history_fragment_detail, null);

		return result;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == loaderIdCalls) {
			// Drops the loaded records once the loader's cursor is released, and notifies the
			// adapter.
			records.clear();
			callAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the whole activity, and every item is reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.finish();
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView has set hasMoreRecords and before onActivityCreated starts the
		// loader, so the lists and adapters exist by the time onLoadFinished uses them.
		bindViews(view);
		setupToolbar(view, getString(R.string.title_historydetail), true);
	}

}
