/*
 * Shows an advanced settings screen for calling, audio, video and display names, and keeps each
 * widget in step with a value stored through hostActivity.prefs. onCreateView reads the system
 * default ringtones and inflates the layout. onViewCreated then calls setupViews, which loads each
 * stored value into its widget and registers this fragment as the click, checked-change, focus and
 * seek-bar listener. Toggles and seek bars save at once, text fields save when they lose focus,
 * and list choices go through PortActivityPrefrenceSelector or the system ringtone picker. Those
 * pickers use the clicked view's id as request code, so onActivityResult knows where to store the
 * returned index; two drag lists hold the audio and video codec priority lists.
 */
package com.ellazo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ConnectionManager;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.DragListView;

import app.contacts.FileUtils;
import app.contacts.PbxSyncBase;
import app.contacts.PriorityItem;
import app.contacts.ProviderRegistry;
import app.contacts.StringUtils;
import app.contacts.adapter.CodecSettingsAdapter;
import contacts.CursorUtils;
import contacts.NotificationHelper;
import contacts.PermissionUtils;

import java.util.List;
import java.util.Map;

import ng.stn.app.enterprise.R;

/**
 * One fragment instance listens to every widget on the screen, so each callback switches on the
 * view id; through DragModeJudgement it also decides when a codec row may be dragged.
 */
public class AdvancedSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener, DragListView.DragModeJudgement {
    /**
     * System default ringtone and notification URIs, left null when reading them throws
     * SecurityException; the ringtone URI is the fallback when no ringtone has been stored.
     */
    Uri defaultRingtoneUri;
    Uri defaultNotificationUri;
    /**
     * Group enable flags, applied to their widgets only in setupViews; with these initial values
     * every group starts enabled.
     */
    boolean audioEnabled = true;
    boolean videoEnabled = true;
    boolean signalingEnabled = true;
    boolean srtpEnabled = true;
    boolean dtmfEnabled = true;

    private final int requestCode = 324;
    /**
     * Host activity whose prefs object carries every preference read and write here; it must be
     * set before setupViews or any listener runs.
     */
    EllaZoBaseActivity hostActivity = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Taken from BaseFragment's activity field here, before onViewCreated and its setup code
        // use hostActivity.prefs.
        hostActivity = activity;
        // Reading the actual defaults can throw SecurityException; it is swallowed and both URIs
        // stay null, which the ringtone code later turns into an empty string.
        try {
            defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(hostActivity, RingtoneManager.TYPE_RINGTONE);
            defaultNotificationUri = RingtoneManager.getActualDefaultRingtoneUri(hostActivity, RingtoneManager.TYPE_NOTIFICATION);
        } catch (SecurityException e) {

        }
        // Inflated without a parent; the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.activity_main_setting_fragment_advance, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Widgets are bound here rather than in onCreateView because setupViews and the
        // set...Enabled helpers look them up through getView(), which returns the view only once
        // onCreateView has returned.
        this.setupViews(view);
        this.setupToolbar(view, getString(R.string.title_preference), true);
    }

    /**
     * Loads each stored preference into its widget, with a resource or literal default when
     * nothing is stored. Most listeners are attached only after the value is set, so restoring
     * state neither writes values back nor triggers side effects. List rows show the label at the
     * stored index and open a selector when clicked.
     */
    private void setupViews(View view) {
        // Rows whose value is picked from a list or an outside screen; onClick opens the picker
        // for each and onActivityResult stores what comes back.
        view.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_type).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_displayname_priority).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_video_fps).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_video_orientation).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_srtp).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_record_expires).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_notify_strategy).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_video_resolution).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_im_notify).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_call_notify).setOnClickListener(this);
        view.findViewById(R.id.activity_main_fragment_setting_advance_callring).setOnClickListener(this);

        // The group enable flags are applied before any values load.
        this.setSignalingEnabled(signalingEnabled);
        this.setAudioSwitchesEnabled(audioEnabled);
        this.setVideoEnabled(videoEnabled);
        this.setDtmfEnabled(dtmfEnabled);
        this.setSrtpEnabled(srtpEnabled);

        // RTP port and registration time fields are saved only when they lose focus, in
        // onFocusChange.
        CursorEndEditTextView et = (CursorEndEditTextView) view.findViewById(R.id.activity_main_fragment_setting_advance_rtp);
        int rtp = hostActivity.prefs.getInt(getActivity(), "foidsafoja",
                getResources().getInteger(R.integer.prefrence_rtpport_default));
        et.setOnFocusChangeListener(this);
        et.setTextCursorEnd(rtp + "");

        CursorEndEditTextView et1 = (CursorEndEditTextView) view.findViewById(R.id.activity_main_fragment_setting_advance_registtime);
        // 300 is the fallback both here and in onFocusChange, so an entry that cannot be parsed
        // restores this same default.
        int rt = hostActivity.prefs.getInt(getActivity(), "32u243fk", 300);
        et1.setOnFocusChangeListener(this);
        et1.setTextCursorEnd(rt + "");

        // Here the listener is attached before setChecked, so loading fires onCheckedChanged and
        // writes the value it just read back under the same key; the switches below attach it
        // after setChecked.
        ToggleButton button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_aec_switch);
        button.setOnCheckedChangeListener(this);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "nvweqiw",
                getResources().getBoolean(R.bool.prefrence_aec_default)));

        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_cng_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "afssafdf",
                getResources().getBoolean(R.bool.prefrence_cng_default)));
        button.setOnCheckedChangeListener(this);

        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_nr_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "43vv43ew",
                getResources().getBoolean(R.bool.prefrence_nr_default)));

        button.setOnCheckedChangeListener(this);
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_vad_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "fewfaf",
                getResources().getBoolean(R.bool.prefrence_vad_default)));
        button.setOnCheckedChangeListener(this);
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_agc_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "sdgdsgs",
                getResources().getBoolean(R.bool.prefrence_agc_default)));

        button.setOnCheckedChangeListener(this);
        button = (ToggleButton) view.findViewById(R.id.fragment_setting_advance_dialer_mobiledata_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "ofjsidf",
                getResources().getBoolean(R.bool.prefrence_voipcall_default)));
        button.setOnCheckedChangeListener(this);

        NotificationHelper.getInstance(getContext());
        hostActivity.prefs.getBoolean(getActivity(), "sdgdsg",
                false);

        // Gain levels in percent, 100 when nothing is stored; the bars run 0 to 300, so a stored
        // 150 sits half-way and is labelled "150%".
        int agcIn = hostActivity.prefs.getInt(getActivity(), "4reifdjk8", 100);
        int agcOut = hostActivity.prefs.getInt(getActivity(), "4389dfkn", 100);

        SeekBar bar = (SeekBar) view.findViewById(R.id.activity_main_fragment_setting_advance_audio_fgc_seekin);
        bar.setMax(300);
        // setProgress comes before the listener, so loading does not call onProgressChanged and
        // rewrite the stored value.
        bar.setProgress(agcIn);
        bar.setOnSeekBarChangeListener(this);

        // getView() is the same view passed in, available because this runs from onViewCreated.
        TextView tv = (TextView) getView().findViewById(R.id.fgc_in_tips);
        String tips = agcIn + "%";
        tv.setText(tips);

        bar = (SeekBar) view.findViewById(R.id.activity_main_fragment_setting_advance_audio_fgc_seekout);
        bar.setMax(300);
        bar.setProgress(agcOut);
        bar.setOnSeekBarChangeListener(this);

        tv = (TextView) getView().findViewById(R.id.fgc_out_tips);
        tips = agcOut + "%";
        tv.setText(tips);
        // The display-name section is made visible unconditionally.
        view.findViewById(R.id.activity_main_fragment_setting_advance_ll_displayname).setVisibility(View.VISIBLE);

        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_ringback_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "li8kkiu",
                getResources().getBoolean(R.bool.prefrence_dtmf_backtone_default)));
        button.setOnCheckedChangeListener(this);
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_video_nack_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "kuikfy",
                getResources().getBoolean(R.bool.prefrence_video_nack_default)));
        button.setOnCheckedChangeListener(this);

        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_prack_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "treytry",
                getResources().getBoolean(R.bool.prefrence_prack_default)));
        button.setOnCheckedChangeListener(this);
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_earlymedia_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "dsfhfa",
                getResources().getBoolean(R.bool.prefrence_earlymedia_default)));
        button.setOnCheckedChangeListener(this);
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_sessiontime_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "fdhfdgh",
                getResources().getBoolean(R.bool.prefrence_pst_default)));
        button.setOnCheckedChangeListener(this);
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_intercom_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "9rrivl",
                getResources().getBoolean(R.bool.prefrence_intercom_default)));
        button.setOnCheckedChangeListener(this);
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_ims_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "hfdghfd",
                getResources().getBoolean(R.bool.prefrence_ims_default)));
        button.setOnCheckedChangeListener(this);
        // The auto-record switch gets its listener only after setChecked, so restoring true does
        // not run the record-directory check and storage permission request in onCheckedChanged.
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_autorec_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "ytryrey",
                getResources().getBoolean(R.bool.prefrence_record_default)));
        button.setOnCheckedChangeListener(this);
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_foreground_ring_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "48fdjqgynb",
                getResources().getBoolean(R.bool.prefrence_foregound_ring_default)));
        button.setOnCheckedChangeListener(this);

        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_foreground_vibrate_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "sgfdty",
                getResources().getBoolean(R.bool.prefrence_vibrate_default)));
        button.setOnCheckedChangeListener(this);


        // Attaching the listener after setChecked keeps loading from requesting phone permission
        // or re-registering the phone account.
        button = (ToggleButton) view.findViewById(R.id.fragment_setting_advance_dialer_intergrate_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "ruoewr",
                getResources().getBoolean(R.bool.prefrence_native_dialer)));
        button.setOnCheckedChangeListener(this);

        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_video_hardencode_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "lntorng",
                getResources().getBoolean(R.bool.prefrence_video_hardencode)));
        button.setOnCheckedChangeListener(this);
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_video_harddecode_switch);
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "unvnvvj",
                getResources().getBoolean(R.bool.prefrence_video_harddecode)));
        button.setOnCheckedChangeListener(this);
        // hardware acceleration shares the hardware encoding preference
        button = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_advance_video_hardacc_switch);
        // Both switches start from the same stored value; onCheckedChanged writes either one to
        // that key, and the other widget keeps its shown state until setupViews runs again.
        button.setChecked(hostActivity.prefs.getBoolean(getActivity(), "lntorng",
                getResources().getBoolean(R.bool.prefrence_video_hardencode)));
        button.setOnCheckedChangeListener(this);

        // Sets the three match switches from the stored match type and attaches their listeners
        // itself, which is why they are not wired above.
        updateDisplayNameMatchSwitches();
        // Each list setting stores an index into a string array and the row shows the entry at
        // that index; a stored 1, for example, shows the second entry of dtmf_type.
        int dtmfOper = hostActivity.prefs.getInt(getActivity(), "h5h4h", getResources().getInteger(R.integer.prefrence_dtmf_type_default));
        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_dtmf_value)).setText(getResources()
                .getStringArray(R.array.dtmf_type)[dtmfOper]);

        int displayTypeOper = hostActivity.prefs.getInt(getActivity(), "94kfy7nds",
                getResources().getInteger(R.integer.prefrence_displayname_synpriority_default));
        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_displayname_priority_tx)).setText(getResources()
                .getStringArray(R.array.displayname_type)[displayTypeOper]);

        // Sync interval and suffix length fields are saved on focus loss, where minimums of 5 and
        // 2 are applied.
        int syncIntervalSec = hostActivity.prefs.getInt(getActivity(), "lfkerhgm",
                getResources().getInteger(R.integer.prefrence_displayname_syninterval_default));
        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_displayname_syn_et)).setText(syncIntervalSec + "");
        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_displayname_syn_et)).setOnFocusChangeListener(this);

        int matchSuffixMaxSum = hostActivity.prefs.getInt(getActivity(), "213498ewrih",
                getResources().getInteger(R.integer.prefrence_displayname_matchlen_default));

        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_displayname_match_suffixsum_et))
                .setText(matchSuffixMaxSum + "");
        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_displayname_match_suffixsum_et))
                .setOnFocusChangeListener(this);

        // dtmfOper is reused as a scratch index for the fps and bitrate lists.
        dtmfOper = hostActivity.prefs.getInt(getActivity(), "fsdafdsaf",
                getResources().getInteger(R.integer.prefrence_video_fps_default));
        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_fps_value)).setText(getResources()
                .getStringArray(R.array.videofps_type)[dtmfOper]);
        dtmfOper = hostActivity.prefs.getInt(getActivity(), "fdsfaf",
                getResources().getInteger(R.integer.prefrence_video_bitrate_default));
        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate_value)).setText(getResources()
                .getStringArray(R.array.videobits_type)[dtmfOper]);

        int srtpType = hostActivity.prefs.getInt(getActivity(), "tyuru", getResources().getInteger(R.integer.prefrence_srtp_default));
        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_srtp_value)).setText(getResources()
                .getStringArray(R.array.srtp_type)[srtpType]);

        // This index is checked against the array length; a stored index past the end leaves the
        // label's layout text in place.
        int expireType = hostActivity.prefs.getInt(getActivity(), "39djffj",
                getResources().getInteger(R.integer.prefrence_expires_default));
        TextView expireTv = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_record_expires_value);
        String[] expireArr = getResources().getStringArray(R.array.expires_time);
        if (expireArr.length > expireType) {
            expireTv.setText(expireArr[expireType]);
        }

        // Same length check as the expiry row above.
        int notifyStrategy = hostActivity.prefs.getInt(getActivity(), "49fjfh2",
                getResources().getInteger(R.integer.prefrence_notify_strategy));
        TextView notifyTv = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_notify_strategy_value);
        String[] notifyArray = getResources().getStringArray(R.array.notify_strategy);
        if (notifyArray.length > notifyStrategy) {
            notifyTv.setText(notifyArray[notifyStrategy]);
        }

        int videoOrientation = hostActivity.prefs.getInt(getActivity(), "39d34fs89",
                getResources().getInteger(R.integer.prefrence_video_orientation_default));
        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_orientation_value)).setText(getResources()
                .getStringArray(R.array.orientation_type)[videoOrientation]);
        int videoResolution = hostActivity.prefs.getInt(getActivity(), "eurowquroqw",
                getResources().getInteger(R.integer.prefrence_video_resolution_default));
        ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_resolution_value)).setText(getResources()
                .getStringArray(R.array.videoresolution_type)[videoResolution]);

        // Stored ringtone URI, falling back to the system default, or to an empty string when that
        // default is null.
        String ringtoneUri = hostActivity.prefs.getString(getActivity(), "retewt",
                defaultRingtoneUri == null || defaultRingtoneUri == null ? "" : defaultRingtoneUri.toString());

        TextView ringtoneText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_callring_value);
        // getRingtoneName turns the URI into a file name or provider title, or an empty string
        // when the scheme is neither file nor content.
        ringtoneText.setText(this.getRingtoneName(Uri.parse(ringtoneUri)));

        // The record directory decides both the label below and, in onClick, whether tapping the
        // row opens the records list.
        String recDir = FileUtils.getRecordDirectory(getActivity());

        getView().findViewById(R.id.activity_main_fragment_setting_advance_recdirectory).setOnClickListener(this);
        getView().findViewById(R.id.activity_main_fragment_setting_battery).setOnClickListener(this);
        // An empty directory clears the label; otherwise the path is shown and the label made
        // visible. ringtoneText is reused here as a plain TextView holder.
        if (TextUtils.isEmpty(recDir)) {
            ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_recdirectory_value)).setText("");
        } else {
            ringtoneText = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_recdirectory_value);
            ringtoneText.setText(recDir);
            ringtoneText.setVisibility(View.VISIBLE);
        }
        // Codec lists are bound last, after every other widget.
        this.setupCodecs(view);
    }

    /**
     * Sort mode flag, flipped by the sort button in onClick; canStartDrag allows drags only while
     * it is true.
     */
    boolean codecEditMode = false;
    /**
     * Codec lists loaded from prefs. The adapters and the row toggles work on these same list
     * objects, so onDragEnd can save them directly.
     */
    List<PriorityItem> audioCodecs;
    List<PriorityItem> videoCodecs;
    CodecSettingsAdapter audioCodecAdapter;
    CodecSettingsAdapter videoCodecAdapter;

    // A row toggle switches its codec and saves; in sort mode rows are dragged by their mover.
    private void setupCodecs(View view) {
        // Each list is read under its own key with a string-array resource as default, and always
        // written back under that same key.
        audioCodecs = hostActivity.prefs.getCodecs(getActivity(), "audio_codecs", R.array.prefrence_audio_codecs);
        videoCodecs = hostActivity.prefs.getCodecs(getActivity(), "video_codecs", R.array.prefrence_video_codecs);
        audioCodecAdapter = bindCodecList(view, R.id.activity_main_fragment_setting_advance_audio_codecs, audioCodecs, "audio_codecs");
        videoCodecAdapter = bindCodecList(view, R.id.activity_main_fragment_setting_advance_video_codecs, videoCodecs, "video_codecs");
        // The sort button switches both lists between normal and drag-to-reorder mode.
        view.findViewById(R.id.activity_main_fragment_setting_advance_codec_sort).setOnClickListener(this);
    }

    /**
     * Wraps the list in a CodecSettingsAdapter and hooks a checked listener that flips the row's
     * enabled flag and saves the whole list under key. It makes this fragment the drag judge and
     * returns the adapter so onClick can change its edit mode.
     */
    private CodecSettingsAdapter bindCodecList(View view, int listId, final List<PriorityItem> codecs, final String key) {
        CodecSettingsAdapter adapter = new CodecSettingsAdapter(getActivity(), codecs);
        adapter.setCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle's tag is its row position.
                codecs.get((Integer) buttonView.getTag()).setEnabled(isChecked);
                // The whole list is saved on every toggle, so order and enabled flags are kept
                // together in one stored value.
                hostActivity.prefs.putCodecs(getActivity(), key, codecs);
            }
        });
        DragListView lv = (DragListView) view.findViewById(listId);
        lv.setAdapter(adapter);
        // Drags on both lists are allowed or refused by canStartDrag below.
        lv.setDragModeJudgeMent(this);
        return adapter;
    }

    /**
     * Refuses outside sort mode or without a row view; otherwise a drag starts only when the raw
     * screen touch point lies inside the row's mover handle, so touches elsewhere on the row do
     * not start one.
     */
    @Override
    public boolean canStartDrag(View clickView, int position, int rawX, int rawY) {
        if (!codecEditMode || clickView == null) {
            return false;
        }
        return PortActivityCallRules.isPointInView(
                clickView.findViewById(R.id.activity_main_fragment_setting_codec_itemmover), rawX, rawY);
    }

    @Override
    public void onDragEnd() {
        // The dragged list's new order is saved; the other list is saved unchanged.
        hostActivity.prefs.putCodecs(getActivity(), "audio_codecs", audioCodecs);
        hostActivity.prefs.putCodecs(getActivity(), "video_codecs", videoCodecs);
    }

    /**
     * Handler that posts refreshRunnable; onDestroy removes its pending posts.
     */
    Handler handler = new Handler();

    /**
     * Refreshes the battery tips text through the static helper; onResume posts it three times.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBatteryTips(AdvancedSettingsFragment.this);
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending post of refreshRunnable, so none runs after the fragment is
        // destroyed.
        handler.removeCallbacks(refreshRunnable);
    }

    static void refreshBatteryTips(AdvancedSettingsFragment f) {
        f.updateBatteryTips();
    }

    /**
     * Shows the battery-usage message only when PermissionUtils reports battery optimisation as
     * ignored, and blank text otherwise. The null checks make a run after the view is gone return
     * without effect.
     */
    private void updateBatteryTips() {
        if (getView() != null) {
            TextView tips = (TextView) getView().findViewById(R.id.fragment_setting_advance_battery_tips);
            if (tips != null) {
                boolean hasPermission = PermissionUtils.isBatteryOptimizationIgnored(getActivity());
                if (hasPermission) {
                    tips.setText(R.string.value_battery_usage);
                } else {
                    tips.setText("");
                }
            }
        }


    }

    String getRingtoneName(Uri uri) {
        String ret = "";
        if (uri != null) {
            if ("file".equals(uri.getScheme())) {
                String path = uri.getPath();
                path = path.substring(uri.getPath().lastIndexOf("/") + 1, path.length());
                ret = path;
            }
            if ("content".equals(uri.getScheme())) {
                // The cursor is closed whether or not a row was found.
                Cursor cursor = CursorUtils.query(getActivity().getContentResolver(), uri, null, null, null, null);
                if (CursorUtils.moveToFirst(cursor)) {
                    // A provider result without a title column leaves the name empty.
                    int index = cursor.getColumnIndex("title");
                    if (index > -1) {
                        ret = cursor.getString(index);
                    }

                }
                CursorUtils.close(cursor);
            }

        }
        return ret;
    }

    /**
     * Switches the agc, vad, nr, aec and cng toggles together with the rtp port field.
     */
    void setAudioSwitchesEnabled(boolean enabled) {
        getView().findViewById(R.id.activity_main_fragment_setting_advance_agc_switch).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_vad_switch).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_nr_switch).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_aec_switch).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_cng_switch).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_rtp).setEnabled(enabled);

    }

    /**
     * Covers the dtmf type row and the dtmf ringback switch.
     */
    void setDtmfEnabled(boolean enabled) {
        getView().findViewById(R.id.activity_main_fragment_setting_advance_dtmf_type).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_dtmf_ringback_switch).setEnabled(enabled);
    }

    /**
     * Covers the prack, early media, ims, intercom and session time switches.
     */
    void setSignalingEnabled(boolean enabled) {
        getView().findViewById(R.id.activity_main_fragment_setting_advance_prack_switch).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_earlymedia_switch).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_ims_switch).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_intercom_switch).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_sessiontime_switch).setEnabled(enabled);
    }

    void setSrtpEnabled(boolean enabled) {
        getView().findViewById(R.id.activity_main_fragment_setting_advance_srtp).setEnabled(enabled);
    }

    /**
     * Covers the resolution, fps and bitrate rows, the nack switch and the hardacc view.
     */
    void setVideoEnabled(boolean enabled) {
        getView().findViewById(R.id.activity_main_fragment_setting_advance_video_resolution).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_video_fps).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_video_nack_switch).setEnabled(enabled);
        getView().findViewById(R.id.activity_main_fragment_setting_advance_video_hardacc).setEnabled(enabled);
    }

    // the three match switches act as a radio group; listeners are detached while syncing their state
    void updateDisplayNameMatchSwitches() {
        // Match type 0, 1 and 2 select the no, exactly and suffix switch respectively.
        int matchType = hostActivity.prefs.getInt(getActivity(), "9348qnjkdfs",
                getResources().getInteger(R.integer.prefrence_displayname_matchtype_default));
        ToggleButton noButton = (ToggleButton) getView().findViewById(R.id.activity_main_fragment_setting_advance_displayname_match_no_switch);
        ToggleButton exactlyButton = (ToggleButton) getView().findViewById(
                R.id.activity_main_fragment_setting_advance_displayname_match_exactly_switch);
        ToggleButton suffixButton = (ToggleButton) getView().findViewById(
                R.id.activity_main_fragment_setting_advance_displayname_match_suffix_switch);

        // Without detaching, setChecked would call onCheckedChanged, whose match cases store the
        // type again and call back into this method.
        noButton.setOnCheckedChangeListener(null);
        exactlyButton.setOnCheckedChangeListener(null);
        suffixButton.setOnCheckedChangeListener(null);
        noButton.setChecked(matchType == 0);
        exactlyButton.setChecked(matchType == 1);
        suffixButton.setChecked(matchType == 2);
        noButton.setOnCheckedChangeListener(this);
        exactlyButton.setOnCheckedChangeListener(this);
        suffixButton.setOnCheckedChangeListener(this);
        // The suffix length field is editable only while suffix matching is chosen.
        getView().findViewById(R.id.activity_main_fragment_setting_advance_displayname_match_suffixsum_et).setEnabled(suffixButton.isChecked());
    }

    /**
     * Removes this fragment, first dropping its dataSet entry when removeOnPop is set, then shows
     * the target fragment when targetKey and containerId are set and the target exists. Returns
     * true only when the target was shown.
     */
    @Override
    public boolean onBackPressed(FragmentManager fm, Map<Integer, Fragment> dataSet, Bundle data) {

        if (removeOnPop) {
            dataSet.remove(fragmentKey);
        }

        // The removal is committed before the target is looked up, so it happens even when false
        // is returned.
        fm.beginTransaction().remove(this).commit();
        BaseFragment target = (BaseFragment) dataSet.get(targetKey);
        if (targetKey != -1 && target != null && containerId != -1) {
            this.showFragment(getActivity(), fm, dataSet, containerId, target);
            return true;
        }
        return false;
    }

    /**
     * The request code is the id of the row that opened the picker, as set in onClick; a result
     * other than RESULT_OK changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case R.id.activity_main_fragment_setting_advance_callring:
                // Any failure here, such as a null picked URI, is caught and printed before
                // anything is stored, leaving the saved ringtone unchanged.
                try {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    String uriTmp = uri.toString();
                    hostActivity.prefs.putString(getActivity(), "retewt", uriTmp);
                    TextView tv = (TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_callring_value);
                    tv.setText(this.getRingtoneName(uri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.activity_main_fragment_setting_advance_displayname_priority:
                // SELECT_ID is the index chosen in the selector, with the resource default as
                // fallback; it picks the label and is stored, so choosing the third entry stores
                // 2.
                int mDisplayNamePriority = data.getIntExtra("SELECT_ID",
                        getResources().getInteger(R.integer.prefrence_displayname_synpriority_default));
                ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_displayname_priority_tx))
                        .setText(getResources().getStringArray(R.array.displayname_type)[mDisplayNamePriority]);
                hostActivity.prefs.putInt(getActivity(), "94kfy7nds", mDisplayNamePriority);

                break;

            case R.id.activity_main_fragment_setting_advance_dtmf_type:
                int mDtmfType = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_dtmf_type_default));
                ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_dtmf_value)).setText(getResources()
                        .getStringArray(R.array.dtmf_type)[mDtmfType]);
                hostActivity.prefs.putInt(getActivity(), "h5h4h", mDtmfType);

                break;
            case R.id.activity_main_fragment_setting_advance_video_fps:
                int mVideoFps = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_video_fps_default));
                ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_fps_value)).setText(getResources()
                        .getStringArray(R.array.videofps_type)[mVideoFps]);
                hostActivity.prefs.putInt(getActivity(), "fsdafdsaf", mVideoFps);

                break;
            case R.id.activity_main_fragment_setting_advance_video_bitrate:
                int mVideoBitrate = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_video_bitrate_default));
                ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_bitrate_value)).setText(getResources()
                        .getStringArray(R.array.videobits_type)[mVideoBitrate]);
                hostActivity.prefs.putInt(getActivity(), "fdsfaf", mVideoBitrate);

                break;
            case R.id.activity_main_fragment_setting_advance_video_orientation:
                int mVideoOrientation = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_video_orientation_default));
                ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_orientation_value))
                        .setText(getResources().getStringArray(R.array.orientation_type)[mVideoOrientation]);
                hostActivity.prefs.putInt(getActivity(), "39d34fs89", mVideoOrientation);

                break;
            case R.id.activity_main_fragment_setting_advance_video_resolution:
                int mVideoResolution = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_video_resolution_default));
                ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_video_resolution_value))
                        .setText(getResources().getStringArray(R.array.videoresolution_type)[mVideoResolution]);
                hostActivity.prefs.putInt(getActivity(), "eurowquroqw", mVideoResolution);

                break;
            case R.id.activity_main_fragment_setting_advance_srtp:
                int mSrtpMode = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_srtp_default));
                ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_srtp_value)).setText(getResources()
                        .getStringArray(R.array.srtp_type)[mSrtpMode]);
                hostActivity.prefs.putInt(getActivity(), "tyuru", mSrtpMode);

                break;
            case R.id.activity_main_fragment_setting_advance_record_expires:
                int mLogExpires = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_expires_default));
                ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_record_expires_value)).setText(getResources()
                        .getStringArray(R.array.expires_time)[mLogExpires]);
                hostActivity.prefs.putInt(getActivity(), "39djffj", mLogExpires);
                break;
            case R.id.activity_main_fragment_setting_advance_notify_strategy:
                int mNotifyStrategy = data.getIntExtra("SELECT_ID", getResources().getInteger(R.integer.prefrence_notify_strategy));
                ((TextView) getView().findViewById(R.id.activity_main_fragment_setting_advance_notify_strategy_value))
                        .setText(getResources().getStringArray(R.array.notify_strategy)[mNotifyStrategy]);
                hostActivity.prefs.putInt(getActivity(), "49fjfh2", mNotifyStrategy);
                break;
        }
    }

    /**
     * Saves each switch under its own key. A few cases add rules: prack and early media exclude
     * each other, auto-record needs a record directory, the native dialer switch re-registers the
     * phone account, and the three match switches act as a radio group.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.activity_main_fragment_setting_advance_dtmf_ringback_switch:
                hostActivity.prefs.putBoolean(getActivity(), "li8kkiu", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_video_nack_switch:
                hostActivity.prefs.putBoolean(getActivity(), "kuikfy", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_aec_switch:
                hostActivity.prefs.putBoolean(getActivity(), "nvweqiw", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_agc_switch:
                hostActivity.prefs.putBoolean(getActivity(), "sdgdsgs", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_vad_switch:
                hostActivity.prefs.putBoolean(getActivity(), "fewfaf", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_nr_switch:
                hostActivity.prefs.putBoolean(getActivity(), "43vv43ew", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_cng_switch:
                hostActivity.prefs.putBoolean(getActivity(), "afssafdf", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_prack_switch:
                hostActivity.prefs.putBoolean(getActivity(), "treytry", isChecked);
                // Turning prack on switches early media off; that setChecked re-enters this
                // method, which then stores false for early media. Turning prack off leaves early
                // media alone.
                if (isChecked) {
                    ((ToggleButton) getView().findViewById(R.id.activity_main_fragment_setting_advance_earlymedia_switch)).setChecked(false);
                }
                break;
            case R.id.activity_main_fragment_setting_advance_earlymedia_switch:
                hostActivity.prefs.putBoolean(getActivity(), "dsfhfa", isChecked);
                // Same exclusion in the other direction: turning early media on clears prack and
                // stores false for it.
                if (isChecked) {
                    ((ToggleButton) getView().findViewById(R.id.activity_main_fragment_setting_advance_prack_switch)).setChecked(false);
                }
                break;

            case R.id.activity_main_fragment_setting_advance_sessiontime_switch:
                hostActivity.prefs.putBoolean(getActivity(), "fdhfdgh", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_intercom_switch:
                hostActivity.prefs.putBoolean(getActivity(), "9rrivl", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_autorec_switch:
                // With no record directory the switch is forced off, and storage permission is
                // requested under code 101. onRequestPermissionsResult later sets the switch from
                // the grant result, which re-enters here and repeats the directory check.
                if (isChecked) {
                    String recDir = FileUtils.getRecordDirectory(getActivity());
                    if (recDir == null) {
                        PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_permission_need),
                                101);
                        ((ToggleButton) getView().findViewById(R.id.activity_main_fragment_setting_advance_autorec_switch)).setChecked(false);
                        // The forced setChecked(false) already re-entered and stored false;
                        // clearing the local keeps the write below consistent with it.
                        isChecked = false;
                    }
                }
                hostActivity.prefs.putBoolean(getActivity(), "ytryrey", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_ims_switch:
                hostActivity.prefs.putBoolean(getActivity(), "hfdghfd", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_video_hardencode_switch:
            case R.id.activity_main_fragment_setting_advance_video_hardacc_switch:
                // Hardware encode and hardware acceleration write the same key.
                hostActivity.prefs.putBoolean(getActivity(), "lntorng", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_video_harddecode_switch:
                hostActivity.prefs.putBoolean(getActivity(), "unvnvvj", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_foreground_ring_switch:
                hostActivity.prefs.putBoolean(getActivity(), "48fdjqgynb", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_foreground_vibrate_switch:
                hostActivity.prefs.putBoolean(getActivity(), "sgfdty", isChecked);
                break;
            case R.id.fragment_setting_advance_dialer_intergrate_switch:
                hostActivity.prefs.putBoolean(getActivity(), "ruoewr", isChecked);
                // The choice is stored first. If phone permission is missing, it is requested;
                // ConnectionManager is refreshed whichever way the switch was turned.
                if (!PermissionUtils.hasPhonePermission(getActivity())) {
                    PermissionUtils.requestPhonePermission(getActivity());
                }
                ConnectionManager.registerPhoneAccount(getActivity());
                break;
            case R.id.fragment_setting_advance_dialer_mobiledata_switch:
                hostActivity.prefs.putBoolean(getActivity(), "ofjsidf", isChecked);
                break;
            case R.id.activity_main_fragment_setting_advance_displayname_match_exactly_switch:
                // With type 0 stored, checking exactly stores 1, and the resync then unchecks no
                // and suffix without firing their listeners and disables the suffix length field.
                if (isChecked) {
                    hostActivity.prefs.putInt(getActivity(), "9348qnjkdfs", 1);
                    updateDisplayNameMatchSwitches();
                } else {
                    // Unchecking the current choice is undone, so one choice always stays
                    // selected; setChecked(true) re-enters with isChecked true, stores the same
                    // type and resyncs the switches.
                    buttonView.setChecked(true);
                }
                break;
            case R.id.activity_main_fragment_setting_advance_displayname_match_no_switch:
                if (isChecked) {
                    hostActivity.prefs.putInt(getActivity(), "9348qnjkdfs", 0);
                    updateDisplayNameMatchSwitches();
                } else {
                    buttonView.setChecked(true);
                }
                break;
            case R.id.activity_main_fragment_setting_advance_displayname_match_suffix_switch:
                if (isChecked) {
                    hostActivity.prefs.putInt(getActivity(), "9348qnjkdfs", 2);
                    updateDisplayNameMatchSwitches();
                } else {
                    buttonView.setChecked(true);
                }
                break;
        }
    }

    /**
     * List rows start PortActivityPrefrenceSelector with the option array, current index and a
     * title, using the row id as request code. Other rows open the ringtone picker, the records
     * list, notification channel or battery settings, or switch codec sort mode. The selector
     * intent is built up front but used only by list rows.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(hostActivity, PortActivityPrefrenceSelector.class);

        switch (v.getId()) {
            case R.id.activity_main_fragment_setting_advance_video_resolution: {
                String[] data = getResources().getStringArray(R.array.videoresolution_type);
                int dataId = hostActivity.prefs.getInt(getActivity(), "eurowquroqw",
                        getResources().getInteger(R.integer.prefrence_video_resolution_default));
                intent.putExtra("CONTENT_DATA", data);
                intent.putExtra("SELECT_ID", dataId);
                intent.putExtra("SELECT_TITLE", getString(R.string.vr_select_title));
                this.startActivityForResult(intent,
                        R.id.activity_main_fragment_setting_advance_video_resolution);
                break;
            }
            case R.id.activity_main_fragment_setting_advance_video_orientation: {
                String[] data = getResources().getStringArray(R.array.orientation_type);
                int dataId = hostActivity.prefs.getInt(getActivity(), "39d34fs89",
                        getResources().getInteger(R.integer.prefrence_video_orientation_default));
                intent.putExtra("CONTENT_DATA", data);
                intent.putExtra("SELECT_ID", dataId);
                intent.putExtra("SELECT_TITLE", getString(R.string.labe_video_orientation));
                this.startActivityForResult(intent,
                        R.id.activity_main_fragment_setting_advance_video_orientation);
                break;
            }
            case R.id.activity_main_fragment_setting_advance_video_bitrate: {
                String[] data = getResources().getStringArray(R.array.videobits_type);
                int dataId = hostActivity.prefs.getInt(getActivity(), "fdsfaf",
                        getResources().getInteger(R.integer.prefrence_video_bitrate_default));
                intent.putExtra("CONTENT_DATA", data);
                intent.putExtra("SELECT_ID", dataId);
                intent.putExtra("SELECT_TITLE", getString(R.string.vbr_select_title));
                this.startActivityForResult(intent,
                        R.id.activity_main_fragment_setting_advance_video_bitrate);
                break;
            }
            case R.id.activity_main_fragment_setting_advance_video_fps: {
                String[] data = getResources().getStringArray(R.array.videofps_type);
                int dataId = hostActivity.prefs.getInt(getActivity(), "fsdafdsaf",
                        getResources().getInteger(R.integer.prefrence_video_fps_default));
                intent.putExtra("CONTENT_DATA", data);
                intent.putExtra("SELECT_ID", dataId);
                intent.putExtra("SELECT_TITLE", getString(R.string.fps_select_title));
                this.startActivityForResult(intent,
                        R.id.activity_main_fragment_setting_advance_video_fps);
                break;
            }
            case R.id.activity_main_fragment_setting_advance_srtp: {
                String[] data = getResources().getStringArray(R.array.srtp_type);
                int dataId = hostActivity.prefs.getInt(getActivity(), "tyuru",
                        getResources().getInteger(R.integer.prefrence_srtp_default));
                intent.putExtra("CONTENT_DATA", data);
                intent.putExtra("SELECT_ID", dataId);
                intent.putExtra("SELECT_TITLE", getString(R.string.srtp_select_title));
                this.startActivityForResult(intent,
                        R.id.activity_main_fragment_setting_advance_srtp);
                break;
            }
            case R.id.activity_main_fragment_setting_advance_displayname_priority: {
                String[] data = getResources().getStringArray(R.array.displayname_type);
                int dataId = hostActivity.prefs.getInt(getActivity(), "94kfy7nds",
                        getResources().getInteger(R.integer.prefrence_displayname_synpriority_default));
                intent.putExtra("CONTENT_DATA", data);
                intent.putExtra("SELECT_ID", dataId);
                intent.putExtra("SELECT_TITLE", getString(R.string.label_displayname));
                this.startActivityForResult(intent,
                        R.id.activity_main_fragment_setting_advance_displayname_priority);
                break;
            }
            case R.id.activity_main_fragment_setting_advance_dtmf_type: {
                String[] data = getResources().getStringArray(R.array.dtmf_type);
                int dataId = hostActivity.prefs.getInt(getActivity(), "h5h4h",
                        getResources().getInteger(R.integer.prefrence_dtmf_type_default));
                intent.putExtra("CONTENT_DATA", data);
                intent.putExtra("SELECT_ID", dataId);
                intent.putExtra("SELECT_TITLE", getString(R.string.dtmf_select_title));
                this.startActivityForResult(intent,
                        R.id.activity_main_fragment_setting_advance_dtmf_type);
                break;
            }
            case R.id.activity_main_fragment_setting_advance_record_expires: {
                String[] data = getResources().getStringArray(R.array.expires_time);
                int dataId = hostActivity.prefs.getInt(getActivity(), "39djffj",
                        getResources().getInteger(R.integer.prefrence_expires_default));
                intent.putExtra("CONTENT_DATA", data);
                intent.putExtra("SELECT_ID", dataId);
                intent.putExtra("SELECT_TITLE", getString(R.string.label_rec_expires));
                this.startActivityForResult(intent,
                        R.id.activity_main_fragment_setting_advance_record_expires);
                break;
            }
            case R.id.activity_main_fragment_setting_advance_notify_strategy: {
                String[] notify = getResources().getStringArray(R.array.notify_strategy);
                int notifyId = hostActivity.prefs.getInt(getActivity(), "49fjfh2",
                        getResources().getInteger(R.integer.prefrence_notify_strategy));
                intent.putExtra("CONTENT_DATA", notify);
                intent.putExtra("SELECT_ID", notifyId);
                intent.putExtra("SELECT_TITLE", getString(R.string.label_notify_strategy));
                this.startActivityForResult(intent,
                        R.id.activity_main_fragment_setting_advance_notify_strategy);
                break;
            }
            case R.id.activity_main_fragment_setting_advance_callring:

                Intent intent1 = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent1.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent1.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, this.getString(R.string.label_call_ring));
                String ringtoneUri = hostActivity.prefs.getString(getActivity(), "retewt",
                        defaultRingtoneUri == null ? "" : defaultRingtoneUri.toString());
                // The current ringtone is passed only when one is known, so the picker can start
                // on it.
                if (!TextUtils.isEmpty(ringtoneUri)) {
                    intent1.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
                }
                this.startActivityForResult(intent1, R.id.activity_main_fragment_setting_advance_callring);
                break;
            case R.id.activity_main_fragment_setting_advance_recdirectory:
                // With no record directory the tap does nothing.
                if (TextUtils.isEmpty(FileUtils.getRecordDirectory(getActivity()))) {
                    break;
                }
                Intent recIntent = new Intent(getActivity(), PortActivityRecords.class);
                startActivity(recIntent);
                break;
            case R.id.activity_main_fragment_setting_advance_im_notify:
                // Channel ids "msg" and "call" are passed to NotificationHelper as they stand.
                NotificationHelper.openChannelSettings(getActivity(), "msg");
                break;
            case R.id.activity_main_fragment_setting_advance_call_notify:
                NotificationHelper.openChannelSettings(getActivity(), "call");
                break;
            case R.id.activity_main_fragment_setting_battery:
                PermissionUtils.openBatterySettings(getActivity());
                break;
            case R.id.activity_main_fragment_setting_advance_codec_sort:
                // canStartDrag reads this same flag; the button label changes, and both adapters
                // are told the mode and redrawn.
                codecEditMode = !codecEditMode;
                ((TextView) v).setText(codecEditMode ? R.string.codec_done : R.string.codec_sort);
                audioCodecAdapter.setEditMode(codecEditMode);
                videoCodecAdapter.setEditMode(codecEditMode);
                audioCodecAdapter.notifyDataSetChanged();
                videoCodecAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Saves every change, including intermediate drag positions, and updates the matching percent
     * label; dragging the input bar to 75 stores 75 and shows "75%".
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String tips = progress + "%";
        switch (seekBar.getId()) {
            case R.id.activity_main_fragment_setting_advance_audio_fgc_seekin:
                hostActivity.prefs.putInt(getActivity(), "4reifdjk8", progress);
                TextView in = (TextView) getView().findViewById(R.id.fgc_in_tips);
                in.setText(tips);
                break;
            case R.id.activity_main_fragment_setting_advance_audio_fgc_seekout:
                TextView out = (TextView) getView().findViewById(R.id.fgc_out_tips);
                out.setText(tips);
                hostActivity.prefs.putInt(getActivity(), "4389dfkn", progress);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu leaves this screen with no options items.
        menu.clear();
    }

    /**
     * Text fields are saved only when they lose focus, not while typing. Input is parsed with
     * parseIntOrDefault, with the field's default as fallback.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.activity_main_fragment_setting_advance_rtp:
                if (!hasFocus) {
                    EditText rt = (EditText) v;
                    int rtp = StringUtils.parseIntOrDefault(rt.getText().toString(),
                            getResources().getInteger(R.integer.prefrence_rtpport_default));
                    hostActivity.prefs.putInt(getActivity(), "foidsafoja", rtp);
                }
                break;
            case R.id.activity_main_fragment_setting_advance_registtime:
                if (!hasFocus) {
                    EditText rt = (EditText) v;
                    int rtp = StringUtils.parseIntOrDefault(rt.getText().toString(), 300);
                    hostActivity.prefs.putInt(getActivity(), "32u243fk", rtp);
                }
                break;
            case R.id.activity_main_fragment_setting_advance_displayname_syn_et:
                if (!hasFocus) {
                    EditText rt = (EditText) v;
                    int mInterval = StringUtils.parseIntOrDefault(rt.getText().toString(),
                            getResources().getInteger(R.integer.prefrence_displayname_syninterval_default));
                    // The sync interval has a floor of 5: typing 2 stores 5, rewrites the field
                    // and shows a toast.
                    if (mInterval < 5) {
                        mInterval = 5;
                        rt.setText(mInterval + "");
                        Toast.makeText(getContext(), R.string.syncontact_min_interval, Toast.LENGTH_SHORT).show();
                    }
                    hostActivity.prefs.putInt(getActivity(), "lfkerhgm", mInterval);

                }
                break;
            case R.id.activity_main_fragment_setting_advance_displayname_match_suffixsum_et:
                if (!hasFocus) {
                    EditText rt = (EditText) v;
                    int mSuffixMaxLen = StringUtils.parseIntOrDefault(rt.getText().toString(),
                            getResources().getInteger(R.integer.prefrence_displayname_matchlen_default));
                    // The suffix length has a floor of 2, handled the same way, so typing 1 stores
                    // 2.
                    if (mSuffixMaxLen < 2) {
                        mSuffixMaxLen = 2;
                        rt.setText(mSuffixMaxLen + "");
                        Toast.makeText(getContext(), R.string.syncontact_min_interval, Toast.LENGTH_SHORT).show();
                    }
                    hostActivity.prefs.putInt(getActivity(), "213498ewrih", mSuffixMaxLen);
                    // After a new suffix length is stored, the status source from
                    // ProviderRegistry, when present, is cleared and refreshed.
                    PbxSyncBase s = ProviderRegistry.createStatusSource();
                    if (s != null) {
                        s.clear();
                        s.onRefresh(getContext(), null);
                    }
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 101, the auto-record storage request, is handled here.
        if (requestCode == 101) {
            ToggleButton button = (ToggleButton) getView().findViewById(R.id.activity_main_fragment_setting_advance_autorec_switch);
            // setChecked re-enters onCheckedChanged, which checks the record directory again
            // before storing the value.
            button.setChecked(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onDestroyView() {
        // The current account is saved through AccountManager each time the view is destroyed,
        // before the superclass tears the view down.
        AccountManager.saveAccount(getActivity(), AccountManager.getCurrentAccount(getActivity()), true);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Battery tips are refreshed 500, 1000 and 1500 ms after each resume; setupViews does not
        // set that text itself.
        handler.postDelayed(refreshRunnable, 500);
        handler.postDelayed(refreshRunnable, 1000);
        handler.postDelayed(refreshRunnable, 1500);
    }

}
