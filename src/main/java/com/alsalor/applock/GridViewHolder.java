/*
 * Holds the two image views and layout of one grid cell for reuse.
 */
package com.alsalor.applock;

import android.widget.ImageView;
import android.widget.RelativeLayout;

class GridViewHolder {
	ImageView imgVw;
	ImageView selVw;
	RelativeLayout rel;
}
