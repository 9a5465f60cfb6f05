package com.daldato.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tip shown in place of an empty list: a tip, a link that folds or unfolds a longer text,
 * and that text. The layout's android:text is the first tip.
 */
public class DXEmptyView extends LinearLayout {
	private final TextView tipsView;
	private final TextView hideTipsView;
	private final TextView hideTextView;
	private boolean tipsExpanded;

	public DXEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		tipsView = new TextView(context);
		hideTipsView = new TextView(context);
		hideTextView = new TextView(context);
		addView(tipsView);
		addView(hideTipsView);
		addView(hideTextView);
		setTipsExpanded(false);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		tipsView.setText(a.getText(0));
		a.recycle();
	}

	public void setTips(String tips) {
		tipsView.setText(tips);
	}

	public String getTips() {
		return tipsView.getText().toString();
	}

	/** The fold or unfold link. */
	public void setHideTips(CharSequence hideTips) {
		hideTipsView.setText(hideTips);
	}

	/** The text the link folds. */
	public void setHideText(String text) {
		hideTextView.setText(text);
	}

	public boolean isTipsExpanded() {
		return tipsExpanded;
	}

	public void setTipsExpanded(boolean expanded) {
		tipsExpanded = expanded;
		hideTextView.setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	public void setOnTipsClickListener(OnClickListener listener) {
		hideTipsView.setOnClickListener(listener);
	}
}
