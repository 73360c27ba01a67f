/*
 * Provides a mail compose screen whose form is prefilled from intent extras, with address
 * suggestions taken from the device contacts. Sending runs on a worker thread. It sorts the
 * comma-separated recipients by domain into four groups, builds one MimeMessage per group with its
 * own charset and emoji mode, and sends each one over a single SMTP connection. A second thread
 * then records the mail through saveToSentMailSQL. Saving a draft appends one message to an IMAP
 * folder obtained from ConnectManager. Worker threads reach the UI only through the shared
 * handler, so posted runnables run in order on the main thread.
 */
package app.welneno;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.ttshrk.mbemoji.Emoji;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Fields are shared between the UI thread and the worker threads. The send thread writes toAdd,
 * subject and plainBody, and saveToSentMailSQL, which runs later on its own thread, reads them
 * back into the database row.
 */
public class Send extends Activity implements View.OnClickListener {

    //######## Mail settings start ########//
    String host = "imap.gmail.com";
    String gmail = "@gmail.com";
    int port = 993;
    String user = null;
    String password = null;
    String target_folder = "INBOX";
    String folderName = null;
    String fromAdd = null;
    String toAdd = null;
    /**
     * These four lists line up with msg by index: toAddDocomo feeds msg[0], toAddSoftBank msg[1],
     * toAddAu msg[2] and toAddOthers msg[3]. Each send clears them before refilling them.
     */
    ArrayList<String> toAddDocomo = new ArrayList<String>();
    ArrayList<String> toAddSoftBank = new ArrayList<String>();
    ArrayList<String> toAddAu = new ArrayList<String>();
    ArrayList<String> toAddOthers = new ArrayList<String>();
    /**
     * These are 0/1 flags. Each one decides whether its group's message gets a subject, a body and
     * a send call.
     */
    int softbank = 0;
    int docomo = 0;
    int au = 0;
    int others = 0;
    /**
     * Read from the "setting" preferences in onCreate (0 when absent) and passed unchanged to
     * emojiMapSend.replace for every group.
     */
    int ImSB = 0;
    int ImDCM = 0;
    int ImAU = 0;
    Handler handler = new Handler();
    int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    int FP = LinearLayout.LayoutParams.FILL_PARENT;
    /**
     * The four messages are rebuilt on every send, one for each recipient group.
     */
    MimeMessage[] msg = new MimeMessage[4];
    String[] toAdds;
    private ProgressDialog progressDialog;

    //######## Mail settings end ########//

    //######## View start ########//
    LinearLayout llRefBody;
    Button refButton;
    TextView tv;
    ScrollView sv;
    AlertDialog AD;
    //######## View end ########//

    //######## SQLite start ########//
    String date;
    String subject;
    String plainBody;
    String from;
    String to;
    int uid;
    SubOpenHelper helper;
    SQLiteDatabase sdb;
    int num;
    //######## SQLite end ########//
    
    Intent intent;
    Properties props;
    Session sess;
    Store st;
    IMAPStore ist;
    Folder fol;
    MimeMessage m;

    
    String TAG = "Welneno/Send";
    boolean successSendOrDraft=false;
    boolean clickYesNoDraft=false;
    /**
     * A single instance is kept for the activity; each put in saveToSentMailSQL overwrites the
     * same keys, so a later save replaces the earlier values.
     */
    ContentValues values=new ContentValues();
    Transport t;
    
    //Hashmap用
    int seen=0;
    int size=0;
    String body;
    String html=null;
    
    /**
     * A shared singleton that supplies both the IMAP folder array and the mail session used for
     * drafts and the sent-mail record.
     */
    ConnectManager CM = ConnectManager.getInstance();
    
    Menu menu;
    
    
	/**
	 * Set from the intent in onCreate; it decides whether a "body" extra goes straight into the
	 * editor or stays behind the reference button.
	 */
	boolean isSendBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.send);
        
        intent=getIntent();
        
        // The user name and password stored here serve as the SMTP login in the send path; both
        // default to null when they were never saved.
        SharedPreferences spSetting = getSharedPreferences("setting", Context.MODE_PRIVATE);
        user = spSetting.getString("user", null);
		password = spSetting.getString("password", null);

		fromAdd=user+gmail;

        isSendBox=intent.getBooleanExtra("isSendBox", false);

        // Each flag is 0 when the key is missing.
        ImSB=spSetting.getInt("issoftbank", 0);
        ImDCM=spSetting.getInt("isdocomo", 0);
        ImAU=spSetting.getInt("isau", 0);

        Log.i("name", "afterview");
        // Fetches e-mail rows with their display names, sorted by name; managedQuery ties the
        // cursor to this activity's lifecycle.
        Cursor c =managedQuery(
        		ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,},
                null,
                null,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " ASC"
        );
        Log.i("name", "afterview");
                
        List<String> list = new ArrayList<String>();
        // Each contact row yields two suggestions, name/address and address"name", in display-name
        // order. With no contacts there is no adapter, and the "from" prefill is made alone.
        if(c.moveToFirst()){
            
            do {
                Integer nameIndex =c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                String name = c.getString(nameIndex);
                
                Integer mailIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                String mail = c.getString(mailIndex);

                /**サジェスチョンに連絡先表示形式**/
                //<対象:名前/アドレス>
                list.add(name+"/"+mail);

                //<対象:アドレス"名前">
                list.add(mail+"\""+name+"\"");
            } while(c.moveToNext());
        
            // ArrayAdapter is given a plain array, so the list is copied over element by element.
            Integer size = list.size();
    		String[] str = new String[size];
    		for(Integer i=0; i<size; i++){
    			str[i] = list.get(i);
    		}
    		
    		MultiAutoCompleteTextView MAtextView=(MultiAutoCompleteTextView)findViewById(R.id.autoTo);
    		
    		//layoutはsuggestionsの表示レイアウトを指定
    		ArrayAdapter<String> adapter =
    					new ArrayAdapter<String>(this,R.layout.address_list,str);
    		
    		// The comma tokenizer completes each comma-separated token on its own, which matches
    		// the split(",") used when drafting and sending.
    		MultiAutoCompleteTextView.CommaTokenizer tokenizer = 
    				new MultiAutoCompleteTextView.CommaTokenizer();

            MAtextView.setAdapter(adapter);
            MAtextView.setTokenizer(tokenizer);

            // A "from" extra prefills the recipient field with one address, as for a reply.
            if(intent.getStringExtra("from")!=null){
            	MAtextView.setText(intent.getStringExtra("from"));
            }
            
        }else if(intent.getStringExtra("from")!=null){
        	((MultiAutoCompleteTextView)findViewById(R.id.autoTo)).setText(intent.getStringExtra("from"));
        }
        
        /*絵文字入力可能にする*/
        EditText editTextS=(EditText)findViewById(R.id.editSubject);
        // getInputExtras(true) creates the extras bundle if needed; the allowEmoji flag there lets
        // the input method offer emoji for the subject.
        Bundle bundle = editTextS.getInputExtras(true);
        if (bundle != null)
            bundle.putBoolean("allowEmoji", true);
        
        if(intent.getStringExtra("subject")!=null){
        	editTextS.setText(intent.getStringExtra("subject"));
        }
        
        
        EditText editTextB=(EditText)findViewById(R.id.editBody);
        Bundle bundleB = editTextB.getInputExtras(true);
        if (bundleB != null)
        	bundleB.putBoolean("allowEmoji", true);


        Log.i("onCreate","click new_mail");

        //返信のとき、送信ボックスを開いたときでボタンの処理を変える
        
        if(intent.hasExtra("body") && !isSendBox){
        	// Reply mode: the original text is kept in refBody and stays hidden until the button
        	// is pressed. Only this branch assigns llRefBody, which onClick needs.
        	refBody=intent.getStringExtra("body");


        	//参照ボタン表示
	        llRefBody = (LinearLayout)findViewById(R.id.reference_button_space);
	        // The button is made in code with this activity as its listener, so the only click
	        // onClick receives is this one.
	        refButton = new Button(this);
	        refButton.setText("元メールを参照▼");
	        refButton.setHeight(30);
	        refButton.setWidth(250);
	        refButton.setOnClickListener(this);
	        llRefBody.addView(refButton);
        
        }else if(intent.hasExtra("body") && isSendBox){
        	// Opened from the sent box, the old body becomes editable text, ready to resend.
        	editTextB.setText(intent.getStringExtra("body"));
        	
        }
    }//end onCreate

    String refBody;//参照ボタン前の本文。参照押したらこっちをsvに入れる

    //ボタンを押したときに呼び出し、本文反映(また参照ボタン消す)
    public void onClick(View v){
    	// Adds a ScrollView 110 pixels tall that holds a TextView showing refBody.
    	sv=new ScrollView(this);
    	sv.setPadding(5, 5, 5, 5);
    	llRefBody.addView(sv,new LinearLayout.LayoutParams(FP,110));
    	
    	tv=new TextView(this);
    	sv.addView(tv,new LinearLayout.LayoutParams(FP,WC));
    	tv.setText(refBody);
    	tv.setTextColor(Color.parseColor("#00BFFF"));
    	
    	Log.i("send", "refBody:"+refBody);
    	
    	// Removing the button after use means the panel is added once.
    	llRefBody.removeView(refButton);
    }
    
    /**
     * Builds the draft on a worker thread, appends it to the draft folder, then finishes the
     * activity. When that fails, the activity stays open with the mail.
     */
    public void saveDraft(){//下書き保存
    	// Without an active connected network, nothing is started and only a toast is shown.
    	if(!isNetOK(getApplicationContext())){//ネットに接続できなかったら
    		Toast.makeText(this,"ネットワーク接続を確認してください", Toast.LENGTH_LONG).show();
    	}else{
			// Network and IMAP work runs off the main thread, while the dialog and toasts are
			// posted back through handler.
			new Thread(new Runnable(){
				public void run(){				
			
					// This post is queued before any showFailure post, so progressDialog already
					// exists by the time a failure cancels it.
					handler.post(new Runnable(){public void run(){
						progressDialog = new ProgressDialog(Send.this);
						progressDialog.setTitle("下書き保存");
						progressDialog.setMessage("下書きフォルダに保存しています");
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();	
					}});		
			    	
			    	/**サーバー接続**/
			    	SharedPreferences spSetting = getSharedPreferences("setting", MODE_PRIVATE);
			    	// CM is given the stored credentials before the folders are fetched; a null
			    	// array means no folders were obtained, and the save stops there.
			    	CM.setUserPass(getApplicationContext());
			    	IMAPFolder[] Ifols = CM.getFols();
			    	if(Ifols==null){
			    		showFailure("保存に失敗しました");
			    		return;
			    	}
			    	
			    	// The index comes from DRAFT_NO (default 0) and is replaced by the position of
			    	// the folder named 下書き if one exists. With folders [INBOX, 下書き, 送信済みメール], for
			    	// example, DraftNum becomes 1.
			    	int DraftNum = spSetting.getInt("DRAFT_NO",0);
			    	int folsLen = Ifols.length;
					// Every folder is logged, but only the 下書き branch changes DraftNum.
					for(int i=0; i<folsLen; i++){
						String folderName=Ifols[i].getName();
						if(folderName.equals("INBOX")){
				    		Log.i("Welneno/folderList","folderName={"+folderName+"}num="+i);
				    	}else if(folderName.equals("下書き")){
				    		DraftNum=i;
				    		Log.i("Welneno/folderList","folderName={"+folderName+"}num="+i);
				    	}else if(folderName.equals("送信済みメール")){
				    		Log.i("Welneno/folderList","folderName={"+folderName+"}num="+i);
				    	}else{
				    		Log.i("Welneno/folderList","folderName="+folderName+"}i="+i);
				    	}
					}
			    	IMAPFolder Ifol=Ifols[DraftNum];	
			    	
			    	Log.i(TAG,"folnum="+DraftNum);
			    	
			    	// If the folder cannot be opened, the draft is not built and the activity
			    	// stays open.
			    	if (!Ifol.isOpen()){
			    		try {
	    			        Ifol.open(Folder.READ_WRITE);
	    				} catch (MessagingException e) {
	    					e.printStackTrace();
	    					showFailure("保存に失敗しました");
	    					return;
	    				}
	    	        }
				    // The draft is built on CM's session, not on the SMTP session used for
				    // sending.
				    MimeMessage m =new MimeMessage(CM.getSession());

				    EditText subj=(EditText)findViewById(R.id.editSubject);
				    subject=subj.getText().toString();
			    	
				    //日本語任意の時
		    		if(softbank==1||docomo==1){
		    			// softbank and docomo are set only by the send path, so here they still
		    			// hold the last send's values. If no send has run, both are 0 and the
		    			// subject is encoded as shift-jis.
		    			try {
		    				m.setSubject(subject,"utf-8");
		    			} catch (MessagingException e) {
		    				e.printStackTrace();
		    			}
		    		}else{
		    			try {
		    				m.setSubject(subject,"shift-jis");
		    			} catch (MessagingException e) {
		    				e.printStackTrace();
		    			}
		    		}
			    	
			    	try {
			    		// From and Sender both carry fromAdd; an address error is only logged and
			    		// the save goes on.
			    		m.setFrom(new InternetAddress(fromAdd));
			    	} catch (AddressException e) {
			    		e.printStackTrace();
			    	} catch (MessagingException e) {
			    		e.printStackTrace();
			    	}
			    	try {
			    		m.setSender(new InternetAddress(fromAdd));
			    	} catch (AddressException e) {
			    		e.printStackTrace();
			    	} catch (MessagingException e) {
			    		e.printStackTrace();
			    	}
			    	
			    	MultiAutoCompleteTextView MAtextView=(MultiAutoCompleteTextView)findViewById(R.id.autoTo);
			    	toAdd=MAtextView.getText().toString();
			    	// Tokens of five characters or fewer are skipped. This drops, for example, the
			    	// lone space left after the ", " that the tokenizer appends. If one address
			    	// fails, the loop ends and the draft keeps only the recipients added before
			    	// it.
			    	toAdds = toAdd.split(",");
			    	Log.i(TAG, toAdd);
			    	Log.i(TAG, removeName(toAdd));
			    	try {
			    		
			    		for(String to:toAdds){
			    			if(to!=null&&to.length()>5){
			    				m.addRecipient(Message.RecipientType.TO,
			    						new InternetAddress(removeName(to)));
			    				Log.i(TAG, to);
			    			}
			    		}
			    		
			    	} catch (AddressException e) {
			    		e.printStackTrace();
			    	} catch (MessagingException e) {						
			    		e.printStackTrace();
			    	}
			    	
			    	
			    	EditText bod=(EditText)findViewById(R.id.editBody);
			    	try {
			    		// The draft body is stored as typed, without the emojiMapSend conversion
			    		// used for sending.
			    		m.setText(bod.getText().toString());
			    	} catch (MessagingException e) {
			    		e.printStackTrace();
			    	}

		    		try {
						m.setFlag(Flags.Flag.DRAFT, true);
					} catch (MessagingException e1) {
						e1.printStackTrace();
					}

					try {
						// saveChanges updates the message headers before the append.
						m.saveChanges();
					} catch (MessagingException e1) {
						e1.printStackTrace();
					}

					MimeMessage[] ms= {m};
					try {
						// If the append fails, the activity stays open with its content, and the
						// failure toast replaces the progress dialog.
						Ifol.appendMessages(ms);
					} catch (MessagingException e) {
						e.printStackTrace();
						showFailure("保存に失敗しました");
						return;
					}
					
			    	try {
			    		// close(true) expunges messages that are marked deleted when the folder
			    		// closes.
			    		Ifol.close(true);
		    		} catch (MessagingException e) {
		    			e.printStackTrace();
		    		}
			    	
			    	// Success cancels the dialog, shows a toast and closes the editor in one
			    	// posted step.
			    	handler.post(new Runnable(){public void run(){
			    		progressDialog.cancel();
			    		Toast.makeText(Send.this, "保存完了", Toast.LENGTH_LONG).show();
				    	finish();
			    	}});
		    	}
			}).start();
    		
    	}
    }
    
    /**
     * Closes the progress dialog and tells that the mail was not sent or saved; it stays in the
     * editor.
     */
    void showFailure(final String text){
    	// The dialog is cancelled on the main thread. Because handler runs posts in order, the
    	// runnable that created progressDialog has already run.
    	handler.post(new Runnable(){public void run(){
    		progressDialog.cancel();
    		Toast.makeText(Send.this, text, Toast.LENGTH_LONG).show();
    	}});
    }
    
    boolean draftcancel=false;
    
    /**
     * The Back key is handled here; every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode,KeyEvent event){
    	boolean result=false;
    	
    	switch(keyCode){
    	case KeyEvent.KEYCODE_BACK:
    		EditText bod=(EditText)findViewById(R.id.editBody);
    		// Only a body longer than 10 characters triggers the save prompt. A body of "hello" (5
    		// characters), for example, falls through to the default Back handling, which closes
    		// the screen.
    		if(bod.getText().toString().length()>10){
    		
    			// Reset before each prompt; the キャンセル button sets it to true.
    			draftcancel=false;

    			new AlertDialog.Builder(this)
    			.setIcon(R.drawable.icon)
    			.setTitle("下書き保存")
    			.setMessage("メールを保存しますか?")
    			.setPositiveButton("保存", new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int whichButton){
    					saveDraft();
    				}
    			})
    			.setNeutralButton("破棄", new DialogInterface.OnClickListener(){

    				public void onClick(DialogInterface dialog, int whichButton){
    					finish();
    				}
    			})
    			.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton){
    					draftcancel=true;
    				}
    			})
    			.show();
    		
    			// The dialog's buttons decide: 保存 saves, 破棄 closes, キャンセル stays here.
    			result=true;
    			break;

    		}

    		// With a short body nothing is prompted, and the platform handles Back as usual.
    		result=super.onKeyDown(keyCode, event);
    		break;
    		
    	default:
    		result=super.onKeyDown(keyCode, event);		
    	}
    	
    	return result;
    }
    
    public boolean onCreateOptionsMenu(Menu menu2){
    	// The menu is kept so that selecting the draft item can close it before saving.
    	this.menu=menu2;

    	MenuInflater inflater=getMenuInflater();
    	inflater.inflate(R.menu.menu2, menu2);
    	
    	// The options menu is inflated but not left open.
    	closeOptionsMenu();
    	
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean result=true;
    	
    	switch(item.getItemId()){
    	
    	//下書き保存メニュー
    	case R.id.toDraft:
    		// Closing the menu before saveDraft keeps it from staying over the progress dialog.
    		menu.close();
    		saveDraft();
    		break;

    	// Closes the editor without saving.
    	case R.id.debug:
    		finish();
    		break;
    	
    	case R.id.sendMail:
    		
    		
    		// The whole send runs on one worker thread. The check here only covers the moment the
    		// item is chosen.
    		if(isNetOK(getApplicationContext())){
    			new Thread(new Runnable(){
    				public void run(){
	    				handler.post(new Runnable(){public void run(){
	    					progressDialog = new ProgressDialog(Send.this);
	    					progressDialog.setTitle("通信中");
	    					progressDialog.setMessage("メール送信中・");
	    					progressDialog.setIndeterminate(false);
	    					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    					progressDialog.show();	
	    				}});

						// The groups are made anew for each send, so a mail sent again goes to each
						// recipient once.
						softbank=0;
						docomo=0;
						au=0;
						others=0;
						toAddSoftBank.clear();
						toAddDocomo.clear();
						toAddAu.clear();
						toAddOthers.clear();
						// SMTP is reached on port 587 with STARTTLS and authentication; the
						// credentials are given later, in t.connect.
						Properties props = new Properties();
						props.put("mail.smtp.host", "smtp.gmail.com");
						props.put("mail.host", "smtp.gmail.com");
						props.put("mail.smtp.port", "587");
						props.put("mail.smtp.auth", "true");
						props.put("mail.smtp.starttls.enable", "true");

						// getDefaultInstance returns the process-wide default session, whose
						// properties are fixed by the first call that creates it.
						Session session = Session.getDefaultInstance(props);

						// debug output would include the SMTP login exchange
						session.setDebug(false);
						
						// Fresh messages mean that no recipient or body carries over from an
						// earlier send.
						msg[0]=new MimeMessage(session);
						msg[1]=new MimeMessage(session);
						msg[2]=new MimeMessage(session);
						msg[3]=new MimeMessage(session);

						MultiAutoCompleteTextView MAtextView=(MultiAutoCompleteTextView)findViewById(R.id.autoTo);
						
						// The softbank, docomo and au flags test the whole field text, while the
						// lists below are filled per token.
						toAdd=MAtextView.getText().toString();
						if(toAdd.contains("softbank.")||toAdd.contains("disney.ne.jp")){
							softbank=1;
						}
						if(toAdd.contains("docomo.ne.jp")){
							docomo=1;
						}
						
						if(toAdd.contains("ezweb.ne.jp")){
							au=1;
						}
						toAdds = toAdd.split(",");
						for(String to:toAdds){
							if(to.contains("softbank.")||to.contains("disney.ne.jp")){
								toAddSoftBank.add(removeName(to));
								
							}else if(to.contains("docomo.ne.jp")){
								toAddDocomo.add(removeName(to));
								
							}else if(to.contains("ezweb.ne.jp")){
								toAddAu.add(removeName(to));
								
							}else if(to.contains("@")){
								toAddOthers.add(removeName(to));
								others=1;
								Log.i(TAG,"Contains Other Mails");
							}//end if
						}//end for
						
						Log.i(TAG,"To:"+toAdd);
						
				    	EditText subj=(EditText)findViewById(R.id.editSubject);
				    	subject=subj.getText().toString();
				    	Log.i(TAG, "subject"+subject);

				    	EditText bod=(EditText)findViewById(R.id.editBody);
				    	plainBody=bod.getText().toString();
				    	
				    	//このThreadはネットワークの処理なのでこのThread内での
				    	//Viewにアクセスするときはどうにかする(テスト)
				    	
				    	try {
							// The UTF-8 bytes of the body are logged in the form
							// Tracer.toHexString gives them.
							byte[] bodybyte=bod.getText().toString().getBytes("utf-8");
							Log.i(TAG, Tracer.toHexString(bodybyte));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
				    	
				    	Log.i(TAG, "body"+bod.getText().toString());
				    	
				    	//日本語任意の時
			    		if(softbank==1||docomo==1){
			    			// msg[0] and msg[1] both get a UTF-8 subject when either flag is set,
			    			// and msg[2] and msg[3] get shift-jis when au or others is set; only
			    			// the flagged messages are sent.
			    			try {
			    				msg[0].setSubject(subject,"utf-8");
			    				msg[1].setSubject(subject,"utf-8");
			    			} catch (MessagingException e) {
			    				e.printStackTrace();
			    			}
			    		}
			    		if(au==1||others==1){
			    			try {
			    				msg[2].setSubject(subject,"shift-jis");
			    				msg[3].setSubject(subject,"shift-jis");
			    			} catch (MessagingException e) {
			    				e.printStackTrace();
			    			}
			    		}

				    	try {
				    		msg[0].setFrom(new InternetAddress(fromAdd));
				    		msg[1].setFrom(new InternetAddress(fromAdd));
				    		msg[2].setFrom(new InternetAddress(fromAdd));
				    		msg[3].setFrom(new InternetAddress(fromAdd));
				    	} catch (AddressException e) {
				    		e.printStackTrace();
				    	} catch (MessagingException e) {
				    		e.printStackTrace();
				    	}
				    	try {
				    		msg[0].setSender(new InternetAddress(fromAdd));
				    		msg[1].setSender(new InternetAddress(fromAdd));
				    		msg[2].setSender(new InternetAddress(fromAdd));
				    		msg[3].setSender(new InternetAddress(fromAdd));
				    	} catch (AddressException e) {
				    		e.printStackTrace();
				    	} catch (MessagingException e) {
				    		e.printStackTrace();
				    	}	
				    	// Entries of four characters or fewer are skipped. An address error ends
				    	// all four loops, so the groups that come later get no recipients.
				    	try {
				    		for(String to:toAddDocomo){
				    			if(to!=null&&to.length()>4){
				    				msg[0].addRecipient(Message.RecipientType.TO,
				    						new InternetAddress(to));
				    	        	
				    			}
				    		}
				    		for(String to:toAddSoftBank){
				    			if(to!=null&&to.length()>4){
				    				msg[1].addRecipient(Message.RecipientType.TO,
				    						new InternetAddress(to));
				    	        	
				    			}
				    		}
				    		for(String to:toAddAu){
				    			if(to!=null&&to.length()>4){		    				
				    				msg[2].addRecipient(Message.RecipientType.TO,
				    						new InternetAddress(to));
				    	        	
				    			}
				    		}
				    		for(String to:toAddOthers){
				    			if(to!=null&&to.length()>4){
				    				msg[3].addRecipient(Message.RecipientType.TO,
				    						new InternetAddress(to));
				    	        	
				    			}
				    		}
							
						} catch (AddressException e1) {
							e1.printStackTrace();
						} catch (MessagingException e1) {
							e1.printStackTrace();
						}

						
				    	try {
				    		// One transport carries every group's message, over a single
				    		// connection.
				    		t = session.getTransport("smtp");
				    	} catch (NoSuchProviderException e) {
							e.printStackTrace();
						}
						try {
				    		// If login fails, no group is sent and the mail stays in the editor so
				    		// it can be sent again.
				    		t.connect(user, password);
				    	} catch (MessagingException e) {
							e.printStackTrace();
							// Nothing is sent; the mail stays here to be sent again.
							showFailure("送信に失敗しました");
							return;
						}
				    	// The same converter is used for every group, and each group converts the
				    	// current body text again.
				    	emojiMapSend ems=new emojiMapSend();
						
						// The body is converted with the three Im flags and encoded with
						// getBytes(), which uses the platform default charset (UTF-8 on Android),
						// to match the "utf-8" label and the SOFTBANK mode.
						if(softbank==1){
							body=ems.replace(bod.getText().toString(), ImDCM, ImAU, ImSB);
							try {
								msg[1].setDataHandler(
										new DataHandler(
												new TextBinaryDataSource(
														body.getBytes(),
														"utf-8","plain",Emoji.Mode.SOFTBANK
												)
										)
								);
								
							} catch (MessagingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
					        try {
								// A failed send here is only logged. The later groups are still
								// tried, and the success toast still appears.
								t.sendMessage(msg[1], msg[1].getAllRecipients());
							} catch (MessagingException e) {
								e.printStackTrace();
							}
					        
					        Log.i(TAG, "Send SoftBank Mails");
						}//end if
				    	
						if(docomo==1){
							body=ems.replace(bod.getText().toString(), ImDCM, ImAU, ImSB);
							try {
								msg[0].setDataHandler(
										new DataHandler(
												new TextBinaryDataSource(
														body.getBytes(),
														"utf-8","plain",Emoji.Mode.DOCOMO
												)
										)
								);
								
							} catch (MessagingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				    		try {
								t.sendMessage(msg[0], msg[0].getAllRecipients());
							} catch (MessagingException e) {
								e.printStackTrace();
							}
					        Log.i(TAG, "Send Docomo Mails");
				    	}

						if(au==1){
							// This group alone encodes the body as shift-jis bytes, in keeping
							// with its shift-jis subject, and uses Emoji.Mode.AU.
							body=ems.replace(bod.getText().toString(), ImDCM, ImAU, ImSB);
							try {
								msg[2].setDataHandler(
										new DataHandler(
												new TextBinaryDataSource(
														body.getBytes("shift-jis"),
														"shift-jis","plain",Emoji.Mode.AU
												)
										)
								);
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (MessagingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				    		try {
								t.sendMessage(msg[2], msg[2].getAllRecipients());
							} catch (MessagingException e) {
								e.printStackTrace();
							}
					        Log.i(TAG, "Send au Mails");
				    	}
						
						if(others == 1){
							body=ems.replace(bod.getText().toString(), ImDCM, ImAU, ImSB);
							try {
								// Addresses outside the three domains get UTF-8 bytes with
								// Emoji.Mode.DOCOMO.
								msg[3].setDataHandler(
										new DataHandler(
												new TextBinaryDataSource(
														body.getBytes(),
														"utf-8","plain",Emoji.Mode.DOCOMO
												)
										)
								);
								
							} catch (MessagingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				    		try {
								t.sendMessage(msg[3], msg[3].getAllRecipients());
							} catch (MessagingException e) {
								e.printStackTrace();
							}
					        
					        Log.i(TAG, "Send other Mails");
						}//end if
						try {
							// The connection is closed after every flagged group has been tried.
							t.close();
						} catch (MessagingException e) {
							e.printStackTrace();
						}
							
						// The sent-mail record runs on its own thread and reads the toAdd, subject
						// and plainBody fields set above.
						new Thread(new Runnable(){public void run(){
							saveToSentMailSQL();				
				    	}}).start();
						
						// The dialog is cancelled only if it is still showing.
						handler.post(new Runnable(){public void run(){
							if(progressDialog.isShowing()){
								progressDialog.cancel();
							}
					    	Toast.makeText(Send.this, "送信完了", Toast.LENGTH_LONG).show();
				    	}});
				    	finish();
    				}
    			}).start();

    		}else{
    			Toast.makeText(this,"ネットワーク接続を確認してください", Toast.LENGTH_LONG).show();
    		}
    		break;
    		
    	default:
    		result=false;    		
    	}
    	
    	return result;
    }
    
    public String removeName(String Name_add){
    	String add=Name_add;
    	int first,end;
    	
    	// The quote form is checked before the slash form. With a single quote at the start, such
    	// as "\"abc", end is -1 and the whole string is returned.
    	if(Name_add.contains("\"")){
    		first=Name_add.indexOf('\"');
    		// end is the closing quote.
    		end=Name_add.indexOf('\"', first+1);
    		
    		// Text before the opening quote is the address; else the address follows the name.
    		if(Name_add.substring(0,first).trim().length()>0){
    			add = Name_add.substring(0,first);

    		}else{
    			add = Name_add.substring(end+1, Name_add.length());
    		}
    		
    	}else if(Name_add.contains("/")){
    		first=Name_add.indexOf('/');

    		add = Name_add.substring(first+1,Name_add.length());
    	}
    	
    	return add;
    }
    
   
    
    /**
     * Opens the local 送信済みメール store, finds the IMAP sent folder the same way saveDraft finds its
     * draft folder, and loads any messages added since the last stored count. It then inserts one
     * row for the folder's last message, using this activity's fields for the subject, body and
     * recipients.
     */
    public void saveToSentMailSQL(){//送信済みメールをDBに保存
        helper = SubOpenHelper.getInstance(getApplicationContext(), "送信済みメール");
	    sdb = helper.getWritableDatabase();

	    // The same name serves as the helper's database name, the preferences file for the
	    // counters and, lower-cased, the table name.
	    target_folder = "送信済みメール";
        IMAPFolder[] Ifols=null;
        
    	// With no folders, the mail has been sent but no row is written.
    	CM.setUserPass(getApplicationContext());
    	Ifols = CM.getFols();
    	// Without a connection the mail is sent but not recorded here.
    	if(Ifols==null)
    		return;

    	SharedPreferences spSetting = getSharedPreferences("setting", MODE_PRIVATE);
    	// As in saveDraft, SENT_NO (default 0) is replaced by the index of the folder named
    	// 送信済みメール when one exists.
    	int SentNum = spSetting.getInt("SENT_NO",0);
    	int folsLen = Ifols.length;
		for(int i=0; i<folsLen; i++){
			String folderName=Ifols[i].getName();
			if(folderName.equals("INBOX")){
	    		Log.i(TAG,"folderName={"+folderName+"}num="+i);
	    	}else if(folderName.equals("下書き")){
	    		Log.i(TAG,"folderName={"+folderName+"}num="+i);
	    	}else if(folderName.equals("送信済みメール")){
	    		SentNum=i;
	    		Log.i(TAG,"folderName={"+folderName+"}num="+i);
	    	}else{
	    		Log.i(TAG,"folderName="+folderName+"}i="+i);
	    	}
		}
		IMAPFolder Ifol=Ifols[SentNum];
		
    	Log.i(TAG,"IMAPfolderName={"+Ifol.getName()+"}num="+SentNum);
        
        // An open failure is only logged; the calls below then throw MessagingException, and the
        // catch at the end ends the method.
        if (!Ifol.isOpen()){
	        try {
	        	Ifol.open(Folder.READ_WRITE);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
        }
        
        try {
	        int msgcount = Ifol.getMessageCount();

			SharedPreferences sp =getSharedPreferences(target_folder, Context.MODE_PRIVATE);
			int readMailNum=sp.getInt("readMailNum", 0);
			// -1 means no count has been stored yet for this folder.
			int oldmsgcount=sp.getInt("oldmsgcount", -1);
	        LoadMails lm=new LoadMails(Ifol,target_folder,getContentResolver(),getApplicationContext());
	        int readCountThisTime=0;
	        if(oldmsgcount!=-1){//まだ一度も取得したことが無いのでなければ
				// Messages between the stored count and the last message go through
				// LoadMails.GetMap. For example, an oldmsgcount of 10 with a msgcount of 13 loads
				// 11 and 12, then adds 1 for message 13; readCountThisTime becomes 3 and 13 is
				// saved as the new oldmsgcount.
				for(int j=oldmsgcount+1;j<=msgcount-1;j++){
					lm.GetMap(j);
					readMailNum++;
					readCountThisTime++;
				}
				// The extra count stands for the last message, which is written by the insert
				// below rather than through GetMap.
				readMailNum++;//readMailNumに更新メール数を足す
	        	readCountThisTime++;
	        	saveSharedP_int(target_folder,"readMailNum",readMailNum);
	        	saveSharedP_int(target_folder,"oldmsgcount",oldmsgcount+readCountThisTime);
	        }else{
	        	readMailNum++;//readMailNumに更新メール数を足す
	        	saveSharedP_int(target_folder,"readMailNum",readMailNum);     	
	        	saveSharedP_int(target_folder,"oldmsgcount",msgcount);
	        }

	        //メッセージ部分
			Message m = Ifol.getMessage(msgcount);

			String html=null;
			
			
			// Only the sent date and UID come from the server copy; the other columns come from
			// this activity's fields.
			Date d=m.getSentDate();
			values.put("from1", user+gmail);
			values.put("subject", subject);
			values.put("body", plainBody);
			values.put("num", msgcount);
			values.put("date",lm.addZeroToDate(d));

			values.put("seen",seen);
			values.put("to1",toAdd);
			values.put("uid", Ifol.getUID(m));
			values.put("html",html);
			
			if(sdb.isOpen()){
				/**書き込んだ結果**/
				long insertResult=sdb.insert(target_folder.toLowerCase(), null, values);
				
				if(insertResult==-1){
					Log.i("SQL","書き込みエラー");
				}else{
					Log.i("SQL","書き込み成功");
					// The database is closed only after an insert that succeeds.
					sdb.close();
				}
			}else{
				Log.i("SQL","データベースがオープンされていません");
			}
			
        } catch (MessagingException e) {
			e.printStackTrace();
		}
    }//end saveToSentMailSQL
    
    /**
     * commit writes synchronously on the calling thread; its boolean result is not checked.
     */
    public void saveSharedP_int(String field,String key,int value){
    	SharedPreferences sp = getSharedPreferences(field, Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putInt(key,value);
		spEditor.commit();
    }
	/**
	 * Works like saveSharedP_int, but for string values.
	 */
	public void saveSharedP_str(String field,String key,String value){
		SharedPreferences sp = getSharedPreferences(field, Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putString(key,value);
		spEditor.commit();
	}
	
    public boolean isNetOK(Context context){
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

    	// getActiveNetworkInfo returns null when no network is active, and that case counts as
    	// offline.
    	NetworkInfo ni = cm.getActiveNetworkInfo();

    	return (ni != null ? ni.isConnected() : false);
    }
    
}//end Send class
