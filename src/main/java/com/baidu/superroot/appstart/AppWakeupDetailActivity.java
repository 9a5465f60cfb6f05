/*
 * Shows one line per wake-up record of an app passed in the intent, and toggles a record's block
 * when it is tapped. The toggle runs on a worker thread through AppAwakeupFragment.flipBlock. Then
 * that row's text is rebuilt from the same record object. Rows and records share positions, which
 * the click handler relies on.
 */
package com.baidu.superroot.appstart;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.superroot.R;
import com.baidu.superroot.common.AppWakeupInfo;
import com.baidu.superroot.common.CommonUtils;
import com.baidu.superroot.common.WakeupRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of one woken app, passed as "model_wakeup_detail": who woke it, how, how often,
 * and whether that is blocked. A tap on a record blocks it, or restores it when blocked.
 */
public class AppWakeupDetailActivity extends Activity {
	private final List<String> rows = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_wakeup_detail);
		// Without the extra the list stays empty, so no click reaches the handler that reads info.
		final AppWakeupInfo info = (AppWakeupInfo) getIntent().getSerializableExtra("model_wakeup_detail");
		if (info != null) {
			setTitle(info.getAppName());
			for (WakeupRecord record : info.getRecords()) {
				rows.add(rowText(record));
			}
		}
		ListView list = (ListView) findViewById(R.id.list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes both rows and info's records, because rows was filled in record
				// order.
				flip(info.getRecords().get(position), position);
			}
		});
	}

	private String rowText(WakeupRecord record) {
		// The row format takes the source app's name, the broadcast action and the wake count.
		String row = getString(R.string.app_start_awakend_record, record.getSrcName(),
				record.getAction(), record.getNum());
		if (record.isDeny()) {
			row += getString(R.string.app_start_awakend_record_blocked);
		}
		return row;
	}

	private void flip(final WakeupRecord record, final int position) {
		// The record of a source app that is no longer installed is left unchanged, and only a
		// short toast is shown.
		if (!CommonUtils.isPackageInstalled(this, record.getSrcPackage())) {
			Toast.makeText(this, getString(R.string.toast_app_uninstalled), Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				AppAwakeupFragment.flipBlock(AppWakeupDetailActivity.this, record);
				// The adapter may only be touched on the UI thread, so the row is redrawn there
				// after flipBlock returns.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rows.set(position, rowText(record));
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}
}
