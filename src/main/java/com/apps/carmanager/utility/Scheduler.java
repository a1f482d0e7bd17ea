/*
 * Schedules one-shot AlarmManager broadcasts to AlarmReceiver some days before each car deadline.
 * SetAllDeadlineInfo first cancels the alarms of every car and then, if the "perform_updates"
 * preference is on, loads all deadlines on a background task. Its onPostExecute pads each date and
 * hands it to InsertScheduler. Each alarm's request code is the car number followed by the
 * deadline type's ordinal+1, the same code AlarmCancelAll rebuilds to cancel it. carToExclude is
 * shared state: it is set by the overload, skipped in one pass and then reset.
 */
package com.apps.carmanager.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.apps.carmanager.R;
import com.apps.carmanager.data.CarData;
import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.data.DeadlineData;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Scheduler {
	
	DatabaseConnector objdb;
	Context context;
	List<DeadlineData> deadlines;
	ProgressDialog progDialogScadenza;
	/**
	 * The empty string means no car is excluded.
	 */
	String carToExclude="";
	SharedPreferences sharedPrefs;
	Integer daysToNotify;
	
	public Scheduler(Context ctx){
		objdb = new DatabaseConnector(ctx);
		context = ctx;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	/**
	 * Cancelling first means deadlines that were removed or changed do not keep old alarms; any
	 * exception, including one from the database, is swallowed here.
	 */
	public void SetAllDeadlineInfo(){
		try{
			
			AlarmCancelAll();
			if (sharedPrefs.getBoolean("perform_updates", true)){
				new GetDeadlineTask().execute(new Object[1]);
			}
		}catch(Exception e){
			
		}
		
	}
	
	/**
	 * The excluded car's alarms are still cancelled by AlarmCancelAll but are not set again.
	 */
	public void SetAllDeadlineInfo(String carId){
		carToExclude = carId;
		SetAllDeadlineInfo();
	}
		
	private void InsertScheduler(DeadlineData currentDeadLine)
	{
		try{
			if (!currentDeadLine.date.toString().isEmpty()){
				
				// The interval is stored as a string with a default of "15"; a non-numeric value
				// throws and the catch below skips this deadline.
				daysToNotify = Integer.parseInt(sharedPrefs.getString("notify_interval", "15"));
				Calendar cld = Calendar.getInstance();
				cld.setTimeZone(TimeZone.getDefault());
				
				long currentMilliseconds = cld.getTimeInMillis();
				
				// Calendar.set with a year, month and day keeps the current time of day, and its
				// month starts at 0. For a deadline of "20/06/2021", an interval of 15 and a
				// current time of 10:00, the alarm falls on 5 June 2021 at 11:00.
				cld.set(SHRUtility.getDateYear(currentDeadLine.date), SHRUtility.getDateMonth(currentDeadLine.date)-1, SHRUtility.getDateDays(currentDeadLine.date));
				cld.add(Calendar.DAY_OF_YEAR, -daysToNotify);
				cld.add(Calendar.HOUR_OF_DAY, 1);
				
				// Alarms whose moment has already passed are not set at all.
				boolean isToSet = (cld.getTimeInMillis()>currentMilliseconds);
				if (isToSet){//La data della notifica è successiva ad ora
					CarData objCar = objdb.GetCarInfo(currentDeadLine.carId); 
					//Icona che sarà la stessa della macchina
					
					String type = "";
					if(currentDeadLine.type == SHRUtility.DeadLineType.ASSICURAZIONE){
						type = context.getString(R.string.assicurazione);
					}
					if(currentDeadLine.type == SHRUtility.DeadLineType.BOLLO){
						type = context.getString(R.string.bollo);
					}
					if(currentDeadLine.type == SHRUtility.DeadLineType.REVISIONE){
						type = context.getString(R.string.revisione);
					}
					// For car number 7 and BOLLO (ordinal 1) the id string is "7" + "2", which
					// scheduleLocalNotification parses to 72.
					scheduleLocalNotification(String.valueOf(objdb.GetCarNum(currentDeadLine.carId)) + Integer.toString(currentDeadLine.type.ordinal() + 1), objCar.icon,
							currentDeadLine.carId.toString(),
							type + " " + 
							currentDeadLine.date.toString(),
							cld.getTimeInMillis());
				}
			}
		}catch(Exception e){
			
		}	
	}
	
	private void scheduleLocalNotification(String id,String image,String auto,String text,long milliSeconds)  {
		
		AlarmStart(Integer.parseInt(id),image,auto,text,milliSeconds);
	
	}
	
	/**
	 * Reusing a request code with FLAG_UPDATE_CURRENT replaces the extras of the earlier intent.
	 * The image name is looked up as a lowercase drawable resource and gives 0 when none matches.
	 * RTC alarms do not wake the device.
	 */
	public void AlarmStart(Integer id,String image,String auto,String text,long milliSeconds) {
		
		Intent intent = new Intent(context, AlarmReceiver.class);
	    intent.putExtra("id", id);
	    intent.putExtra("auto", auto);
	    intent.putExtra("text", text);
	    intent.putExtra("image", context.getResources().getIdentifier(image.toLowerCase(),"drawable", context.getPackageName()));
	   
	     
	    PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	      
	    // Get the AlarmManager service
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    am.set(AlarmManager.RTC,milliSeconds, sender);
	    Log.d("MyActivity", "Set alarmManager.setRepeating to: " );
	    
	}
	
	/**
     * CANCELLA TUTTI I SERVIZI ESISTENTI CON QUEL TIPO ID
     */
    public void CancelScheduler(Integer id){
    	
    	// Extras are not part of PendingIntent matching, so the same receiver and request code
    	// match the alarm set by AlarmStart; FLAG_CANCEL_CURRENT also drops the existing
    	// PendingIntent.
    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent updateServiceIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, id, updateServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
     
        
        // Cancel potential existing alarms
        try {
            alarmManager.cancel(pendingUpdateIntent);
        }
        catch (Exception e) {
            Log.e("", "AlarmManager update was not canceled. " + e.toString());
        }
        
       
    }
	
    /**
     * Rebuilds, for each car, the codes with suffix 1 to 3, covering every DeadLineType ordinal+1
     * used in AlarmStart.
     */
    public void AlarmCancelAll() throws Exception{
	  
    	String[] cars = objdb.GetAllCar();
     
    	for (int j = 0; j < cars.length; j++) {
    		for (int i = 1; i <= 3; i++){
    		    	CancelScheduler(Integer.parseInt(String.valueOf(objdb.GetCarNum(cars[j])) + Integer.toString(i)));
			}
    	}
    	     
    }
	
	private class GetDeadlineTask extends AsyncTask<Object,Object,List<DeadlineData>>{
		
		@Override
		protected void onPreExecute(){
		
			super.onPreExecute();
				
		}

		@Override
		protected List<DeadlineData> doInBackground(Object... arg0) {

			// The database read runs off the main thread, and the alarms are set later in
			// onPostExecute.
			return objdb.GetAllDeadlinesOfAll();
		}
		
		@Override
		protected void onPostExecute(List<DeadlineData> data){
			
			super.onPostExecute(data);
				
			if (data != null)
				deadlines = data;
				
			for(DeadlineData currentDeadLine: data){
				if(!currentDeadLine.carId.equals(carToExclude)){
					//Entro se non sto escludendo la macchina in questione
					currentDeadLine.date = SHRUtility.getLongFormat(currentDeadLine.date);
					InsertScheduler(currentDeadLine);
				}
			}
			// Resetting here makes a later call without a car id exclude nothing.
			carToExclude = "";
		}
			
	}
}
