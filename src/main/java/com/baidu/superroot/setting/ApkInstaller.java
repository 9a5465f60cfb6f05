/*
 * A factory for progress dialogs only; the caller decides when to show the returned dialog and
 * when to dismiss it.
 */
package com.baidu.superroot.setting;

import android.app.ProgressDialog;
import android.content.Context;

public class ApkInstaller {

	/**
	 * An indeterminate progress dialog with the message, not yet shown.
	 */
	public static ProgressDialog createProgressDialog(Context context, String message,
			boolean cancelable, boolean cancelOnTouchOutside) {
		ProgressDialog dialog = new ProgressDialog(context);
		// Indeterminate, because no progress value is ever set on it.
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		return dialog;
	}
}
