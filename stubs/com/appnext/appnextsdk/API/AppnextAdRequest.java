/*
 * Stand-in (stubs/) for the Appnext ad service, which is not rebuilt here: how many ads
 * AppnextAPI.loadAds asks for.
 */
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {

	int count = 1;

	public AppnextAdRequest setCount(int count) {
		this.count = count;
		return this;
	}
}
