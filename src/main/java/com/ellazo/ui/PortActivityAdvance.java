/*
 * Shows and edits the advanced settings of an Account that arrives serialized in the "User" intent
 * extra, and returns the edited account as the activity result when the user goes back. onCreate
 * reads the presence refresh bounds, builds the views, and then fills them: first from the account
 * in populateFields, then from app preferences in loadPreferences. Toggles route through
 * onCheckedChanged, which enables or disables the related inputs and writes some preferences at
 * once. Other values are written only on back, by applyFieldsToUser into the account and by
 * savePreferences into preferences. The log row zips the log directory and shares it, and the log
 * toggle may ask for storage permission, whose answer comes back through
 * onRequestPermissionsResult.
 */
package com.ellazo.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ellazo.manager.Account;
import com.ellazo.view.DropDownListTextView;

import app.contacts.ExcludeCharsFilter;
import app.contacts.FileUtils;
import app.contacts.StringUtils;
import contacts.AppPreferences;
import contacts.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ng.stn.app.enterprise.R;

public class PortActivityAdvance extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Set from the intent in onCreate, read by populateFields and collectProxyAddresses, changed
     * by applyFieldsToUser and put back into the result intent in onBackPressed.
     */
    Account user;
    EditText displayNameInput,proxyAuthInput;
    DropDownListTextView proxyServerInput;
    EditText stunPortInput;
    EditText stunServerInput;
    EditText voicemailInput;
    EditText subRefreshInput;
    EditText pubRefreshInput;
    ToggleButton tlsCertToggle;
    RadioGroup  transportGroup;
    ToggleButton logToggle;

    ToggleButton stunToggle;
    ToggleButton agentToggle;

    /**
     * Read from integer resources in onCreate before initViews, because DigitLimitWatcher copies
     * them when it is constructed and later changes to these fields do not reach it.
     */
    int presenceMinTime,presenceMaxTime;




    /**
     * Needs setContentView to have run, and must finish before populateFields and loadPreferences,
     * which write into the views found here.
     */
    private void initViews(){
        setupToolbar(getString(R.string.activity_login_advance));
        displayNameInput    = findViewById(R.id.activity_advance_displayname);
        proxyServerInput    = findViewById(R.id.activity_advance_proxy_server);
        proxyServerInput.setAlwaysFilter(false);
        // A threshold of 1024 typed characters means the suggestion list is in effect opened by
        // onClick calling showDropDown, not by typing.
        proxyServerInput.setThreshold(1024);

       findViewById(R.id.activity_advance_logpath_ll).setOnClickListener(this);

        proxyAuthInput      = findViewById(R.id.activity_advance_proxy_authname);

        transportGroup      =    (RadioGroup)findViewById(R.id.activity_advance_transport);

        stunPortInput = findViewById(R.id.activity_advance_stun_port);
        stunServerInput = findViewById(R.id.activity_advance_stun_server);
        pubRefreshInput = findViewById(R.id.activity_advance_pub_refresh);
        subRefreshInput = findViewById(R.id.activity_advance_sub_refresh);
        voicemailInput  = findViewById(R.id.activity_advance_voicemail);
        // The filter is given the carriage-return and line-feed characters, so these are not
        // accepted into the voicemail field.
        voicemailInput.setFilters(new InputFilter[]{new ExcludeCharsFilter("\r\n")});

        ToggleButton mobileDataSwitch = findViewById(R.id.activity_advance_mobile_switch);
        mobileDataSwitch.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked, so a stored value that differs from the
        // current state goes through onCheckedChanged and is written back under the same key.
        mobileDataSwitch.setChecked(AppPreferences.getInstance().getBoolean(this, "ofjsidf", this.getResources().getBoolean(R.bool.prefrence_voipcall_default)));

        // One watcher serves both refresh fields and only caps values above the maximum; the lower
        // bound is applied in onFocusChange when a field loses focus.
        DigitLimitWatcher digitLimitWatcher=new DigitLimitWatcher(presenceMinTime,presenceMaxTime);
        pubRefreshInput.addTextChangedListener(digitLimitWatcher);
        pubRefreshInput.setOnFocusChangeListener(this);
        subRefreshInput.addTextChangedListener(digitLimitWatcher);
        subRefreshInput.setOnFocusChangeListener(this);

        stunToggle =findViewById(R.id.activity_advance_enablestun);
        stunToggle.setOnCheckedChangeListener(this);
        logToggle=findViewById(R.id.activity_advance_enablelog);
        logToggle.setOnCheckedChangeListener(this);

        agentToggle = findViewById(R.id.activity_advance_enableagent);
        agentToggle.setOnCheckedChangeListener(this);
        tlsCertToggle=findViewById(R.id.activity_advance_enabletlscert);
        tlsCertToggle.setOnCheckedChangeListener(this);

        refreshLogPathVisibility();
    }
    /**
     * The log-sharing row is visible only if all three hold: the log directory string is not
     * empty, that directory is not empty, and the log preference is true. For example, with no log
     * directory, isFolderEmpty stays true and the row is hidden without the preference being read.
     */
    private void refreshLogPathVisibility(){
        String logPath= FileUtils.getLogDir(this);
        boolean isCardEmpty=TextUtils.isEmpty(logPath);

        boolean isFolderEmpty=true;int has_log_enable = 0;
        if (!isCardEmpty) {
            isFolderEmpty = FileUtils.isEmptyDirectory(logPath);
            has_log_enable = AppPreferences.getInstance().getBoolean(this, "ncnnc", false)?1:0;
        }
        findViewById(R.id.activity_advance_logpath_ll).setVisibility(isFolderEmpty||has_log_enable==0?View.GONE:View.VISIBLE);
    }

    /**
     * Does nothing if the layout has no toolBar view; otherwise it styles the toolbar, installs it
     * as the action bar and shows the up arrow that onOptionsItemSelected handles.
     */
    private void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolBar);
        if(toolbar!=null) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            if(StringUtils.isBlank(title))
            toolbar.setTitle("");
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);

            toolbar.setTitle(title);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Copies the edited text back into the account. The proxy is passed with port -1, and a STUN
     * port that does not parse (for example "") becomes 5060. Any checked id other than TCP or
     * TLS, including none checked (-1), leaves transport at 0.
     */
    void applyFieldsToUser() {
        user.setDisplayName(displayNameInput.getText().toString());
        user.setProxyServer(proxyServerInput.getText().toString(), -1);
        user.setVoicemail(voicemailInput.getText().toString());
        user.setAuthName(proxyAuthInput.getText().toString());
        user.setStunPort(StringUtils.parseIntOrDefault(stunPortInput.getText().toString(),5060));
        user.setStunServer(stunServerInput.getText().toString());
        // 0 = UDP, 1 = TLS, 2 = TCP
        int transport = 0;
        switch (transportGroup.getCheckedRadioButtonId()){
            case R.id.activity_advance_transport_tcp:
                transport = 2;
                break;
            case R.id.activity_advance_transport_tls:
                transport = 1;
                break;
        }
        user.setTransport(transport);
        user.setStunEnabled(stunToggle.isChecked());
    }

    /**
     * Both refresh intervals are stored as at least 90: "" parses to 0 and is saved as 90, "45" is
     * saved as 90, and "600" is saved unchanged.
     */
    void savePreferences()
    {
        AppPreferences.getInstance().putBoolean(this, "tewqt", agentToggle.isChecked());
        int t = StringUtils.parseIntOrDefault(subRefreshInput.getText().toString(), 0);
        if(t<90) t = 90;
        AppPreferences.getInstance().putInt(this, "wqet", t);
        t = StringUtils.parseIntOrDefault(pubRefreshInput.getText().toString(), 0);
        if(t<90) t = 90;
        AppPreferences.getInstance().putInt(this, "yerye", t);
        AppPreferences.getInstance().putBoolean(this, "ncnnc", logToggle.isChecked());
        AppPreferences.getInstance().putBoolean(this, "qewgf", tlsCertToggle.isChecked());
    }
    /**
     * Filled in populateFields and used as the backing list of the proxy drop-down adapter.
     */
    private List<String> proxyAddresses;

    /**
     * Adds server host, domain and proxy server, in that order, skipping empty ones; equal values
     * are not merged, so a host equal to the domain appears twice.
     */
    ArrayList collectProxyAddresses() {
        ArrayList list = new ArrayList ();
        if( !TextUtils.isEmpty(user.getServerHost())) {
            list.add(user.getServerHost());
        }
        if( !TextUtils.isEmpty(user.getDomain())) {
            list.add(user.getDomain());
        }
        if( !TextUtils.isEmpty(user.getProxyServer())) {
            list.add(user.getProxyServer());
        }

        return list;
    }

    void populateFields(){
        displayNameInput.setText(user.getDisplayName()== null ?"":user.getDisplayName());

        int port = user.getProxyPort();
        // A port of 0 counts as 5060, and the port suffix is added only when it differs from 5060.
        // For example, proxy "pbx" with port 5080 shows "pbx:5080", while port 0 or 5060 shows
        // just "pbx". With an empty proxy the field is left unset.
        if(port==0) port=5060;
        String  proxyText = user.getProxyServer();

        if( !TextUtils.isEmpty(proxyText))
        {
            if( port !=5060  )
            {
                proxyText += ":"+port;
            }

            proxyServerInput.setText(proxyText);
        }

        proxyAddresses = collectProxyAddresses();
        // The click listener that opens the list is attached only when there is at least one
        // address; with none, tapping the field does not show a drop-down.
        if (proxyAddresses.size()>0)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_dropdown_item_1line, proxyAddresses);
            proxyServerInput.setOnClickListener(this);
            proxyServerInput.setDropDownAnchor(R.id.activity_advance_proxy_server);
            proxyServerInput.setOnItemSelectedListener(this);
            proxyServerInput.setAdapter(adapter);
        }

        proxyAuthInput.setText(user.getAuthName());
        stunPortInput.setText(""+user.getStunPort());
        stunServerInput.setText(user.getStunServer());
        voicemailInput.setText(user.getVoicemail());
        // This is the reverse of the mapping in applyFieldsToUser: 1 selects TLS, 2 selects TCP,
        // and any other stored value selects UDP.
        int t = user.getTransport();
        int id = R.id.activity_advance_transport_udp;
        switch (t){
            case 1:
                id = R.id.activity_advance_transport_tls;
                break;
            case 2:
                id = R.id.activity_advance_transport_tcp;
                break;
        }
        transportGroup.check(id);
        // toggled twice so the checked listener always runs
        stunToggle.setChecked(!user.isStunEnabled());
        stunToggle.setChecked(user.isStunEnabled());

    }
    /**
     * Runs after populateFields. Setting logToggle here goes through onCheckedChanged, which
     * writes the log preference and may request storage permission. The log default is true only
     * when a log directory exists and the debug_default resource is true.
     */
    void loadPreferences(){
        boolean hasLog =!TextUtils.isEmpty(FileUtils.getLogDir(this));
        boolean debugEnable=hasLog&&(getResources().getBoolean(R.bool.debug_default));
        logToggle.setChecked(AppPreferences.getInstance().getBoolean(this, "ncnnc", debugEnable));
        // toggled twice so the checked listener always runs
        agentToggle.setChecked(!AppPreferences.getInstance().getBoolean(this, "tewqt", getResources().getBoolean(R.bool.presence_agent)));
        agentToggle.setChecked(AppPreferences.getInstance().getBoolean(this, "tewqt", getResources().getBoolean(R.bool.presence_agent)));

        tlsCertToggle.setChecked( AppPreferences.getInstance().getBoolean(this, "qewgf", getResources().getBoolean(R.bool.tls_cert)));
        // setText passes through DigitLimitWatcher, so a stored interval above the maximum is
        // shown as the maximum.
        pubRefreshInput.setText(""+AppPreferences.getInstance().getInt(this, "yerye", getResources().getInteger(R.integer.presence_pub_time)));
        subRefreshInput.setText(""+AppPreferences.getInstance().getInt(this, "wqet", getResources().getInteger(R.integer.presence_sub_time)));
    }
    /**
     * The fields are applied to the account before it is placed in the intent, and setResult must
     * come before super.onBackPressed, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        applyFieldsToUser();
        intent.putExtra("User", user);
        setResult(RESULT_OK, intent);
        savePreferences();
        super.onBackPressed();
    }
    public void  onAdvanceAboutClick(View view) {
        Intent intent =new Intent(PortActivityAdvance.this, PortActivityAbout.class);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()){
            case R.id.activity_advance_mobile_switch:
                AppPreferences.getInstance().putBoolean(this, "ofjsidf",isChecked);
                break;
            case R.id.activity_advance_enablestun:
                stunPortInput.setEnabled(isChecked);
                stunPortInput.setClickable(isChecked);
                stunPortInput.setFocusable(isChecked);
                stunPortInput.setFocusableInTouchMode(isChecked);
                stunServerInput.setEnabled(isChecked);
                stunServerInput.setClickable(isChecked);
                stunServerInput.setFocusable(isChecked);
                stunServerInput.setFocusableInTouchMode(isChecked);
                if (isChecked == false) {
                    stunServerInput.clearFocus();
                    stunPortInput.clearFocus();
                }
                break;
            case R.id.activity_advance_enableagent:
                pubRefreshInput.setEnabled(isChecked);
                pubRefreshInput.setClickable(isChecked);
                pubRefreshInput.setFocusable(isChecked);
                pubRefreshInput.setFocusableInTouchMode(isChecked);

                subRefreshInput.setEnabled( isChecked );
                subRefreshInput.setClickable(isChecked);
                subRefreshInput.setFocusable(isChecked);
                subRefreshInput.setFocusableInTouchMode(isChecked);
                // Clearing focus from a refresh field calls onFocusChange, which raises a value
                // below presenceMinTime to that minimum.
                if (isChecked == false) {
                    pubRefreshInput.clearFocus();
                    subRefreshInput.clearFocus();
                }
                break;
            case R.id.activity_advance_enablelog:
                // The preference is written before the directory is checked. When no log directory
                // is available and the toggle is turned on, storage permission is requested with
                // code 101, and onRequestPermissionsResult sets the toggle from the result. The
                // label then ends up as the share-log title, and the row visibility is recomputed.
                String logPath= FileUtils.getLogDir(this);
                AppPreferences.getInstance().putBoolean(this, "ncnnc",isChecked);
                TextView logPathTv=findViewById(R.id.activity_advance_logpath);
                logPathTv.setText("");
                if(isChecked){
                    if(TextUtils.isEmpty(logPath)){
                        PermissionUtils.requestPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE,getString(R.string.storage_permission_need),101);
                    }else{
                        logPathTv.setText(logPath);
                    }

                }
                logPathTv.setText(R.string.activity_advance_title_share_log);
                refreshLogPathVisibility();

                break;

        }
    }

    @Override
    public void onClick(View view) {
        // The proxy field opens its list here. The log row writes log.zip into the sent directory
        // and hands it to FileUtils.shareFile, but only when the sent directory is known and the
        // log path exists. An IOException is rethrown unchecked and is not caught here.
        switch(view.getId()) {
            case R.id.activity_advance_proxy_server:
                proxyServerInput.showDropDown();
                break;

            case R.id.activity_advance_logpath_ll:{
                String logPath = FileUtils.getLogDir(this);
                String sendLogPath = FileUtils.getSentDir(this);

                if (!TextUtils.isEmpty(sendLogPath)) {
                    File logDes=new File(sendLogPath + File.separator + "log.zip");
                    FileUtils.deleteOlderThan(logDes,0);
                    if(FileUtils.fileExists(this,logPath)) {
                        try {
                            FileUtils.zipDirectory(logPath, logDes.getAbsolutePath());
                            FileUtils.shareFile(this,logDes);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
                break;
        }

    }

    /**
     * Order matters: the refresh bounds come before initViews, which uses them, and the account is
     * read before populateFields, which uses it.
     */
    @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

        presenceMinTime=getResources().getInteger(R.integer.presence_sub_time_min);
        presenceMaxTime=getResources().getInteger(R.integer.presence_sub_time_max);
        setContentView(R.layout.activity_advance);
        initViews();
        user=(Account)getIntent().getSerializableExtra("User");
        populateFields();
        loadPreferences();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus)
        {
            switch (view.getId()) {
                case R.id.activity_advance_pub_refresh:
                    TextView txt = (TextView) view;
                    String text = txt.getText().toString();
                    int  t = StringUtils.parseIntOrDefault(text, 0);
                    if( t <  presenceMinTime)
                    {
                        txt.setText(""+presenceMinTime);
                    }
                    break;
                case R.id.activity_advance_sub_refresh:
                    txt = (TextView) view;
                    text = txt.getText().toString();
                    t =  StringUtils.parseIntOrDefault(text, 0);
                    if( t <  presenceMinTime)
                    {
                        txt.setText(""+presenceMinTime);
                    }
                    break;
            }

        }
    }


    /**
     * Caps a numeric field at maxValue. Either bound set to -1 turns the check off. Text that is
     * not a number counts as 0, so it is never capped when maxValue is not negative. Replacing the
     * text calls afterTextChanged again with exactly maxValue, which is not greater than maxValue,
     * so this stops after one more pass. For example, with a maximum of 3600, typing "5000"
     * becomes "3600".
     */
    public class DigitLimitWatcher implements TextWatcher {
        String str=null;
        final int minValue,maxValue;
        DigitLimitWatcher(int minLimit, int maxLimit){
         this.minValue=minLimit;
         this.maxValue=maxLimit;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }



        @Override
        public void afterTextChanged(Editable editable) {

            if( editable != null && !editable.equals("") && minValue != -1 && maxValue != -1 )
            {
                int t = 0;
                try {
                    t = Integer.parseInt(editable.toString());
                }
                catch(NumberFormatException nfe) {
                }

                if( t > maxValue)
                {
                    editable.replace(0, editable.length(), ""+maxValue);
                }
            }

        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow goes through onBackPressed, so the result and preferences are saved the
        // same way as with the back key.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 101:
                boolean storagePermission= grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                logToggle.setChecked(storagePermission);
                break;

            default:
                break;
        }
    }
}
