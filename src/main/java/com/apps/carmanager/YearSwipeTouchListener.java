package com.apps.carmanager;

/**
 * Swipes on the year row: to the right onSwipeBottomRight, to the left onSwipeBottomLeft.
 */
public class YearSwipeTouchListener extends SwipeTouchListener {

	/**
	 * The year row's right swipe goes to onSwipeBottomRight; by default that returns false, so it
	 * counts as not handled.
	 */
	boolean onSwipeRight() {
		return onSwipeBottomRight();
	}

	boolean onSwipeLeft() {
		return onSwipeBottomLeft();
	}

	public boolean onSwipeBottomRight() {
		return false;
	}

	public boolean onSwipeBottomLeft() {
		return false;
	}
}
