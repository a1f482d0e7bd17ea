/*
 * Holds one deadline: the car's id, its SHRUtility.DeadLineType and its date as a string.
 */
package com.apps.carmanager.data;

import com.apps.carmanager.utility.SHRUtility;

public class DeadlineData {
	public String carId;
	public SHRUtility.DeadLineType type;
	public String date;
	
	public DeadlineData(String Car, SHRUtility.DeadLineType type, String date) {
		this.carId = Car;
		this.type = type;
		this.date = date;
	}
}
