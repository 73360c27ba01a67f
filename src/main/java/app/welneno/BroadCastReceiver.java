/*
 * Starts or stops IdleService in response to broadcasts, and only while the default preference
 * "use_push" is true. On a Wi-Fi state change it starts the service if the network is connected
 * and the service is not running, and stops it if the network is down and the service is running.
 * After that, for any action, a connected network starts the service if it is not running. Without
 * a network, the user-present, screen-on, boot and screen-off actions still start it. Logging goes
 * through Li and Ld, which print only when DEBUG_MODE is true.
 */
package app.welneno;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

public class BroadCastReceiver extends BroadcastReceiver {

	String TAG = "gmeiler/BroadCastReceiver";
	static Boolean DEBUG_MODE = false;
	Intent idleService;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// The Intent is built once for each receiver instance and reused for both start and stop.
		if(idleService==null){
		idleService = new Intent(context,IdleService.class);
		Li("new Intent(context,IdleService.class)");
		}
		if(sp.getBoolean("use_push", false)){
			
			if((intent.getAction()).equals("android.net.wifi.STATE_CHANGE")){
			Li("WifiManager.NETWORK_STATE_CHANGED_ACTION");
			
			if(isNetworkOk(context)){
				Li("Network is OK");
				if(!isServiceRunning(context,IdleService.class)){
					context.startService(idleService);
				}
				else{
					Li("already running");
				}
			}
			else{
				if(isServiceRunning(context,IdleService.class)){
					Li("Network is NG and Stop Service");
					context.stopService(idleService);
				}
				else{
				Li("Network is NG 0 Service is running ");}
			}
			}
			// This check also runs after the Wi-Fi branch, so a Wi-Fi change with a live network
			// checks for a running service a second time.
			if(isNetworkOk(context)){
				
				Li("Network is OK");
				if(!isServiceRunning(context,IdleService.class)){
					context.startService(new Intent(context,IdleService.class));
				}
				else{
					Li("already running");
				}
				}
			else if((intent.getAction()).equals("android.intent.action.USER_PRESENT")||
						(intent.getAction()).equals("android.intent.action.SCREEN_ON")||
						(intent.getAction()).equals("android.intent.action.BOOT_COMPLETED")||
						(intent.getAction()).equals("android.intent.action.SCREEN_OFF")){
				
				 	Li("Action_BOOT_CONPLETED or Rock is off");
				
						// This is reached only with no connected network; for these four actions
						// the service is started anyway.
						if(!isServiceRunning(context,IdleService.class)){
							context.startService(new Intent(context,IdleService.class));
						}
						else{
							Li("already running");
						}
				}
			
			else{
							Li("Action UnMutch");
			}
		
		}
			
	}
	
	
	public boolean isNetworkOk(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if(ni!=null){
			return ni.isConnected();
		}
		else{
			return false;
		}
	}

	 public boolean isServiceRunning(Context context,Class<?> cls){
		 ActivityManager manager =(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		 // Asks for every running service and matches by fully qualified class name; the first
		 // match returns true.
		 List<ActivityManager.RunningServiceInfo> runningService =manager.getRunningServices(Integer.MAX_VALUE);
		 for(ActivityManager.RunningServiceInfo i:runningService){
			 if(cls.getName().equals(i.service.getClassName())){
				 Li("Running");
			 	return true;
			 }
		 }
		 return false;
	 }
	 
	 /**
	  * DEBUG_MODE is static and false, so neither helper logs unless it is set to true.
	  */
	 public void Ld(String message){
			if(DEBUG_MODE) Log.d(TAG,message);
		}
		public void Li(String message){
			if(DEBUG_MODE) Log.i(TAG,message);
		}
	
}
