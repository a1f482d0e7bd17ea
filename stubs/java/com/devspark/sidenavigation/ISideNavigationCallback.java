/*
 * Stand-in for the side-menu library com.devspark.sidenavigation, which no package registry
 * serves: the callback that SideNavigationView (also a stand-in) calls with a tapped item's id.
 */
package com.devspark.sidenavigation;

public interface ISideNavigationCallback {

	void onSideNavigationItemClick(int itemId);
}
