package com.ellazo.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.database.PortDatabase;
import com.ellazo.view.DragListView;

import java.util.ArrayList;

import app.contacts.adapter.CallRuleAdapter;
import app.contacts.PrefixRule;
import contacts.CursorUtils;

import ng.stn.app.enterprise.R;

/**
 * Lists the call prefix rules of one account, highest rulepriority first. Rows can be reordered by
 * dragging the mover handle, or deleted.
 */
public class PortActivityCallRules  extends EllaZoBaseActivity implements View.OnClickListener, DragListView.DragModeJudgement,AdapterView.OnItemClickListener {
	ArrayList<PrefixRule> rules = new ArrayList<>();
	CallRuleAdapter adapter = null;

	private int accountId = -1;

	/**
	 * The rectangle comes from getLocationOnScreen, so x and y must be screen coordinates, not
	 * view-local ones.
	 */
	static boolean isPointInView(View v, int x, int y){
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		Rect target = new Rect(left, top, left + v.getWidth(), top + v.getHeight());
		return  target.contains(x, y);
	}

	@Override
	public void onDragEnd() {
		ContentResolver resolver = this.getContentResolver();
		ContentValues values = new ContentValues(1);
		int count = rules.size();
		for(int i = 0; i < count; i++){
			PrefixRule rule = rules.get(i);
			int update = count - i;
			if(rule.getPriority() == update){
				continue;
			}

			values.clear();
			values.put("rulepriority", update);
			Uri uri = ContentUris.withAppendedId(PortDatabase.CallRuleColumns.contentUri, rule.getId());
			resolver.update(uri, values, null, null);
		}

		rules.clear();
		Cursor cursor = CursorUtils.query(resolver, PortDatabase.CallRuleColumns.contentUri, null, "accountid=?", new String[]{accountId + ""}, "rulepriority DESC");
		for(; CursorUtils.moveToNext(cursor); ) {
			rules.add(PrefixRule.fromCursor(cursor));
		}
		CursorUtils.close(cursor);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the editor reports RESULT_OK and an account is known. The add and edit
		// requests both use code 0, so requestCode is not checked.
		if (resultCode == RESULT_OK && accountId > 0) {
			rules.clear();
			Cursor cursor = CursorUtils.query(getContentResolver(), PortDatabase.CallRuleColumns.contentUri, null, "accountid=?", new String[]{accountId + ""}, "rulepriority DESC");
			for(; CursorUtils.moveToNext(cursor); ) {
				PrefixRule rule = PrefixRule.fromCursor(cursor);
				rules.add(rule);
			}
			CursorUtils.close(cursor);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {
		int id = 	view.getId();
		if(id == R.id.callrule_item_del){
			//删除rule
			Object tag = view.getTag();
			// The delete button's tag must hold the rule id as an Integer; anything else is
			// ignored.
			if(tag == null || tag instanceof Integer == false)
				return;
			int rule_id = (Integer)tag;
			for(PrefixRule _rule : rules){
				if(_rule.getId() == rule_id){
					rules.remove(_rule);
					// Leaving the loop right after remove avoids a ConcurrentModificationException
					// from the for-each iterator.
					break;
				}
			}

			// The row is deleted by id even if no list entry matched.
			Uri uri = ContentUris.withAppendedId(PortDatabase.CallRuleColumns.contentUri, rule_id);
			getContentResolver().delete(uri, null, null);
			adapter.notifyDataSetChanged();
			//刷新列表
		}
	}



	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_setting_fragment_account_callrule);

		Toolbar toolBar = (Toolbar) this.findViewById(R.id.toolBar);
		if (toolBar != null) {
			toolBar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
			toolBar.setTitle(R.string.callrules_tilte);
			toolBar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
			toolBar.setNavigationIcon(R.drawable.nav_back_ico);
			toolBar.setTitleMarginStart(0);
			setSupportActionBar(toolBar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		//得到account id
		Intent data = getIntent();
		accountId = data.getIntExtra("rule_account_id", -1);

		adapter = new CallRuleAdapter(this, rules, this);
		DragListView lv_callrules = (DragListView)this.findViewById(R.id.lv_fragment_callrules);
		lv_callrules.setOnItemClickListener(this);
		lv_callrules.setAdapter(adapter);
		lv_callrules.setDragModeJudgeMent(this);

		//读取calls规则
		if(accountId > 0){
			Cursor cursor = CursorUtils.query(getContentResolver(), PortDatabase.CallRuleColumns.contentUri, null, "accountid=?", new String[]{accountId+""}, "rulepriority DESC");
			rules.clear();
			for(; CursorUtils.moveToNext(cursor); ) {
				PrefixRule rule = PrefixRule.fromCursor(cursor);
				rules.add(rule);
			}
			CursorUtils.close(cursor);
		}

		adapter.notifyDataSetChanged();

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_callrule, menu);
		return true;
	}



	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
		Intent intent = new Intent(this, PortActivityAddCallRule.class);
		intent.putExtra("account_id",accountId);
		// The adapter's item id is sent as the rule id, narrowed to int; adding a rule sends no
		// rule_id.
		intent.putExtra("rule_id",(int)id);
		startActivityForResult(intent, 0);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case (android.R.id.home): {
				//返回结果
				setResult(RESULT_CANCELED);
				finish();
			}
			break;

			case (R.id.menu_add): {
				Intent intent = new Intent(this, PortActivityAddCallRule.class);
				intent.putExtra("account_id",accountId);
				startActivityForResult(intent, 0);
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public synchronized boolean canStartDrag(View view, int visibleIndex, int x, int y) {
		// An index of -1 means the touch is over no row.
		if(view == null || visibleIndex == - 1)
			return false;

		ImageView iv = (ImageView)view.findViewById(R.id.callrule_item_mover);
		return isPointInView(iv, x, y);
	}
}
