/*
 * Hosts one PermListFragment in page_container and passes it the category position from the
 * launching intent; the fragment can retitle the screen through setTitleText.
 */
package com.baidu.superroot.permission;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.baidu.superroot.R;
import com.daldato.superuser.perm.PermListFragment;

/**
 * The root permission screen: the list of one category, "perm.pos" (0 all), under its title.
 */
public class PermActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perm_activity);
		// After a recreation the fragment manager restores the earlier fragment itself, so a new
		// one is added only on first creation.
		if (getSupportFragmentManager().findFragmentById(R.id.page_container) == null) {
			PermListFragment fragment = new PermListFragment();
			Bundle args = new Bundle();
			args.putInt("perm.pos", getIntent().getIntExtra("perm.pos", 0));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.page_container, fragment).commit();
		}
	}

	public void setTitleText(String title) {
		((TextView) findViewById(R.id.title)).setText(title);
	}
}
