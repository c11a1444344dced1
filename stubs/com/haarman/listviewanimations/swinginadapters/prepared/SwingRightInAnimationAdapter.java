/*
 * Stand-in (stubs/): the package com.haarman.listviewanimations that the app imports is not
 * served; the animators come from com.nhaarman.listviewanimations 2.6.0's adapter of that name.
 */
package com.haarman.listviewanimations.swinginadapters.prepared;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.haarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nineoldandroids.animation.Animator;

public class SwingRightInAnimationAdapter extends AnimationAdapter {

	private final com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter swing;

	public SwingRightInAnimationAdapter(BaseAdapter baseAdapter) {
		super(baseAdapter);
		swing = new com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter(baseAdapter);
	}

	@Override
	public Animator[] getAnimators(ViewGroup parent, View view) {
		return swing.getAnimators(parent, view);
	}
}
