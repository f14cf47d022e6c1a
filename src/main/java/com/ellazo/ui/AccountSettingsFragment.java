/*
 * Shows the default account's settings (address, display name, transport, do-not-disturb,
 * voicemail) and writes do-not-disturb and voicemail changes back to that account's row through
 * the content resolver. onViewCreated attaches the listeners, registers the fragment as an
 * AccountManager observer and then calls loadAccountSettings. onDestroyView removes the observer,
 * so update only reloads while the view exists. onClick handles unregistering, which returns to
 * the login screen, and opens the forward and call-rule screens for the default account.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.contacts.ExcludeCharsFilter;
import app.contacts.PbxApi;

import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.TextViewWithSuffix;

import contacts.ContactHelper;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ng.stn.app.enterprise.R;

public class AccountSettingsFragment extends BaseFragment implements View.OnClickListener, Observer,
        View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Null or empty text becomes "". The view must already be created, because getView() is
     * dereferenced.
     */
    private void setTextViewText(int viewId, String text) {
        ((TextView)getView().findViewById(viewId)).setText(TextUtils.isEmpty(text) ? "" : text);
    }

    /**
     * Does nothing when there is no default account, so the fields keep whatever they showed
     * before.
     */
    private void loadAccountSettings() {
        Account account = AccountManager.getDefaultAccount(activity);
        if (account == null) {
            return;
        }

        String uri = account.getDomain();
        // The port is appended only when it is not 5060. For example, host "pbx" with port 5080
        // shows "pbx:5080", while port 5060 shows just "pbx".
        if (account.getPort() != 5060) {
            uri =  uri + ":" + account.getPort();
        }
        TextViewWithSuffix textViewWithSuffix = (TextViewWithSuffix) getView().findViewById(R.id.activity_main_fragment_setting_account_uri);
        textViewWithSuffix.setSuffix("", true);
        textViewWithSuffix.setTextRemovePreSuffix(uri);

        setTextViewText(R.id.activity_main_fragment_setting_account_disname, account.getDisplayName());
        String[]  transportTypes = getResources().getStringArray(R.array.transports_type);

        // The transport value is used as an index into the transports_type array. When it is past
        // the end of the array, the field keeps its previous text.
        if (transportTypes.length > account.getTransport()) {
            setTextViewText(R.id.activity_main_fragment_setting_account_transtype, transportTypes[account.getTransport()]);
        }

        ToggleButton toggleButton = (ToggleButton) getView().findViewById(R.id.fragment_account_nodistrub_switch);
        // The checked-change listener is attached in onViewCreated before this runs. If the stored
        // state differs from the toggle, setChecked calls onCheckedChanged, which sends the
        // setting to sipManager and writes the row again.
        toggleButton.setChecked(account.isDoNotDisturbEnabled());

        // This listener is reattached on every reload, each time to the same fragment.
        getView().findViewById(R.id.activity_main_fragment_setting_account_callrule_rl).setOnClickListener(this);

        String voicemail = account.getVoicemail();

        CursorEndEditTextView editText = (CursorEndEditTextView) getView().findViewById(R.id.activity_main_fragment_setting_account_voicemail);
        editText.setTextCursorEnd(voicemail);
        // The focus listener saves the voicemail when the field loses focus; see onFocusChange.
        editText.setOnFocusChangeListener(this);
    }
    @Override
    public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> fragmentMap, Bundle result) {
        // With removeOnPop set, this fragment's entry is removed from the shared map, so it is not
        // reused.
        if (removeOnPop) {
            fragmentMap.remove(fragmentKey);
        }

        EditText editText = (EditText) getView().findViewById(R.id.activity_main_fragment_setting_account_voicemail);
        // Clearing focus fires onFocusChange with hasFocus false, which saves an edited voicemail
        // before the fragment is removed.
        editText.clearFocus();

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(this).commit();
        BaseFragment fragment = (BaseFragment) fragmentMap.get(targetKey);

        // A value of -1 for targetKey or containerId means there is no caller to return a result
        // to. In that case false is returned after the removal.
        if (targetKey != -1 && fragment != null && containerId != -1) {
            // Shows the caller's fragment in the same container and reports the back press as
            // handled.
            showFragment(getActivity(), fm, fragmentMap, containerId, fragment);
            return true;
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.fragment_account_nodistrub_switch) {
            // The tip is shown only when do-not-disturb is turned on.
            if (isChecked) {
                Toast.makeText(getActivity(), R.string.nodisturb_tips, Toast.LENGTH_SHORT).show();
            }
            // The SIP setting changes before the account lookup, so it applies even when there is
            // no default account to persist it to.
            activity.sipManager.setDoNotDisturb(isChecked);

            Account account = AccountManager.getDefaultAccount(activity);
            if (account == null) {
                return;
            }
            Uri uri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, account.getId());
            ContentValues values = new ContentValues();
            // The column stores 1 for on and 0 for off.
            values.put("distrubmode", isChecked ? 1 : 0);
            activity.getContentResolver().update(uri,
                    values, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        AccountManager accountManager = AccountManager.getInstance();

        switch (v.getId()) {
            case R.id.activity_main_fragment_setting_account_unregister:
                // Only login states 2 and 1 send the unregister intent to the service. Any other
                // state skips straight to the shared logout steps below.
                switch (accountManager.getLoginState()) {
                    case 2: {
                        Intent intent = new Intent(activity, PortSipService.class);
                        intent.setAction("ng.stn.app.enterprise.action.UNREGIEST");
                        PortSipService.startServiceCompat(activity, intent);
                    }
                        break;
                    case 1: {

                        // Each key of the call start-time map is passed to hangUpCall as a session
                        // id, with false as the second argument. The unregister intent is sent
                        // only after this loop.
                        for (Map.Entry<Integer, Long> entry: activity.callManager.getCallStartTimes().entrySet()) {
                            Integer sessionId = entry.getKey();
                            Long tabId = entry.getValue();
                            activity.sipManager.hangUpCall(sessionId, false);
                        }
                        Intent intent = new Intent(activity, PortSipService.class);
                        intent.setAction("ng.stn.app.enterprise.action.UNREGIEST");
                        PortSipService.startServiceCompat(activity, intent);
                    }
                        break;
                }

                // Runs for every register state. It clears calls, application state, PBX sessions
                // and the contact cache, then opens the login screen with CLEAR_TOP and closes this one.
                activity.callManager.hangupAll();
                activity.application.finishAllActivities();
                Intent intent = new Intent(getActivity(), PortActivityLogin.class);
                intent.setAction("ng.stn.app.enterprise.action.UNREGIEST");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PbxApi.resetSessions(getContext());
                ContactHelper.getInstance().getContactCache().clear();
                getActivity().startActivity(intent);
                // Finishing this activity after starting the login screen leaves the login screen
                // in front.
                getActivity().finish();
                break;

            case R.id.activity_main_fragment_setting_account_forward:
                Intent intentForward = new Intent(activity, PortActivityFoward.class);
                Account account = AccountManager.getDefaultAccount(activity);
                if (account != null) {
                    // Without a default account nothing starts. The account id goes in the
                    // "fowrad_account_id" extra.
                    intentForward.putExtra("fowrad_account_id", account.getId());
                    startActivity(intentForward);
                }
                break;

            case R.id.activity_main_fragment_setting_account_callrule_rl:
                Intent intentRules = new Intent(activity, PortActivityCallRules.class);
                // This reuses the account variable declared in the forward case, which is in scope
                // for the whole switch but must be assigned again here.
                account = AccountManager.getDefaultAccount(activity);
                if (account != null) {
                    intentRules.putExtra("rule_account_id", account.getId());
                    startActivity(intentRules);
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item so this screen's toolbar shows no options menu.
        menu.clear();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_main_setting_fragment_account, null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with addObserver in onViewCreated, so AccountManager holds no reference to a
        // fragment whose view is gone.
        AccountManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The account changed elsewhere (e.g. the status screen's do-not-disturb): shown again.
        if (getView() != null) {
            // View.post queues the reload on the main thread, whichever thread sent the
            // notification.
            getView().post(this::loadAccountSettings);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // The lookup runs on every focus change, including when focus is gained. With no default
        // account nothing is saved.
        Account account = AccountManager.getDefaultAccount(activity);
        if (account == null)
            return;

        Uri uri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, account.getId());
        ContentValues values = new ContentValues();

        if (v.getId() == R.id.activity_main_fragment_setting_account_voicemail) {
            if (!hasFocus) {
                EditText editText = (EditText) v;
                String voicemail = editText.getText().toString();
                // The row is written only when the text differs from the stored value. Updating
                // the in-memory account as well keeps the next comparison current.
                if (!voicemail.equals(account.getVoicemail())) {
                    account.setVoicemail(voicemail);
                    values.put("voicemail", voicemail);
                    activity.getContentResolver().update(uri, values, null, null);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view, getString(R.string.title_account), true);

        EditText editText = (EditText) view.findViewById(R.id.activity_main_fragment_setting_account_voicemail);

        InputFilter[] inputFilters = new InputFilter[1];
        // A filter built from carriage return and line feed is the field's only input filter,
        // replacing any set by the layout.
        inputFilters[0] = new ExcludeCharsFilter("\r\n");
        editText.setFilters(inputFilters);

        view.findViewById(R.id.activity_main_fragment_setting_account_unregister).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_account_forward).setOnClickListener(this);

        ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.fragment_account_nodistrub_switch);
        toggleButton.setOnCheckedChangeListener(this);

        // The observer is registered before the first load, so a change arriving during setup
        // still triggers a reload.
        AccountManager.getInstance().addObserver(this);
        loadAccountSettings();
    }
}
