package com.ellazo.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ellazo.database.PortDatabase;

import app.contacts.PrefixRule;
import contacts.CursorUtils;

import ng.stn.app.enterprise.R;

/**
 * Adds a dial rule to the account of extra account_id, or edits the rule of extra rule_id: its
 * name, the number start it applies to, and the prefixes added and removed. Saving returns
 * RESULT_OK; a new rule gets the top priority.
 */
public class PortActivityAddCallRule extends AppCompatActivity implements View.OnClickListener {
    int accountId = -1;
    int ruleId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_callrule);
        setTitle(R.string.callrules_tilte);
        accountId = getIntent().getIntExtra("account_id", -1);
        ruleId = getIntent().getIntExtra("rule_id", -1);
        findViewById(R.id.callrule_save).setOnClickListener(this);
        if (ruleId > 0) {
            Cursor cursor = CursorUtils.query(getContentResolver(), PortDatabase.CallRuleColumns.contentUri, null, "_id=?",
                    new String[]{"" + ruleId}, null);
            if (CursorUtils.moveToFirst(cursor)) {
                PrefixRule rule = PrefixRule.fromCursor(cursor);
                ((EditText) findViewById(R.id.callrule_name)).setText(rule.getRuleName());
                ((EditText) findViewById(R.id.callrule_matcher)).setText(rule.getRuleMatcher());
                ((EditText) findViewById(R.id.callrule_addprefix)).setText(rule.getAddPrefix());
                ((EditText) findViewById(R.id.callrule_delprefix)).setText(rule.getDelPrefix());
            }
            CursorUtils.close(cursor);
        }
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        String name = text(R.id.callrule_name);
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.rule_name_needed, Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("accountid", accountId);
        values.put("rulename", name);
        values.put("rulematcher", text(R.id.callrule_matcher));
        values.put("addprefix", text(R.id.callrule_addprefix));
        values.put("delprefix", text(R.id.callrule_delprefix));
        if (ruleId > 0) {
            getContentResolver().update(ContentUris.withAppendedId(PortDatabase.CallRuleColumns.contentUri, ruleId), values, null, null);
        } else {
            getContentResolver().insert(PortDatabase.CallRuleColumns.contentUri, values);
        }
        setResult(RESULT_OK);
        finish();
    }
}
