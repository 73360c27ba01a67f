/*
 * Holds one process-wide IMAPS connection to imap.gmail.com on port 993, along with a cached list
 * of folders. Callers must first give it a Context through setUserPass, because Connect and
 * getFols both check the network through that Context. After that they call Connect or getFols,
 * and getFols connects itself when the flag says not connected. The isConnected and haveGotFols
 * flags persist across calls: once set, Connect makes no new connection and getFols returns the
 * cache without touching the network. getStore and getSession expose the shared objects to other
 * code.
 */
package app.welneno;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;

public class ConnectManager {
	
	private IMAPFolder[] fols;//フォルダ一覧

	private Context context;
	
	private Session sess;//Gmailサービスへの接続（セッション）
	
	private Properties props; //Gmailサービスへの接続（設定）
	
	private IMAPStore store;//設定をもとに接続範囲を作成するクラス
	
	private String host ="imap.gmail.com";
	private String user =null;
	private String password =null;
	
	private int port =993;//IMAPSのポート番号
	
	String TAG = "Welneno/ConnectManager";
	
	private boolean isConnected =false;
	private boolean haveGotFols =false;
	
	/**
	 * Created eagerly when the class loads; every caller shares this instance and its flags.
	 */
	private static ConnectManager instance = new ConnectManager();
	
	private ConnectManager(){
	
	}
	
	public static ConnectManager getInstance(){
		return instance;
	}
	
	/**
	 * This variant leaves context unchanged, so a context must have been set through another
	 * overload before Connect or getFols.
	 */
	public void setUserPass(String _user,String _pass){
		user =_user;
		password =_pass;
	}

	public void setUserPass(Context _c,String _user,String _pass){
		context =_c;
		user =_user;
		password =_pass;
	}
	public void setUserPass(Context _c){
		context =_c;
		SharedPreferences sp =context.getSharedPreferences("setting",Context.MODE_PRIVATE);
		// The defaults differ: a missing user gives null, but a missing password gives the
		// four-letter string "null".
		setUserPass(
				sp.getString("user",null),
				sp.getString("password","null"));
					
	}
	
	public boolean Connect(){
		
		if(!isNetOK(context))
			{isConnected = false;
			return isConnected;
			}
		else{
			// When already flagged as connected, it builds no new store; the flag is not checked
			// against the store's real state.
			if(!isConnected){
		
				// Uses the JVM-wide system properties object itself as the session configuration.
				props = System.getProperties();
				sess =Session.getInstance(props,null);
				sess.setDebug(false);
		
				try {
					store =(IMAPStore) sess.getStore("imaps");
					// The flag turns true as soon as the store object exists; a failed connect
					// below resets it to false.
					isConnected =true;
				} 
				catch (NoSuchProviderException e) {
					e.printStackTrace();
					isConnected =false;
				}
			
				try {
					Log.i(TAG,"host="+host+"port"+port+"user"+user);
					store.connect(host,port,user,password);
					Log.i(TAG,"host="+host+"port"+port+"user"+user);
				} 
				catch (MessagingException e) {
					e.printStackTrace();
					isConnected = false;
				}
			}
			
			// Both branches just return the flag as it stands after the steps above.
			if(isConnected){
				isConnected = true;
				return isConnected;
			}
			else{
				isConnected = false;
				return isConnected;
			}
		}
		
	}
	
	/**
	 * Lists all folders at any depth ("*") once and caches them. Later calls return the cache
	 * without a network check. Returns null on no network, a failed connect or a failed listing.
	 */
	public IMAPFolder[] getFols(){
		
		if(haveGotFols){
			Log.i(TAG,"既存のfolsをreturn");
			return fols;
		}
		else{
		
		// Checked only when there is no cache, because a cached list is returned even with no
		// network.
		if(!isNetOK(context)){
			Log.i(TAG,"ネットワークエラー");
			return null;
		}
		else{
			
			if(isConnected){
				Log.i(TAG,"connect OK");
				try {
					fols = (IMAPFolder[])store.getDefaultFolder().list("*");
					haveGotFols =true;
				} catch (MessagingException e) {
					Log.i(TAG,"getFolder失敗");
					haveGotFols =false;
					e.printStackTrace();
				}
				if(haveGotFols){
					Log.i(TAG,"getFolder成功");
					return fols;
				}
				else{
					Log.i(TAG,"getFolder失敗");
					return null;
				}
					
			}
			else{
				Log.i(TAG,"Unconnected");
				// Connects on demand, so getFols can be the first call after setUserPass.
				if(!Connect()){
					Log.i(TAG,"getFolder失敗");
					return null;
				}
				Log.i(TAG,"Connected");
				try {
							fols= (IMAPFolder[]) store.getDefaultFolder().list("*");
							haveGotFols = true;
				} catch (MessagingException e) {
					e.printStackTrace();
					Log.i(TAG,"getFolder失敗");
					haveGotFols = false;
				}
					if(haveGotFols){
						Log.i(TAG,"getFolder成功");
						return fols;
					}
					else{
						Log.i(TAG,"getFolder失敗");
						return null;
					}
				
				}
		}
	}
	
	}

	//IMAPSのストアを取ってきます。
	public IMAPStore getStore(){
		// Null until Connect has created the store.
		return store;
	}
	
	//セッションを取ってきます。
	public Session getSession(){
		return sess;
	}
	
	public boolean isConnected(){
		return isConnected;
	}
	public boolean haveGotFols(){
		return haveGotFols;
	}
	
	/**
	 * A network counts as usable only when there is an active network and it reports being
	 * connected; no active network gives false.
	 */
	public boolean isNetOK(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni!=null){
			return ni.isConnected();
		}
		else{
			return false;
		}
	}
}
