/*
 * Bundles an id, a SHRUtility.DeadLineType value, a date string and a float amount into one object
 * with public, mutable fields.
 */
package com.apps.carmanager.data;

import com.apps.carmanager.utility.SHRUtility;

public class ScadenzaInfo
{
	public int id;
	public String date;
	public SHRUtility.DeadLineType type;
	public float importo;
	
	public ScadenzaInfo(int id, SHRUtility.DeadLineType type, String date, float importo)
	{
		this.date = date;
		this.id = id;
		this.type = type;
		this.importo = importo;
	}
}
