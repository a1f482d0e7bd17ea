/*
 * Posts a status-bar notification when an alarm broadcast arrives, holding a partial wake lock
 * until it is posted. The intent's extras give the icon ("image", the car drawable by default),
 * the car name appended to the scadenza title ("auto"), the body text ("text") and the
 * notification id ("id"). Tapping the notification opens DocActivity.
 */
package com.apps.carmanager.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.apps.carmanager.DocActivity;
import com.apps.carmanager.R;

public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
		// Keeps the CPU running while the notification is built and posted; released at the end of
		// onReceive.
		wl.acquire();
		
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(context,DocActivity.class);
		// An already running DocActivity is brought forward and the activities above it are
		// closed, instead of a new copy being stacked.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent, 0);
		Notification mNotify = new Notification(intent.getIntExtra("image", R.drawable.car),"",System.currentTimeMillis());
		
		mNotify.setLatestEventInfo(context,context.getString(R.string.scadenza)+" "+intent.getExtras().getString("auto"), 
				intent.getExtras().getString("text"), contentIntent);
		// The notification is removed once the user taps it.
		mNotify.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotify.when = System.currentTimeMillis();
		
		// Posting with an id already shown replaces that notification instead of adding a second
		// one.
		mNM.notify(intent.getExtras().getInt("id"),mNotify);
		
		wl.release();
	}
}
