/*
 * A plain holder for a broadcast type, its target component and a class name; equality ignores the
 * class name.
 */
package com.baidu.superroot.common;

import android.content.ComponentName;

/**
 * One component of a package that a start broadcast reaches, with the kind of broadcast.
 */
public class LaunchAction {
	private int type;
	private ComponentName component;
	private String className;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ComponentName getComponent() {
		return component;
	}

	public void setComponent(ComponentName component) {
		this.component = component;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LaunchAction)) {
			return false;
		}
		LaunchAction other = (LaunchAction) o;
		// Only the type and component decide a match, so two actions that differ only in className
		// count as the same one.
		return type == other.type && component != null && component.equals(other.component);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal actions land in the same
		// bucket of a set or map.
		return type * 31 + (component == null ? 0 : component.hashCode());
	}
}
