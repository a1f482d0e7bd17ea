/*
 * Static helpers for date strings, the app's folder on external storage and the average-price text
 * cached per car in SharedPreferences. Dates from a DatePicker or a Date are first built unpadded,
 * as in "5/3/2021", and then padded by getLongFormat into "dd/MM/yyyy". getShortFormat and
 * getLongGommeFormat cut that down to "MM/yyyy", the month key read by getPreviousMonth,
 * getNextMonth and GetExtendedTitle. The day, month and year readers take fixed character
 * positions, so they only work on padded ten-character strings. Price text is built by
 * GetMediaNazionale and stored under the key "CAR_" followed by the car id, and ReadMediaNazionale
 * falls back to a placeholder when that key is absent.
 */
package com.apps.carmanager.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.DatePicker;

import com.apps.carmanager.R;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class SHRUtility {
	
	/**
	 * Gives the current epoch time in milliseconds as a decimal string, because a fresh Calendar
	 * holds the present moment.
	 */
	public static String GetCurrentMilliseconds(){
		
		Calendar calendar = Calendar.getInstance();
	    Date now = calendar.getTime();
	    return Long.toString(now.getTime()); 
	}
	
	/**
	 * Scheduler builds alarm ids from ordinal()+1, so the order of these constants fixes the
	 * digits 1 to 3 used for each type.
	 */
	public enum DeadLineType {
		ASSICURAZIONE, BOLLO,REVISIONE
	}
	
	/**
	 * Points to a CarManager folder inside the public Pictures directory, and does not create it.
	 */
	public final static File GetPathExternalData() {
                
		return new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"CarManager");
	}

	public final static boolean ExistsBaseFolder(File objDir) {

		return (objDir.exists() && objDir.isDirectory());
	}

	/**
	 * mkdir makes only the final CarManager level, so the Pictures directory must already exist
	 * for the folder to appear.
	 */
	public final static void CreateBaseFolder() {

		File objDir = GetPathExternalData();
		if (!ExistsBaseFolder(objDir))
			objDir.mkdir();
	}
	
	/**
	 * Formats today's date in the default time zone.
	 */
	public static final String getDateTime() {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd/MM/yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}
        
        public static final String getDateString(Date objDate) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd/MM/yyyy");
		
		return dateFormat.format(objDate);
	}
        
        /**
         * Returns null when parsing fails, after printing the stack trace, so callers must handle
         * null; convertToDateTime behaves the same way.
         */
        public static final Date getDateFromString(String strDate) {
            Date date = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                                    "dd/MM/yyyy");
            
            try {
                date = dateFormat.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return date;
	}
	
	public static final Date convertToDateTime(String string) {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"dd/MM/yyyy");
		
		Date date = null;
		try {
			date = dateFormat.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Reads fixed positions of "dd/MM/yyyy", so "05/03/2021" gives 5 here, 3 from getDateMonth and
	 * 2021 from getDateYear; any other length gives 0.
	 */
	public static int getDateDays(String strDate){
		if (strDate.length()==10)
			return Integer.parseInt(strDate.substring(0,2));
		return 0;
	}
	
	public static int getDateMonth(String strDate){
		if (strDate.length()==10)
			return Integer.parseInt(strDate.substring(3,5));
		return 0;
	}
	
	public static int getDateYear(String strDate){
		if (strDate.length()==10)
			return Integer.parseInt(strDate.substring(6,10));
		return 0;
	}
	
	/**
	 * DatePicker months start at 0, hence the +1; 5 March 2021 builds "5/3/2021", which becomes
	 * "05/03/2021".
	 */
	public static final String getDateTimeFromPicker(DatePicker objDatepicker) {
		String objResult = Integer.toString(objDatepicker.getDayOfMonth()) + "/" + Integer.toString(objDatepicker.getMonth()+1) + "/" + Integer.toString(objDatepicker.getYear());
		return getLongFormat(objResult);
	}
	
	/**
	 * Date.getYear counts years from 1900 and getMonth starts at 0, so both are shifted before
	 * padding.
	 */
	public static final String convertDateTimeToString(Date objData) {
		//Inizio + 1900
		String objResult = Integer.toString(objData.getDate()) + "/" + Integer.toString(objData.getMonth()+ 1) + "/" + Integer.toString(objData.getYear() + 1900);
		return getLongFormat(objResult);
	}
	
	/**
	 * Pads single-digit day and month: for "5/3/2021", charAt(1) is '/' so it becomes "05/3/2021",
	 * and then charAt(4) is '/' so it becomes "05/03/2021". Padded input comes back unchanged, and
	 * input shorter than five characters throws.
	 */
	public static final String getLongFormat(String strDate) {
		
		String strResult = strDate;
		if (strDate.charAt(1)=='/')
			strResult = "0" + strDate;
		
		if (strResult.charAt(4)=='/')
			strResult = strResult.substring(0, 3) + "0" + strResult.substring(3);
		
		return strResult;
	}
	
	/**
	 * Pads the same way and then drops the leading "dd/", so "5/3/2021" gives "03/2021".
	 */
	public static final String getLongGommeFormat(String strDate) {
		
		String strResult = strDate;
		if (strDate.charAt(1)=='/')
			strResult = "0" + strDate;
		
		if (strResult.charAt(4)=='/')
			strResult = strResult.substring(0, 3) + "0" + strResult.substring(3);
		strResult = strResult.substring(3);
		return strResult;
	}
	
	/**
	 * Turns "dd/MM/yyyy" into "MM/yyyy" and returns null for any other length.
	 */
	public static final String getShortFormat(String strDate) {
		
		if (strDate.length()==10)
			return strDate.substring(3);
		else
			return null;
	}
	
	/**
	 * Input must be a two-digit month, a slash and the year. January rolls back to December of the
	 * year before, e.g. "01/2021" gives "12/2020".
	 */
	public static final String getPreviousMonth(String strMonthYear){
		//Ottiene dal formato mm/yyyy
		Integer Month = Integer.parseInt(strMonthYear.substring(0, 2));
		// Everything after the slash is taken as the year.
		Integer Year = Integer.parseInt(strMonthYear.substring(3));
		
		if (Month > 1)
			Month--;
		else{
			Month = 12;
			Year--;
		}
		
		return (Month < 10) ? "0" + Month.toString() + "/" + Year.toString() : 
			Month.toString() + "/" + Year.toString();
	}
	
	/**
	 * Mirror of getPreviousMonth: December rolls over to January of the next year, so "12/2020"
	 * gives "01/2021".
	 */
	public static final String getNextMonth(String strMonthYear){
		//Ottiene dal formato mm/yyyy
		Integer Month = Integer.parseInt(strMonthYear.substring(0, 2));
		Integer Year = Integer.parseInt(strMonthYear.substring(3));
		
		if (Month < 12)
			Month++;
		else{
			Month = 1;
			Year++;
		}
		
		return (Month < 10) ? "0" + Month.toString() + "/" + Year.toString() : 
			Month.toString() + "/" + Year.toString();
	}
	
	/**
	 * Month names come from the default locale, so "03/2021" gives the third name followed by "
	 * 2021"; a month outside 1 to 12 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String GetExtendedTitle(String keyMonth)
	{
		int Month = Integer.parseInt(keyMonth.substring(0, 2));
		String Year = keyMonth.substring(3);
		DateFormatSymbols symbols = new DateFormatSymbols();
		
		return symbols.getMonths()[Month-1] + " " + Year;
	}
	
	/**
	 * Any negative price, as with the -1 passed by ReadMediaNazionale, prints the "--,---"
	 * placeholder. %.3f uses the default locale, so the decimal separator may be a comma.
	 */
	public static String GetMediaNazionale(Context m_context,String m_day,Float price) {
		return price > -1 ? m_context.getString(R.string.mediaDel) + " " + m_day + ": " + String.format("%.3f",price) + " €/l":
			m_context.getString(R.string.mediaDel) + " " + m_day + ": " + "--,---" + " €/l";
	}

	/**
	 * Uses the same "CAR_" key that ReadMediaNazionale and both WriteMediaNazionale overloads use.
	 */
	public static Boolean ContainsMediaNazionale(SharedPreferences preferences,String carId)
	{
		return preferences.contains("CAR_" + carId);
	}
	
	public static String ReadMediaNazionale(Context m_context,SharedPreferences preferences,String carId)
	{
		// The default is the placeholder line built from "--/--/----" and a price of -1.
		return preferences.getString("CAR_" + carId, GetMediaNazionale(m_context,"--/--/----",-1F));
	}
	
	public static void WriteMediaNazionale(Context m_context,SharedPreferences preferences,String carId,String day,float price) {

		String data = GetMediaNazionale(m_context,day,price);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("CAR_" + carId, data);
    	// commit writes synchronously, so the caller waits until the preference file is saved.
    	editor.commit();
	}
	
	/**
	 * Stores the value as given, without going through GetMediaNazionale.
	 */
	public static void WriteMediaNazionale(SharedPreferences preferences,String carId,String value) {

		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("CAR_" + carId, value);
    	editor.commit();
	}
	
	public static String ExtractDateMediaNazionale(String data)
	{
		// Expects "date~price"; without a '~' indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		return data.substring(0,data.indexOf("~"));
	}
	
	public static String ExtractPriceMediaNazionale(String data)
	{
		// Without a '~' this returns the whole string, because -1 + 1 is 0.
		return data.substring(data.indexOf("~") +1);
	}
	
	/**
	 * A comma is accepted as the decimal separator by swapping it for a dot, so "1,789" counts as
	 * a number; only NumberFormatException is caught.
	 */
	public static boolean isNum(String strNum) {
	    boolean ret = true;
	    try {

	        Double.parseDouble(strNum.replace(",","."));

	    }catch (NumberFormatException e) {
	        ret = false;
	    }
	    return ret;

	}
}
