package com.daldato.common.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.baidu.superroot.R;

/**
 * An activity of tabbed pages under a TitleIndicator. Every page is added once; switching tabs
 * hides the current page and shows the other, so onHiddenChanged and onVisibilityChanged run.
 */
public abstract class DxFragmentActivity extends FragmentActivity {
	private TitleIndicator titleIndicator;
	private Fragment[] pages;
	private int current = -1;

	/** The pages, tab 0 first. */
	protected abstract Fragment[] createFragments();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dx_fragment_activity);
		titleIndicator = (TitleIndicator) findViewById(R.id.title_indicator);
		FragmentManager manager = getSupportFragmentManager();
		pages = createFragments();
		titleIndicator.init(this, pages.length);
		FragmentTransaction transaction = manager.beginTransaction();
		for (int i = 0; i < pages.length; i++) {
			Fragment existing = manager.findFragmentByTag("page" + i);
			if (existing != null) {
				pages[i] = existing;
			} else {
				transaction.add(R.id.page_container, pages[i], "page" + i);
			}
		}
		transaction.commit();
		// the pages are attached before any is hidden, so onHiddenChanged finds its activity
		manager.executePendingTransactions();
		transaction = manager.beginTransaction();
		for (int i = 1; i < pages.length; i++) {
			transaction.hide(pages[i]);
		}
		transaction.commit();
		current = 0;
		titleIndicator.setCurrent(0);
	}

	public TitleIndicator getTitleIndicator() {
		return titleIndicator;
	}

	public int getCurrentTab() {
		return current;
	}

	public void switchTab(int index) {
		if (index == current || index < 0 || index >= pages.length) {
			return;
		}
		getSupportFragmentManager().beginTransaction().hide(pages[current]).show(pages[index])
				.commit();
		current = index;
		titleIndicator.setCurrent(index);
	}
}
