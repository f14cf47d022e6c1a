package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ng.stn.app.enterprise.R;

/**
 * Picks the IM address of a contact from the entries in im_selector, with im_default checked.
 * Entry 0 stands for no address and gives an empty im_result; any other gives its text.
 */
public class PortActivityImSelect extends EllaZoBaseActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.contact_im);
		ArrayList<String> items = getIntent().getStringArrayListExtra("im_selector");
		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, items != null ? items : new ArrayList<String>()));
		int selected = getIntent().getIntExtra("im_default", -1);
		if (selected >= 0) list.setItemChecked(selected, true);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("im_result", position == 0 ? "" : (String) parent.getItemAtPosition(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
