package com.daldato.superuser.perm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.superroot.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The root permission entries of the app whose uid comes as "extra.uid": a row a category with
 * its state.
 */
public class PermDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_wakeup_detail);
		String[] categories = getResources().getStringArray(R.array.perm_category_names);
		String[] states = getResources().getStringArray(R.array.perm_state_names);
		List<String> rows = new ArrayList<String>();
		for (PermEntry entry : PermManager.getEntriesForUid(this, getIntent().getIntExtra("extra.uid", -1))) {
			if (entry.getAppInfo() != null) {
				setTitle(entry.getAppInfo().getLabel());
			}
			for (int type = 0; type < categories.length * 2; type += 2) {
				if (entry.hasCategory(type)) {
					rows.add(categories[type / 2] + "：" + states[entry.getEffectiveState(type, true)]);
				}
			}
		}
		((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, rows));
	}
}
