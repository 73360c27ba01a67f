/*
 * Shows one received or sent mail taken from Intent extras, with attachment rows that can be
 * fetched to external storage and an HTML view whose inline images are fetched. Build-up happens
 * in onCreate; onClick sends each tapped view to its branch, and the download and HTML branches
 * run on a worker thread. That thread gets the message from ConnectManager's folder list by folder
 * index and UID, then hands it to dumpPart in one of two modes. All UI changes from worker threads
 * go through the shared handler. Worker threads and the UI thread share several fields (tmpIndex,
 * saveFilename, tvLoad, html, filePath).
 */
package app.welneno;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import mediba.ad.sdk.android.openx.MasAdView;

public class RecievedMail extends Activity implements View.OnClickListener {

	static String TAG = "welneno/RecievedMails";
	/**
	 * Flags used only as state markers: saveAttachments is set after an attachment is written;
	 * DEBUG_MODE gates every log call in pr, Li and Ld.
	 */
	static boolean showStructure = false, showMessage = false,saveAttachments = false;
	static Boolean DEBUG_MODE = false;

	Intent intent;

	boolean isSendBox;

	ScrollView othersSV;
	EditText bodyView;
	LinearLayout ll,ll2,othersLL,filell,filell2,bodyll,swModeLL,decomell;
	View.OnLongClickListener OLCL;

	TextView fromTV,tvLoad,toAutoLinkTV,othersTV;
	Button decomeBT,res;

	QuickContactBadge qcb;

	/**
	 * numoffol is the index into ConnectManager's folder array and uid the message UID in that
	 * folder; both come from the Intent and default to 0.
	 */
	int numoffol,bID,uid,designNo,designId;

	String fileUris = null,html = null,htmlPath = null;
	String files,filename,body;
	/**
	 * Decoded attachment names in the order they appear in the body; index i matches index i of
	 * tvs, saveButtons, filells and filell2s, which onCreate fills together in one loop pass.
	 */
	ArrayList<String> filenames = new ArrayList<String>();

	/**
	 * Alpha 128 makes the header panel's white background half transparent.
	 */
	int WC = LayoutParams.WRAP_CONTENT,FP = LayoutParams.FILL_PARENT,Alpha = 128;
	
	ArrayList<Button> saveButtons = new ArrayList<Button>(),previewButtons = new ArrayList<Button>();

	ArrayList<TextView> tvs = new ArrayList<TextView>();
	/**
	 * Per attachment: filells holds the horizontal row (label plus button) and filell2s its
	 * vertical wrapper, where a preview image is inserted at position 0, above the row.
	 */
	ArrayList<LinearLayout> filells = new ArrayList<LinearLayout>(),filell2s = new ArrayList<LinearLayout>();
	ArrayList<Bitmap> bms = new ArrayList<Bitmap>();
	
	/**
	 * Filled in pairs on each expand of the recipient list, so a tapped text view's index in
	 * RecipientsTVs picks its badge in QCBs.
	 */
	ArrayList<TextView> RecipientsTVs = new ArrayList<TextView>();
	ArrayList<QuickContactBadge> QCBs = new ArrayList<QuickContactBadge>();

	String host = "imap.gmail.com";
	int port = 993;
	String user = null;
	String password = null;
	/**
	 * Current MIME nesting depth while dumpPart recurses; raised before and lowered after each
	 * descent.
	 */
	int level = 0;
	String saveFilename = null;
	Handler handler = new Handler();
	/**
	 * One 5 KB copy buffer shared by both save paths in dumpPart; _currentByte adds up the bytes
	 * copied across all saves.
	 */
	private byte[] buff = new byte[1024*5];
	private int _totalByte = 0;
	private int _currentByte = 0;
	String filePath = null;
	int SAVE_FILE = 0,PREVIEW_FILE = 1;
	MasAdView mad = null;
	
	private String from;
	private String to;
	private String subject;

	ProgressBar progressBarS;
	Bitmap tmpBm;
	/**
	 * tmpIndex carries the attachment row index from the download thread into the preview Runnable
	 * that dumpPart posts; MODE_FILES and MODE_CID_FILES select dumpPart's behaviour.
	 */
	int tmpIndex,MODE_FILES = 0,MODE_CID_FILES = 1,MY_UNREAD_COLOR = 0xff6495ed;
	String tmpFilename,target_folder = "INBOX",tmpFilepath,gallaryUriStr = null;
	
	Session sess = null;
	IMAPStore st = null;
	IMAPFolder fol;
	Message m;
	ConnectManager CM;
	Properties props;

	/**
	 * Returns false when there is no active network at all, otherwise whether that network reports
	 * connected.
	 */
	public boolean isNetOK(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null ? ni.isConnected() : false;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//タイトルバーを消す
		setContentView(R.layout.rcv);
		intent = getIntent();
		uid = intent.getIntExtra("uid", 0);
		Li("uid:"+uid);
		numoffol = intent.getIntExtra("numoffol",0);
		// Background id and button design come from the "setting" preferences; designNo defaults
		// to 4, and any value outside 1 to 4 leaves designId at 0.
		SharedPreferences sp = this.getSharedPreferences("setting", Context.MODE_PRIVATE);
		bID = sp.getInt("background", 0);
		designNo = sp.getInt("designNo",4);
		switch(designNo){//ボタンのデザイン変更
        case 1:
        	designId = R.drawable.new_mail_buttons;
   		 break;
   		 
        case 2:
        	designId = R.drawable.new_mail_buttons2;
        break;
        
        case 3:
        	designId = R.drawable.new_mail_buttons3;
        break;
        
        case 4:
        	designId = R.drawable.new_mail_buttons4;
   		 break;
   		 
		 default:
		}
		// target_folder is only logged; the folder actually opened is chosen by numoffol.
		target_folder = intent.getStringExtra("target_folder");
		isSendBox = intent.getBooleanExtra("isSendBox", false);

		ll = (LinearLayout)findViewById(R.id.ll01);
		ll2 = (LinearLayout)findViewById(R.id.rcvll2);
		ll2.setBackgroundColor(Color.argb(Alpha, 255, 255, 255));
		// A background id of -1 means a picture file whose path is stored under "backgroundStr";
		// any other id maps to a bundled resource through BackgroundList.
		if(bID==-1){
		     String uriString = sp.getString("backgroundStr", null);
		     Bitmap bm = BitmapFactory.decodeFile(uriString);			 
		     BitmapDrawable bmd = new BitmapDrawable(bm);
		     ll.setBackgroundDrawable(bmd);
		}else{
		     ll.setBackgroundResource(BackgroundList.returnBitmapIndex(bID));
		}
		setContentView(ll);

		//表示切替LinearLayout
		swModeLL = (LinearLayout)findViewById(R.id.swModeLL);
		
		

		toAutoLinkTV = new TextView(this);
		toAutoLinkTV.setText("▼オートリンクモードへ切替");
		toAutoLinkTV.setTextSize(17);
		toAutoLinkTV.setTextColor(Color.BLUE);
		// One-way switch: the tap turns on Linkify.ALL and then removes the link, so plain mode
		// cannot be restored.
		toAutoLinkTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(v==toAutoLinkTV){
					//AutoLinkモードへ切替え
					bodyView = (EditText) findViewById(R.id.body);
					bodyView.setBackgroundColor(Color.argb(0, 0, 0, 0));
					bodyView.setAutoLinkMask(Linkify.ALL);
					// setText is called again after setting the mask because auto-linking is
					// applied when text is set, not to text already shown.
					bodyView.setText(body);
					swModeLL.removeView(toAutoLinkTV);
				}

			}
		});
		swModeLL.addView(toAutoLinkTV,0);

		TextView fromView = (TextView) findViewById(R.id.from);
		TextView subjectView = (TextView) findViewById(R.id.subject);
		TextView dateView = (TextView) findViewById(R.id.date);
		bodyView = (EditText) findViewById(R.id.body);
		bodyView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// The body starts in plain mode so it can be selected and copied as text.
		bodyView.setAutoLinkMask(0);

		from = intent.getStringExtra("from");
		to = intent.getStringExtra("to");
		subject = intent.getStringExtra("subject");
		String date = intent.getStringExtra("date");
		body = intent.getStringExtra("body");
		html = intent.getStringExtra("html");
		Li("html/:"+html);

		//Button for decode html mail
		if((html!=null)&&(!html.equals(""))){
			// Writes the HTML to external storage before any button is shown; htmlPath becomes the
			// base URL for the WebView, or stays null if writing failed.
			htmlPath = htmlFileCreater(html,uid);
			bodyll = (LinearLayout)findViewById(R.id.RcvMailBodyll);
			if(html!=null){
			    decomell = new LinearLayout(this);
				decomell.setOrientation(LinearLayout.HORIZONTAL);
				bodyll.addView(decomell, 0,new LinearLayout.LayoutParams(FP ,WC));

				decomeBT = new Button(this);
				decomeBT.setText("HTML(デコメ)で表示");
				decomeBT.setHeight(60);
				decomeBT.setWidth(240);
				decomeBT.setBackgroundResource(designId);
				decomeBT.setOnClickListener(this);
				decomell.addView(decomeBT);

			    }
		}
		
		//Body's Base setting
		if(body.contains("\n[添付ファイル:")){
			bodyll = (LinearLayout)findViewById(R.id.RcvMailBodyll);
			// The body carries one marker line per attachment; everything from the first marker on
			// is cut off into files and the body keeps only the text before it.
			files = body.substring(body.indexOf("\n[添付ファイル:"), body.length());
			Li(files);
			body = body.substring(0,body.indexOf("\n[添付ファイル:"));
			int i = 0;
			// Each pass takes the name from the head of files and moves files to the next marker,
			// or sets it to null when none is left, which ends the loop.
			while(files!=null){
			//FilenameBase setting
			    try {
				    // The marker is 9 characters long, newline included, so the name runs from
				    // index 9 to the next ']'; for a marker followed by "a.jpg]", filename is
				    // "a.jpg".
				    filename = decodeText(files.substring(9, files.indexOf(']',9)));
			    } catch (ParseException e) {
				    Li("decodeTextエラー");
				    e.printStackTrace();
				    // If MIME decoding fails, the raw encoded name is kept, so the label and later
				    // name matching use the undecoded text.
				    filename = files.substring(9, files.indexOf(']',9));
			    }//ファイル名を抽出
			    Li(filename);
				filenames.add(filename);//ファイル名をArrayListに追加
				// The search starts at 9 so the marker at the head of files is not found again.
				if(files.indexOf("\n[添付ファイル:",9)!=-1)
				  files = files.substring(files.indexOf("\n[添付ファイル:",9), files.length());
				else
					files=null;

				//filename and button setting
				filell2 = new LinearLayout(this);
				bodyll.addView(filell2,new LinearLayout.LayoutParams(FP,WC));
				filell2.setOrientation(LinearLayout.VERTICAL);//filell2は外側
				// Each row is 120 px high; the label takes weight 9 and the download button weight
				// 5 of its width.
				filell = new LinearLayout(this);
				filell2.addView(filell, new LinearLayout.LayoutParams(FP, 120));
				filell.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv = new TextView(this);
				tv.setText(filenames.get(i));
				tv.setTextColor(Color.BLACK);
				tv.setWidth(0);tv.setHeight(120);tv.setGravity(Gravity.LEFT);
				tvs.add(tv);
				filell.addView(tv,new LinearLayout.LayoutParams(0,WC,9));

				//directoryチェック
				/** SDカードを取得 */
				File sdCard = Environment.getExternalStorageDirectory();

				// An attachment already saved under WelnenoPlus by an earlier download is shown as
				// a preview at once, with no network access.
				File directory = new File(sdCard.getAbsolutePath()+"/WelnenoPlus/"+filenames.get(i));
				if(directory.exists()){
					Li("file is exist and preview");
					filePath = directory.getPath();
					Bitmap bm = BitmapFactory.decodeFile(filePath);
					// The picture is also added to the gallery, and the returned URI is kept as
					// the view's content description so a tap can open it in a viewer.
					gallaryUriStr = MediaStore.Images.Media.insertImage(getContentResolver(), bm, filenames.get(i), null);
					ImageView iv= new ImageView(this);
					iv.setImageURI(Uri.parse(sdCard.getAbsolutePath()+"/WelnenoPlus/"+filenames.get(i)));
					iv.setOnClickListener(this);
					iv.setContentDescription(gallaryUriStr);
					// Names containing ".gif" get a 50x50 thumbnail, all others 300x300.
					if (filenames.get(i).contains(".gif")){
					  filell2.addView(iv,0,new LinearLayout.LayoutParams(50, 50));
					}else{
						filell2.addView(iv,0,new LinearLayout.LayoutParams(300, 300));
					}
				}
				
				//add downlordbutton
				Button bt = new Button(this);
				bt.setText("ダウンロード");
				bt.setHeight(60);bt.setWidth(0);bt.setBackgroundResource(designId);
				bt.setOnClickListener(this);
				saveButtons.add(bt);
				filell.addView(bt,new LinearLayout.LayoutParams(0,WC,5));
				
				// Adding to every list in the same pass keeps the per-attachment lists
				// index-aligned with filenames.
				filells.add(filell);
				filell2s.add(filell2);
				i++;
			}//end while(files!=null)

		}


		qcb = (QuickContactBadge)findViewById(R.id.quickContactBadge1);

		res = (Button)findViewById(R.id.respond);

		// For sent mail, the header and badge show the recipient instead of the sender, and the
		// reply button is relabelled for editing.
		if(isSendBox){
			fromView.setText(to);
			res.setText("編集");
			try {
				qcb.assignContactFromEmail(new InternetAddress(to).toString(), true);
			} catch (AddressException e1) {
				e1.printStackTrace();
			}
		}else{
			fromView.setText(from);
			// The collapsible list is offered only when recipientsNum counts three or more
			// addresses.
			if(recipientsNum(to)>2){
				othersLL = new LinearLayout(this);
				othersLL.setOrientation(LinearLayout.VERTICAL);
				othersSV = new ScrollView(this);
				othersSV.addView(othersLL);
				othersTV = new TextView(this);
				othersTV.setText("▼他の送信先を見る");
				othersTV.setTextSize(17);
				othersTV.setTextColor(Color.BLUE);
				// Expanding replaces this link with a hide link at position 1 and inserts the
				// scroll view at 2; hiding empties the list and puts this link back at 1.
				othersTV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if(view==othersTV){
							ll2.removeView(othersTV);
							final TextView othersTVdel = new TextView(RecievedMail.this);
							othersTVdel.setText("▲表示を隠す");
							othersTVdel.setTextSize(17);
							othersTVdel.setTextColor(Color.BLUE);
							othersTVdel.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if(v==othersTVdel){
										othersLL.removeAllViews();
										ll2.removeView(othersSV);
										ll2.removeView(othersTVdel);
										ll2.addView(othersTV, 1);
									}
								}
							});
							ll2.addView(othersTVdel,1);
							ll2.addView(othersSV, 2);
							ArrayList<String> RecipientsList = separateRecipients(to);
							for(int i=0;i<RecipientsList.size();i++){
								TextView tv = new TextView(RecievedMail.this);
								tv.setText(RecipientsList.get(i));
								tv.setTextColor(Color.BLUE);
								tv.setTextSize(17);
								tv.setPadding(20, 10,0,0);
								tv.setOnClickListener(RecievedMail.this);
								// Both the text and its badge are inserted at i*2, so the badge
								// ends up just before its address.
								othersLL.addView(tv,i*2);
								RecipientsTVs.add(tv);
								QuickContactBadge QCB = new QuickContactBadge(RecievedMail.this);
								try {
									QCB.assignContactFromEmail(new InternetAddress(RecipientsList.get(i)).toString(), true);
								} catch (AddressException e) {
									e.printStackTrace();
								}
								QCBs.add(QCB);
								othersLL.addView(QCB,i*2);
							}
						}
					}
				});
				ll2.addView(othersTV,1);
			}
			try {
				qcb.assignContactFromEmail(new InternetAddress(from).toString(), true);
			} catch (AddressException e1) {
				e1.printStackTrace();
			}
		}
		// The no-subject placeholder hides the subject view instead of showing it.
		if(!subject.equals("(件名なし)")){
			subjectView.setText(subject);
		}else{
			ll2.removeView(subjectView);
		}
		dateView.setText(date+"");
		bodyView.setText(body);
		res.setBackgroundResource(designId);
		res.setOnClickListener(this);
		fromTV = (TextView)findViewById(R.id.from);
		fromTV.setOnClickListener(this);

	}//end onCreate

	public int recipientsNum(String rec){
		int recipNum = 1;
		String newRec = rec;
		while(newRec.contains(",")){
			int start = newRec.indexOf(',')+1;
			newRec = newRec.substring(start);
			Li("newRec="+newRec);
			if(newRec.length()>3){
				recipNum+=1;
				Li("recipientNum="+recipNum);
			}else{
				break;
			}
		}
		return recipNum;
	}
	
	public ArrayList<String> separateRecipients(String rec){
		ArrayList<String> al = new ArrayList<String>();
		int start = 0, end = 0;
		String newRec = rec;
		end = newRec.indexOf(',');
		// Splits on each comma without trimming; "a,b" gives "a" and "b", and a trailing comma
		// adds an empty last entry.
		while(newRec.contains(",")){
			start = 0;
			end = newRec.indexOf(',');
			al.add(newRec.substring(start,end));
			Li("add String ="+newRec.substring(start,end));
			start = end+1;
			newRec = newRec.substring(start);
		}
		al.add(newRec);
		return al;
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	 public void onClick(View v){
		// A tap on a recipient's text forwards the click to the badge made with it.
		if(RecipientsTVs.contains(v)){
			int index = RecipientsTVs.indexOf(v);
			QCBs.get(index).onClick(v);
		}

		//Decometional Button
		if(v==decomeBT){
			// Only warns when storage is missing; the fetch still goes ahead.
			if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
				Toast.makeText(RecievedMail.this, "SDカードを装着することで画像表示出来ます", Toast.LENGTH_LONG).show();
			}

			// Network and file work runs off the UI thread; the WebView is built only after
			// dumpPart returns, so the rewritten html and saved images are ready.
			new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
			public void run() {
				//ProgressBars
							showProgress(getApplicationContext(),decomell);
				//認証
							CM = ConnectManager.getInstance();
							CM.setUserPass(getApplicationContext());
							if(CM.isConnected()){
								Li("既にConnect済み");
							}else{
								Li("UnConnected");
							}
							// Connects only if ConnectManager has no folder list yet; the later
							// isConnected check decides whether the message is fetched at all.
							if(!CM.haveGotFols()){
								CM.Connect();
							}
							if(CM.isConnected()){
								if(CM.haveGotFols()){
									Li("既にgetFols済み");
								}else{
									Li("ungotFols");
								}
								IMAPFolder[] fols = CM.getFols();

                                try{
                                	Li("target_folder:"+target_folder);
                                	fol = fols[numoffol];
                    				Li("target_folder_num:"+numoffol);
                    				// The folder is opened read-only on first use and left open
                    				// for later fetches.
                    				if(!fol.isOpen())
                    				fol.open(Folder.READ_ONLY);
                    				
                    				Li("uid:"+uid);
            						m = fol.getMessageByUID(uid);
        							Li("uid:"+uid);
                				
                                // MODE_CID_FILES saves each inline part and rewrites its cid:
                                // reference in html into a plain file name.
                                dumpPart(m,MODE_CID_FILES);
                                }catch(NoSuchProviderException e){
                                	e.printStackTrace();
                            	}catch(MessagingException e){
                            		e.printStackTrace();
                            	}catch(Exception e){
                            	e.printStackTrace();
                            	}
							
							}
							// Posted to the handler, so the spinner goes away on the UI thread
							// even if the fetch failed.
							removeProgress(getApplicationContext(), decomell);
							
							//ui操作
							handler.post(new Runnable() {
								
								@SuppressWarnings("deprecation")
								public void run() {
									WebView wv = new WebView(RecievedMail.this);
									Li("htmlPath="+htmlPath);
									// The base URL is the uid folder holding index.html and the
									// saved inline files, so the rewritten relative image names
									// load from local storage.
									wv.loadDataWithBaseURL("file://"+htmlPath+"/" , html, "text/html", "UTF-8", null);
									wv.getSettings().setBuiltInZoomControls(true);
									decomell.removeAllViews();
									decomell.addView(wv);
								}
							});
					}
				}).start();
			}

			if(v == res) {
				Intent intent = new Intent(this, Send.class);

				//set name
				Cursor c = this.managedQuery(Email.CONTENT_URI, new String[]{Email.DATA}, ContactsContract.Contacts.DISPLAY_NAME+" like ?",new String[]{from}, null);
				// Looks up the contact store for a display name matching the sender; on a hit,
				// from becomes that name followed by the quoted address.
				if(c.moveToFirst()){
				   Integer nameIndex =  c.getColumnIndex(Email.DATA);
				   String name = c.getString(nameIndex);
				   Li("name="+name);
				   from = name + "\"" + from +"\"";
				}
				if(isSendBox)
					intent.putExtra("from", to);
				else
					intent.putExtra("from", from);
				intent.putExtra("body", body);
				// Any subject containing the no-subject placeholder is sent as a bare "Re:".
				if(subject.contains("件名なし")){
					intent.putExtra("subject", "Re:");
				}else{
				    intent.putExtra("subject", "Re:"+subject);
				}
				intent.putExtra("isSendBox" , isSendBox);
				startActivity(intent);

			}

			if(saveButtons.contains(v)){
				Li("onClickSaveButtton");

				//directoryチェック
				/** SDカードを取得 */
				File sdCard = Environment.getExternalStorageDirectory();

				// The saved file is looked up by the name stored at this button's index; if
				// present, the label shows the path and nothing is downloaded.
				File directory = new File(sdCard.getAbsolutePath()+"/WelnenoPlus/"+filenames.get(saveButtons.indexOf(v)));
				if(directory.exists()){
					tvLoad = tvs.get(saveButtons.indexOf(v));
					tvLoad.setText(filenames.get(saveButtons.indexOf(v))+"\nSDカード内["+directory.getPath()+"]に保存済み");
					return;
				}


				new Thread(new Runnable() {
					private IMAPFolder[] fols;
					public void run() {
						// With no network, only a toast is posted; the progress bar is never
						// shown.
						if(!isNetOK(RecievedMail.this)){
							Li("network is not OK");
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(RecievedMail.this, "ネットワーク接続を確認して下さい", Toast.LENGTH_SHORT).show();
								}
							});
						}else{
							// tmpIndex hands the row index to the preview Runnable posted later
							// from dumpPart.
							int index = saveButtons.indexOf(v);
							tmpIndex = index;


							//ProgressBars
							showProgress(RecievedMail.this,filells.get(index));

							tvLoad = tvs.get(index);
							// The label text becomes the name to match; dumpPart saves only the
							// part whose decoded file name equals it.
							saveFilename = tvLoad.getText().toString();
							pr("savedfilename: "+saveFilename);

							CM = ConnectManager.getInstance();
							CM.setUserPass(getApplicationContext());
							if(CM.isConnected()){
								Li("既にConnect済み");
							}else{
								Li("UnConnected");
							}
							// Fails only when no folder list exists and Connect returns false;
							// then the spinner is removed and a failure toast shown.
							if((!CM.haveGotFols())&&(!CM.Connect())){
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeProgress(RecievedMail.this, filells.get(saveButtons.indexOf(v)));
										Toast.makeText(RecievedMail.this, "接続に失敗しました", Toast.LENGTH_SHORT).show();
									}
								});
							}else{//connected

								if(CM.isConnected()){
									if(CM.haveGotFols()){
										Li("既にgetFols済み");
									}else{
										Li("ungotFols");
									}

									fols = CM.getFols();
								}


								try{
									Li("target_folder:"+target_folder);
									fol = fols[numoffol];
									Li("target_folder_num:"+numoffol);
	
									if(!fol.isOpen())
									fol.open(Folder.READ_ONLY);
									//UIDからメッセージを取得
									Li("uid:"+uid);
									m = fol.getMessageByUID(uid);
									Li("uid:"+uid);
									// MODE_FILES walks every part and saves the one matching
									// saveFilename into WelnenoPlus.
									dumpPart(m,MODE_FILES);
									removeProgress(RecievedMail.this, filells.get(saveButtons.indexOf(v)));
	                               }catch(NoSuchProviderException e){
		                              e.printStackTrace();
	                               }catch(MessagingException e){
	                            	  e.printStackTrace();
	                            	  handler.post(new Runnable() {
	                            		  @Override
	                            		  public void run() {
	                            			  removeProgress(RecievedMail.this, filells.get(saveButtons.indexOf(v)));
	                            			  Toast.makeText(RecievedMail.this, "接続に失敗しました", Toast.LENGTH_SHORT).show();
	                            		  }
	                            	  });
	                               }catch(Exception e){
	                              	e.printStackTrace();
                                  }
							} 
						}
					}//end Run
				}).start();
			}
			// A preview of a file that is no image has no gallery URI, and opens nothing.
			if(v instanceof ImageView && v.getContentDescription()!=null){
				ImageView IV = (ImageView)v;
				String cd=(String)IV.getContentDescription();
				Li("cd:"+cd);
				// The content description holds the gallery URI stored when the preview was made.
				Uri uri = Uri.parse(cd);
				Intent actIntent = new Intent(Intent.ACTION_VIEW);
				actIntent.setDataAndType(uri, "image/*");
				startActivity(actIntent);

		}

	 }

	/**
	 * Static logger used by static code; logs only in debug mode.
	 */
	public static void pr(String s) {
		if(DEBUG_MODE){
			Log.i(TAG, s);
		}
	}

	 
	public void showLog(String message, final Context context){
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(context, "onCreate()", Toast.LENGTH_SHORT).show();
				}
			});
	}
	 
	/**
	 * Creates a small spinner on the UI thread and appends it to the given layout; the
	 * progressBarS field keeps only the latest spinner.
	 */
	public void showProgress(final Context context,final LinearLayout ll){
		handler.post(new Runnable() {
			public void run() {
				progressBarS = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
				progressBarS.setLayoutParams(new LinearLayout.LayoutParams(WC,WC));
				ll.addView(progressBarS);
			}
		});

	}
	
	
	/**
	 * Removes the spinner from progressBarS, the one created most recently, and only when it is
	 * still shown.
	 */
	public void removeProgress(final Context context,final LinearLayout ll){
		handler.post(new Runnable() {
			public void run() {
				if(progressBarS.isShown()){
				    ll.removeView(progressBarS);
				}
			}
		});

	}
	 
	 /**
	  * Removes text up to and including the last '<', then drops the final character if a '>'
	  * remains; "<abc@x>" becomes "abc@x".
	  */
	 public String ToCID(String cid){
		 Integer lastS = 0;
		 String newCID = cid;
		 while(true){
			 lastS = newCID.indexOf("<");
			 if(lastS>=0){
			    newCID = newCID.substring(lastS+1, newCID.length());
			 }else{
				 break;
			 }
		 }
		 if(newCID.indexOf(">")>=0){
		 newCID = newCID.substring(0, newCID.length()-1);
		 }else{
			 newCID = newCID.substring(0, newCID.length());
		 }
		 return newCID;
	 }
	 
	 /**
	  * Recursive walk over a MIME tree: the mode decides what is saved at each part, then
	  * container parts are descended into. Every part is tested, containers included.
	  */
	 public void dumpPart(Part p,int mode) throws Exception {
			String ct;
			Li("Load mail and in dumpPart");
			
			if(mode==MODE_CID_FILES){
			if(p instanceof MimeBodyPart){
					String ContentID = ((MimeBodyPart)p).getContentID();
					if(ContentID!=null){
						// The cid: form is the one an HTML body uses to reference an inline part
						// by its Content-ID.
						String cidstr = "cid:"+ToCID(ContentID);
						if(html.contains(cidstr)){
						  int cidindex = html.indexOf(cidstr);
						  String tmphtml = html.substring(0,cidindex);
						  int cidlen = cidstr.length();
						  String filename = decodeText(p.getFileName());
						  // Only the first occurrence of each cid reference is replaced by the
						  // decoded file name, which then resolves against the uid folder used as
						  // the WebView base.
						  html = tmphtml + filename + html.substring(cidindex+cidlen, html.length());
						  pr("html: "+html);

						  pr("contentID: " + cidstr);
			        
					      InputStream is = p.getInputStream();
					      if(!(is instanceof BufferedInputStream)){
					    	InputStream is1 = new BufferedInputStream(is);
					        /** SDカードを取得 */
					        File sdCard = Environment.getExternalStorageDirectory();

					        // Inline parts go to WelnenoPlus/<uid>, the same folder
					        // htmlFileCreater writes index.html into.
					        File directory = new File(sdCard.getAbsolutePath()+"/WelnenoPlus/"+Integer.toString(uid)+"/");
						
							/** フォルダの存在チェック */
							if (!directory.exists()){
							   if(directory.mkdirs()){//フォルダ作成
						           Li("mkdir,Path="+directory.getPath());
						        }else{
						           Li("failed to mkdir,Path="+directory.getPath());
						           // If the external storage directory cannot be created, the
						           // EXTERNAL_STORAGE environment path is tried instead.
						           directory = new File(System.getenv("EXTERNAL_STORAGE")+"/WelnenoPlus/"+Integer.toString(uid)+"/");
									
									/** フォルダの存在チェック */
									if (!directory.exists()){
									   if(directory.mkdirs()){//フォルダ作成
								           Li("mkdir,Path="+directory.getPath());
								        }else{
								           Li("failed to mkdir,Path="+directory.getPath());
								        }
									}	
						           }
							 }else{
						        Li("dir is exist");
						        Li("saveFileName="+saveFilename);
						     }
							saveFilename = filename;//filename:CIDのファイル名
							Li("saveFileName="+saveFilename);
							// The name comes from the mail, so it is resolved through
							// fileInDirectory to stay inside the folder.
							File outputFile = fileInDirectory(directory,saveFilename);
							filePath = outputFile.getPath();
							Li("outputFile,path="+filePath);
							if(outputFile.createNewFile()){
								Li("createNewFile");
							}else{
								Li("fail to createNewFile");
							}
						
							Li("outputfile");
							FileOutputStream FOS =  new FileOutputStream(outputFile);
							Li("FileOutputStream");
							int len = 0;
						try {
						// Copies in chunks of up to 5 KB; the finally block closes both streams
						// even when a read or write fails.
						while ((len = is1.read(buff)) != -1) {
							FOS.write(buff, 0, len);
							_currentByte += len;
						}
						
					    FOS.flush();
						} finally {
						FOS.close();
						is1.close();
						}
				 }
				}
				}
			}
		}else{
			// A part whose file name is null, such as a multipart container, fails the equals test
			// and is skipped.
			if(mode == MODE_FILES){
				ct = p.getContentType();
				pr("contentType: "+ct);
				String filename = decodeText(p.getFileName());
				tmpFilename = filename;
				pr("filename: "+filename);
				pr("savedfilename: "+saveFilename);
				if((saveFilename.equals(filename)) && (filename != null)){
					Li("equals filename");
					InputStream is = p.getInputStream();
					if(!(is instanceof BufferedInputStream)){
						InputStream is1 = new BufferedInputStream(is);
						/** SDカードを取得 */
						File sdCard = Environment.getExternalStorageDirectory();

						// Attachments are saved flat in WelnenoPlus, the path onCreate and the
						// save-button check look at.
						File directory = new File(sdCard.getAbsolutePath()+"/WelnenoPlus");

						/** フォルダの存在チェック */
						if (!directory.exists()){
							if(directory.mkdir()){//フォルダ作成
								Li("mkdir,Path="+directory.getPath());
							}else{
								Li("failed to mkdir,Path="+directory.getPath());
							}
						}else{
							 Li("dir is exist");
							    Li("saveFileName="+saveFilename); 
						}

						File outputFile = fileInDirectory(directory,saveFilename);
						filePath = outputFile.getPath();
						Li("outputFile,path="+filePath);

						if(outputFile.createNewFile()){
							Li("createNewFile");
						}else{
							Li("fail to createNewFile");
						}

						Li("outputfile");
						FileOutputStream FOS =  new FileOutputStream(outputFile);
						Li("FileOutputStream");
						int len = 0;
						try {
						while ((len = is1.read(buff)) != -1) {
							FOS.write(buff, 0, len);
							_currentByte += len;
						}

						FOS.flush();
						} finally {
						FOS.close();
						is1.close();
						}

						// The saved file is decoded as a picture and added to the gallery; the URI
						// is passed to the preview through gallaryUriStr.
						Bitmap bm = BitmapFactory.decodeFile(filePath);
						 gallaryUriStr = MediaStore.Images.Media.insertImage(getContentResolver(), bm, filename, null);
						    pr("uri: "+gallaryUriStr);
						    this.tmpFilepath = filePath;
						// Builds the preview in the wrapper at tmpIndex, using the same size rule
						// as onCreate.
						handler.post(new Runnable() {
							public void run() {
							int index = tmpIndex;

							ImageView iv = new ImageView(RecievedMail.this);
							iv.setImageURI(Uri.parse(tmpFilepath));
							iv.setOnClickListener(RecievedMail.this);
							iv.setContentDescription(gallaryUriStr);
							if (tmpFilename.contains(".gif"))
							  filell2s.get(index).addView(iv,0,new LinearLayout.LayoutParams(50 ,50));
							else
							  filell2s.get(index).addView(iv,0,new LinearLayout.LayoutParams(300, 300));
							}
						});
				        handler.post(new Runnable() {
		                  public void run() {
					        Toast.makeText(RecievedMail.this,"SDカード内["+filePath+"]に保存しました",
					      Toast.LENGTH_LONG).show();
					        tvLoad.setText(
							saveFilename+"\nSDカード内["+filePath+"]に保存済み");
					 }
				});
			}
				
					// Runs for every part that reaches this branch, matched or not.
					removeProgress(this,filell);
					saveAttachments = true;
				}
				
			}
		}
		
		// multipart parts are walked child by child, and an attached message/rfc822 is walked as
		// its own tree.
		if(p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart)p.getContent();
		    level++;
		    int count = mp.getCount();
		    for (int i = 0; i < count; i++) {
			   dumpPart(mp.getBodyPart(i),mode);
		    }
		    level--;
        }else if(p.isMimeType("message/rfc822")) {
	       pr("This is a Nested Message");
	       pr("---------------------------");
	       level++;
	       dumpPart((Part)p.getContent(),mode);
	       level--;
        }else if(p.isMimeType("rerated/*")) {
 		   pr("This is a Rerated Message");
		   pr("---------------------------");
		   Multipart mp = (Multipart)p.getContent();
		   level++;
		   int count = mp.getCount();
		   for (int i = 0; i < count; i++) {
			   dumpPart(mp.getBodyPart(i),mode);
	   	   }
		   level--;
	      }
	}

	/**
	 * Returns the URI string MediaStore gives back for the inserted picture, or null if it could
	 * not be inserted.
	 */
	public static String addImageToGallery(ContentResolver cr,Bitmap bm,String name){
	     return MediaStore.Images.Media.insertImage(cr, bm, name, null);
	}

	/**
	 * 複数にエンコードされた任意の文字列をデコードして返すメソッドです。
	 * ISO-2022-JPの文字列も変換されます。nullが渡された場合はnullが返されます。
	 * @param source エンコード済みのメールアドレス、その他の文字列
	 * @return デコードされた文字列
	 */
	public static String decodeText(String source) throws ParseException{
	    // A null source gives null, which lets callers pass getFileName results straight in.
	    if (source == null) {
	        return null;
	    }
	    // An ESC character marks raw ISO-2022-JP, so the chars are mapped back to bytes one to one
	    // through ISO-8859-1 and decoded again.
	    if (source.indexOf(0x1b) >= 0){
	        try {
	            return new String(source.getBytes("ISO-8859-1"), "ISO-2022-JP"); 
	        } catch (UnsupportedEncodingException e) {
	            // This should never happen
	            throw new InternalError();
	        }
	    }
	    int startIndex = 0;
	    int endIndex = 0;
	    StringBuffer buf = new StringBuffer();
	    
	    while (true) {
	 
	        // =?をサーチ
	        startIndex = source.indexOf("=?", endIndex);
	        
	        // 見つからなければループを抜ける
	        if (startIndex == -1) {
	            // Text after the last encoded word is copied as is.
	            buf.append(source.substring(endIndex));
	            break;
	        }
	 
	        // 見つかったら、エンコード開始位置より終端位置が大きい場合はテキストを付加する。
	        if (startIndex > endIndex) {
	            String work = source.substring(endIndex, startIndex);
	            if (indexOfNonLWSP(work, 0, false) > -1){
	                buf.append(work);
	            }
	        }
	        
	        // ?をサーチ
	        endIndex = source.indexOf('?', startIndex + 2);
	        // An encoded word needs two more '?' and a closing "?="; if any is missing, the rest
	        // of the text is kept undecoded.
	        if (endIndex == -1){
	            buf.append(source.substring(startIndex));
	            break;
	        }
	 
	        // ?をサーチ
	        endIndex = source.indexOf('?', endIndex + 1);
	        if (endIndex == -1){
	            buf.append(source.substring(startIndex));
	            break;
	        }
	 
	        // ?=を見つける。
	        endIndex = source.indexOf("?=", endIndex + 1);
	        if (endIndex == -1){
	            buf.append(source.substring(startIndex));
	            break;
	        }

            // =?から?=までをデコードして保存
            endIndex += 2;
            // A whole "=?charset?enc?text?=" word is decoded; an unknown charset keeps the raw
            // word.
            String encodedWord = source.substring(startIndex, endIndex);
            try {
                buf.append(MimeUtility.decodeWord(encodedWord));
            } catch (UnsupportedEncodingException e) {
                buf.append(encodedWord);
            }
	    }
	    source = new String(buf);
	    // The joined result is checked again, since decoded words can themselves contain
	    // ISO-2022-JP escapes.
	    if(source.indexOf(0x1b) >= 0){
	        try {
	            return new String(source.getBytes("ISO-8859-1"), "ISO-2022-JP"); 
	        } catch (UnsupportedEncodingException e) {
	            // This should never happen
	            throw new InternalError();
	        }
	    }
	    return source;
	}
	
	private static int indexOfNonLWSP(String work, int index, boolean flag) {
		return 0;
	}

	/**
	 * Resolves name inside directory and compares canonical paths; a name that leads outside is
	 * cut down to its last segment, and if that still leads outside, an IOException is thrown.
	 */
	private static File fileInDirectory(File directory, String name) throws IOException {
		String base = directory.getCanonicalPath() + File.separator;
		File file = new File(directory, name);
		if (!file.getCanonicalPath().startsWith(base)) {
			// For "../x.png" the canonical path leaves the folder, so only "x.png" is used.
			file = new File(directory, new File(name).getName());
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new IOException("Invalid file name: " + name);
			}
		}
		return file;
	}

	/**
	 * Writes the HTML to WelnenoPlus/<uid>/index.html, replacing any earlier copy, and returns the
	 * folder path; on any failure it returns null.
	 */
	private String htmlFileCreater(String htmlContent,int uid2) {
		String s = null;
		String dirname = Integer.toString(uid2);
		/**SDカードを取得*/
		File sdCard = Environment.getExternalStorageDirectory();

        File directory = new File(sdCard.getAbsolutePath()+"/WelnenoPlus/"+dirname);

        /**フォルダの存在チェック*/
		if (!directory.exists()){
		  if(directory.mkdirs()){//フォルダ作成
			  Li("mkdir,Path="+directory.getPath());
		  }else{
			   Li("failed to mkdir,Path="+directory.getPath());
			   return s;
		     }
		  }else{
		       Li("dir is exist");
		       Li("saveFileName="+saveFilename); 
		}

		// The file name is fixed, so each message keeps one HTML copy in its own uid folder.
		File outputFile = new File(directory,"index.html");
		FileWriter filewriter;
		try {
			filewriter = new FileWriter(outputFile,false);
		} catch (IOException e) {
			Li(" faild to open fileWriter");
			e.printStackTrace();
			return s;
		}
		try {
			filewriter.write(htmlContent);
		} catch (IOException e) {
			Li(" faild to write to fileWriter");
			e.printStackTrace();
			try {
				filewriter.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return s;
		}
		try {
			filewriter.close();
		} catch (IOException e) {
			Li(" faild to write to fileWriter");
			e.printStackTrace();
			return s;
		}
        Li(" success to save file :"+outputFile.getPath());
        s = directory.getPath();
		return s;
	}
	
	/**
	 * Debug- and info-level loggers with the same DEBUG_MODE gate as pr.
	 */
	public void Ld(String st) {
		if(DEBUG_MODE){
			Log.d(TAG, st);
		}
	}
	public void Li(String st) {
		if(DEBUG_MODE){
			Log.i(TAG,st);
		}
	}
}
