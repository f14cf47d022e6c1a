/*
 * Drives a phone dial pad: key presses and long presses edit a filtered number field, and the
 * audio, video and voicemail buttons turn that number into a chat session and start a call through
 * the host activity. When the field is empty, a call button instead fills in the remote user of
 * the latest call. A loader watches the current account's database row and overlays the voicemail
 * count on the voicemail icon. The toolbar shows balance, do-not-disturb and forward status.
 * refreshMenu rebuilds it on resume, after a balance fetch succeeds, and whenever AccountManager
 * notifies this fragment as an Observer. A contact picked in the selection screen is remembered
 * with its number as the input's tag, so its details are kept only while the typed text still
 * matches.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.contacts.BillingRequest;
import app.contacts.HttpClient;
import app.contacts.PhoneNumberFilter;
import app.contacts.ProviderRegistry;
import app.contacts.SipUriUtils;

import com.ellazo.database.ContactDao;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.ChatSession;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.MyGridLayout;

import contacts.Contact;
import contacts.ContactType;
import contacts.CursorUtils;
import contacts.LoaderHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ng.stn.app.enterprise.R;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * Acts as the click, long-click, text, menu, loader and observer callback for its own views, so
 * every listener it registers points back at this one instance.
 */
public class DialpadFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, TextWatcher, Toolbar.OnMenuItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, Observer {

    /**
     * Identifies the account-row loader started in onCreateView, whose results arrive in
     * onLoadFinished.
     */
    final int loaderId = 43987;
    CursorEndEditTextView dialInput;
    Context hostActivity = null;
    private Toolbar toolbar;
    final int altCode = 0x2501;
    /**
     * Request code for the number picker; onActivityResult reacts only to results with this code
     * and RESULT_OK.
     */
    final int contactPickCode = 5435;
    /**
     * Window passed to isClickAllowed before the audio, video and voicemail buttons act.
     */
    final int debounceMs = 1000;
    /**
     * Content URI of the current account's row; it is set in onCreateView before initLoader
     * because onCreateLoader queries it.
     */
    Uri voicemailUri = null;
    /**
     * Details of the contact chosen in the picker; getDialedNumber keeps them while the input
     * still equals the picked number and otherwise resets the id and type.
     */
    int contactType = ContactType.CONTACT_TYPE_SYSTEM.ordinal();
    String contactName = "";
    String contactId = "";
    List<Contact> contacts = new ArrayList<>();
    List<Object> items = new ArrayList<>();

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Returns the input as a peer URI normalized against the account domain, or null when the
     * input is empty. In the empty case it copies the user name of the latest call's remote URI
     * into the input, so a first press of a call button fills in a redial number and a second
     * press places the call.
     */
    private String getDialedNumber() {
        String number = dialInput.getText().toString();
        String dialedPeerUri = null;
        Account account = AccountManager.getAccount(activity);

        if (TextUtils.isEmpty(number)) {
            CallRecord callRecord = CallManager.findLatestCall(activity, account.getExtensionUri());
            if (callRecord != null) {
                number = SipUriUtils.getUserName(callRecord.getRemoteUri());
                dialInput.setText(number);
            }

        } else {
            // The tag holds the number last picked from the contact picker. If the text has been
            // edited since, the stored contact id and type no longer apply and are reset; a match
            // keeps them and uses the number as the name when none was given.
            Object tag = dialInput.getTag();
            dialedPeerUri = SipUriUtils.normalizeUri(number, account.getDomain());
            if (tag != null) {
                if (number.equals(tag)) {
                    if (TextUtils.isEmpty(contactName)) {
                        contactName = number;
                    }
                } else {
                    contactId = "";
                    contactType = ContactType.CONTACT_TYPE_SYSTEM.ordinal();
                }
            }
        }

        return dialedPeerUri;
    }

    private void bindDialKeys(MyGridLayout container) {
        String[] numbers;
        String[] letters;

        numbers = getResources().getStringArray(R.array.keynumber_values);
        letters = getResources().getStringArray(R.array.keyletter_values);

        // Assumes the grid's first twelve children are the keys, in the same order as both string
        // arrays, and that each array has at least twelve entries.
        for (int key = 0; key < 12; key++) {
            View itemView = container.getChildAt(key);

            itemView.setOnClickListener(this);
            TextView keyNumber = itemView.findViewById(R.id.keynumber);
            TextView keyLetter = itemView.findViewById(R.id.keyletter);

            keyNumber.setText(numbers[key]);
            keyLetter.setText(letters[key]);
        }

        // Only the 0 key gets a long press, which onLongClick turns into a plus sign.
        container.findViewById(R.id.activity_main_fragment_dial_0).setOnLongClickListener(this);
    }

    private void setupViews(View contentView) {

        MyGridLayout gridLayout = (MyGridLayout) contentView.findViewById(R.id.dialpad_digits);
        bindDialKeys(gridLayout);

        contentView.findViewById(R.id.activity_main_fragment_dial_audio_ll).setOnClickListener(this);
        contentView.findViewById(R.id.activity_main_fragment_dial_video).setOnClickListener(this);
        contentView.findViewById(R.id.activity_main_fragment_dial_vm_ll).setOnClickListener(this);

        contentView.findViewById(R.id.dialpad_deletenumber).setOnClickListener(this);
        contentView.findViewById(R.id.dialpad_deletenumber).setOnLongClickListener(this);

        contentView.findViewById(R.id.dialpad_selectnumber).setOnClickListener(this);

        dialInput = contentView.findViewById(R.id.dialpad_phonenumber);
        // Every character typed or set on the input passes through PhoneNumberFilter.
        dialInput.setFilters(new InputFilter[]{new PhoneNumberFilter()});
        dialInput.addTextChangedListener(this);
    }

    // Overlays a red count badge on the voicemail icon when there are messages
    private void showVoicemailCount(int count) {
        ImageView voicemailIcon = getView().findViewById(R.id.activity_main_fragment_dial_vm);
        Drawable voicemailIconDrawable = getResources().getDrawable(R.drawable.dial_voicemail_ico);
        // The badge text is a leading space plus the count, with counts above 99 shown as two
        // dots, so 7 gives " 7" and 150 gives " .."; it is drawn bold white on red in a round
        // shape of the tips size.
        int textSize = (int) getResources().getDimension(R.dimen.textsize_unsee);
        int size = (int) getResources().getDimension(R.dimen.message_num_tips_size);
        com.ellazo.view.AvatarPlaceholder avatarPlaceholder = com.ellazo.view.AvatarPlaceholder
                .builder()
                .beginConfig().bold()
                .textColor(Color.WHITE)
                .useFont(Typeface.SERIF)
                .fontSize(textSize)
                .width(size).height(size).endConfig().round()
                .build(" " + (count > 99 ? ".." : count), getResources().getColor(R.color.ellazo_color_red));
        LayerDrawable drawable;

        // With a positive count the badge becomes layer 1, inset by the four vm_num_tips
        // dimensions so it sits over part of the icon; zero or a negative count leaves the plain
        // icon in a one-layer drawable.
        if (count > 0) {
            Drawable[] drawableArray = {voicemailIconDrawable, avatarPlaceholder};
            drawable = new LayerDrawable(drawableArray);
            drawable.setLayerInset(1,
                    (int) getResources().getDimension(R.dimen.vm_num_tips_l),
                    (int) getResources().getDimension(R.dimen.vm_num_tips_t),
                    (int) getResources().getDimension(R.dimen.vm_num_tips_r),
                    (int) getResources().getDimension(R.dimen.vm_num_tips_b));
        } else {
            Drawable[] drawableArray = {voicemailIconDrawable};
            drawable = new LayerDrawable(drawableArray);
        }
        voicemailIcon.setImageDrawable(drawable);
    }

    /**
     * Shows the balance item, titled from the billing request when one exists, then sets
     * do-not-disturb and forward visibility from the account; with no account only the balance
     * part runs.
     */
    private void refreshMenu() {
        MenuItem balanceMenu = toolbar.getMenu().findItem(R.id.status_balance);
        balanceMenu.setVisible(true);

        BillingRequest billingRequest = ProviderRegistry.createBillingRequest();
        if (billingRequest != null) {
            balanceMenu.setTitle(billingRequest.getBalance());
        }

        Account account = AccountManager.getAccount(activity);
        if (account != null) {
            // Do-not-disturb takes precedence: its item is shown and the forward item hidden.
            if (account.isDoNotDisturbEnabled()) {
                toolbar.getMenu().findItem(R.id.status_no_disturb).setVisible(true);
                toolbar.getMenu().findItem(R.id.status_forward).setVisible(false);
            } else {
                toolbar.getMenu().findItem(R.id.status_no_disturb).setVisible(false);

                if (account.getForwardMode() != 0) {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(false);
                } else {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(true);
                }
                // This check runs after the one above and so decides the result: the forward item
                // shows only when a forward mode is set and a forward target is present.
                if (account.getForwardMode() != 0 && !TextUtils.isEmpty(account.getForwardTo())) {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(true);
                } else {
                    toolbar.getMenu().findItem(R.id.status_forward).setVisible(false);
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only a successful picker result with a non-empty number, which is placed in the
        // input with the cursor at the end and also stored as the tag that getDialedNumber
        // compares against.
        if (requestCode == contactPickCode && resultCode == Activity.RESULT_OK) {
            String number = data.getStringExtra("number");
            if (!TextUtils.isEmpty(number)) {
                contactId = data.getStringExtra("contactid");
                contactType = data.getIntExtra("contacttype", ContactType.CONTACT_TYPE_SYSTEM.ordinal());
                contactName = data.getStringExtra("displayname");
                dialInput.setTextCursorEnd(number);
                dialInput.setTag(number);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        final int itemId = view.getId();

        switch (itemId) {
            case R.id.dialpad_deletenumber:
                // Removes the last character, so "123" becomes "12"; with one character or none
                // the field is cleared.
                if (dialInput.getText().length() > 1) {
                    dialInput.setTextCursorEnd(dialInput.getText().toString().substring(0, dialInput.length() - 1));
                } else {
                    dialInput.setTextCursorEnd("");
                }
                break;
            case R.id.dialpad_selectnumber:
                Intent intent = new Intent();
                intent.setClass(activity, PortActivityPhoneNumberSelect.class);
                // Opens the number selection screen; onActivityResult reads its number, contactid,
                // contacttype and displayname extras.
                activity.startActivityForResult(intent, contactPickCode);
                break;
            case R.id.activity_main_fragment_dial_sharp:
                // Each key appends its digit or symbol to the current text and moves the cursor
                // after it.
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "#");
                break;
            case R.id.activity_main_fragment_dial_star:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "*");
                break;
            case R.id.activity_main_fragment_dial_0:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "0");
                break;
            case R.id.activity_main_fragment_dial_1:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "1");
                break;
            case R.id.activity_main_fragment_dial_2:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "2");
                break;
            case R.id.activity_main_fragment_dial_3:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "3");
                break;
            case R.id.activity_main_fragment_dial_4:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "4");
                break;
            case R.id.activity_main_fragment_dial_5:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "5");
                break;
            case R.id.activity_main_fragment_dial_6:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "6");
                break;
            case R.id.activity_main_fragment_dial_7:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "7");
                break;
            case R.id.activity_main_fragment_dial_8:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "8");
                break;
            case R.id.activity_main_fragment_dial_9:
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "9");
                break;
            case R.id.activity_main_fragment_dial_audio_ll:
                if (isClickAllowed(debounceMs)) {
                    Account account = AccountManager.getAccount(activity);
                    // A login state other than 1 shows the login prompt and stops before any
                    // number is read.
                    if (AccountManager.getInstance().getLoginState() != 1) {
                        Toast.makeText(activity, R.string.please_login_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // An empty input yields null here, so no call starts and only the redial
                    // number is filled in.
                    String dialedPeerUri = getDialedNumber();
                    if (!TextUtils.isEmpty(dialedPeerUri)) {
                        ChatSession session = ContactDao.obtainSessionByUri(getContext(), account.getId(), dialedPeerUri, account.getDomain());
                        activity.startCall(CallSession.CALL_TYPE_AUDIO, session);
                        // The input is cleared whether or not startCall returned a session.
                        dialInput.setText("");
                    }
                }
                break;
            case R.id.activity_main_fragment_dial_vm_ll:
                if (isClickAllowed(debounceMs)) {
                    if (AccountManager.getInstance().getLoginState() != 1) {
                        Toast.makeText(activity, R.string.please_login_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Account account = AccountManager.getAccount(activity);
                    if (account != null) {
                        // The voicemail number comes from the account; an empty one shows a tip
                        // instead of calling.
                        String voicemailNumber = account.getVoicemail();
                        ChatSession session = ContactDao.obtainSessionByUri(getContext(), account.getId(), voicemailNumber, account.getDomain());
                        if (TextUtils.isEmpty(voicemailNumber)) {
                            Toast.makeText(activity, R.string.empty_voicemail_tips, Toast.LENGTH_SHORT).show();
                        } else {
                            CallSession callSession = activity.startCall(CallSession.CALL_TYPE_AUDIO, session);
                            // The stored voicemail count is reset to 0 only when startCall
                            // returned a session with a non-negative id.
                            if (callSession != null && callSession.getSessionId() >= 0) {
                                AccountManager.setMailCount(activity, account.getId(), 0);
                            }
                        }

                    }

                }
                break;
            case R.id.activity_main_fragment_dial_video:
                if (isClickAllowed(debounceMs)) {
                    if (AccountManager.getInstance().getLoginState() != 1) {
                        Toast.makeText(activity, R.string.please_login_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Same flow as the audio button, but it starts a video call.
                    String dialedPeerUri = getDialedNumber();
                    if (!TextUtils.isEmpty(dialedPeerUri)) {
                        Account account = AccountManager.getAccount(activity);
                        ChatSession session = ContactDao.obtainSessionByUri(getContext(), account.getId(), dialedPeerUri, account.getDomain());
                        activity.startCall(CallSession.CALL_TYPE_VIDEO, session);
                        dialInput.setText("");
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the options menu; the toolbar menu itself is filled
        // separately.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
        // Queries the whole account row with no projection or selection; voicemailUri must already
        // be set, which onCreateView does just before initLoader.
        return new CursorLoader(activity, voicemailUri, null, null, null, null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        hostActivity = getActivity();

        View contentView = inflater.inflate(R.layout.activity_main_numpad_fragment, null);

        toolbar = contentView.findViewById(R.id.toolBar);

        Account account = AccountManager.getAccount(activity);
        // Appends the account id to the account table URI, so id 5 gives that URI followed by
        // "/5".
        voicemailUri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, account.getId());
        LoaderHelper.initLoader(activity, loaderManager, loaderId, null, this);

        ((ImageView) contentView.findViewById(R.id.activity_main_fragment_dial_video)).setEnabled(true);
        setupAccountView(contentView, account.getExtensionUri());

        toolbar.setBackgroundResource(R.color.ellazo_color_dial);
        toolbar.setOnMenuItemClickListener(this);
        // The menu is inflated here and again in onViewCreated after clearing, so the clear there
        // keeps items from appearing twice.
        toolbar.inflateMenu(R.menu.menu_dialpad);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addObserver in onViewCreated, so account changes no longer reach a fragment
        // without a view.
        AccountManager.getInstance().deleteObserver(this);
    }

    @Override
    public boolean onLongClick(View v) {
        final int itemId = v.getId();

        switch (itemId) {
            case R.id.activity_main_fragment_dial_0:
                // A long press on 0 appends "+" instead of "0".
                dialInput.setTextCursorEnd(dialInput.getText().toString() + "+");
                break;
            case R.id.dialpad_deletenumber:
                // A long press on delete clears the whole number.
                dialInput.setTextCursorEnd("");
                break;
        }

        // Returning true for every view consumes the long press, so the click handler does not
        // also run.
        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A cursor that CursorUtils rejects leaves the badge unchanged; otherwise the mailcount
        // column of the current row is shown.
        if (!CursorUtils.isValid(cursor)) {
            return;
        }

        int count = cursor.getInt(cursor.getColumnIndex("mailcount"));
        showVoicemailCount(count);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        String sipNumber = null;
        Bundle args = getArguments();
        // The call URI arrives nested in the EXTRA_ARGS bundle of the fragment arguments.
        Bundle result = args != null ? args.getBundle("EXTRA_ARGS") : null;

        if (result != null) {
            Uri uri = result.getParcelable("ng.stn.app.enterprise.action.CALL");
            // Clears the URI in the stored arguments so a later resume does not refill the input
            // with the same number.
            result.putParcelable("ng.stn.app.enterprise.action.CALL", null);
            setArguments(args);
            if (uri != null) {
                sipNumber = uri.getEncodedSchemeSpecificPart();
                if (sipNumber != null) {
                    try {
                        // URLDecoder turns "+" into a space, so "+" is escaped as "%2B" first; for
                        // example "+12%23" decodes to "+12#".
                        sipNumber = URLDecoder.decode(sipNumber.replace("+", "%2B"), "utf-8");
                        dialInput.setTextCursorEnd(sipNumber);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        refreshMenu();

        if (ProviderRegistry.createBillingRequest() != null) {
            // Fetches the balance; on success the menu is refreshed on the UI thread, skipped when
            // the fragment has no activity, is being removed or is detached.
            ProviderRegistry.createBillingRequest().fetch(new HttpClient.ResponseListener() {
                @Override
                public void onProgress(HttpClient.RequestContext requestContext, String phase, long bytes, long total) {

                }

                @Override
                public void onSuccess(HttpClient.RequestContext requestContext, Request request, int code, Headers headers, String contentType) {
                    Activity host = getActivity();
                    if (host == null) {
                        return;
                    }
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isRemoving() && !isDetached()) {
                                refreshMenu();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(HttpClient.RequestContext requestContext, Request request, String data) {

                }
            }, getActivity(), null);
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        // Clears what onCreateView inflated before inflating menu_dialpad again, then shows the
        // balance right away without waiting for onResume.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_dialpad);
        MenuItem balanceMenu = toolbar.getMenu().findItem(R.id.status_balance);
        balanceMenu.setVisible(true);
        BillingRequest billingRequest = ProviderRegistry.createBillingRequest();
        if (billingRequest != null) {
            balanceMenu.setTitle(billingRequest.getBalance());
        }
        // Registers for account changes; onDestroyView removes the registration.
        AccountManager.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable o, Object data) {
        // AccountManager notifications are posted to the UI thread before the toolbar is touched.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshMenu();
            }
        });
    }
}
