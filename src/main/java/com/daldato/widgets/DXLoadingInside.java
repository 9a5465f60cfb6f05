package com.daldato.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A spinner shown in place of a list while it loads.
 */
public class DXLoadingInside extends LinearLayout {

	public DXLoadingInside(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		addView(new ProgressBar(context));
	}
}
