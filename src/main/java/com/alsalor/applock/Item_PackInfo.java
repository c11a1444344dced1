/*
 * Holds one app's label, package name, icon, group label and flags; the selection flag is the only
 * field that changes after construction.
 */
package com.alsalor.applock;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list. isAdv rows (system apps) are listed first, under list_headers[0].
 */
public class Item_PackInfo {

	private String appName;
	private String packName;
	private Drawable appIcon;
	/**
	 * Group label text, such as "System app" or "Installed app" as ApplockerActivity sets it.
	 */
	private String isSyspack;
	/**
	 * True when the app is ticked for locking; a tap toggles it and
	 * ApplockerActivity.SaveSharedPref saves it.
	 */
	private boolean sel;
	private boolean adv;

	public Item_PackInfo(String appName, String packName, Drawable appIcon, String isSyspack, boolean sel, boolean adv) {
		this.appName = appName;
		this.packName = packName;
		this.appIcon = appIcon;
		this.isSyspack = isSyspack;
		this.sel = sel;
		this.adv = adv;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackName() {
		return packName;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public String getIsSyspack() {
		return isSyspack;
	}

	public boolean isSel() {
		return sel;
	}

	public void setSel(boolean sel) {
		this.sel = sel;
	}

	public boolean isAdv() {
		return adv;
	}
}
