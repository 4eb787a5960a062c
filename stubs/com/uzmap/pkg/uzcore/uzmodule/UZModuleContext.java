package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the hybrid-app engine's call context: one JS call's parameters; its callback prints the answer. */
public class UZModuleContext {
	private final JSONObject mParams;

	public UZModuleContext(String json) throws JSONException {
		mParams = new JSONObject(json);
	}
	public String optString(String name) {
		return mParams.optString(name);
	}
	public void success(JSONObject ret, boolean delete) {
		System.out.println(ret);
	}
}
