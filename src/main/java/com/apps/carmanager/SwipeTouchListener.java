package com.apps.carmanager;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a horizontal swipe on a view: the finger goes down, moves more than MIN_DISTANCE pixels
 * sideways and comes up. A swipe to the right calls onSwipeRight, one to the left onSwipeLeft.
 */
abstract class SwipeTouchListener implements View.OnTouchListener {

	private static final int MIN_DISTANCE = 100;

	private float downX;

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Returning true on ACTION_DOWN is what makes the view keep sending this gesture's
				// later events, ACTION_UP among them.
				downX = event.getX();
				return true;
			case MotionEvent.ACTION_UP:
				float distance = event.getX() - downX;
				// A move of exactly MIN_DISTANCE or less either way is not a swipe, and onTouch
				// returns false.
				if (distance > MIN_DISTANCE)
					return onSwipeRight();
				if (distance < -MIN_DISTANCE)
					return onSwipeLeft();
		}
		return false;
	}

	abstract boolean onSwipeRight();

	abstract boolean onSwipeLeft();
}
