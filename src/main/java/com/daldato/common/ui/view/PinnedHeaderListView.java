package com.daldato.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a SectionedListAdapter; resetHeader brings back its first section header.
 */
public class PinnedHeaderListView extends ListView {

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void resetHeader() {
		setSelection(0);
	}
}
