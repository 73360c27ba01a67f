/*
 * Connects on a worker thread to the IMAP store using "user" and "password" from the "setting"
 * preferences, then opens INBOX read-only and records its message count. It neither idles nor
 * loads messages. onStartCommand returns START_STICKY, so the system recreates the service after
 * killing it. onDestroy closes the store on a separate thread.
 */
package app.welneno;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class ImapIdleService extends Service {

	String TAG="Welneno/IMAPidelService";
	String host="imap.gmail.com";
	int port=993;
	Folder fol;
	Store st;
	Session sess;
	Properties props;
	String target_folder="INBOX";
	int msgcount;
	String user;
	String password;
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	@Override
    public void onCreate(){
    	super.onCreate();
    	Log.d(TAG,"onCreate");
		SharedPreferences prefs = this.getSharedPreferences("setting",Context.MODE_PRIVATE);
    	    	user = prefs.getString("user", null);
		password = prefs.getString("password", null);
    	if(password==null)password="PASSWORD";
    	if(user==null)user="user@mail.example";
    			// The session uses the JVM system properties and no authenticator, since the
    			// credentials are passed straight to connect.
    			props=System.getProperties();
		sess =Session.getInstance(props,null);
    			sess.setDebug(false);
    	// Connecting blocks, so it runs on its own thread, not the main one.
    	new Thread(new Runnable(){
    		public void run(){
    		try {
    			// A failure stops the service; the alarm starts it again.
    			st = sess.getStore("imaps");
    			st.connect(host,port,user,password);
    			fol=st.getFolder(target_folder);
        		Log.i("connect","connect!!");
        		fol.open(Folder.READ_ONLY);
        		msgcount=fol.getMessageCount();
    		}catch(NoSuchProviderException e){
    			e.printStackTrace();
    			stopSelf();
    		}catch(MessagingException e){
    			e.printStackTrace();
    			stopSelf();
    	}
    		}
    	}).start();
    	
    }

    public int onStartCommand(Intent intent,int flags,int startId){
    	Log.d(TAG,"onStartCommand");
    	// START_STICKY asks the system to recreate the service after it kills the process, with a
    	// null intent.
    	return START_STICKY;
    }
    
    public void onDestroy(){
    	super.onDestroy();
    	Log.d(TAG,"onDestroy");
    	// Closing the store closes INBOX too; it blocks, so not on the main thread.
    	new Thread(new Runnable(){
    		public void run(){
    			try{
    				if(st!=null)
    					st.close();
    			}catch(MessagingException e){
    				e.printStackTrace();
    			}
    		}
    	}).start();
    }


}
