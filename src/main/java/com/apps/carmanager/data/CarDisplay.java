package com.apps.carmanager.data;

import android.graphics.drawable.Drawable;

/**
 * Immutable pair of a label and a drawable used for a car entry.
 */
public class CarDisplay {
	// label of the car
	private String key;
	// image associated with the car
	private Drawable image;

	// constructor of the car entry
	public CarDisplay(String label, Drawable image) {
		this.key = label;
		this.image = image;
	}

	// getter for the label
	public String getKey() {
		return key;
	}

	// getter for the image
	public Drawable getImage() {
		return image;
	}
}
