package com.apps.carmanager;

/**
 * Swipes on the month row: to the right onSwipeTopRight, to the left onSwipeTopLeft.
 */
public class MonthSwipeTouchListener extends SwipeTouchListener {

	/**
	 * The month row's right swipe goes to onSwipeTopRight; by default that returns false, so
	 * onTouch reports the swipe as not handled.
	 */
	boolean onSwipeRight() {
		return onSwipeTopRight();
	}

	boolean onSwipeLeft() {
		return onSwipeTopLeft();
	}

	public boolean onSwipeTopRight() {
		return false;
	}

	public boolean onSwipeTopLeft() {
		return false;
	}
}
