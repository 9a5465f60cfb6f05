package com.baidu.superroot.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An installed app with the receivers that start it, and whether they are enabled.
 */
public class AutoStartApp {
	private final String packageName;
	private final String label;
	private final Drawable icon;
	private final boolean system;
	private final List<AppComponent> components = new ArrayList<AppComponent>();
	private int state = AppComponent.DISABLED;

	/** 1 suggests allowing the auto-start, 2 refusing it, 0 no suggestion. */
	public int suggestedConfig;

	public AutoStartApp(String packageName, String label, Drawable icon, boolean system) {
		this.packageName = packageName;
		this.label = label;
		this.icon = icon;
		this.system = system;
	}

	/** The app is ENABLED while any of its receivers is. */
	public void addComponent(AppComponent component) {
		components.add(component);
		if (component.isEnabled()) {
			state = AppComponent.ENABLED;
		}
	}

	public String getPackageName() {
		return packageName;
	}

	public String getLabel() {
		return label;
	}

	public Drawable getIcon() {
		return icon;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public List<AppComponent> getComponents() {
		return components;
	}

	public int getComponentCount() {
		return components.size();
	}

	public Integer getChildInfo() {
		return components.size();
	}

	public String getComponentLabel(Context context, int position) {
		return components.get(position).getComponentName().getShortClassName();
	}

	/** The state differs from the suggestion. */
	public boolean isOptimizable() {
		return (suggestedConfig == 2 && state == AppComponent.ENABLED)
				|| (suggestedConfig == 1 && state == AppComponent.DISABLED);
	}

	/** Apps the automatic passes may change: the user's own, not the system's. */
	public boolean isAutoManaged() {
		return !system;
	}
}
