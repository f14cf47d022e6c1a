/*
 * Runs the in-call screen, which can wake the device and show over the lock screen. It observes
 * the call set, and whenever that set changes it closes once no call is left or redraws its
 * controls. ACCEPT intents, whether at launch or in onNewIntent, either answer a NORMAL incoming
 * call or redial a parked one by number. Hold, mute, transfer, hang-up, DTMF and audio-device
 * buttons all act on the call chosen by controlledCall. Proximity sensor readings gate touches and
 * set the window brightness, registered in onResume and removed in onPause.
 */
package com.ellazo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.ellazo.PortApplication;
import com.ellazo.database.ContactDao;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.ChatSession;
import com.portsip.PortSipEnumDefine.AudioDevice;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.contacts.adapter.AudioDeviceAdapter;

import contacts.AppPreferences;
import contacts.NotificationHelper;
import contacts.PermissionUtils;

import ng.stn.app.enterprise.R;

public class PortIncallActivity extends EllaZoBaseActivity implements Observer, View.OnClickListener {
	/**
	 * Set in onResume to the pending call, else the incoming one; the delayed answer posted there
	 * reads it when it runs.
	 */
	CallSession callSession = null;
	Window window;
	final int defaultFlags = 0;
	/**
	 * Wakes the screen, shows it over the keyguard and dismisses the keyguard, keeps it on and
	 * hides the status bar; added once in onCreate before the content view is set.
	 */
	final int windowFlags = (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_FULLSCREEN);
	/**
	 * Saved in onCreate so the Runnable posted from onResume can pass the activity to answer.
	 */
	Context activityContext;
    /**
     * Last proximity reading, used both as the touch gate and as the window brightness; starting
     * at 10 lets touches through until the sensor first reports.
     */
    float brightness = 10;
	SensorManager sensorManager;

	/**
	 * Listens to the proximity sensor. Its readings drive both touch blocking and window
	 * brightness. Registered in onResume and paired with unregisterProximitySensor in onPause.
	 */
	void registerProximitySensor() {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sensorManager.registerListener(proximityListener, proximitySensor, sensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Relies on registerProximitySensor having set sensorManager first; the onResume/onPause pairing
	 * guarantees that order.
	 */
	void unregisterProximitySensor() {
		sensorManager.unregisterListener(proximityListener);
	}

	/**
	 * Ignores touches while the sensor reports the device as covered.
	 */
@Override
 public boolean dispatchTouchEvent(MotionEvent ev) {

   // A reading of 5 passes the event on; a reading of 0 (covered) returns true, so the event
   // counts as handled but no view receives it.
   if (brightness > 0) {
 	  return super.dispatchTouchEvent(ev);

   } else {
 	  return true;
   }
 }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		// 820 is the request code given to PortActivityPermission.launch when call permissions are
		// missing. A result code of 1 (RESULT_FIRST_USER) closes the screen; any other result
		// makes CallManager refresh its calls.
		case 820:
			if(requestCode==820 &&  resultCode == 1){
				finish();
			}else {
				CallManager.getInstance().refreshCalls(this);
			}
			break;
		// 821: the transfer target picked in PortActivityTransferNumberSelect.
		case 821:
			// The call is looked up when the picker returns, so the refer goes to whichever call
			// is controlled now; the RESULT_OK test comes first, so the intent is read only on a
			// successful pick.
			CallSession call = controlledCall();
			if (resultCode == RESULT_OK && call != null) {
				call.refer(intent.getStringExtra("number"));
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		window =getWindow();
		window.addFlags(windowFlags);
		setContentView(R.layout.mainview);
		setupControls();
		activityContext = this;
		// Observes the set returned by createCallSet so update runs when calls change; onDestroy
		// removes the observer from the same set.
		callManager.createCallSet().addObserver(this);
		// Volume keys adjust the voice-call stream while this screen is up; onDestroy switches
		// them back to the ring stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		setOverlayEnabled(false);
		Intent receiver = getIntent();
		if(receiver!=null&&"ng.stn.app.enterprise.action.ACCEPT".equals(receiver.getAction())){
			String callType = receiver.getStringExtra("CALL_TYPE");
			if("NORMAL".equalsIgnoreCase(callType)){
				// -1 when the intent carries no CALLID.
				int callId = receiver.getIntExtra("CALLID", -1);
				boolean isVideoCall = receiver.getBooleanExtra("video", false);
				NotificationHelper.getInstance(this).cancelCall(this);
				CallSession call = CallManager.getInstance().getCallBySessionId(callId);
				// 先检查权限
				if(!PermissionUtils.hasCallPermissions(this, !isVideoCall)){
					PortActivityPermission.launch(this, 820, !isVideoCall);
				}else {
					if(call!=null){
						call.answer(this, null, isVideoCall);
					}else{
						// No matching call and no other call left means there is nothing to show.
						if(CallManager.getInstance().getCallCount()==0){
							finish();
						}
					}
				}

			}else if("PARK".equalsIgnoreCase(callType)) {
				String number = receiver.getStringExtra("retrieve_number");
				String identity = receiver.getStringExtra("retrieve_number");
				// Here CALLID is read as a String, while the NORMAL branch reads it as an int.
				NotificationHelper.getInstance(this).cancelPark(this, receiver.getStringExtra("CALLID"));
				boolean isVideoCall = receiver.getBooleanExtra("video", false);
				AccountManager.getInstance();
				Account account = AccountManager.getDefaultAccount(this);
				// The chat session is found by the retrieve number under the default account's id
				// and domain and is handed to makeCall with the call.
				ChatSession chatSession = ContactDao.obtainSessionByUri(this, account.getId(), identity, account.getDomain());
				int callType2 =isVideoCall?CallSession.CALL_TYPE_VIDEO:CallSession.CALL_TYPE_AUDIO;
				makeCall(identity, callType2, chatSession);
			}
		}

		// Runs the observer logic once by hand, so the controls are drawn before any call-set
		// change arrives.
		update(null, null);

		// With no call, update has already finished this and the application's other activities;
		// the login screen is then started.
		if(CallManager.getInstance().getCallCount()<1){
			Intent main = new Intent(this, PortActivityLogin.class);
			startActivity(main);
		}
	}


	@Override
	protected synchronized void onDestroy() {
		callManager.createCallSet().deleteObserver(this);
		setVolumeControlStream(AudioManager.STREAM_RING);

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the launch one.
		setIntent(intent);
		// Same handling as onCreate, except that a missing NORMAL call does not close the screen.
		if(intent!=null&&"ng.stn.app.enterprise.action.ACCEPT".equals(intent.getAction())) {
			String callType = intent.getStringExtra("CALL_TYPE");
			if ("NORMAL".equalsIgnoreCase(callType)) {
				int callId = intent.getIntExtra("CALLID", -1);
				boolean isVideoCall = intent.getBooleanExtra("video", false);
				NotificationHelper.getInstance(this).cancelCall(this);
				CallSession call = CallManager.getInstance().getCallBySessionId(callId);
				// 先检查权限
				if(!PermissionUtils.hasCallPermissions(this, !isVideoCall)){
					PortActivityPermission.launch(this, 820, !isVideoCall);
				}else {
					if (call != null) call.answer(this, null, isVideoCall);
				}

			} else if ("PARK".equalsIgnoreCase(callType)) {
				String identity = intent.getStringExtra("retrieve_number");
				NotificationHelper.getInstance(this).cancelPark(this, intent.getStringExtra("CALLID"));
				Account account = AccountManager.getDefaultAccount(this);
				ChatSession chatSession = ContactDao.obtainSessionByUri(this, account.getId(), identity, account.getDomain());
				makeCall(identity, intent.getBooleanExtra("video", false) ? CallSession.CALL_TYPE_VIDEO : CallSession.CALL_TYPE_AUDIO, chatSession);
			}
		}
	}


	@Override
	protected void onPause() {
		setOverlayEnabled(true);
		super.onPause();
		// Stores false under this preference key while paused; onResume stores true, so the flag
		// is true only while this screen is in the foreground.
		AppPreferences.getInstance().putBoolean(this, "3fjsmvia",
				false);
		unregisterProximitySensor();
	}


	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		setOverlayEnabled(false);
		super.onResume();
		// A pending call takes precedence over an incoming one; with neither and no call up, the
		// screen closes. Both calls assign callSession.
		if ((callSession = callManager.getPendingCall()) == null) {
			if((callSession=callManager.getIncomingCall())==null && callManager.getCallCount()<1){
				finish();
			}
		}

		// For an incoming call whose speaker is off, the speaker is turned on and the answer
		// prepared; when the speaker is already on, neither prepare nor answer happens here.
		if (callSession != null && callSession.isIncoming()) {

				PortApplication.getEngine().log(
						"portAudioSDk",
						"speakMode activity1"
								+ callSession.isSpeakerOn());
				if(!callSession.isSpeakerOn()){
					callSession.getAudioController().setSpeakerOn(true);
					PortApplication.getEngine().log("portAudioSDk",
							"speakMode activity1");
					callSession.prepareAnswer(getApplicationContext(), null,callSession.isVideo());
					PortApplication.getEngine().log("portAudioSDk",
							"speakMode activity2");
			        // The Handler is bound to the main looper, so answer runs on the UI thread 100
			        // ms after prepareAnswer.
			        new Handler().postDelayed(new Runnable(){

			            @Override
			            public void run() {

			    			PortApplication.getEngine().log("portAudioSDk",
			    					"speakMode activity3");

							callSession.answer(activityContext, null,
									callSession.isVideo());

			    			PortApplication.getEngine().log("portAudioSDk",
			    					"speakMode activity4");

			
			            }
			        }, 100);
				}
		}
		registerProximitySensor();
		AppPreferences.getInstance().putBoolean(this, "3fjsmvia",
				true);
	}




	@Override
	public synchronized void update(Observable observable, Object data) {
		// Observer callbacks can arrive after destruction; returning early keeps finish and the
		// view lookups in refreshControls off a dead activity.
		if(isDestroyed()){
			return;
		}
		// Calls finishAllActivities on the application, then finishes this one.
		if(callManager.getCallCount()<1){
			application.finishAllActivities();
		finish();
			return;
		}
		refreshControls();
	}

	/**
	 * Binds the call controls: hold, mute, transfer, hang up and a DTMF key for each dial key.
	 */
	void setupControls() {
		findViewById(R.id.incall_hold).setOnClickListener(this);
		findViewById(R.id.incall_mute).setOnClickListener(this);
		findViewById(R.id.incall_transfer).setOnClickListener(this);
		findViewById(R.id.incall_hangup).setOnClickListener(this);
		GridLayout keys = (GridLayout) findViewById(R.id.incall_dtmf);
		// Each key's text must start with its DTMF character, because onClick sends charAt(0); an
		// empty string there would throw.
		for (String key : getResources().getStringArray(R.array.keynumber_values)) {
			Button button = new Button(this);
			button.setText(key);
			button.setOnClickListener(this);
			keys.addView(button);
		}
	}

	/**
	 * The call the controls act on: the one in use, else the first one left (on hold).
	 */
	CallSession controlledCall() {
		// Example: one held call and none in use gives a null foreground call and a count of 1, so
		// the call at index 0 is chosen.
		CallSession call = callManager.getForegroundCall();
		if (call == null && callManager.getCallCount() > 0) {
			call = callManager.createCallSet().getItems().get(0);
		}
		return call;
	}

	/**
	 * Shows the call's hold and mute state and a button for each audio device, the one in use big.
	 */
	void refreshControls() {
		CallSession call = controlledCall();
		((ToggleButton) findViewById(R.id.incall_hold)).setChecked(call != null && call.isHeld());
		((ToggleButton) findViewById(R.id.incall_mute)).setChecked(call != null && call.isMuted());
		LinearLayout bar = (LinearLayout) findViewById(R.id.incall_audio_devices);
		// The bar is rebuilt from scratch on every refresh; clearing it first keeps buttons from
		// piling up.
		bar.removeAllViews();
		// The same filtered list backs the adapter and devices.get(i), so position i names the
		// same device in both.
		List<AudioDevice> devices = AudioDeviceAdapter.filterAvailableDevices(callManager.getAudioDevices());
		AudioDeviceAdapter adapter = new AudioDeviceAdapter(this, devices);
		for (int i = 0; i < adapter.getCount(); i++) {
			final AudioDevice device = devices.get(i);
			ImageButton button = (ImageButton) adapter.getView(i, null, bar);
			// The last argument is true only for the device the call manager reports as current.
			AudioDeviceAdapter.setDeviceIcon(button, device, device == callManager.getAudioDevice());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callManager.switchAudioDevice(device);
					// the engine reports the new route on this thread after this click
					v.post(new Runnable() {
						@Override
						public void run() {
							refreshControls();
						}
					});
				}
			});
			bar.addView(button);
		}
	}

	@Override
	public void onClick(View view) {
		CallSession call = controlledCall();
		// With no call, every button, DTMF keys included, does nothing.
		if (call == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.incall_hold:
			if (call.isHeld()) {
				call.unhold();
			} else {
				call.hold();
			}
			break;
		case R.id.incall_mute:
			// Mute goes through callManager with the inverse of the call's current state.
			callManager.setMuted(!call.isMuted());
			break;
		case R.id.incall_transfer:
			// The picked number comes back in onActivityResult under request code 821.
			startActivityForResult(new Intent(this, PortActivityTransferNumberSelect.class), 821);
			break;
		case R.id.incall_hangup:
			call.hangup();
			break;
		default:
			// A DTMF key: its text is the digit. The tone plays here when the preference says so.
			callManager.sendDtmf((int) call.getSessionId(), ((Button) view).getText().charAt(0),
					AppPreferences.getInstance().getBoolean(this, "li8kkiu",
							getResources().getBoolean(R.bool.prefrence_dtmf_backtone_default)));
		}
		// Redraws after every click so the toggles and device bar match the new state.
		refreshControls();
	}

		/**
		 * Proximity sensors report distance in centimetres in values[0]; the reading goes straight
		 * into screenBrightness, whose range runs from 0 (darkest) to 1 (full), so a covered
		 * reading of 0 darkens the window.
		 */
		private SensorEventListener proximityListener = new SensorEventListener(){
		@Override
		public void onSensorChanged(SensorEvent event) {
			brightness = event.values[0];
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.screenBrightness   = brightness;
			window.setAttributes(layoutParams);

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};
}
