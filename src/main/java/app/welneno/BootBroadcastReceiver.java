/*
 * On any broadcast it receives, it schedules a repeating alarm that starts ImapIdleService as a
 * service, beginning now.
 */
package app.welneno;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver{
	String TAG = "welneno/BootBroadcastReceiver";

	@Override
	public void onReceive(Context context,Intent intent) {
		
		Log.d(TAG,"scheduleService()");
		Intent i = new Intent(context,ImapIdleService.class);
		// A fixed request code with FLAG_UPDATE_CURRENT gives a matching PendingIntent each time,
		// so a later broadcast replaces the alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(context,-1,i,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// The interval is 10*1000 ms, or 10 seconds. RTC does not wake a sleeping device, and
		// inexact alarms may be batched.
		alarmManager.setInexactRepeating(AlarmManager.RTC,System.currentTimeMillis(),10*1000,pendingIntent);	
	}

}
