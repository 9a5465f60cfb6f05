package com.daldato.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.baidu.superroot.R;

/**
 * An on/off switch. A tap does not flip it by itself: its click listener sets the new state.
 */
public class DXToggleButton extends ImageView implements Checkable {
	private boolean checked;

	public DXToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChecked(false);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		setImageResource(checked ? R.drawable.switch_on : R.drawable.switch_off);
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggle() {
		setChecked(!checked);
	}
}
