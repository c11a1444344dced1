/*
 * Stand-in (stubs/): the package com.haarman.listviewanimations that the app imports is not
 * served; this hands on to com.nhaarman.listviewanimations 2.6.0.
 */
package com.haarman.listviewanimations.itemmanipulation;

public interface OnDismissCallback extends com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback {
}
