/*
 * Keeps an IMAP IDLE session open on INBOX of the store from the shared ConnectManager and posts a
 * notification when mail arrives. onCreate starts a worker thread that connects and opens the
 * folder read-only. It then uses LoadMails to catch up on messages numbered past the stored
 * "oldmsgcount", registers a message-count listener and a connection listener, and loops in
 * idle(). The "setting" flag "LoadingNowIdle" is raised while this service loads and cleared
 * afterwards, and loading is skipped while "LoadingNow" is set. Failures call stopSelf, and
 * onDestroy restarts the service whenever a network is connected.
 */
package app.welneno;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.util.Date;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

public class IdleService extends Service {
	String TAG="welneno/IdleService";
	String host="imap.gmail.com";
	int port=993;
	IMAPFolder fol=null;
	IMAPStore st;
	Session sess;
	Properties props;
	String target_folder="INBOX";
	/**
	 * msgcount is the server count seen at startup, oldmsgcount and readMailNum mirror the values
	 * stored under the folder's preference file, and newmsgcount counts the mails of one batch and
	 * is reset to 0 after each notification.
	 */
	int msgcount,newmsgcount=0,readMailNum=0,oldmsgcount=0;
	Boolean folIsOpen = false;
	/**
	 * Set by onDestroy and read by the connection listener, so a folder closed during teardown is
	 * not reopened.
	 */
	Boolean destroyed = false;
	// Announces new mail; a folder reopened after a close gets it too.
	MessageCountAdapter newMail;
	ConnectManager CM = ConnectManager.getInstance();
	Boolean DEBUG_MODE = false;
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent,int startId){
    	
    	Ld("onStart");
    	super.onStart(intent, startId);
    }

	@Override
    public void onCreate(){
    	super.onCreate();
    	// Connecting and IDLE block, so all of the setup runs on a new thread and onCreate returns
    	// at once.
    	new Thread(new Runnable(){
    		public void run(){
    			Ld("onCreate:IdleService\u306e\u8d77\u52d5");
    			CM.setUserPass(getApplicationContext());
    				if(CM.Connect()){
    					st=CM.getStore();
	    			// Raised before any loading; the catch-up branch, the else branch, both catch
	    			// blocks and the failed-connect branch each clear it again.
	    			saveSPBoolean("setting","LoadingNowIdle",true);
	    				Ld("\u30ed\u30fc\u30c9\u4e2d\u30d5\u30e9\u30b0\u3092\u7acb\u3066\u308b(IdleService\u8d77\u52d5\u6642)");
					try{
	        			fol = (IMAPFolder)st.getFolder(target_folder);
	        			if(!fol.isOpen())
	        				fol.open(Folder.READ_ONLY);
	        			msgcount=fol.getMessageCount();
	        			Ld("fol.getMessageCount();(IdleService\u8d77\u52d5\u6642)");
	        			SharedPreferences sp = getSharedPreferences(target_folder,Context.MODE_PRIVATE);
	        			SharedPreferences spSetting = getSharedPreferences("setting",Context.MODE_PRIVATE);
	        			readMailNum = sp.getInt("readMailNum", 0);
	        			oldmsgcount = sp.getInt("oldmsgcount", 0);
	        			saveSharedP_int(target_folder, "oldmsgcount", msgcount);
	        			// Read and notify the mails that arrived while the app was not running
	        			if(msgcount>oldmsgcount&&sp.getInt("done_first_read", 0)==1){
	        				LoadMails lm = new LoadMails(fol,target_folder,getContentResolver(),getApplicationContext());
	        				Li("msgcount(Idle1) = "+msgcount);
	        				Li("oldmsgcount(Idle1) = "+oldmsgcount);
	        				Li("readMailNum(Idle1) = "+readMailNum);
	        				Boolean loadFailed=false;
	        				int i1;
	        				// Folder message numbers are 1-based, so with oldmsgcount 10 and
	        				// msgcount 13 the loop loads messages 11, 12 and 13 and adds 3 to
	        				// readMailNum.
	        				for(i1 = oldmsgcount+1;i1<=msgcount;i1++){
	        					// The flag is checked per message, so a load started elsewhere
	        					// mid-loop skips the remaining messages and sets loadFailed, while
	        					// newmsgcount still counts them for the notification.
	        					if(!spSetting.getBoolean("LoadingNow", false)){
	        						lm.GetMap(i1);
	        						readMailNum++;
	        					}else{
	        						loadFailed=true;
	        					}
	        					newmsgcount++;
	        				}
	        				// The counters are saved only when every message in the range was
	        				// loaded.
	        				if(!loadFailed){
	        					saveSharedP_int(target_folder, "readMailNum", readMailNum);
	        					saveSharedP_int(target_folder, "oldmsgcount", oldmsgcount+newmsgcount);
	        				}
	        				saveSPBoolean("setting","LoadingNowIdle",false);
	        				Ld("\u30ed\u30fc\u30c9\u4e2d\u30d5\u30e9\u30b0\u6d88\u53bb(IdleService\u8d77\u52d5\u6642)");
	        				// After the loop, i1 is msgcount + 1, so i1 - 1 is the newest message,
	        				// whose sent date stamps the notification.
	        				Notify("\u65b0\u7740\u30e1\u30fc\u30eb","WelnenoPlus",newmsgcount+"\u4ef6\u306e\u65b0\u7740\u30e1\u30c3\u30bb\u30fc\u30b8\u304c\u3042\u308a\u307e\u3059\u3002",fol.getMessage(i1-1).getSentDate());
	        				newmsgcount=0;
	        				
	        			}else{
	        				saveSPBoolean("setting","LoadingNowIdle",false);
	        			}
						// Called during idle() when new mail arrives; it rereads the counters from
						// preferences so values written since startup are used.
						newMail = new MessageCountAdapter(){
								@Override
								public void messagesAdded(MessageCountEvent ev){
									saveSPBoolean("setting","LoadingNowIdle",true);
									Ld("\u30ed\u30fc\u30c9\u4e2d\u30d5\u30e9\u30b0\u3092\u7acb\u3066\u308b(IdleService2)");
									Li("\u65b0\u7740\u3042\u308a(idle)");
				        			SharedPreferences sp = getSharedPreferences(target_folder,Context.MODE_PRIVATE);
				        			SharedPreferences spSetting = getSharedPreferences("setting",Context.MODE_PRIVATE);
				        			readMailNum = sp.getInt("readMailNum", 0);
				        			oldmsgcount = sp.getInt("oldmsgcount", 0);
				        			Li("oldmsgcount(idle2)="+oldmsgcount);
									Message[] msgs = ev.getMessages();
									LoadMails lm = new LoadMails(msgs,fol,target_folder,getContentResolver(),getApplicationContext());
	        						Li("msgcount(Idle2) = "+msgcount);
	        						Li("oldmsgcount(Idle2) = "+oldmsgcount);
	        						Li("readMailNum(Idle2) = "+readMailNum);
				        			if(!spSetting.getBoolean("LoadingNow", false)){
				        				// Indices here run from 0 over the event's messages,
				        				// unlike the 1-based folder numbers used at startup.
				        				for(int i1=0;i1<msgs.length;i1++){
				        					lm.GetMap(i1);				        					
				        					newmsgcount++;
				        					readMailNum++;
				        				}
				        				saveSharedP_int(target_folder, "readMailNum", readMailNum);
				        				// With a stored oldmsgcount of 13 and two new messages, 15
				        				// is written.
				        				saveSharedP_int(target_folder, "oldmsgcount", oldmsgcount+newmsgcount);
				        			}else{
				        				Ld("Load\u306f\u30ad\u30e3\u30f3\u30bb\u30eb");
				        			}
				        			saveSPBoolean("setting","LoadingNowIdle",false);
				        			Ld("\u30ed\u30fc\u30c9\u4e2d\u30d5\u30e9\u30b0\u3092\u6d88\u3059(IdleService2)");
				        			try {
				        				Ld("Notify");
									// The count comes from msgs.length and the timestamp from the
									// last message's sent date.
									Notify("\u65b0\u7740\u30e1\u30fc\u30eb","WelnenoPlus",msgs.length+"\u4ef6\u306e\u65b0\u7740\u30e1\u30c3\u30bb\u30fc\u30b8\u304c\u3042\u308a\u307e\u3059\u3002",msgs[msgs.length-1].getSentDate());
				        			} catch (MessagingException e) {
										e.printStackTrace();
				        				Ld("StopSelf()");
										Ld("\u30ed\u30fc\u30c9\u4e2d\u30d5\u30e9\u30b0\u3092\u6d88\u3059(IdleService2)");
										saveSPBoolean("setting","LoadingNowIdle",false);
				        				// Stopping leads to onDestroy, which starts a fresh
				        				// instance if the network is up.
				        				stopSelf();
									}
									newmsgcount=0;
								}
							};
						fol.addMessageCountListener(newMail);
			fol.addConnectionListener(new ConnectionListener(){
									// Opens INBOX again on the connected store, with these listeners,
									// and resumes IDLE on it. Any failure stops the service, and
									// onDestroy then decides whether to restart.
									public void closed(ConnectionEvent ce) {
										Ld("fol is CLOSED!\u30d5\u30a9\u30eb\u30c0\u30fc\u304c\u9589\u3058\u3089\u308c\u307e\u3057\u305f");
										if(destroyed)
											return;
											try {
												if(CM.Connect()){
													st = CM.getStore();
													fol = (IMAPFolder)st.getFolder(target_folder);
													// Listeners belong to a folder object, so the new
													// object obtained from the store must get both
													// again, including this one.
													fol.addMessageCountListener(newMail);
													fol.addConnectionListener(this);
													fol.open(Folder.READ_ONLY);
													// closed() does not return while the reopened folder
													// stays open.
													while(fol.isOpen())
														fol.idle();
												}else{
													Ld("CM.Connect()\u306b\u5931\u6557");
													Ld("StopSelf()");
				        							stopSelf();													
												}
											} catch (MessagingException e) {
					        					Ld("fol.open()\u306b\u5931\u6557");
												e.printStackTrace();
			        							Ld("StopSelf()");
			        							stopSelf();
											}
									}
									public void disconnected(ConnectionEvent ce) {
										Ld("fol is DISCONNECTED!\u30d5\u30a9\u30eb\u30c0\u30fc\u304c\u5207\u65ad\u3055\u308c\u307e\u3057\u305f");
        								// onDestroy decides whether the service starts again.
        								stopSelf();
									}
		
									public void opened(ConnectionEvent ce) {
										Ld("fol is OPEND \u30d5\u30a9\u30eb\u30c0\u30fc\u304c\u30aa\u30fc\u30d7\u30f3\u3055\u308c\u307e\u3057\u305f");
									}
								});
	        			}catch(MessagingException e){
							e.printStackTrace();
							saveSPBoolean("setting","LoadingNowIdle",false);
		    				Ld("\u30ed\u30fc\u30c9\u4e2d\u30d5\u30e9\u30b0\u3092\u6d88\u3059(Idle:catch)");
	        				Ld("StopSelf()");
	        				stopSelf();
	        				return;
						}
	        			try {
	    	        		// The folder may have closed since setup; it is reopened before IDLE
	    	        		// starts.
	    	        		if(!fol.isOpen())
	    	        			fol.open(Folder.READ_ONLY);
	        				Li("IDLE \u3092\u958b\u59cb\u3057\u307e\u3059");
	        				// Blocks this thread. The listeners registered above are dispatched
	        				// while IDLE runs; IDLE ends when they fetch the new mail, so it is
	        				// started again while the folder stays open.
	        				while(fol.isOpen())
	        					fol.idle();
	        				Li("IDLE \u4e2d\u3067\u3059");
						} catch (FolderClosedException e1) {
		            		Ld("FoldercloseException");
        					saveSPBoolean("setting","LoadingNowIdle",false);
		    				Ld("\u30ed\u30fc\u30c9\u4e2d\u30d5\u30e9\u30b0\u3092\u6d88\u3059(Idle:catch)");
		    				Ld("StopSelf()");
        					// A closed folder gets the same handling as other errors: clear the
        					// flag and stop.
        					stopSelf();
						} catch(MessagingException e){
							Ld("MessageingException");
	        				saveSPBoolean("setting","LoadingNowIdle",false);
	        				Ld("StopSelf()");
	        				stopSelf();
    						}
    					}else{
    						// Connect failed, so nothing was opened; only the flag raised earlier
    						// has to be cleared.
    						saveSPBoolean("setting","LoadingNowIdle",false);
    	    				Ld("\u30ed\u30fc\u30c9\u4e2d\u30d5\u30e9\u30b0\u3092\u6d88\u3059(Idle:catch)");
    						Ld("StopSelf()");
	        				stopSelf();
    					}
    		}
    	}).start();

    }
    
    /**
     * Ends this instance's IDLE, then restarts the service whenever a connection exists. Without
     * one it stays stopped.
     */
    public void onDestroy(){
    	Ld("onDestroy");
    	super.onDestroy();
    	// closed() does not reopen the folder of a destroyed instance; closing blocks, so not here.
    	destroyed = true;
    	new Thread(new Runnable(){
    		public void run(){
    			try{
    				if(fol!=null&&fol.isOpen())
    					fol.close(false);
    			}catch(MessagingException e){
    				e.printStackTrace();
    			}
    		}
    	}).start();
    	if(isNetworkOk(getApplicationContext())){
    		Ld("\u518d\u30b9\u30bf\u30fc\u30c8");
    		startService(new Intent(this,IdleService.class));
    	}else{
    		Ld("\u518d\u30b9\u30bf\u30fc\u30c8\u5931\u6557\u3001Idle\u7d42\u4e86");
    	}
    }

		/**
		 * False when there is no active network (null info) or when it is not connected.
		 */
		public boolean isNetworkOk(Context context){
		ConnectivityManager cm=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni!=null){
			return ni.isConnected();
		}else
			return false;
	}

	/**
	 * commit writes synchronously, so the flag is stored before the next step runs.
	 */
	public void saveSPBoolean(String field,String key,boolean value){
		SharedPreferences sp = getSharedPreferences(field,Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putBoolean(key, value);
		spEditor.commit();
	}

	public void saveSharedP_int(String field,String key,int value){
		SharedPreferences sp = getSharedPreferences(field,Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putInt(key, value);
		spEditor.commit();
	}

	public void saveSharedP_str(String field,String key,String value){
		SharedPreferences sp = getSharedPreferences(field,Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putString(key, value);
		spEditor.commit();
	}
	
	/**
	 * d's time becomes the notification timestamp; without one, the time now.
	 */
	public void Notify(String UpperTitle,String Title, String Text, Date d){
		// Vibration and sound follow "use_vibrate", "use_sound" and "ringtone" in the default
		// preferences; with sound on and no ringtone stored, the system's default notification
		// sound is used.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Notification n = new Notification();
		n.icon =R.drawable.icon;
		n.tickerText = UpperTitle;
		n.when = d != null ? d.getTime() : System.currentTimeMillis();
		if(sp.getBoolean("use_vibrate", false))
			n.defaults|=Notification.DEFAULT_VIBRATE;

		if(sp.getBoolean("use_sound", false)){
			String uristr = sp.getString("ringtone", null);
			if(uristr!=null){
			Uri uri = Uri.parse(uristr);
				n.sound = uri;
			}else{
				n.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			}
		}
		// Tapping the notification removes it.
		n.flags = Notification.FLAG_AUTO_CANCEL;

		Intent i = new Intent(getApplicationContext(),WelnenoPlus2Activity.class);
		// Tapping opens WelnenoPlus2Activity.
		PendingIntent pi = PendingIntent.getActivity(getBaseContext(),0,i,0);

		n.contentIntent = pi;
		n.extras.putCharSequence(Notification.EXTRA_TITLE, Title);
		n.extras.putCharSequence(Notification.EXTRA_TEXT, Text);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new notification replace the previous one rather than stack.
		notificationManager.notify(1, n);
	}
	
	/**
	 * Logs only when DEBUG_MODE is true; it starts false, so the service logs nothing.
	 */
	public void Ld(String message){
		if(DEBUG_MODE){
			Log.d(TAG,message);
		}
	}
	
	public void Li(String message){
		if(DEBUG_MODE){
			Log.i(TAG,message);
		}
	}

}
