package com.baidu.superroot.appstart;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.superroot.R;
import com.baidu.superroot.common.AppWakeupInfo;
import com.baidu.superroot.common.WakeupRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of one woken app, passed as "model_wakeup_detail": who woke it, how, how often,
 * and whether that is blocked.
 */
public class AppWakeupDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_wakeup_detail);
		AppWakeupInfo info = (AppWakeupInfo) getIntent().getSerializableExtra("model_wakeup_detail");
		List<String> rows = new ArrayList<String>();
		if (info != null) {
			setTitle(info.getAppName());
			for (WakeupRecord record : info.getRecords()) {
				String row = getString(R.string.app_start_awakend_record, record.getSrcName(),
						record.getAction(), record.getNum());
				if (record.isDeny()) {
					row += getString(R.string.app_start_awakend_record_blocked);
				}
				rows.add(row);
			}
		}
		((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, rows));
	}
}
