package com.daldato.common.ui.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A fragment with its root view and host activity at hand, told when it is shown or hidden.
 */
public class BaseFragment extends Fragment {
	protected View rootView;
	protected Activity activity;
	protected Activity hostActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.hostActivity = activity;
	}

	public View findViewById(int id) {
		return rootView == null ? null : rootView.findViewById(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden()) {
			onVisibilityChanged(true);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		onVisibilityChanged(!hidden);
	}

	/**
	 * The page became active (shown or resumed while shown) or inactive (hidden).
	 */
	public void onVisibilityChanged(boolean isActive) {
	}
}
