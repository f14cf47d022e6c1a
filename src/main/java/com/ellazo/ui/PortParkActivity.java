/*
 * Shows a notice for a parked call and lets the user retrieve it. Park details come from the
 * launch intent, from a later intent in onNewIntent, or from a PARK broadcast received while the
 * screen is open. All three go through processParkIntent, which overwrites the shared fields,
 * updates the message and closes the screen when the details are incomplete or the call has ended.
 * Accept dials the retrieve number with a chat session for the parked identity; cancel closes the
 * screen.
 */
package com.ellazo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.contacts.SipUriUtils;

import com.ellazo.database.ContactDao;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallSession;
import com.ellazo.manager.ChatSession;

import ng.stn.app.enterprise.R;

public class PortParkActivity extends EllaZoBaseActivity implements
		View.OnClickListener {
	/**
	 * Overwritten by each processParkIntent call; onClick acts on the latest values.
	 */
	String parkedIdentity, parkerIdentity, callType, callState, retrieveNumber;
	String callId;
	TextView parkMessageView;
	ParkReceiver parkReceiver;

	void processParkIntent(Intent parkIntent){
		if (parkIntent != null) {
			callId = parkIntent.getStringExtra("call-id");
			parkedIdentity = parkIntent.getStringExtra("parked-identity");
			parkerIdentity = parkIntent.getStringExtra("parker-identity");
			callType = parkIntent.getStringExtra("call-type");
			callState = parkIntent.getStringExtra("state");
			retrieveNumber = parkIntent.getStringExtra("retrieve-number");
			String parkedDisplay = parkIntent.getStringExtra("parked-display");
			String parkDisplay = parkIntent.getStringExtra("parker-display");
			Log.d("processParkMesage","park_accept parkIntent out "+retrieveNumber);
			// A missing parked-display becomes empty, leaving just a leading space before the user
			// name.
			parkedDisplay = parkedDisplay == null?"":parkedDisplay;
			String displayText = parkedDisplay+ " "+ SipUriUtils.getUserName(parkedIdentity);

			String message=getString(R.string.string_park_tips)+displayText;

	        // The message is set before validation, so an intent that closes the screen still
	        // updates the text first.
	        parkMessageView.setText(message);
			// Closes on a missing identity, state or call type, or on a state of terminated in any
			// letter case.
			if (TextUtils.isEmpty(parkedIdentity) || TextUtils.isEmpty(callState)
					|| TextUtils.isEmpty(callType) || "terminated".equalsIgnoreCase(callState)) {
				finish();
			}
			
		}else{
			finish();
		}		
	}
	

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.park_accept:
			AccountManager.getInstance();
			Account account = AccountManager.getDefaultAccount(this);
			// The parked identity is normalized against the account's domain only to find the chat
			// session; the number dialled is retrieveNumber.
			String normalizedIdentity = SipUriUtils.normalizeUri(parkedIdentity, account.getDomain());
			ChatSession chatSession = ContactDao.obtainSessionByUri(
					this,
					account.getId(),
					normalizedIdentity, account.getDomain());
			// Only a call-type of video, in any case, gives a video call; anything else, null
			// included, gives audio.
			int callType = "video".equalsIgnoreCase(this.callType) ? 
						CallSession.CALL_TYPE_VIDEO : CallSession.CALL_TYPE_AUDIO;			
			makeCall(retrieveNumber,
					callType, chatSession);
			break;
		case R.id.park_cancel:
				finish();
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parkview);

		parkReceiver = new ParkReceiver();

		parkMessageView = (TextView)findViewById(R.id.park_message);
		findViewById(R.id.park_cancel).setOnClickListener(this);
		findViewById(R.id.park_accept).setOnClickListener(this);

		Intent receiver = getIntent();
		processParkIntent(receiver);
		// RECEIVER_NOT_EXPORTED exists from API 33 and limits the receiver to broadcasts from this
		// app; before it, the app's signature permission does.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(parkReceiver, new IntentFilter(
					"ng.stn.app.enterprise.action.PARK"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(parkReceiver, new IntentFilter(
					"ng.stn.app.enterprise.action.PARK"), "ng.stn.app.enterprise.permission.BROADCAST", null);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver is cleared after it is
		// unregistered.
		unregisterReceiver(parkReceiver);
		parkReceiver=null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		processParkIntent(intent);
	}


	/**
	 * Being an inner class, it calls the activity's own processParkIntent, so a broadcast updates
	 * the screen already open.
	 */
	class ParkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// The action is compared ignoring case.
			if ("ng.stn.app.enterprise.action.PARK"
					.equalsIgnoreCase(intent.getAction())) {
				processParkIntent(intent);
			}

		}
	}
}
