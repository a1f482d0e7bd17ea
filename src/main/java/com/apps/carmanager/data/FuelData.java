/*
 * One serializable fuel entry, of the kind CarData keeps in its per-date lists.
 */
package com.apps.carmanager.data;

import java.io.Serializable;

public class FuelData implements Serializable{

	public Integer pitID;
	public String Date;
	public Float Quantity;
	public Float Price;
	public Float Importo;
	public String position;
	public Integer Km;
	public Boolean invalid;

	public FuelData(String date, Float quantity, Float price, Float importo, Integer km, String position, Boolean invalid) {
		// Fills pitID with 0; CarData.AddFuelPit creates its entries through this constructor.
		this(0, date, quantity, price, importo, km, position, invalid);
	}
	public FuelData(Integer id, String date, Float quantity, Float price, Float importo, Integer km, String position, Boolean invalid) {
		pitID=id;
		Date = date;
		Quantity = quantity;
		Price = price;
		Importo = importo;
		Km = km;
		this.position = position;
		this.invalid = invalid;
	}
}
