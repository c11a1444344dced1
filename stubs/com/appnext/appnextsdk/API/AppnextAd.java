/*
 * Stand-in (stubs/) for the Appnext ad service, which is not rebuilt here: one ad as read from
 * the feed (see AppnextAPI).
 */
package com.appnext.appnextsdk.API;

import org.json.JSONObject;

public class AppnextAd {

	private final JSONObject json;

	AppnextAd(JSONObject json) {
		this.json = json;
	}

	public String getAdTitle() {
		return json.optString("title");
	}

	public String getAdDescription() {
		return json.optString("description");
	}

	public String getImageURL() {
		return json.optString("imageURL");
	}

	public String getAdPackage() {
		return json.optString("package");
	}

	public String getRevenueType() {
		return json.optString("revenueType");
	}

	public String getRevenueRate() {
		return json.optString("revenueRate");
	}
}
