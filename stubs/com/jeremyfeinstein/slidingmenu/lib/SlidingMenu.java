/*
 * Stand-in (stubs/) for the SlidingMenu library, which is not served: the side menu that
 * ApplockerActivity.menu is, built on support-v4's DrawerLayout. attachToActivity puts the
 * activity's content under it; setMenu inflates the menu that slides in from the left.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends DrawerLayout {

	private View menu;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	public void attachToActivity(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View above = content.getChildAt(0);
		content.removeView(above);
		addView(above, new DrawerLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		content.addView(this);
	}

	public void setMenu(int layoutResId) {
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		addView(menu, new DrawerLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels * 3 / 4, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	/** DrawerLayout always animates, so animate is not read. */
	public void toggle(boolean animate) {
		if (isDrawerOpen(menu)) {
			closeDrawer(menu);
		} else {
			openDrawer(menu);
		}
	}
}
