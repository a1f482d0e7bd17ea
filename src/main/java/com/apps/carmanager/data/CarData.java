/*
 * Serializable car record whose fuel entries are grouped in Fuels by their date string, with each
 * date holding a list of entries.
 */
package com.apps.carmanager.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CarData implements Serializable{
	public String ID;
	public String targa;
	public String image;
	public String icon;
	
	public Integer InitialKm;
	public Integer FuelCapacity;
	public String TypeFuel;
	public Integer Year;
	
	public int cavalli;
	public int cilindrata;
	
	public Map<String, ArrayList<FuelData>> Fuels = new HashMap<String, ArrayList<FuelData>> ();
	
	public void AddFuelPit (String Date, Float Quantity, Float Price, Float Importo, Integer Km, String position, Boolean invalid) {
		// The list is created on a date's first entry, so several entries with the same date
		// accumulate rather than replace each other.
		if (!Fuels.containsKey(Date)) Fuels.put(Date, new ArrayList<FuelData>());
		
		Fuels.get(Date).add (new FuelData(Date, Quantity, Price, Importo, Km, position, invalid));
	}
	
	public Float GetLastOdometro () {
		return null;
		
	}
}
