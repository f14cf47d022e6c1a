package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Picks one of the options of extra CONTENT_DATA, titled SELECT_TITLE, with the one at SELECT_ID
 * checked. The tapped option's index goes back as SELECT_ID with RESULT_OK.
 */
public class PortActivityPrefrenceSelector extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("SELECT_TITLE"));
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                intent.getStringArrayExtra("CONTENT_DATA")));
        list.setItemChecked(intent.getIntExtra("SELECT_ID", 0), true);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("SELECT_ID", position));
        finish();
    }
}
