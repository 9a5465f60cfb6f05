package com.daldato.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A handler that holds its owner weakly and drops messages once the owner is gone.
 */
public abstract class WeakHandler<T> extends Handler {
	private final WeakReference<T> owner;

	public WeakHandler(T owner) {
		this.owner = new WeakReference<T>(owner);
	}

	@Override
	public final void handleMessage(Message msg) {
		T object = owner.get();
		if (object != null) {
			handleMessage(object, msg);
		}
	}

	protected abstract void handleMessage(T object, Message msg);
}
