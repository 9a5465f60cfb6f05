package com.daldato.common.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.daldato.widgets.DxActionButton;

/**
 * A popup of actions under the view that opened it: the first action, then the others. One is
 * open at a time.
 */
public class ActionPopup {
	private static ActionPopup current;

	private final View anchor;
	private final PopupWindow window;
	private final int position;

	/** A row of the given actions. */
	public static View createActionsView(Context context, DxActionButton[] actions) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (DxActionButton action : actions) {
			row.addView(action, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		return row;
	}

	/**
	 * @param actionCount how many actions actionView holds
	 * @param position the list position of the row the popup belongs to
	 */
	public ActionPopup(View anchor, int width, DxActionButton firstAction, View actionView,
			int actionCount, int position) {
		this.anchor = anchor;
		this.position = position;
		LinearLayout content = new LinearLayout(anchor.getContext());
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.addView(firstAction, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		content.addView(actionView, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, actionCount));
		window = new PopupWindow(content, Math.max(width, 1) * (actionCount + 1),
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		window.setOutsideTouchable(true);
	}

	public void show() {
		dismissCurrent(false);
		current = this;
		window.showAsDropDown(anchor);
	}

	public int getPosition() {
		return position;
	}

	/** Closes the open popup, if any; animate leaves the window's animation on. */
	public static void dismissCurrent(boolean animate) {
		if (current != null) {
			if (!animate) {
				current.window.setAnimationStyle(0);
			}
			current.window.dismiss();
			current = null;
		}
	}
}
