package com.baidu.mobad.feeds;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extra key-value pairs sent with an ad request, as one JSON object.
 */
public class RequestParameters {
	private final Map<String, String> extras;

	public RequestParameters(Map<String, String> extras) {
		this.extras = extras == null ? new HashMap<String, String>() : extras;
	}

	public String toJsonString() {
		return new JSONObject(extras).toString();
	}
}
