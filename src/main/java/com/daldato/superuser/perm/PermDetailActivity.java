/*
 * Loads the uid's permission entries once in onCreate and flattens them into three index-aligned
 * lists (row text, entry, category type) behind a simple ArrayAdapter. A tap finds the row's entry
 * and type by position and opens an ActionPopup. Its buttons set that category's state, save the
 * entry through PermManager and rebuild the rows.
 */
package com.daldato.superuser.perm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.superroot.R;
import com.daldato.common.ui.view.ActionPopup;
import com.daldato.widgets.DxActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The root permission entries of the app whose uid comes as "extra.uid": a row a category with
 * its state. Opening it marks the app's entries viewed; a tap on a row offers allow, deny and
 * prompt for that category, as the list's popup does.
 */
public class PermDetailActivity extends Activity {
	private final List<String> rows = new ArrayList<String>();
	private final List<PermEntry> rowEntries = new ArrayList<PermEntry>();
	private final List<Integer> rowTypes = new ArrayList<Integer>();
	private List<PermEntry> entries;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_wakeup_detail);
		int uid = getIntent().getIntExtra("extra.uid", -1);
		PermManager.setViewed(this, uid);
		entries = PermManager.getEntriesForUid(this, uid);
		ListView list = (ListView) findViewById(R.id.list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showActionPopup(view, position);
			}
		});
		showRows();
	}

	private void showRows() {
		String[] categories = getResources().getStringArray(R.array.perm_category_names);
		String[] states = getResources().getStringArray(R.array.perm_state_names);
		rows.clear();
		rowEntries.clear();
		rowTypes.clear();
		for (PermEntry entry : entries) {
			if (entry.getAppInfo() != null) {
				// Every entry whose app is installed sets the title to its label, so with several
				// entries the last one wins.
				setTitle(entry.getAppInfo().getLabel());
			}
			// Category types are even, so type / 2 indexes the name array; type 4, for example,
			// shows categories[2]. Only categories the entry has get a row, and category 0 always
			// does.
			for (int type = 0; type < categories.length * 2; type += 2) {
				if (entry.hasCategory(type)) {
					// With inherit true, an app-wide allow or deny shows on every row; the state,
					// 1 to 3, indexes the state names.
					rows.add(categories[type / 2] + "：" + states[entry.getEffectiveState(type, true)]);
					rowEntries.add(entry);
					rowTypes.add(type);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void showActionPopup(View view, int position) {
		final PermEntry entry = rowEntries.get(position);
		final int type = rowTypes.get(position);
		// The states 3 allow, 2 deny and 1 prompt line up with the icons and names by index.
		int[] states = { 3, 2, 1 };
		int[] icons = { R.drawable.auth_confirm, R.drawable.auth_reject, R.drawable.auth_prompt };
		int[] names = { R.string.auth_confirm, R.string.auth_reject, R.string.auth_prompt };
		DxActionButton[] actions = new DxActionButton[states.length];
		for (int i = 0; i < states.length; i++) {
			final int state = states[i];
			actions[i] = new DxActionButton(this, icons[i], getString(names[i]), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// setState returns false when nothing changed, which skips the save and the
					// rebuild; the popup closes either way.
					if (entry.setState(type, state)) {
						PermManager.save(PermDetailActivity.this, entry);
						showRows();
					}
					ActionPopup.dismissCurrent(false);
				}
			});
		}
		// Allow is the popup's first action, with deny and prompt as the two others, to match an
		// actionCount of 2.
		View others = ActionPopup.createActionsView(this, new DxActionButton[] { actions[1], actions[2] });
		new ActionPopup(view, view.getWidth(), actions[0], others, 2, position).show();
	}
}
