/*
 * Runs the sign-in screen: it fills the username, password and domain fields from the default
 * saved account, offers saved accounts as drop-down suggestions loaded through a CursorLoader, and
 * starts or cancels registration by sending register and unregister actions to PortSipService. The
 * screen observes AccountManager, so each login-state change reaches refreshLoginState, which
 * shows progress, reveals the input panel with any error, or opens PortActivityMain. Accounts also
 * arrive from a QR scan or from the advanced settings screen. The methods share currentUser,
 * autoLogin, unregisterPending and progressDialog, and doLogin reads whatever currentUser holds
 * when it is called.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ellazo.PortApplication;
import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.ellazo.view.DropDownListTextView;

import app.contacts.adapter.LoginUserCursorAdapter;
import app.dialog.TipsDialog;
import app.contacts.HttpClient;
import app.contacts.PbxApi;
import com.google.zxing.integration.android.IntentIntegrator;
import contacts.PermissionUtils;
import contacts.CursorUtils;
import contacts.LoaderHelper;

import java.util.Observable;
import java.util.Observer;

import ng.stn.app.enterprise.R;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class PortActivityLogin extends Activity implements Observer,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<Cursor>, FilterQueryProvider,
        DialogInterface.OnCancelListener, View.OnFocusChangeListener {

    DropDownListTextView usernameView;
    /**
     * Each watcher is removed while fillViewsFromUser writes the fields and added back afterwards,
     * so loading an account does not fire their side effects, such as the username watcher
     * clearing the password.
     */
    TextWatcher usernameWatcher;
    EditText passwordView;
    TextWatcher passwordWatcher;
    EditText domainView;
    TextWatcher domainWatcher;

    ImageView qrScannerButton;
    ProgressDialog progressDialog;
    /**
     * The account being edited or logged in. It is replaced by the default account, a picked
     * suggestion, a scanned account, the advanced screen's result or reviseFocusUserName, and
     * doLogin reads it.
     */
    Account currentUser;
    LoaderManager loaderManager;
    /**
     * Starts with no cursor; onLoadFinished gives it the saved-account cursor and onLoaderReset
     * takes it away.
     */
    LoginUserCursorAdapter suggestionAdapter = null;
    CheckBox rememberMeBox;

    final int userLoaderId = 0x384;//900

    /**
     * True unless the screen was started with the unregister action. It lets checkLoginStatus log
     * in a remembered account without a tap, and it makes showLoginProgress use the inline bar
     * instead of the dialog. A manual login tap sets it to false.
     */
    boolean autoLogin;
    ProgressBar loadingBar;
    /**
     * Set when the user cancels a login in progress. While it is set, launchMainActivity sends
     * unregister instead of opening the main screen, so a login that completes after the cancel is
     * undone. doLogin clears it.
     */
    boolean unregisterPending = false;
    /**
     * The permission screen returns its result through onActivityResult under this code, not
     * through onRequestPermissionsResult.
     */
    final int permissionRequestCode = 0x33;
    final int advanceRequestCode = 0x2134;
    final int secondaryRequestCode = 0x534;
    final int tertiaryRequestCode = 0x535;

    /**
     * Dismisses both progress indicators. It nulls the dialog so that showLoginProgress builds a
     * new one and onBackPressed no longer sees a login in progress.
     */
    private void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns false when a cancel is pending, so callers do not finish this screen. Otherwise it
     * returns true after starting the main screen.
     */
    private boolean launchMainActivity() {
        if (unregisterPending) {
            Intent serviceIntent = new Intent(this, PortSipService.class);
            serviceIntent.setAction("ng.stn.app.enterprise.action.UNREGIEST");
            PortSipService.startServiceCompat(this, serviceIntent);
            return false;
        }

        final Intent dialIntent = getIntent();
        Intent loginIntent = new Intent(this, PortActivityMain.class);
        // A call intent that opened this screen has its data passed on under the app's own call
        // action, so the main screen receives the number after login.
        if (dialIntent != null
                && Intent.ACTION_CALL.equals(dialIntent.getAction())) {
            loginIntent.setAction("ng.stn.app.enterprise.action.CALL");
            loginIntent.setData(dialIntent.getData());
        }

        PortApplication.getEngine().log("PortActivityLogin", "enterMainActivity ");
        // All extras from the launching intent go to the main screen unchanged.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            loginIntent.putExtras(extras);
        }

        startActivity(loginIntent);
        return true;
    }

    /**
     * fill Account from the UI
     *
     * @param user it's result
     */
    private void fillUserFromViews(Account user) {
        if (user == null) {
            return;
        }

        // The name is read with the view's pre/suffix applied, the same form fillViewsFromUser
        // compares against.
        user.setUserName(usernameView.getTextWithPreSuffix());
        user.setPassword(passwordView.getText().toString());
        user.setDomain(domainView.getText().toString());
    }

    /**
     * initial UI
     */
    private void initViews() {
        usernameView = (DropDownListTextView) findViewById(R.id.activity_login_username);
        usernameView.setOnClickListener(this);
        usernameView.setPreSuffix("", true);
        usernameView.setDropDownAnchor(R.id.activity_login_username_rl);

        passwordView = (EditText) findViewById(R.id.activity_login_pwd);

        domainView = (EditText) findViewById(R.id.activity_login_domain);
        domainView.setOnFocusChangeListener(this);
        View rlDomainView = findViewById(R.id.rl_domain);
        rlDomainView.setVisibility(View.VISIBLE);//domain

        rememberMeBox = (CheckBox) findViewById(R.id.activity_login_rememberme);
        rememberMeBox.setOnCheckedChangeListener(this);
        View delUserView = findViewById(R.id.activity_login_delusername);
        View delPwdView = findViewById(R.id.activity_login_delpwd);
        View delDomainView = findViewById(R.id.activity_login_deldomain);
        delUserView.setOnClickListener(this);
        delPwdView.setOnClickListener(this);
        delDomainView.setOnClickListener(this);

        // The adapter is built without a cursor; setting this class as the filter provider sends
        // typed text through runQuery and the loader.
        suggestionAdapter = new LoginUserCursorAdapter(this, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, this, this);
        suggestionAdapter.setFilterQueryProvider(this);

        qrScannerButton = (ImageView) findViewById(R.id.activity_login_qrscanner);
        qrScannerButton.setOnClickListener(this);
        usernameView.setAdapter(suggestionAdapter);

        View loginButton = findViewById(R.id.activity_login_login);
        loginButton.setOnClickListener(this);

        // Each watcher is given its row container; afterTextChanged switches on that container's
        // id to pick the matching clear button.
        usernameWatcher = new ClearButtonWatcher(findViewById(R.id.activity_login_username_rl));
        passwordWatcher = new ClearButtonWatcher(findViewById(R.id.activity_login_pwd_rl));
        domainWatcher = new ClearButtonWatcher(findViewById(R.id.rl_domain));

        loadingBar = (ProgressBar) findViewById(R.id.loading_process_dialog);
    }

    /**
     * A null account means the scanned code could not be turned into an account. Otherwise the
     * account becomes the default, is shown, saved, and login starts at once.
     */
    private void applyScannedUser(Account user) {
        if (user == null) {
            Toast.makeText(this, R.string.invalidate_qrcode, Toast.LENGTH_LONG).show();
            return;
        }

        user.setDefault(true);
        currentUser = user;
        fillViewsFromUser(currentUser, true);

        AccountManager.addAccount(this, currentUser);
        doLogin();
    }

    /**
     * With a null user, only the watchers are re-added (and the drop-down dismissed), so the field
     * text stays as it was.
     */
    private void fillViewsFromUser(Account user, boolean clearFocus) {
        usernameView.removeTextChangedListener(usernameWatcher);
        passwordView.removeTextChangedListener(passwordWatcher);
        domainView.removeTextChangedListener(domainWatcher);

        if (user != null) {
            String name = user.getUserName();
            // The name is rewritten only when it differs, and the cursor then moves to the end of
            // the text.
            if (name != null && !usernameView.getTextWithPreSuffix().toString().equals(name)) {
                usernameView.setTextRemovePreSuffix(name);
                usernameView.setSelection(usernameView.getText().length());
            }

            String password = user.getPassword();
            // The stored password is shown only when remember-password is set; otherwise the field
            // is emptied.
            if (password != null && user.isRememberPassword()) {
                passwordView.setText(password);
            } else {
                passwordView.setText("");
            }

            // the port is shown with the domain unless it is the default SIP port
            if (user.getPort() != 5060 && user.getPort() > 0 && TextUtils.isEmpty(user.getProxyServer())) {
                domainView.setText(user.getDomain() + ":" + user.getPort());
            } else {
                domainView.setText(user.getDomain());
            }
            rememberMeBox.setChecked(user.isRememberPassword());
        }

        if (clearFocus) {
            usernameView.dismissDropDown();
        }

        // Watchers go back on only after every field is written.
        usernameView.addTextChangedListener(usernameWatcher);
        passwordView.addTextChangedListener(passwordWatcher);
        domainView.addTextChangedListener(domainWatcher);
    }

    /**
     * Background mode shows the inline bar and drops any dialog. Otherwise the dialog is reused or
     * created as cancelable, and its cancel goes to onCancel, which unregisters.
     */
    private void showLoginProgress(boolean loginBackground) {
        if (loginBackground) {
            loadingBar.setVisibility(View.VISIBLE);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            return;
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, 0);
            progressDialog.setOnCancelListener(this);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.login_login_tips));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private void requestRequiredPermission() {
        PortActivityPermission.launchIfMissing(this, permissionRequestCode);
    }

    /**
     * The scan result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE; the beep
     * is turned off.
     */
    private void openQrScanner() {
        new IntentIntegrator(this).setBeepEnabled(false).setCaptureActivity(ActivityQRScanner.class).initiateScan();
    }

    /**
     * Called once, posted from onCreate when autoLogin is set, and again after the permission
     * screen returns 0. It does nothing without basic permissions, because onResume asks for them.
     * It reloads the default account and opens the main screen if already online; otherwise it
     * logs in a valid remembered account when autoLogin is set, or shows the input panel.
     */
    public void checkLoginStatus() {
        if (!PermissionUtils.hasBasicPermissions(this)) {
            return;
        }

        AccountManager am = AccountManager.getInstance();

        currentUser = AccountManager.getDefaultAccount(this);

        int loginState = am.getLoginState();
        // 1: online
        if (loginState == 1) {
            if (launchMainActivity()) {
                finish();
            }

            return;
        }

        if (currentUser == null) {
            currentUser = new Account();
            // A blank account gives the click handlers and doLogin an object to fill.
            fillViewsFromUser(currentUser, true);
        } else {
            fillViewsFromUser(currentUser, true);
            if (currentUser.isValid() && currentUser.isRememberPassword() && autoLogin) {
                doLogin();
            } else {
                // onCreate hid the input panel when auto login was expected, so it is shown here
                // when that login will not happen.
                findViewById(R.id.login_input_dlg).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only the saved-account loader is handled; its new cursor replaces the adapter's and
     * refreshes the suggestions.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        switch (loaderId) {
            case userLoaderId:
                suggestionAdapter.swapCursor(data);
                break;
        }
    }

    /**
     * unregisterPending is cleared first, so a login started after a cancel can reach the main
     * screen. The result of an offline-state registration comes back later through update and
     * refreshLoginState, not from this method.
     */
    protected void doLogin() {
        unregisterPending = false;
        //first need request Permission
        if (!PermissionUtils.checkPermissions(this, PermissionUtils.BASIC_PERMISSIONS)) {
            return;
        }

        if (currentUser == null || !currentUser.isValid()) {
            TipsDialog.showTipsDialog(this, android.R.string.dialog_alert_title, R.string.login_input_tips);
            return;
        }

        int state  = AccountManager.getInstance().getLoginState();
        switch (state){
            case 0: // offline
                currentUser.setDefault(true);

                // Looks for a saved row with the same name and domain. For example, a row with _id
                // 7 makes currentUser take id 7, so updateAccount is called for it; with no match,
                // addAccount is called.
                Cursor cursor = getContentResolver().query(PortDatabase.AccountColumns.contentUri, new String[]{"_id"},
                        "name =? AND domain =?",
                        new String[]{currentUser.getUserName(), currentUser.getDomain()}, null, null);

                if(CursorUtils.moveToFirst(cursor)){
                    int _id = cursor.getInt(CursorUtils.getColumnIndex(cursor, "_id"));
                    currentUser.setId(_id);

                    AccountManager.updateAccount(this, currentUser, false);
                }else{
                    AccountManager.addAccount(this, currentUser);
                }

                // The cursor is closed after either branch.
                CursorUtils.close(cursor);

                // Registration runs in the SIP service; this screen only sends the action.
                Intent serviceIntent = new Intent(this, PortSipService.class);
                serviceIntent.setAction("ng.stn.app.enterprise.action.REGIEST");
                PortSipService.startServiceCompat(this, serviceIntent);

                break;
            case 1: // online
                hideLoading();
                if (launchMainActivity()) {
                    finish();
                }
                break;
            case 2: // logging in
                // autoLogin chooses the inline bar over the cancelable dialog.
                showLoginProgress(autoLogin);
                break;
        }
    }

    /**
     * Runs on the UI thread from update. In the offline state, any error text from AccountManager
     * is shown before the input panel is revealed.
     */
    void refreshLoginState() {
        AccountManager am = AccountManager.getInstance();
        int state = am.getLoginState();
        switch (state) {
            case 0: // offline
                String error = am.getLoginError();
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
                hideLoading();
                findViewById(R.id.login_input_dlg).setVisibility(View.VISIBLE);
                break;

            case 1: // online
                hideLoading();
                if (launchMainActivity()) {
                    finish();
                }
                break;

            case 2: // logging in
                showLoginProgress(autoLogin);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case permissionRequestCode:
                // A result of 1 from the permission screen closes this screen.
                if (requestCode == permissionRequestCode && resultCode == 1) {
                    finish();
                } else if (resultCode == 0) {
                    // all granted: the status check that found them missing runs again
                    checkLoginStatus();
                }
                break;

            case advanceRequestCode:
                if (resultCode == RESULT_OK) {
                    // The advanced screen returns the edited account under the same "User" key it
                    // was launched with. Only the domain field is redrawn, using the same port
                    // rule as fillViewsFromUser.
                    currentUser = (Account) data.getSerializableExtra("User");
                    if (currentUser.getPort() != 5060 && currentUser.getPort() > 0 && TextUtils.isEmpty(currentUser.getProxyServer())) {
                        domainView.setText(currentUser.getDomain() + ":" + currentUser.getPort());
                    } else {
                        domainView.setText(currentUser.getDomain());
                    }
                }
                break;
            case IntentIntegrator.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    String res = IntentIntegrator.parseActivityResult(requestCode, resultCode, data).getContents();
                    try {
                        JSONObject json = new JSONObject(res);
                        // Stays 0 when the code has no version key, so such codes take the
                        // direct-decode path.
                        int qrcodeVersion = 0;
                        try {
                            qrcodeVersion = json.getInt(AccountManager.KEY_QRCODE_VERSION);
                        } catch (JSONException ignored) {
                        }

                        // Versions below 2 are decoded from the JSON itself. A version above 2
                        // matches neither branch, and nothing happens.
                        if (qrcodeVersion < 2) {
                            applyScannedUser(Account.fromQrCode(json, qrcodeVersion));
                        } else if (qrcodeVersion == 2) {
                            // version 2 codes only carry a URL to download the account config from
                            String url = json.getString(AccountManager.KEY_CONFIG_URL);
                            // Both outcomes are posted with runOnUiThread before they show a toast
                            // or touch the views.
                            PbxApi.fetchConfig(url, new HttpClient.ResponseListener() {
                                @Override
                                public void onFailure(HttpClient.RequestContext context, Request failRequest, String error) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(PortActivityLogin.this, R.string.invalidate_qrcode, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(HttpClient.RequestContext context, String filePath, long progress, long size) {
                                }

                                @Override
                                public void onSuccess(HttpClient.RequestContext context, Request request, int code, Headers responseHeaders, String jsonText) {
                                    // Parsing happens in the callback; applyScannedUser handles a
                                    // null result by showing the invalid-code toast.
                                    final Account qrcodeUser = Account.fromJsonText(jsonText);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            applyScannedUser(qrcodeUser);
                                        }
                                    });
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, R.string.invalidate_qrcode, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        PortApplication.getEngine().log("PortActivityLogin", "onBackPressed ");
        // While a login is in progress (dialog present or bar visible), back cancels that login
        // and stays on this screen instead of leaving.
        if (progressDialog != null || loadingBar.getVisibility() == View.VISIBLE) {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            loadingBar.setVisibility(View.GONE);
            unregisterPending = true;
            Intent serviceIntent = new Intent(this, PortSipService.class);
            serviceIntent.setAction("ng.stn.app.enterprise.action.UNREGIEST");
            PortSipService.startServiceCompat(this, serviceIntent);
            return;
        }

        // When no login is in progress, leaving the screen also stops the SIP service.
        Intent serviceIntent = new Intent(this, PortSipService.class);
        stopService(serviceIntent);
        super.onBackPressed();

        finish();
    }

    /**
     * The dialog cannot be canceled by touching outside it, so this runs on back or an explicit
     * cancel. It marks the unregister as pending and asks the service to unregister.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        unregisterPending = true;
        Intent serviceIntent = new Intent(this, PortSipService.class);
        serviceIntent.setAction("ng.stn.app.enterprise.action.UNREGIEST");
        PortSipService.startServiceCompat(this, serviceIntent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is copied onto the current account; it is saved when doLogin writes the
        // account.
        if (buttonView.getId() == R.id.activity_login_rememberme) {
            if (currentUser != null) {
                currentUser.setRememberPassword(isChecked);
                currentUser.isValid();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            case R.id.activity_login_advance: {
                // Focus is cleared first so the domain focus-loss handler, reviseFocusUserName,
                // runs before the fields are copied into currentUser.
                domainView.clearFocus();
                Intent intent = new Intent(this, PortActivityAdvance.class);
                if (currentUser == null) {
                    currentUser = new Account();
                }
                fillUserFromViews(currentUser);
                // The advanced screen starts from what is typed, and its result comes back under
                // advanceRequestCode.
                intent.putExtra("User", currentUser);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, advanceRequestCode);
                break;
            }

            case R.id.activity_login_item_user_del: {
                // Each suggestion row's delete button carries its Account as the view tag.
                Account accountDel = (Account) v.getTag();

                if (currentUser != null && currentUser.getId() == accountDel.getId()) {
                    fillViewsFromUser(null, false);
                }

                AccountManager.deleteAccount(this, accountDel);

                // Suggestions are reloaded with the typed text as a LIKE pattern; for example "10"
                // becomes "%10%", and empty text reloads every saved account.
                String filter = usernameView.getEditableText().toString();

                Bundle args = null;
                if(!TextUtils.isEmpty(filter)) {
                    args = new Bundle();
                    args.putString("filter","%"+filter+"%");
                }
                LoaderHelper.restartLoader(this, loaderManager, userLoaderId, args, this);
                break;
            }

            case R.id.activity_login_item_user: {
                // The row's account is read from its delete button's tag, then made the default
                // and saved before the fields are filled.
                currentUser = (Account) v.findViewById(R.id.activity_login_item_user_del).getTag();
                currentUser.setDefault(true);

                AccountManager.updateAccount(this, currentUser, false);

                final InputMethodManager inputMan = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMan.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                fillViewsFromUser(currentUser, true);
                break;
            }

            case R.id.activity_login_delusername: {
                // The username watcher fires on this change, which clears the password and hides
                // the clear button.
                usernameView.setTextRemovePreSuffix("");
                usernameView.requestFocus();
                break;
            }

            case R.id.activity_login_delpwd: {
                passwordView.setText("");
                passwordView.requestFocus();
                break;
            }

            case R.id.activity_login_deldomain: {
                domainView.setText("");
                domainView.requestFocus();
                break;
            }

            case R.id.activity_login_login: {
                domainView.clearFocus();
                // A manual login uses the cancelable dialog instead of the inline bar.
                autoLogin = false;
                if (currentUser == null) {
                    currentUser = new Account();
                }
                fillUserFromViews(currentUser);
                doLogin();
                break;
            }

            case R.id.activity_login_qrscanner:
                openQrScanner();
                break;

            case R.id.activity_login_username:
                // Tapping the username field opens the saved-account list.
                usernameView.showDropDown();
                break;
        }

    }

    /**
     * The status check is posted to the handler, so it runs after onCreate has set up the views
     * and currentUser. When auto login with a default account is expected, the input panel starts
     * hidden. The observer added here is removed in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loaderManager   = getLoaderManager();

        Intent startIntent = getIntent();
        // Starting with the unregister action turns auto login off, so the remembered account is
        // not logged in again.
        if (startIntent == null || !"ng.stn.app.enterprise.action.UNREGIEST".equals(startIntent.getAction())) {
            autoLogin = true;

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkLoginStatus();
                }
            });

        } else {
            autoLogin = false;
        }

        setContentView(R.layout.activity_login_scanner);
        initViews();

        currentUser = AccountManager.getDefaultAccount(this);
        fillViewsFromUser(currentUser, true);
        // The first load has no filter, so every saved account is listed.
        LoaderHelper.initLoader(this, loaderManager, userLoaderId, null, this);

        AccountManager.getInstance().addObserver(this);

        if (autoLogin && currentUser != null) {
            findViewById(R.id.login_input_dlg).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A "filter" argument becomes a LIKE match on the name column; null args return every row. The
     * initial load, runQuery and account deletion all come here.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        if (args != null) {
            selection = "name like ?";
            selectionArgs = new String[]{args.getString("filter")};
        }
        return new CursorLoader(this,
                PortDatabase.AccountColumns.contentUri, null, selection, selectionArgs, null);
    }

    /**
     * hideLoading dismisses any open dialog, and removing the observer stops AccountManager from
     * calling into this finished screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        PortApplication.getEngine().log("PortActivityLogin", "onDestroy ");
        AccountManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.activity_login_domain) {
            if (!hasFocus) {
                reviseFocusUserName();
            }
        }
    }

    /**
     * Builds an account from the fields but keeps the current username when there is a current
     * account. Account.compareTo then decides the outcome: the new account replaces currentUser
     * only when there is none or the result is zero or less.
     */
    private void reviseFocusUserName(){
        Account newUser = new Account();
        newUser.setDomain(domainView.getText().toString());
        newUser.setPassword(passwordView.getText().toString());
        newUser.setUserName(usernameView.getText().toString());
        if (currentUser != null) {
            newUser.setUserName(currentUser.getUserName());
        }

        if (currentUser == null || currentUser.compareTo(newUser) <= 0) {
            currentUser = newUser;
        }

    }

    /**
     * The adapter drops its cursor once the loader's data is no longer valid.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        suggestionAdapter.swapCursor(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes launchMainActivity read the newest call action and extras.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each permission that was not granted is shown in a toast as its name followed by
        // "failed".
        for(int i = 0;i<permissions.length;i++){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, permissions[i]+ "failed",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume; the permission screen is launched only when a basic
        // permission is missing.
        if (!PermissionUtils.hasBasicPermissions(this)) {
            requestRequiredPermission();
        }

    }

    /**
     * Filtering is asynchronous: the loader restarts with the pattern, and the result reaches the
     * adapter through onLoadFinished, not through this return value. For example, "ab" becomes
     * "%ab%", which the loader matches with "name like ?".
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        Bundle args = new Bundle();
        args.putString("filter","%"+constraint+"%");
        LoaderHelper.restartLoader(this, loaderManager, userLoaderId, args, this);
        return null;
    }

    /**
     * AccountManager calls this on a state change; the work moves to the UI thread because
     * refreshLoginState touches views.
     */
    @Override
    public void update(Observable observable, Object object) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLoginState();
            }
        });
    }

    /**
     * One instance per input row, identified by its container id. It shows that row's clear button
     * when the text is not empty and hides it when empty.
     */
    class ClearButtonWatcher implements  TextWatcher{
        final View anchorView;

        ClearButtonWatcher(View view){
            anchorView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The initial lookup keeps the view non-null if the anchor matches no case.
            ImageView view = (ImageView) findViewById(R.id.activity_login_delusername);
            switch(anchorView.getId()){
                case R.id.activity_login_username_rl:
                    view = (ImageView) findViewById(R.id.activity_login_delusername);

                    // Any username change empties the password, so the password field never keeps
                    // a value typed for a different name.
                    passwordView.setText("");
                    break;

                case R.id.activity_login_pwd_rl:
                    view = (ImageView) findViewById(R.id.activity_login_delpwd);
                    break;

                case R.id.rl_domain:
                    view = (ImageView) findViewById(R.id.activity_login_deldomain);
                    break;
            }


            if (s.toString().length() > 0) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }
}
