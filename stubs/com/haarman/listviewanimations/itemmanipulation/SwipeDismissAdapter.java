/*
 * Stand-in (stubs/): the package com.haarman.listviewanimations that the app imports is not
 * served; this hands on to com.nhaarman.listviewanimations 2.6.0, whose SwipeDismissAdapter
 * swipes the whole row. The front and back view ids and the direction are kept for the caller;
 * the served adapter has no use for them.
 */
package com.haarman.listviewanimations.itemmanipulation;

import android.widget.BaseAdapter;

public class SwipeDismissAdapter extends com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter {

	int frontViewResId, backLTViewResId, backRTViewResId, moveDirection;

	public SwipeDismissAdapter(BaseAdapter baseAdapter, OnDismissCallback callback) {
		super(baseAdapter, callback);
	}

	public void setFrontViewResId(int resId) {
		frontViewResId = resId;
	}

	public void setBackLTViewResId(int resId) {
		backLTViewResId = resId;
	}

	public void setBackRTViewResId(int resId) {
		backRTViewResId = resId;
	}

	public void setMoveDirection(int direction) {
		moveDirection = direction;
	}
}
