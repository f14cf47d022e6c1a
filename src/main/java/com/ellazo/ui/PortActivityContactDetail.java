package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.manager.Account;

import contacts.ContactType;

import ng.stn.app.enterprise.R;

/**
 * 联系人详细信息界面
 */
public class PortActivityContactDetail extends EllaZoBaseActivity {
	ContactDetailFragment fragment;
	String contactId;//默认调用界面是根据contact id和type进行调用
	int contactType;

	//账号列表
	private List<Account> accounts = null;

	private void showContactFragment() {
		fragment = new ContactDetailFragment();
		Bundle args = new Bundle();
		args.putString("contact_id",contactId);
		args.putInt("contact_type",contactType);
		Bundle extra = new Bundle ();
		// The fragment reads its contact id and type from a bundle nested under EXTRA_ARGS, not
		// from the top-level arguments.
		extra.putBundle("EXTRA_ARGS", args);
		fragment.setArguments(extra);
		fragment.setHasOptionsMenu(true);
		getFragmentManager().beginTransaction().add(R.id.conten_fragment,fragment).show(fragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed on to the detail fragment once it exists.
		if(fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// the fragment's toolbar shows its menu (edit)
		setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		contactId = intent.getStringExtra("contact_id");
		// A missing type defaults to the ordinal of the local contact type.
		contactType = intent.getIntExtra("contact_type", ContactType.CONTACT_TYPE_LOCAL.ordinal());
		setContentView(R.layout.activity_chat);
		if (savedInstanceState == null) {
			showContactFragment();
		} else {
			fragment = (ContactDetailFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
		}
	}


}
