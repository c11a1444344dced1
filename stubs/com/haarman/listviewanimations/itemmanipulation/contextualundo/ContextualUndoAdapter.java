/*
 * Stand-in (stubs/): the package com.haarman.listviewanimations that the app imports is not
 * served; the app uses only this callback type, which hands on to
 * com.nhaarman.listviewanimations 2.6.0's.
 */
package com.haarman.listviewanimations.itemmanipulation.contextualundo;

public final class ContextualUndoAdapter {

	public interface DeleteItemCallback extends com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter.DeleteItemCallback {
	}

	private ContextualUndoAdapter() {
	}
}
