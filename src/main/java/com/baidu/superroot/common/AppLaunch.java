/*
 * Holds a package name and the start actions found for it; getActions returns the list itself, not
 * a copy, so callers see the same entries addAction fills.
 */
package com.baidu.superroot.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The launch actions of one package.
 */
public class AppLaunch {
	private String packageName;
	private final List<LaunchAction> actions = new ArrayList<LaunchAction>();

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public List<LaunchAction> getActions() {
		return actions;
	}

	public void addAction(LaunchAction action) {
		actions.add(action);
	}
}
