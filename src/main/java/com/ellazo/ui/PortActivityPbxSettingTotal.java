/*
 * Fetches the user's PBX extension parameters from /api/user/extension/params, shows them in a
 * form of text fields, toggles, spinners and per-day office-hour labels, and posts the edited
 * object back to the same path from finish. onCreate starts the fetch. The reply reaches onSuccess
 * or onFailure, is parsed into userConfig, and bindConfig fills the form on the UI thread or
 * leaves the mask with the failure text. userConfig is the shared state: the forwarding spinners
 * edit its rules in place through onItemSelected, the picker activities and onActivityResult, and
 * saveConfig copies the other widgets into it. The bound flag and the
 * selectedSpinnerId/selectedPosition pair tie each spinner report to the rule it changes and to
 * the picker result that completes it.
 */
package com.ellazo.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.javabean.UserPBXConfig;

import app.contacts.HttpClient;
import app.contacts.PbxApi;

import com.ellazo.javabean.Available;
import com.ellazo.javabean.Forward_rules;
import com.ellazo.javabean.Offline;
import com.ellazo.javabean.Office_hours;
import com.google.gson.Gson;

import json.JsonParser;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ng.stn.app.enterprise.R;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * Settings screen for the user's PBX extension, sent back to the PBX on leaving. The mask stays
 * up until the config arrives through the ResponseListener, then the form is filled from
 * UserPBXConfig.
 */
public class PortActivityPbxSettingTotal extends EllaZoBaseActivity  implements View.OnClickListener,AdapterView.OnItemSelectedListener, HttpClient.ResponseListener,CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes for the forwarding pickers; onActivityResult does not read them and finds the
     * pending rule through selectedSpinnerId and selectedPosition instead.
     */
    final int requestExtension = 52;
    final int requestQueue = 854;

    final int requestVp = 120;
    final int requestRingGroup = 886;
    final int requestOtherExtension = 804;

    /**
     * Parsed reply of the params request and the object saveConfig posts back; while it is null
     * the mask stays up and nothing is saved.
     */
    UserPBXConfig userConfig;

    /**
     * Spinner and position from the latest onItemSelected report, or -1 for both when that report
     * came from a non-forwarding spinner; onActivityResult uses them to know which rule and type a
     * picker's result completes.
     */
    int selectedSpinnerId=-1;
    int selectedPosition=-1;

    /** Set once bindConfig has shown the loaded rules; until then a spinner's report changes no rule. */
    boolean bound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pbx_setting_total);
        initViews();
        // A null URL is handled like a failed request, so the mask shows the failure text without
        // any network call.
        String url = PbxApi.buildApiUrl("/api/user/extension/params");
        if (url == null) {
            onParamsFailed();
        } else {
            // The PBX_EXTENSION_PARAMS action in the request context is how onSuccess and
            // onFailure recognise this reply.
            HttpClient.getInstance().sendRequest(new HttpClient.RequestContext(PbxApi.ApiAction.PBX_EXTENSION_PARAMS), url, 0,
                    new HashMap<String, String>(), null, this);
        }
    }

    /**
     * Fills a spinner from a string-array resource with right-aligned rows and routes its reports
     * to onItemSelected, so every spinner on the screen shares that one listener.
     */
    void setupSpinner(int id, int array_id)
    {
        Spinner spinner = (Spinner)findViewById(id);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,array_id, R.layout.simple_spinner_dropdown_item_right);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_right);
        spinner.setAdapter(adapter);
        spinner.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        spinner.setOnItemSelectedListener(this);
    }

    void initViews()
    {
        Toolbar tool_bar = (Toolbar) findViewById(R.id.toolBar);
        if (tool_bar != null) {
            tool_bar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
            tool_bar.setTitle(R.string.set_svrset);
            tool_bar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
            tool_bar.setNavigationIcon(R.drawable.nav_back_ico);
            tool_bar.setTitleMarginStart(0);
            setSupportActionBar(tool_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setupSpinner(R.id.pbx_vm_readnum_sp,R.array.voicemail_time);
        setupSpinner(R.id.pbx_general_gender_sp,R.array.gender);
        setupSpinner(R.id.pbx_vm_language_sp,R.array.voicemail_language);

        // The four forwarding spinners show the anction_noanswer labels, while the type stored in
        // a rule is taken from forward_types at the same position.
        setupSpinner(R.id.pbx_fr_busy_sp,R.array.anction_noanswer);
        setupSpinner(R.id.pbx_fr_noanswer_sp,R.array.anction_noanswer);
        setupSpinner(R.id.pbx_fr_office_sp,R.array.anction_noanswer);
        setupSpinner(R.id.pbx_fr_outoffice_sp,R.array.anction_noanswer);

        // Each weekday row reuses the ids start_time and end_time, so the labels are found inside
        // their row and onClick needs only those two ids.
        findViewById(R.id.pbx_oh_mon_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_mon_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_tue_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_tue_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_wed_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_wed_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_thu_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_thu_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_fri_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_fri_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_sat_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_sat_rl).findViewById(R.id.end_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_sun_rl).findViewById(R.id.start_time).setOnClickListener(this);
        findViewById(R.id.pbx_oh_sun_rl).findViewById(R.id.end_time).setOnClickListener(this);

    }

    void bindConfig()
    {
        // Reached both after a failed request and after a reply that did not parse; the mask stays
        // up showing the failure text.
        if(userConfig==null)
        {
            TextView mask_tips =(TextView)findViewById(R.id.mask_tips);
            mask_tips.setText(getString(R.string.pbx_set_paramsfail));
        }
        else {
            // Hiding the mask is what exposes the form, and it happens only once a config exists.
            findViewById(R.id.mask).setVisibility(View.GONE);
            ((EditText)findViewById(R.id.pbx_general_pw_et)).setText(userConfig.getPassword());
            ((EditText)findViewById(R.id.pbx_general_fn_et)).setText(userConfig.getProfile().getFirst_name());
            ((EditText)findViewById(R.id.pbx_general_ln_et)).setText(userConfig.getProfile().getLast_name());
            Spinner genderSpinner = (Spinner)findViewById(R.id.pbx_general_gender_sp);
            // A negative result means no match, and the spinner then falls back to the first
            // entry. The arrays are sorted; the server's values may differ in case.
            int genderIndex = Arrays.binarySearch(this.getResources().getStringArray(R.array.gender),userConfig.getProfile().getGender(), String.CASE_INSENSITIVE_ORDER);
            genderSpinner.setSelection(genderIndex < 0 ? 0 : genderIndex);
            ((EditText)findViewById(R.id.pbx_general_email_et)).setText(userConfig.getProfile().getEmail());
            Spinner languageSpinner = (Spinner)findViewById(R.id.pbx_vm_language_sp);
            int languageIndex = Arrays.binarySearch(this.getResources().getStringArray(R.array.voicemail_language),userConfig.getVoice_mail().getPrompt_language(), String.CASE_INSENSITIVE_ORDER);
            languageSpinner.setSelection(languageIndex < 0 ? 0 : languageIndex);

            ((EditText)findViewById(R.id.pbx_general_pin_et)).setText("");
            ((EditText)findViewById(R.id.pbx_general_pin_et)).setText(userConfig.getVoice_mail().getVoicemail_pin());

            Spinner readOutSpinner = (Spinner)findViewById(R.id.pbx_vm_readnum_sp);
            int readOutIndex = Arrays.binarySearch(this.getResources().getStringArray(R.array.voicemail_time),userConfig.getVoice_mail().getMsg_read_out_datetime(), String.CASE_INSENSITIVE_ORDER);
            readOutSpinner.setSelection(readOutIndex < 0 ? 0 : readOutIndex);

            ((ToggleButton)findViewById(R.id.pbx_vm_open_sw)).setChecked(userConfig.getVoice_mail().getEnable_voicemail());
            ((ToggleButton)findViewById(R.id.pbx_vm_auth_sw)).setChecked(userConfig.getVoice_mail().getEnable_vm_pin_auth());

            ((EditText)findViewById(R.id.pbx_options_outid_et)).setText(userConfig.getOptions().getOutbound_caller_id());
            ((EditText)findViewById(R.id.pbx_options_emergency_et)).setText(userConfig.getOptions().getEmergency_call_outbound_caller_id());

            ((ToggleButton)findViewById(R.id.pbx_options_audiorec_sw)).setChecked(userConfig.getOptions().getEnable_audio_record_calls());
            ((ToggleButton)findViewById(R.id.pbx_options_videorec_sw)).setChecked(userConfig.getOptions().getEnable_video_record_calls());

            // each forwarding spinner shows its rule's target type as loaded (an unknown one as Voicemail),
            // laid out at once, so a report still queued reads the loaded position
            List<String> types = Arrays.asList(getResources().getStringArray(R.array.forward_types));
            for (int id : new int[]{R.id.pbx_fr_busy_sp, R.id.pbx_fr_noanswer_sp, R.id.pbx_fr_office_sp, R.id.pbx_fr_outoffice_sp}) {
                ((Spinner) findViewById(id)).setSelection(Math.max(0, types.indexOf(forwardType(id))), false);
            }
            // Set only here, after the loaded positions are in place and only in the non-null
            // branch, so userConfig is non-null whenever onItemSelected sees bound true.
            bound = true;

            // Any mode other than CUSTOM, including a missing one, is shown as global hours;
            // calling equals on the literal keeps a null mode from throwing.
            boolean customHours = "CUSTOM".equals(userConfig.getOffice_hours().getOffice_hours_mode());
            ((ToggleButton)findViewById(R.id.pbx_oh_global_sw)).setChecked(!customHours);
            ToggleButton oh = (ToggleButton)findViewById(R.id.pbx_oh_special_sw);
            oh.setChecked(customHours);
            // The listener is attached after setChecked, so loading does not fire onCheckedChanged
            // and the panel visibility is set directly below. saveConfig reads the mode from this
            // switch alone, not from the global one.
            oh.setOnCheckedChangeListener(this);

            ((TextView)findViewById(R.id.pbx_oh_mon_value).findViewById(R.id.start_time)).setText(userConfig.getOffice_hours().getMonday_from());
            ((TextView)findViewById(R.id.pbx_oh_mon_value).findViewById(R.id.end_time)).setText(userConfig.getOffice_hours().getMonday_to());

            ((TextView)findViewById(R.id.pbx_oh_tue_value).findViewById(R.id.start_time)).setText(userConfig.getOffice_hours().getTuesday_from());
            ((TextView)findViewById(R.id.pbx_oh_tue_value).findViewById(R.id.end_time)).setText(userConfig.getOffice_hours().getTuesday_to());

            ((TextView)findViewById(R.id.pbx_oh_wed_value).findViewById(R.id.start_time)).setText(userConfig.getOffice_hours().getWednesday_from());
            ((TextView)findViewById(R.id.pbx_oh_wed_value).findViewById(R.id.end_time)).setText(userConfig.getOffice_hours().getWednesday_to());

            ((TextView)findViewById(R.id.pbx_oh_thu_value).findViewById(R.id.start_time)).setText(userConfig.getOffice_hours().getThursday_from());
            ((TextView)findViewById(R.id.pbx_oh_thu_value).findViewById(R.id.end_time)).setText(userConfig.getOffice_hours().getThursday_to());

            ((TextView)findViewById(R.id.pbx_oh_fri_value).findViewById(R.id.start_time)).setText(userConfig.getOffice_hours().getFriday_from());
            ((TextView)findViewById(R.id.pbx_oh_fri_value).findViewById(R.id.end_time)).setText(userConfig.getOffice_hours().getFriday_to());

            ((TextView)findViewById(R.id.pbx_oh_sat_value).findViewById(R.id.start_time)).setText(userConfig.getOffice_hours().getSaturday_from());
            ((TextView)findViewById(R.id.pbx_oh_sat_value).findViewById(R.id.end_time)).setText(userConfig.getOffice_hours().getSaturday_to());

            ((TextView)findViewById(R.id.pbx_oh_sun_value).findViewById(R.id.start_time)).setText(userConfig.getOffice_hours().getSunday_from());
            ((TextView)findViewById(R.id.pbx_oh_sun_value).findViewById(R.id.end_time)).setText(userConfig.getOffice_hours().getSunday_to());
            if(oh.isChecked()==false)
            {
                findViewById(R.id.pbx_oh_special_ll).setVisibility(View.GONE);
            }
            else
            {
                findViewById(R.id.pbx_oh_special_ll).setVisibility(View.VISIBLE);
            }

        }
    }
    @Override
    public void onProgress(HttpClient.RequestContext apiRequest, String url, long uploaded, long total) {

    }

    @Override
    public void onFailure(HttpClient.RequestContext apiRequest, Request request, String errstring) {
        // Only the params fetch is handled; any other action is ignored.
        switch (apiRequest.getAction())
        {
            case PBX_EXTENSION_PARAMS:
            {
                // bindConfig touches views, so it runs on the UI thread; userConfig is still null
                // here on the first load, which selects the failure text.
                runOnUiThread(() -> {
                    onParamsFailed();
                });
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(HttpClient.RequestContext apiRequest, Request request, int code, Headers headers, String body) {
        switch (apiRequest.getAction())
        {
            case PBX_EXTENSION_PARAMS:
            {
                try {
                    // A parse exception is swallowed and userConfig stays as it was, null on the
                    // first load, so bindConfig then shows the failure text instead of the form.
                    userConfig = new JsonParser().fromJson(body,UserPBXConfig.class);
                }
                catch (Exception e)
                {
                }
                runOnUiThread(() -> {
                    onParamsLoaded();
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * Both outcomes end in bindConfig, which picks the form or the failure text from userConfig
     * alone.
     */
    private void onParamsLoaded()
    {
        bindConfig();
    }
    private void onParamsFailed()
    {
        bindConfig();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only the special-hours switch is handled; its new state shows or hides the per-day hours
        // panel.
        switch (compoundButton.getId())
        {
            case R.id.pbx_oh_special_sw:
            {
                findViewById(R.id.pbx_oh_special_ll).setVisibility(b?View.VISIBLE:View.GONE);
            }
            break;
            default:
            break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // The clicked view is itself the label the picker writes into, for whichever day row
            // it sits in.
            case R.id.start_time:
            {
                showTimePicker((TextView) view);
            }
            break;
            case R.id.end_time:
                showTimePicker((TextView) view);
                break;
            default:
                break;
        }

    }

    /**
     * 24-hour picker preset to the current local hour and minute; the time set goes into label.
     */
    private void showTimePicker(final TextView label)
    {
        // The picker opens at the current local time, not at the time already shown in the label.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Two-digit fields: hour 9 and minute 5 become "09:05".
                        label.setText(String.format("%02d:%02d", hourOfDay, minute));
                    }
                }, hour, minute, true);
        timePickerDialog.show();
    }
    /**
     * A Spinner reports its initial position 0 once its adapter is laid out, and the loaded
     * positions after bindConfig; those calls come before the form is bound or at the type the
     * rule holds, so they have no effect.
     */
    @Override
    public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l) {
        // Reset first, so a report from any non-forwarding spinner leaves no pending rule for
        // onActivityResult.
        selectedSpinnerId=-1;
        selectedPosition=-1;
        switch (adapterView.getId())
        {
            case R.id.pbx_fr_busy_sp:
            {
                selectedSpinnerId = R.id.pbx_fr_busy_sp;
                selectedPosition = i;

            }
            break;
            case R.id.pbx_fr_noanswer_sp:
            {
                selectedSpinnerId = R.id.pbx_fr_noanswer_sp;
                selectedPosition = i;
            }
            break;
            case R.id.pbx_fr_office_sp:
            {
                selectedSpinnerId = R.id.pbx_fr_office_sp;
                selectedPosition = i;
            }
            break;
            case R.id.pbx_fr_outoffice_sp:
            {
                selectedSpinnerId = R.id.pbx_fr_outoffice_sp;
                selectedPosition = i;
            }
            break;
            default:
                break;
        }
        // Resource ids are positive, so a value above 0 means one of the four forwarding spinners
        // matched. Before the form is bound, or at the type the rule holds, nothing happens.
        if(selectedSpinnerId>0 && bound && userConfig.getForward_rules() != null
                && !getResources().getStringArray(R.array.forward_types)[selectedPosition].equals(forwardType(selectedSpinnerId)))
        {
            // Positions index the anction_noanswer array. 0 and 3 need no picker and are set at once.
            // Example: position 4 opens PortActivityVPSelect with requestVp (120).
            switch (selectedPosition)
            {
                // Example: picking 3 for the busy rule stores forward_types[3] with an empty id
                // and number, which clears the previous target; picking the type the rule already
                // holds is stopped by the check above.
                case 0:
                case 3:
                    setForwardTarget(selectedSpinnerId, getResources().getStringArray(R.array.forward_types)[selectedPosition], "", "");
                    break;
                // Positions 1 and 6 open the same extension picker under different request codes;
                // the saved type still comes from selectedPosition.
                case 1:
                    startActivityForResult(new Intent(this, PortActivityExtensionSelect.class),requestExtension);
                    break;
                case 2:
                    startActivityForResult(new Intent(this, PortActivityRingGroupSelect.class),requestRingGroup);
                    break;
                case 4:
                    startActivityForResult(new Intent(this, PortActivityVPSelect.class),requestVp);
                    break;
                case 5:
                    startActivityForResult(new Intent(this, PortActivityQueueSelect.class),requestQueue);
                    break;
                case 6:
                    startActivityForResult(new Intent(this, PortActivityExtensionSelect.class),requestOtherExtension);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * A picker's choice becomes the target of the forwarding rule whose spinner opened it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a cancelled picker, missing rules or no pending position, the spinner goes back to
        // the rule's stored type (position 0 when that type is unknown). The selection report that
        // follows matches forwardType, so no picker reopens.
        if (resultCode != RESULT_OK || userConfig == null || userConfig.getForward_rules() == null || selectedPosition < 0) {
            if (selectedSpinnerId > 0 && userConfig != null) {
                List<String> types = Arrays.asList(getResources().getStringArray(R.array.forward_types));
                ((Spinner) findViewById(selectedSpinnerId)).setSelection(Math.max(0, types.indexOf(forwardType(selectedSpinnerId))), false);
            }
            return;
        }
        // The picker's choice arrives in the id and extension_number extras; the type comes from
        // forward_types at the position that opened the picker.
        setForwardTarget(selectedSpinnerId, getResources().getStringArray(R.array.forward_types)[selectedPosition],
                data.getStringExtra("id"), data.getStringExtra("extension_number"));
    }

    /** The target type of the forwarding rule a spinner stands for, or null when the rule is missing. */
    String forwardType(int spinnerId) {
        // Any level may be absent; a null anywhere yields null, which callers turn into position 0
        // through indexOf's -1 and Math.max.
        Forward_rules rules = userConfig == null ? null : userConfig.getForward_rules();
        Available available = rules == null ? null : rules.getAvailable();
        Offline offline = rules == null ? null : rules.getOffline();
        switch (spinnerId) {
            case R.id.pbx_fr_busy_sp:
                return available == null ? null : available.getBusy_fwdto_type();
            case R.id.pbx_fr_noanswer_sp:
                return available == null ? null : available.getNo_answer_fwdto_type();
            case R.id.pbx_fr_office_sp:
                return offline == null ? null : offline.getOffice_hours_fwdto_type();
            // Any id besides the first three, pbx_fr_outoffice_sp included, reads the
            // outside-office-hours type.
            default:
                return offline == null ? null : offline.getOutside_office_hours_fwdto_type();
        }
    }

    /** Sets the target of the forwarding rule a spinner stands for. */
    void setForwardTarget(int spinnerId, String type, String id, String number) {
        // Callers check userConfig and its forward rules first; available and offline are
        // dereferenced only in their own cases, and an unknown id changes nothing.
        Available available = userConfig.getForward_rules().getAvailable();
        Offline offline = userConfig.getForward_rules().getOffline();
        switch (spinnerId) {
            case R.id.pbx_fr_busy_sp:
                available.setBusy_fwdto_type(type);
                available.setBusy_fwdto_id(id);
                available.setBusy_extension_number(number);
                break;
            case R.id.pbx_fr_noanswer_sp:
                available.setNo_answer_fwdto_type(type);
                available.setNo_answer_fwdto_id(id);
                available.setNo_answer_extension_number(number);
                break;
            case R.id.pbx_fr_office_sp:
                offline.setOffice_hours_fwdto_type(type);
                offline.setOffice_hours_fwdto_id(id);
                offline.setOffice_hours_extension_number(number);
                break;
            case R.id.pbx_fr_outoffice_sp:
                offline.setOutside_office_hours_fwdto_type(type);
                offline.setOutside_office_hours_fwdto_id(id);
                offline.setOutside_office_hours_extension_number(number);
                break;
            default:
                break;
        }
    }

    /**
     * Leaving the screen sends the form, as loaded and edited, back to the PBX.
     */
    @Override
    public void finish() {
        // Runs on every finish, the toolbar back arrow included, so the form is sent as the screen
        // closes.
        saveConfig();
        super.finish();
    }

    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }

    /**
     * Day rows share the start_time and end_time ids, so the label is looked up inside the given
     * day container.
     */
    private String time(int dayId, int id) {
        return ((TextView) findViewById(dayId).findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((ToggleButton) findViewById(id)).isChecked();
    }

    void saveConfig() {
        String url = PbxApi.buildApiUrl("/api/user/extension/params");
        // With no loaded config there is nothing to merge into, so a failed load never sends an
        // empty form.
        if (userConfig == null || url == null) {
            return;
        }
        // Widgets are copied over the loaded object; the forwarding rules were already edited in
        // place by setForwardTarget and go out as they stand.
        userConfig.setPassword(text(R.id.pbx_general_pw_et));
        userConfig.getProfile().setFirst_name(text(R.id.pbx_general_fn_et));
        userConfig.getProfile().setLast_name(text(R.id.pbx_general_ln_et));
        userConfig.getProfile().setEmail(text(R.id.pbx_general_email_et));
        // Spinners save the chosen entry's text, so a loaded value that matched only
        // case-insensitively is sent in the array's spelling.
        userConfig.getProfile().setGender((String) ((Spinner) findViewById(R.id.pbx_general_gender_sp)).getSelectedItem());
        userConfig.getVoice_mail().setPrompt_language((String) ((Spinner) findViewById(R.id.pbx_vm_language_sp)).getSelectedItem());
        userConfig.getVoice_mail().setMsg_read_out_datetime((String) ((Spinner) findViewById(R.id.pbx_vm_readnum_sp)).getSelectedItem());
        userConfig.getVoice_mail().setVoicemail_pin(text(R.id.pbx_general_pin_et));
        userConfig.getVoice_mail().setEnable_voicemail(checked(R.id.pbx_vm_open_sw));
        userConfig.getVoice_mail().setEnable_vm_pin_auth(checked(R.id.pbx_vm_auth_sw));
        userConfig.getOptions().setOutbound_caller_id(text(R.id.pbx_options_outid_et));
        userConfig.getOptions().setEmergency_call_outbound_caller_id(text(R.id.pbx_options_emergency_et));
        userConfig.getOptions().setEnable_audio_record_calls(checked(R.id.pbx_options_audiorec_sw));
        userConfig.getOptions().setEnable_video_record_calls(checked(R.id.pbx_options_videorec_sw));
        Office_hours oh = userConfig.getOffice_hours();
        // CUSTOM when the special-hours switch is on, GLOBAL otherwise; the day times are saved in
        // either mode.
        oh.setOffice_hours_mode(checked(R.id.pbx_oh_special_sw) ? "CUSTOM" : "GLOBAL");
        oh.setMonday_from(time(R.id.pbx_oh_mon_value, R.id.start_time));
        oh.setMonday_to(time(R.id.pbx_oh_mon_value, R.id.end_time));
        oh.setTuesday_from(time(R.id.pbx_oh_tue_value, R.id.start_time));
        oh.setTuesday_to(time(R.id.pbx_oh_tue_value, R.id.end_time));
        oh.setWednesday_from(time(R.id.pbx_oh_wed_value, R.id.start_time));
        oh.setWednesday_to(time(R.id.pbx_oh_wed_value, R.id.end_time));
        oh.setThursday_from(time(R.id.pbx_oh_thu_value, R.id.start_time));
        oh.setThursday_to(time(R.id.pbx_oh_thu_value, R.id.end_time));
        oh.setFriday_from(time(R.id.pbx_oh_fri_value, R.id.start_time));
        oh.setFriday_to(time(R.id.pbx_oh_fri_value, R.id.end_time));
        oh.setSaturday_from(time(R.id.pbx_oh_sat_value, R.id.start_time));
        oh.setSaturday_to(time(R.id.pbx_oh_sat_value, R.id.end_time));
        oh.setSunday_from(time(R.id.pbx_oh_sun_value, R.id.start_time));
        oh.setSunday_to(time(R.id.pbx_oh_sun_value, R.id.end_time));
        // Gson serialises the whole object and the string is parsed into a JSONObject for the
        // post; an exception from any of these steps is dropped, so nothing on screen reports it.
        try {
            HttpClient.getInstance().post(new HttpClient.RequestContext(PbxApi.ApiAction.PBX_EXTENSION_PARAMS), url,
                    new HashMap<String, String>(), new JSONObject(new Gson().toJson(userConfig)), null);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow acts, and it saves by going through finish; returning true consumes
        // every menu item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
