/*
 * A vertical, centred layout with an icon above a text label. Both constructors go through init to
 * build the two children. The code-only constructor also applies the icon, text and listener at
 * once, while the layout constructor leaves that to a later setAction call.
 */
package com.daldato.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An icon over a word, that runs its action when tapped.
 */
public class DxActionButton extends LinearLayout {
	private ImageView iconView;
	private TextView textView;

	public DxActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DxActionButton(Context context, int icon, String text, OnClickListener listener) {
		super(context);
		init(context);
		setAction(icon, text, listener);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		iconView = new ImageView(context);
		textView = new TextView(context);
		addView(iconView);
		addView(textView);
	}

	public void setAction(int icon, String text, OnClickListener listener) {
		iconView.setImageResource(icon);
		textView.setText(text);
		// The listener goes on the whole layout, so a tap on either the icon or the word runs it.
		setOnClickListener(listener);
	}

	public String getText() {
		return textView.getText().toString();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// A disabled button is drawn at 40% opacity as well as ignoring taps.
		setAlpha(enabled ? 1f : 0.4f);
	}
}
