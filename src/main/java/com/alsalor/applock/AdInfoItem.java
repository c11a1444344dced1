/*
 * Holds one ad's display fields and the SDK ad object it came from, as ListAppTask builds them.
 * revenueRate is the SDK rate times 100, truncated to an int. showDesc opens a dialog with the
 * name and description and a single OK button.
 */
package com.alsalor.applock;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;

import com.appnext.appnextsdk.API.AppnextAd;

public class AdInfoItem {
	AppnextAd ad;
	public String appName;
	public String packageName;
	public String description;
	public String iconUrl;
	public int revenueRate;
	public String revType;
	public static final String REVTYPE_CPI = "cpi";
	public Bitmap iconBitMap;

	public AdInfoItem(Context cont, String appname, String packagename,
			String desc, String iconurl, int revRate, String revtype, AppnextAd Ad) {
		this.revType = revtype;
		this.appName = appname;
		this.packageName = packagename;
		this.description = desc;
		this.iconUrl = iconurl;
		this.revenueRate = revRate;
		// Starts with no bitmap, and nothing in this class sets one.
		this.iconBitMap = null;
		this.ad = Ad;
	}

	public void showDesc(Context cont) {
		new AlertDialog.Builder(cont).setTitle(this.appName)
				.setMessage(this.description)
				.setPositiveButton(R.string.cd_ok, null).show();
	}
}
