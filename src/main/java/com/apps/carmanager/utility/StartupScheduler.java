/*
 * Broadcast receiver that rebuilds every deadline alarm, with no car excluded, each time it is
 * triggered.
 */
package com.apps.carmanager.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupScheduler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Scheduler objScheduler = new Scheduler(context);
		objScheduler.SetAllDeadlineInfo();
		   
	  }

}
