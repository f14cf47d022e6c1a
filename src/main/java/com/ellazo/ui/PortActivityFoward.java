package com.ellazo.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.database.PortDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.view.CursorEndEditTextView;

import app.contacts.ExcludeCharsFilter;
import app.contacts.StringUtils;

import ng.stn.app.enterprise.R;

public class PortActivityFoward extends EllaZoBaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnFocusChangeListener {
	private int  pendingId = -1;
	RadioGroup forwardModeGroup = null;

	/**
	 * Applies the stored mode to the call controller. Mode 1 forwards on busy and 3 forwards every
	 * call. Modes 0 and 2, or an empty target, turn forwarding off.
	 */
	private void applyCallForward(Account account) {
		int forwardMode = account.getForwardMode();
		int forwardTime = account.getForwardTime();
		String forwardUri = account.getForwardTo();

		switch (forwardMode) {
			//关闭转移
			case 0: {
				callController.disableCallForward();
			}
			break;

			//忙音拨打
			case 1: {
				if (TextUtils.isEmpty(forwardUri)) {
					callController.disableCallForward();
				} else {
					callController.enableCallForward(true, forwardUri);
				}
			}
			break;

			//无应答
			case 2: {
				callController.disableCallForward();
			}
			break;

			//全拨转移
			case 3: {
				if (TextUtils.isEmpty(forwardUri)) {
					callController.disableCallForward();
				} else {
					callController.enableCallForward(false, forwardUri);
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Clearing focus fires onFocusChange, which saves the edited target and timeout before
		// leaving.
		findViewById(R.id.fragment_setting_account_forward_editor).clearFocus();
		findViewById(R.id.fragment_setting_account_redirect_editor).clearFocus();
		super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int id) {
		Account account = AccountManager.getCurrentAccount(this);
		if(account == null)
			return;

		Uri uri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri,account.getId());
		// Radio ids map to the stored modes 0 close, 1 busy, 2 no answer, 3 all; an unknown id
		// yields 0.
		int newMode = 0;
		switch(id) {
			case R.id.fragment_account_foward_close: {
				//关闭转移
				newMode = 0;
				findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
			}
			break;

			case R.id.fragment_account_foward_busy: {
				newMode = 1;
				findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
			}
			break;

			case R.id.fragment_account_foward_all: {
				newMode = 3;
				findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
			}
			break;

			case R.id.fragment_account_foward_noanswer: {
				// Only the no-answer mode shows the timeout editor. It is focused so that leaving
				// it triggers the save in onFocusChange.
				findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.VISIBLE);
				findViewById(R.id.fragment_setting_account_redirect_editor).requestFocus();
				newMode = 2;
			}
			break;
			default:
		}

		// Writes and re-applies forwarding only when the mode really changes.
		if (account.getForwardMode() != newMode) {
			ContentValues values = new ContentValues();
			values.put("fowardmode", newMode);
			getContentResolver().update(uri, values, null, null);
			account.setForwardMode(newMode);
			applyCallForward(account);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_setting_fragment_account_foward);
		Toolbar toolBar = (Toolbar) this.findViewById(R.id.toolBar);
		if(toolBar != null){
			toolBar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
			toolBar.setTitle(R.string.title_forward);
			toolBar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
			toolBar.setNavigationIcon(R.drawable.nav_back_ico);
			toolBar.setTitleMarginStart(0);
			setSupportActionBar(toolBar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		//RadioGroup
		forwardModeGroup = (RadioGroup)findViewById(R.id.fragment_account_foward);
		// The listener is set before check(), so the initial check runs onCheckedChanged. That
		// only sets the timeout editor's visibility, since the mode already matches and nothing is
		// written.
		forwardModeGroup.setOnCheckedChangeListener(this);

		CursorEndEditTextView forwardETV = (CursorEndEditTextView)findViewById(R.id.fragment_setting_account_forward_editor);
		forwardETV.setOnFocusChangeListener(this);

		CursorEndEditTextView redirectETV = (CursorEndEditTextView)findViewById(R.id.fragment_setting_account_redirect_editor);
		redirectETV.setOnFocusChangeListener(this);

		//初始化
		Account account = AccountManager.getCurrentAccount(this);
		if(account != null) {
			int mode = account.getForwardMode();
			switch(mode) {
				//关闭转移
				case 0:{
					forwardModeGroup.check(R.id.fragment_account_foward_close);
				}
				break;

				case 1: {
					forwardModeGroup.check(R.id.fragment_account_foward_busy);
				}
				break;

				case 2:{
					forwardModeGroup.check(R.id.fragment_account_foward_noanswer);
				}
				break;

				case 3:{
					forwardModeGroup.check(R.id.fragment_account_foward_all);
				}
				break;
				default:break;
			}
			redirectETV.setTextCursorEnd(""+account.getForwardTime());

			String forwardTo = account.getForwardTo();
			forwardETV.setTextCursorEnd((TextUtils.isEmpty(forwardTo))?"":forwardTo);
			// Line breaks are excluded from the forward target.
			forwardETV.setFilters(new InputFilter[]{new ExcludeCharsFilter("\r\n")});
		}
	}



	@Override
	public void onFocusChange(View view, boolean isFocus) {
		Account account = AccountManager.getCurrentAccount(this);
		if(account == null)
			return;

		Uri uri = ContentUris.withAppendedId(PortDatabase.AccountColumns.contentUri, account.getId());
		ContentValues values = new ContentValues();

		int id = view.getId();
		switch(id) {
			//转移话机号码
			case R.id.fragment_setting_account_forward_editor: {
				// Values are saved only when an editor loses focus.
				if(isFocus == false){
					String number = ((EditText)view).getText().toString();
					String oldUri = account.getForwardTo();
					// A null stored target never equals the text, so the first edit is always
					// written.
					if(!number.equals(oldUri)){
						//保存到数据库
						account.setForwardTo(number);
						values.put("fowardto",number);
						getContentResolver().update(uri, values, null, null);
					}

					applyCallForward(account);
				}
			}
			break;
			case R.id.fragment_setting_account_redirect_editor: {
				if(isFocus == false){
					String number  = ((EditText)view).getText().toString();
					int min = getResources().getInteger(R.integer.forward_time_noanswer_min);
					// Text that does not parse falls back to the default resource. Values below
					// the minimum are raised to it, e.g. with a minimum of 5, entering 3 stores 5.
					int value = StringUtils.parseIntOrDefault(number,getResources().getInteger(R.integer.forward_time_noanswer_default));

					if(value < min) {
						Toast.makeText(this, R.string.hint_min_sencod, Toast.LENGTH_SHORT).show();
						value = min;
					}

					if(value != account.getForwardTime()) {
						//保存到数据库
						account.setForwardTime(value);
						values.put("fowardtime", value);
						getContentResolver().update(uri, values, null, null);
					}
					applyCallForward(account);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
			// Clearing focus saves pending edits before finishing; every menu item reports
			// handled.
			case(android.R.id.home): {
				findViewById(R.id.fragment_setting_account_forward_editor).clearFocus();
				findViewById(R.id.fragment_setting_account_redirect_editor).clearFocus();
				finish();
			}
			break;
		}

		return true;
	}
}
