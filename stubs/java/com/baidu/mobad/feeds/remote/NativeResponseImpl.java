package com.baidu.mobad.feeds.remote;

import android.view.View;

/**
 * Stand-in for the ad service's remote ad object: a click or an impression is told back to the
 * event listener of the BaiduNative that loaded it.
 */
public class NativeResponseImpl {
	private final BaiduNative owner;

	NativeResponseImpl(BaiduNative owner) {
		this.owner = owner;
	}

	public void handleClick(View view) {
		owner.sendEvent("onClicked");
	}

	public void recordImpression(View view) {
		owner.sendEvent("onImpressionSended");
	}
}
