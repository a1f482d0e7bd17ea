/*
 * Static helpers that compute fuel statistics from FuelData records: km/miles conversion, a
 * month's distance with estimates at the month boundaries, and yearly totals and averages. The
 * yearly methods take a map whose keys are "MM/" plus the year, each mapped to that month's
 * records. They walk months 1 to 12 or 12 to 1, skip missing or empty months and null entries, and
 * several also skip records flagged invalid. Dates are "dd/MM/yyyy" strings read by position, with
 * GetDiffDays and GetMonthDays doing the shared date arithmetic. The aggregate methods catch
 * failures and return zero or whatever had been accumulated.
 */
package com.apps.carmanager.utility;

import com.apps.carmanager.data.FuelData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class Calculation {

	/**
	 * Rounds to the nearest whole mile, e.g. 100 km gives 62.137, which rounds to 62; the Float
	 * overload uses the same factor.
	 */
	public static Integer GetMiles(Integer value)
	{
		//1 Km = 0.621371192 miles
		return (int) Math.round(value * 0.621371192);
	}
	public static Integer GetMiles(Float value)
	{
		return (int) Math.round(value * 0.621371192);
	}
	/**
	 * Dividing by the same factor reverses GetMiles, e.g. 62 miles gives 99.78, which rounds to
	 * 100 km.
	 */
	public static Integer GetKm(Integer value)
	{
		return (int) Math.round(value / 0.621371192);
	}
	public static Integer GetKm(Float value)
	{
		return (int) Math.round(value / 0.621371192);
	}
	
	/**
	 * Month distance is the last valid odometer reading minus the first, plus estimated km before
	 * the first pit and after the last pit. Each estimate is a daily rate measured against a pit
	 * from the neighbouring month.
	 */
	public final static Float GetDistance(ArrayList<FuelData> pits, String dateMonthToGet, FuelData PitLastMonthBefore, FuelData PitFirstMonthAfter)
	{
		Float tmpkm = 0.0f;
		
		Float daymeanboundary = 0.0f;
		
		// Invalid pits are removed from a shallow copy, so the caller's list keeps its entries.
		ArrayList<FuelData> tmppits = (ArrayList<FuelData>)pits.clone();
			
		for(int i=tmppits.size()-1;i>=0;i--)
			if(tmppits.get(i).invalid)
				tmppits.remove(i);
		
		try
		{
			// Needs at least one valid pit; an empty list throws here, and the result stays 0.
			tmpkm = (float) (tmppits.get (tmppits.size()-1).Km.intValue() - tmppits.get (0).Km.intValue());
			
			if(PitLastMonthBefore!=null)
			{
				// Rate from the previous month's pit to this month's first pit. E.g. a 320 km gap
				// over a GetDiffDays of 16 gives 20 km/day, and a first pit on day 10 adds 200 km.
				daymeanboundary = (float)( tmppits.get(0).Km.intValue() - PitLastMonthBefore.Km.intValue() ) / (float) GetDiffDays(tmppits.get(0).Date, PitLastMonthBefore.Date);
				tmpkm = tmpkm + Integer.parseInt(tmppits.get(0).Date.substring(0, 2)) * daymeanboundary;
			}
			if(PitFirstMonthAfter!=null)
			{
				// Rate from the last pit to the next month's first pit, applied to the days left
				// in the month. E.g. in a 30-day month with the last pit on day 25, 5 days times
				// the rate are added.
				daymeanboundary = (float)( PitFirstMonthAfter.Km.intValue() - tmppits.get( tmppits.size()-1 ).Km.intValue() ) / (float) GetDiffDays(PitFirstMonthAfter.Date, tmppits.get(tmppits.size()-1).Date);
				tmpkm = tmpkm + (GetMonthDays(dateMonthToGet) - Integer.parseInt(tmppits.get(tmppits.size()-1).Date.substring(0, 2))) * daymeanboundary;
			}
		}
		catch (Exception e) {}

		return tmpkm;
	}
	/**
	 * Sums Importo of every non-null pit, invalid ones included; a failure part way returns the
	 * partial sum.
	 */
	public final static Float GetMonthPrice(ArrayList<FuelData> pits)
	{
		Float total = 0.0f;
		
		try
		{
			for(int j=pits.size()-1;j>=0;j--)
				if (pits.get(j)!=null) 
					total = total + pits.get(j).Importo;
		}
		catch (Exception e) {}
		
		return total;
	}
	
	/**
	 * Yearly Importo total, invalid pits included; any exception resets the total to 0.
	 */
	public final static Float GetYearTotalPrice(Map<String, ArrayList<FuelData>> colPits, String keyYear)
	{
		Float total = 0.0f;
		
		try
		{
			for(int i=1;i<=12;i++)
			{
				String keyCurrentMonth="";		
				// Keys are zero-padded, so month 3 looks up "03/" plus keyYear and month 11 looks
				// up "11/" plus keyYear.
				if(i<10) keyCurrentMonth = "0"+String.valueOf(i) + "/"+keyYear;
				else keyCurrentMonth = String.valueOf(i) + "/"+keyYear;
				
				if(!colPits.containsKey(keyCurrentMonth)) continue;
				if(colPits.get(keyCurrentMonth).size()==0) continue;
				
				ArrayList<FuelData> pitsCurrentMonth = colPits.get(keyCurrentMonth);
						
				for(int j=0;j<pitsCurrentMonth.size();j++)
					if (pitsCurrentMonth.get(j)!=null) 
						total = total + pitsCurrentMonth.get(j).Importo;
			}
		}
		catch (Exception e) {total = 0.0f;}
		
		return total;
	}
	/**
	 * Distance is the last counted reading minus the first counted one, taken in month order and
	 * then list order. Invalid pits are ignored only when removeInvalid is set.
	 */
	public final static Integer GetYearTotalDistance(Map<String, ArrayList<FuelData>> colPits, String keyYear, boolean removeInvalid)
	{
		Integer totalkmFirst=0;
		Integer totalkmLast=0;
		
		try
		{
			for(int i=1;i<=12;i++)
			{
				String keyCurrentMonth="";		
				if(i<10) keyCurrentMonth = "0"+String.valueOf(i) + "/"+keyYear;
				else keyCurrentMonth = String.valueOf(i) + "/"+keyYear;
				
				if(!colPits.containsKey(keyCurrentMonth)) continue;
				if(colPits.get(keyCurrentMonth).size()==0) continue;
				
				ArrayList<FuelData> pitsCurrentMonth = colPits.get(keyCurrentMonth);
									
				for(int j=0;j<pitsCurrentMonth.size();j++)
					if (pitsCurrentMonth.get(j)!=null)
						if(!removeInvalid || (removeInvalid && !pitsCurrentMonth.get(j).invalid))
						{
							// A first reading of 0 counts as unset, so the next reading takes its
							// place.
							if(totalkmFirst==0) totalkmFirst = pitsCurrentMonth.get(j).Km;
							totalkmLast = pitsCurrentMonth.get(j).Km;
						}
			}			
		}
		catch (Exception e) {return 0;}
		
		return totalkmLast - totalkmFirst;
	}
	/**
	 * Sum of valid quantities minus the quantity of the last valid pit. E.g. 40, 35 and 30 give
	 * 105 - 30 = 75.
	 */
	public final static Float GetYearTotalQuantity(Map<String, ArrayList<FuelData>> colPits, String keyYear, Boolean removeInvalid)
	{
		Float totalqty = 0.0f;
		Float truestartingqty = 0.0f;
		
		try
		{
			for(int i=1;i<=12;i++)
			{
				String keyCurrentMonth="";		
				if(i<10) keyCurrentMonth = "0"+String.valueOf(i) + "/"+keyYear;
				else keyCurrentMonth = String.valueOf(i) + "/"+keyYear;
				
				if(!colPits.containsKey(keyCurrentMonth)) continue;
				if(colPits.get(keyCurrentMonth).size()==0) continue;
				
				ArrayList<FuelData> pitsCurrentMonth = colPits.get(keyCurrentMonth);
				
				for(int j=0;j<pitsCurrentMonth.size();j++)
				{
					if (pitsCurrentMonth.get(j)!=null)
						if(!pitsCurrentMonth.get(j).invalid)
						{
							totalqty = totalqty + pitsCurrentMonth.get(j).Quantity;	
							// Overwritten on every valid pit, so it ends holding the last one's
							// quantity.
							truestartingqty = pitsCurrentMonth.get(j).Quantity;
						}
				}			
			}
		}
		catch (Exception e) {return 0.0f;}
		
		return totalqty - truestartingqty;
	}
	
	/**
	 * Average days between consecutive valid pits, walking December to January and each list back
	 * to front. Each pair adds the inclusive GetDiffDays from the later date to the earlier one.
	 */
	public final static Integer GetPitFrequency(Map<String, ArrayList<FuelData>> colPits, String keyYear)
	{
		
		Integer difference=0;
		
		String lastDate=null;
		
		Integer tmp=0;
		
		try
		{
			for(int i=12;i>0;i--)
			{
				String keyCurrentMonth="";		
				if(i<10) keyCurrentMonth = "0"+String.valueOf(i) + "/"+keyYear;
				else keyCurrentMonth = String.valueOf(i) + "/"+keyYear;
				
				if(!colPits.containsKey(keyCurrentMonth)) continue;
				if(colPits.get(keyCurrentMonth).size()==0) continue;
				
				ArrayList<FuelData> pitsCurrentMonth = colPits.get(keyCurrentMonth);

				for(int j=pitsCurrentMonth.size()-1;j>=0;j--)
				{
					if(lastDate!=null && pitsCurrentMonth.get(j)!=null && !pitsCurrentMonth.get(j).invalid){
					tmp++;
					difference += GetDiffDays(lastDate, pitsCurrentMonth.get(j).Date);
					}
					
					// Only valid pits move lastDate, so an invalid pit is bridged by the gap
					// between its valid neighbours.
					if(pitsCurrentMonth.get(j)!=null && !pitsCurrentMonth.get(j).invalid) lastDate = pitsCurrentMonth.get(j).Date;
				}
			}

			// Integer division truncates, e.g. gaps of 11 and 16 give 27 / 2 = 13.
			if(tmp!=0) tmp = difference/tmp;		
		}
		catch (Exception e) {tmp = 0;}
		
		return tmp;
	}
	/**
	 * Mean Price over the year's valid pits; 0 when there are none or on failure.
	 */
	public final static Float GetStatisticFuelPrice(Map<String, ArrayList<FuelData>> colPits, String keyYear)
	{	
		Float qtyfuelprice=0f;
		Integer count=0;
		
		try
		{
			for(int i=12;i>0;i--)
			{
				String keyCurrentMonth="";		
				if(i<10) keyCurrentMonth = "0"+String.valueOf(i) + "/"+keyYear;
				else keyCurrentMonth = String.valueOf(i) + "/"+keyYear;
				
				if(!colPits.containsKey(keyCurrentMonth)) continue;
				if(colPits.get(keyCurrentMonth).size()==0) continue;
				
				ArrayList<FuelData> pitsCurrentMonth = colPits.get(keyCurrentMonth);

				for(int j=pitsCurrentMonth.size()-1;j>=0;j--)
				{
					if(pitsCurrentMonth.get(j)!=null && !pitsCurrentMonth.get(j).invalid){
						count++;
						qtyfuelprice = qtyfuelprice + pitsCurrentMonth.get(j).Price;
					}
				}
			}

			if(count!=0) return qtyfuelprice / count;
		}
		catch (Exception e) {}

		return 0f;
	}
	/**
	 * Mean Importo per valid pit over the year; 0 when there are none or on failure.
	 */
	public final static Float GetStatisticPitPrice(Map<String, ArrayList<FuelData>> colPits, String keyYear)
	{	
		Float qtypitprice=0f;
		Integer count=0;
		
		try
		{
			for(int i=12;i>0;i--)
			{
				String keyCurrentMonth="";		
				if(i<10) keyCurrentMonth = "0"+String.valueOf(i) + "/"+keyYear;
				else keyCurrentMonth = String.valueOf(i) + "/"+keyYear;
				
				if(!colPits.containsKey(keyCurrentMonth)) continue;
				if(colPits.get(keyCurrentMonth).size()==0) continue;
				
				ArrayList<FuelData> pitsCurrentMonth = colPits.get(keyCurrentMonth);

				for(int j=pitsCurrentMonth.size()-1;j>=0;j--)
				{
					if(pitsCurrentMonth.get(j)!=null && !pitsCurrentMonth.get(j).invalid){
						count++;
						qtypitprice = qtypitprice + pitsCurrentMonth.get(j).Importo;
					}
				}
			}

			if(count!=0) return qtypitprice / count;
		}
		catch (Exception e) {}
		
		return 0f;
	}
	
	/**
	 * The month comes from the "MM" prefix and the year from the "yyyy" suffix, so February's
	 * length follows its own year.
	 */
	private static Integer GetMonthDays(String dateMonth)
	{
		// Calendar months are zero-based, so "03" becomes 2.
		int month = Integer.parseInt(dateMonth.substring(0, 2)) - 1;
		
		Calendar cal = Calendar.getInstance();
		// Everything after "MM/" is taken as the year.
		int year = Integer.parseInt(dateMonth.substring(3));
		// Day 1 stops the current day from rolling the date into the next month (e.g. today being
		// the 31st) before the maximum is read.
		cal.set(year, month, 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	/**
	 * Returns the day count from dateEnd to dateStart, counting both ends. Day 10 and day 1 of the
	 * same month give 10, and the reverse order gives -8. Any string that is not exactly 10
	 * characters gives 0.
	 */
	public final static Integer GetDiffDays(String dateStart, String dateEnd)
	{
		Integer diff=0;
		if(dateStart.length()==10 && dateEnd.length()==10)
		{
	        Calendar calendarStart = Calendar.getInstance();
	        calendarStart.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateStart.substring(0, 2)));
	        calendarStart.set(Calendar.MONTH, Integer.parseInt(dateStart.substring(3, 5))-1);
	        calendarStart.set(Calendar.YEAR, Integer.parseInt(dateStart.substring(6)));
	        
	        Calendar calendarEnd = Calendar.getInstance();
	        calendarEnd.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateEnd.substring(0, 2)));
	        calendarEnd.set(Calendar.MONTH, Integer.parseInt(dateEnd.substring(3, 5))-1);
	        calendarEnd.set(Calendar.YEAR, Integer.parseInt(dateEnd.substring(6)));
	        
	        // Start minus end: positive when the start date is later. Both calendars keep the
	        // current time of day, so only the dates differ; rounding absorbs a daylight-saving hour
	        // and the milliseconds between the two getInstance calls.
	        double diffDays = (calendarStart.getTimeInMillis() - calendarEnd.getTimeInMillis() ) / (double) 86400000;
		    // The +1 makes the count include both end dates.
		    diff = (int) Math.round(diffDays)+1;
		}
		return diff;
	}
}
