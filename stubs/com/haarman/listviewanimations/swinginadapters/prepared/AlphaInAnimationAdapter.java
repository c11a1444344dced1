/*
 * Stand-in (stubs/): the package com.haarman.listviewanimations that the app imports is not
 * served; this hands on to com.nhaarman.listviewanimations 2.6.0.
 */
package com.haarman.listviewanimations.swinginadapters.prepared;

import android.widget.BaseAdapter;

public class AlphaInAnimationAdapter extends com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter {

	public AlphaInAnimationAdapter(BaseAdapter baseAdapter) {
		super(baseAdapter);
	}
}
