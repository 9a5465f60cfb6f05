package com.baidu.eos.api;

/**
 * A plugin bundled in assets: its key and version. Equal by key.
 */
public class PluginConfigInfo {
	public int pluginKey;
	public String version;

	public PluginConfigInfo(int pluginKey) {
		this(pluginKey, "");
	}

	public PluginConfigInfo(int pluginKey, String version) {
		this.pluginKey = pluginKey;
		this.version = version;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PluginConfigInfo && ((PluginConfigInfo) o).pluginKey == pluginKey;
	}

	@Override
	public int hashCode() {
		return pluginKey;
	}

	@Override
	public String toString() {
		return pluginKey + "-" + version;
	}
}
