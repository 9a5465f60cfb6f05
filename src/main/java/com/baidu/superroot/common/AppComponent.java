package com.baidu.superroot.common;

import android.content.ComponentName;

/**
 * A receiver of an app that starts it on a broadcast.
 */
public class AppComponent {
	public static final int ENABLED = 0;
	public static final int DISABLED = 1;

	private final ComponentName componentName;
	private final boolean enabled;

	public AppComponent(ComponentName componentName, boolean enabled) {
		this.componentName = componentName;
		this.enabled = enabled;
	}

	public ComponentName getComponentName() {
		return componentName;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
