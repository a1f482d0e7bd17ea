/*
 * Row model read by CarAdapter: image is a file path, and icon is a drawable resource shown when
 * that path is null or its file is missing.
 */
package com.apps.carmanager.data;

public class CarItem {
	public int icon;
	public String image;
	public String title;
	public String type;
	public String odometro;
	
	public CarItem() {}
	
	public CarItem(int Icon, String Image, String Title, String Type, String Odometro){
		super();
		icon = Icon;
		image = Image;
		title = Title;
		type = Type;
		odometro = Odometro;
	}
}
