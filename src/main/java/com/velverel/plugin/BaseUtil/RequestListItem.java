package com.velverel.plugin.BaseUtil;

import org.json.JSONObject;

/**
 * One queued plugin request: its request code, the function to run, a plugin-specific object and the
 * Lua params.
 */
public class RequestListItem {
	private int requestCode;
	private int func;
	private Object pluginParam;
	private JSONObject params;

	public RequestListItem(int requestCode, int func, Object pluginParam, JSONObject params) {
		this.requestCode = requestCode;
		this.func = func;
		this.pluginParam = pluginParam;
		this.params = params;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public int getFunc() {
		return func;
	}

	public Object getPluginParam() {
		return pluginParam;
	}

	public JSONObject getParams() {
		return params;
	}
}
