/*
 * Builds a horizontal row of equal-width text tabs for a DxFragmentActivity. setTitle fills in
 * their text, setCurrent marks the selected tab by its background, and a tap calls the host's
 * switchTab.
 */
package com.daldato.common.ui.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.superroot.R;

/**
 * The row of tab titles above the pages of a DxFragmentActivity.
 */
public class TitleIndicator extends LinearLayout {

	public TitleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/** Makes one tab a page; a tap on a tab switches the host to it. */
	void init(final DxFragmentActivity host, int count) {
		// Clearing the earlier tabs first means a repeated init leaves exactly count children.
		removeAllViews();
		for (int i = 0; i < count; i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, 24, 0, 24);
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					host.switchTab(index);
				}
			});
			// A width of 0 with weight 1 splits the row evenly among the tabs.
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setTitle(int index, String title) {
		// An index past the tabs built so far is ignored, so a title set before init is dropped.
		if (index < getChildCount()) {
			((TextView) getChildAt(index)).setText(title);
		}
	}

	public String getTitle(int index) {
		return ((TextView) getChildAt(index)).getText().toString();
	}

	void setCurrent(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setBackgroundResource(i == index ? R.color.tab_selected : R.color.transparent);
		}
	}
}
