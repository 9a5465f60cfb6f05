package com.baidu.superroot.appstart;

import android.support.v4.app.Fragment;

import com.daldato.common.ui.fragment.DxFragmentActivity;

/**
 * The start screen: tab 0 the auto-start list, tab 1 the wake-up list.
 */
public class AppStartActivity extends DxFragmentActivity {

	@Override
	protected Fragment[] createFragments() {
		return new Fragment[] { new AppStartFragment(), new AppAwakeupFragment() };
	}
}
