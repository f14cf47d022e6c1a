package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.Account;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.ChatMessage;
import com.ellazo.manager.ChatSession;
import com.ellazo.view.IconTipsMenu;
import com.ellazo.view.SlideMenuListView;

import app.contact.widget.SlideMenuAdapter;
import slidemenu.SlideMenuCreator;
import app.contact.widget.SlideMenuItemData;
import app.contacts.adapter.MessageListAdapter;

import contacts.ContactHelper;
import contacts.ContactHolder;
import contacts.ContactType;
import contacts.CursorUtils;
import contacts.LoaderHelper;

import emoji.EmojiParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ng.stn.app.enterprise.R;

/**
 * This fragment lists chat sessions for the current account. A long press switches it to a
 * multi-select mode with its own toolbar menu group and a bottom bar, and back leaves that mode.
 * Contact changes are observed to rebind each session's contact.
 */
public class MessageFragment extends BaseFragment
        implements View.OnClickListener, Toolbar.OnMenuItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Observer {
    private SlideMenuListView listView;
    private final int sessionLoaderId = 13092;
    private final int unreadLoaderId = 68;
    List<ContactHolder> sessions = new ArrayList<>();
    private MessageListAdapter adapter;
    private Toolbar toolbar;
    int unreadCount = 0;

    private void enterSelectMode() {
        View v = LayoutInflater.from(activity).inflate(R.layout.view_bottombar, null);
        TextView left = (TextView) v.findViewById(R.id.bottombar_left);
        TextView right = (TextView) v.findViewById(R.id.bottombar_right);
        left.setOnClickListener(this);
        right.setOnClickListener(this);
        left.setText(R.string.already_read);
        FrameLayout f = (FrameLayout) activity.findViewById(R.id.activity_main_bottombar);
        // The tabs are made invisible rather than gone, so the bottom bar keeps its height while
        // the new bar is added on top.
        f.findViewById(R.id.activity_main_tabs).setVisibility(View.INVISIBLE);
        f.addView(v);

        Toolbar toolbar1 = (Toolbar) getView().findViewById(R.id.toolBar);
        if (toolbar1 != null) {
            // 初始化actionBar
            toolbar1.setNavigationIcon(R.drawable.nav_back_ico);

            toolbar1.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitSelectMode();
                }
            });
            toolbar1.getMenu().setGroupVisible(R.id.group_message_normal, false);
            toolbar1.getMenu().setGroupVisible(R.id.group_message_select, true);
            toolbar1.invalidate();
            toolbar1.setTitle(R.string.please_select);
        }
        // Multiple-choice mode is the flag the rest of the fragment reads to tell select mode
        // apart: onItemClick, onItemLongClick, onBackPressed and refreshSelectState all test it.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void exitSelectMode() {
        FrameLayout f = (FrameLayout) activity.findViewById(R.id.activity_main_bottombar);

        View bottomView = f.findViewById(R.id.bottom_toolbar);
        if (bottomView != null) {
            f.removeView(bottomView);
        }
        // This restores the tabs hidden by enterSelectMode.
        f.findViewById(R.id.activity_main_tabs).setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolBar);
        if (toolbar != null) {
            // 初始化actionBar
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
            toolbar.getMenu().setGroupVisible(R.id.group_message_normal, true);
            toolbar.getMenu().setGroupVisible(R.id.group_message_select, false);
            toolbar.invalidate();
            toolbar.setTitle(R.string.ellazo_title_message);
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        if (adapter != null) {
            adapter.clearChecked();
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshSelectState() {
        Toolbar toolbar = this.toolbar;
        // Outside select mode the toolbar and bottom bar are left alone, which lets
        // onMenuItemClick call this after every item.
        if (listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
            return;
        }
        // "Select all" shows while any row is unchecked and "clear" once all are; with no adapter
        // the clear item is shown.
        if (adapter != null && !adapter.isAllChecked()) {
            toolbar.getMenu().findItem(R.id.menu_message_select).setVisible(true);
            toolbar.getMenu().findItem(R.id.menu_message_clear).setVisible(false);
        } else {
            toolbar.getMenu().findItem(R.id.menu_message_clear).setVisible(true);
            toolbar.getMenu().findItem(R.id.menu_message_select).setVisible(false);
        }
        int size = adapter.getCheckedIds().size();
        FrameLayout f = (FrameLayout) activity.findViewById(R.id.activity_main_bottombar);
        View bottomView = f.findViewById(R.id.bottom_toolbar);
        TextView left = (TextView) bottomView.findViewById(R.id.bottombar_left);
        TextView right = (TextView) bottomView.findViewById(R.id.bottombar_right);
        // Both bottom actions are disabled while nothing is checked.
        left.setEnabled(size > 0);
        right.setVisibility(View.VISIBLE);
        right.setEnabled(size > 0);
        toolbar.setNavigationIcon(R.drawable.nav_back_ico);
        if (size > 0) {
            // The title carries the checked count, e.g. three checked rows format 3 into
            // select_sum.
            toolbar.setTitle(String.format(getString(R.string.select_sum), size));
        } else {
            toolbar.setTitle(R.string.please_select);
        }
    }

    // Back leaves the selection mode first
    @Override
    public boolean onBackPressed(FragmentManager manager, Map<Integer, Fragment> fragments, Bundle args) {
        // In select mode, back only leaves select mode and is reported as handled.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            exitSelectMode();
            return true;
        }
        return super.onBackPressed(manager, fragments, args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The session loader is created once here and re-queried on each resume by restartLoader;
        // the unread loader is created here as well.
        LoaderHelper.initLoader(activity, this.loaderManager, this.sessionLoaderId, null, this);
        LoaderHelper.initLoader(activity, this.loaderManager, this.unreadLoaderId, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottombar_left:
                for (long id : adapter.getCheckedIds()) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    Uri uri = PortDatabase.MessageColumns.contentUri;
                    // Each checked id is a session id. When the session has messages, all of them
                    // are marked seen, and the triggers bring its unread count down to 0.
                    String where = "session_id='" + id + "'";
                    Cursor cursor = CursorUtils.queryUri(resolver, uri, null, where, null, null);
                    if (CursorUtils.hasRows(cursor)) {
                        ChatMessage message = ChatMessage.fromCursor(cursor);
                        ContentValues values = new ContentValues();
                        values.put("seen", 0);
                        where = "session_id=?";
                        getActivity().getContentResolver().update(uri, values, where, new String[]{"" + id});
                    }
                    // The cursor is closed on every pass, including when the lookup found no rows.
                    CursorUtils.closeQuietly(cursor);
                }
                exitSelectMode();
                break;
            case R.id.bottombar_right:
                List<Long> checkedIds = adapter.getCheckedIds();
                // The checked ids are copied to an array for removeSessions before select mode is
                // left.
                Long[] sIds = checkedIds.toArray(new Long[checkedIds.size()]);
                ContactDao.removeSessions(getActivity(), sIds);
                exitSelectMode();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        Account account = AccountManager.getCurrentAccount(activity);
        // With no current account, no loader is created for any id.
        if (account == null) {
            return null;
        }
        switch (id) {
            case sessionLoaderId:
                // The IS NULL test is needed because in SQL NULL<>1 is not true, so rows never
                // flagged as removed would drop out without it.
                String where = "(account_id=?) AND ((removed<>1) OR (removed is null))";

                // The newest conversation comes first.
                String sort = "last_time_connect DESC";
                loader = new CursorLoader(activity, PortDatabase.ViewSessionColumns.contentUri, null, where,
                        new String[]{"" + account.getId()}, sort);
                break;
            case unreadLoaderId:
                // Only rows with subaction 0 and subseen 0 are counted as unread.
                loader = new CursorLoader(getActivity(), PortDatabase.SubscribeColumns.contentUri, null,
                        "subaction =? AND subseen=?", new String[]{"0", "0"}, null);
                break;
            default:
                loader = null;
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        EmojiParser.getInstance().init(getActivity());
        return inflater.inflate(R.layout.activity_main_message_fragment, null);
    }

    @Override
    public void onDestroyView() {
        // This detaches the fragment from contact change notifications so update() does not run
        // after the view is gone.
        ContactHelper.getInstance().getContactCache().deleteObserver(this);
        super.onDestroyView();
    }

    void setupList(View view) {
        this.adapter = new MessageListAdapter(activity, this.sessions);
        this.listView = (SlideMenuListView) view.findViewById(R.id.messages_listView);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        SlideMenuCreator creator = new SlideMenuCreator() {
            @Override
            public void create(SlideMenuAdapter menu) {
                menu.addItem(new SlideMenuItemData.SlideMenuItemBuilder(activity).setWidth((int) activity
                                .getResources().getDimension(R.dimen.slide_item_width))
                        .setBackground(activity.getResources().getDrawable(R.color.ellazo_color_lightgray))
                        .setTitle(getString(R.string.string_Video_Call)).build());
                menu.addItem(new SlideMenuItemData.SlideMenuItemBuilder(activity).setWidth((int) activity
                                .getResources().getDimension(R.dimen.slide_item_width))
                        .setBackground(activity.getResources().getDrawable(R.color.ellazo_color_blue))
                        .setTitle(getString(R.string.string_Audio_Call)).build());
                menu.addItem(new SlideMenuItemData.SlideMenuItemBuilder(activity).setWidth((int) activity
                                .getResources().getDimension(R.dimen.slide_item_width))
                        .setBackground(activity.getResources().getDrawable(R.color.ellazo_color_red))
                        .setTitle(getString(R.string.string_Delete)).build());
            }
        };
        this.listView.setMenuCreator(creator);
        this.listView.setOnMenuItemClickListener(new SlideMenuListView.OnSlideMenuItemClickListener() {
            @Override
            public boolean onSlideMenuItemClick(int position, SlideMenuAdapter menu, int index) {
                // The index follows the order the items were added in create(): 0 is video, 1 is
                // audio, 2 is delete.
                ChatSession session = ((ContactHolder) adapter.getItem(position)).getSession();
                switch (index) {
                    case 0:
                        activity.startCall(CallSession.CALL_TYPE_VIDEO, session);
                        break;
                    case 1:
                        activity.startCall(CallSession.CALL_TYPE_AUDIO, session);
                        break;
                    case 2:
                        ContactDao.removeSession(getActivity(), session.getId());
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onClose() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (((ListView) parent).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            // A tap in select mode toggles that row's check, then the toolbar and bottom bar are
            // refreshed to match.
            adapter.setChecked(view, id, !adapter.isChecked(id));
            refreshSelectState();
        } else {
            int state = AccountManager.getInstance().getLoginState();
            // A chat opens only when the account state is 1; otherwise a login hint is shown.
            if (state == 1) {
                PortActivityRecycleChat.startChat(activity, (int) id, -1L);
            } else {
                Toast.makeText(activity, R.string.please_login_tips, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press enters select mode and checks the pressed row. Returning true consumes the
        // press, so no item click follows.
        if (this.listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
            this.enterSelectMode();
        }
        if (this.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            this.adapter.setChecked(view, id, !this.adapter.isChecked(id));
            refreshSelectState();
        }
        return true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        switch (id) {
            case sessionLoaderId:
                break;
            case unreadLoaderId:
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        switch (id) {
            case sessionLoaderId:
                List<ContactHolder> temp = new ArrayList<>();
                while (CursorUtils.moveNext(cursor)) {
                    ChatSession session = ChatSession.fromCursor(cursor);
                    ContactHolder holder = new ContactHolder(session);
                    PortApplication.getEngine().log("LOADER_SMS_SESSION",
                            "sessionId=" + session.getId() + "contactid=" + session.getRcontactId());
                    // The holder is bound to the contact with the session's remote contact id, as
                    // found in the activity's contact list.
                    holder.setContact(ContactHelper.getInstance().getContactCache()
                            .get(session.getRcontactId()));
                    temp.add(holder);
                }
                // The new list is built outside the lock and swapped in under it, so update()
                // never walks a half-filled list and cursor reads do not hold the lock.
                synchronized (sessions) {
                    sessions.clear();
                    sessions.addAll(temp);
                }

                if (this.adapter != null) {
                    this.adapter.notifyDataSetChanged();
                }
                break;
            case unreadLoaderId:

                IconTipsMenu tipsMenu = (IconTipsMenu)
                        toolbar.getMenu().findItem(R.id.menu_message_presence).getActionView();
                // The badge number is the row count; at zero the badge is hidden but keeps its
                // space.
                unreadCount = cursor.getCount();
                if (cursor.getCount() > 0) {
                    tipsMenu.setTipsVisable(View.VISIBLE);
                    tipsMenu.setNumTips(unreadCount);

                } else {
                    tipsMenu.setTipsVisable(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                Intent it = new Intent(getActivity(), PortActivityMessageSearch.class);
                // SINGLE_TOP reuses the search screen if it is already on top instead of stacking
                // another.
                it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getActivity().startActivity(it);
                break;
            case R.id.menu_message_new:
                PortActivityRecycleChat.startNewChat(activity, null, "-1", ContactType.NONE, null);
                break;
            case R.id.menu_message_select:
                // After checking or clearing all rows, the shared refreshSelectState call below
                // updates the title and buttons.
                adapter.checkAll();
                adapter.notifyDataSetChanged();
                break;
            case R.id.menu_message_clear:
                adapter.clearChecked();
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        refreshSelectState();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on every resume re-reads sessions that changed while the fragment was not
        // visible.
        LoaderHelper.restartLoader(getActivity(), this.loaderManager, this.sessionLoaderId, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupList(view);
        ContactHelper.getInstance().getContactCache().addObserver(this);

        toolbar = (Toolbar) view.findViewById(R.id.toolBar);
        setupToolbar(view, getString(R.string.ellazo_title_message), false);
        toolbar.inflateMenu(R.menu.menu_message);
        toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public void update(Observable observable, Object data) {

        // This takes the same lock as onLoadFinished. Sessions whose remote contact id is empty or
        // "-1" are skipped and keep whatever contact they already had.
        synchronized (sessions) {
            for (ContactHolder item : sessions) {
                ChatSession session = item.getSession();
                if (!TextUtils.isEmpty(session.getRcontactId()) && !"-1".equals(session.getRcontactId())) {
                    item.setContact(ContactHelper.getInstance().getContactCache()
                            .get(session.getRcontactId()));
                }
            }
        }
    }

}
