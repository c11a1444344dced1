/*
 * Stand-in (stubs/): the package com.haarman.listviewanimations that the app imports is not
 * served; this hands on to com.nhaarman.listviewanimations 2.6.0.
 */
package com.haarman.listviewanimations.swinginadapters;

import android.widget.BaseAdapter;

public abstract class AnimationAdapter extends com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter {

	public AnimationAdapter(BaseAdapter baseAdapter) {
		super(baseAdapter);
	}
}
