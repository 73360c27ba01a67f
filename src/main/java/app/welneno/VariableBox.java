/*
 * Lists the messages of one IMAP folder and keeps the list in step with the server. On start it
 * fills the list from rows cached in a per-folder SQLite table, then a background thread connects,
 * records folder positions and either runs a first load of up to defRead messages behind a
 * progress dialog or fetches messages newer than the stored count and puts them at the top.
 * Scrolling to the bottom loads older messages, and the sync icon or load menu item runs loadMail
 * for another new-mail check. The threads share readMailNum and oldmsgcount, which are saved in
 * SharedPreferences named after the folder, and the flags OkLoading, isLoadingNow, DoneFirstRead,
 * DBisOpen and itemClick. All list and view changes go through handler onto the main thread.
 */
package app.welneno;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.mail.imap.IMAPFolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

import mediba.ad.sdk.android.openx.MasAdView;

public class VariableBox extends ListActivity implements View.OnClickListener {
	int setReadNum = 20;
	/**
	 * Batch size for the first load and for each scroll load; within this class it is only ever
	 * lowered, to msgcount when the folder holds fewer messages.
	 */
	public int defRead = 20;
	IMAPFolder fol;
	Session sess;
	Store store;
	int msgcount;
	Properties props;
	/**
	 * Number of messages already listed for this folder, saved under "readMailNum"; counting back
	 * from the newest, msgcount - readMailNum is the next older message number to fetch.
	 */
	Integer readMailNum;
	/**
	 * Folder message count as of the last sync, saved under "oldmsgcount"; message numbers above
	 * it are treated as new mail.
	 */
	Integer oldmsgcount;
	View header;
	View footer;
	View main;
	LinearLayout LL;
	LinearLayout baseLayout;
	/**
	 * Backing list of the adapter; refreshListView changes it on the main thread, and SQLtoMap
	 * appends to it directly while onStart runs.
	 */
	List<ListItemBean> LIBs = new ArrayList<ListItemBean>();
	List<HashMap<String, Object>> myData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Becomes 1 once cached rows were shown or the first load ran; the sync thread uses it to
	 * choose between the first full load and the new-mail check.
	 */
	int doneDisplay = 0;
	Thread th;
	Thread th2;
	Thread th3;
	ListAdapter adapter;
	Handler handler = new Handler();
	Map<String, Object> map;
	Message m;
	LinearLayout ll;
	String host = "imap.gmail.com";
	int port = 993;
	String user = null;
	String password = null;
	String target_folder = "INBOX";
	Intent intent;
	int FP = ViewGroup.LayoutParams.FILL_PARENT;
	int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	ImageView progress;
	View headerLoading;
	LinearLayout loadLL;
	LinearLayout folderBar;
	int isFirst;
	TextView loadingTV;
	ProgressBar progressBarS;
	/**
	 * OkLoading, DoneFirstRead and isLoadingNow together gate the scroll load: it starts only when
	 * the first two are 1 and no load is running.
	 */
	public int OkLoading = 0;
	int DoneFirstRead = 0;
	ConnectManager CM = ConnectManager.getInstance();
	Bundle bundle;
	/**
	 * -1 means a user image given by the "backgroundStr" preference; any other value is passed to
	 * BackgroundList.returnBitmapIndex.
	 */
	int backgroundID = 3;
	Boolean isLoadingNow = false;
	boolean DBisOpen = false;
	/**
	 * True while the user leaves for another screen; each fetch loop checks it and stops.
	 */
	boolean itemClick = false;
	boolean isSendBox = false;
	/**
	 * Index into the folder array returned by the connection, taken from the "num" extra, default
	 * 0.
	 */
	private int numoffol;
	Intent serviceIntent;
	private Cursor cursor;
	SubOpenHelper helper;
	SQLiteDatabase sdb;
	private ProgressDialog progressDialog; // プログレス
	IMAPFolder[] fols;
	SerializableFolder sFol = new SerializableFolder();
	MasAdView mad = null;
	/**
	 * Scroll position and top offset saved on item click and restored in onStart so the list
	 * reopens where it was.
	 */
	int viewPosition = 0;
	int y = 0;
	int MY_UNREAD_COLOR = 0xFF6495ED;
	private int designNo;
	int MY_READ_COLOR = 0xFF000000;
	Button createMailB;
	Boolean DEBUG_MODE = false;
	String TAG = "Welneno/VariableBox";
	AbsListView lv;

	/**
	 * Runs each time the activity becomes visible and rebuilds the whole screen. Because
	 * doneDisplay stays 1 for the life of the instance, a later onStart skips the cached read,
	 * wraps the existing LIBs in a new adapter and goes straight to the new-mail check.
	 */
	@Override
	public void onStart() {
		super.onStart();

		intent = getIntent();
		serviceIntent = new Intent(this, IdleService.class);

		numoffol = intent.getIntExtra("num", 0);
		Li("numoffol=" + numoffol);

		// The "name" extra is required: target_folder is used below with contains and toLowerCase
		// without a null check.
		target_folder = intent.getStringExtra("name");
		setContentView(R.layout.parent_of_main);
		SharedPreferences sp0 = getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		user = sp0.getString("user", null);
		password = sp0.getString("password", null);
		backgroundID = sp0.getInt("background", 0);
		designNo = sp0.getInt("designNo", 4);

		ll = (LinearLayout) this.findViewById(R.id.ll00);
		lv = new ListView(this);

		// The custom background is decoded from the path stored in "backgroundStr"; built-in
		// backgrounds come from a resource index.
		if (backgroundID == -1) {

			Bitmap bm = BitmapFactory.decodeFile(getSharedPreferences(
					"setting",
					Context.MODE_PRIVATE)
					.getString("backgroundStr", null));
			BitmapDrawable bmd = new BitmapDrawable(bm);
			lv.setBackgroundDrawable(bmd);
		} else {
			lv
					.setBackgroundResource(BackgroundList
							.returnBitmapIndex(backgroundID));
		}
		// The list divider is a fixed bitmap, whatever design is chosen.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.borderbase4);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
		((ListView) lv).setDivider(bitmapDrawable);

		setContentView(R.layout.parent_of_main);
		LL = (LinearLayout) findViewById(R.id.mainll);
		folderBar = new LinearLayout(this);
		folderBar.setOrientation(LinearLayout.HORIZONTAL);

		createMailB = new Button(this);

		Li("start designNo=" + designNo);
		// designNo defaults to 4; any value outside 1 to 4 leaves the folder bar and new-mail
		// button with their default backgrounds.
		switch (designNo) {
		case 1:
			folderBar.setBackgroundResource(R.drawable.folderbar1);
			createMailB.setBackgroundResource(R.drawable.new_mail_buttons);
			break;
		case 2:
			folderBar.setBackgroundResource(R.drawable.folderbar2);
			createMailB.setBackgroundResource(R.drawable.new_mail_buttons2);
			break;
		case 3:
			folderBar.setBackgroundResource(R.drawable.folderbar3);
			createMailB.setBackgroundResource(R.drawable.new_mail_buttons3);
			break;
		case 4:
			folderBar.setBackgroundResource(R.drawable.folderbar4);
			createMailB.setBackgroundResource(R.drawable.new_mail_buttons4);
			break;

		default:
			break;
		}

		createMailB.setText("新規作成");
		createMailB.setTextSize(12);
		createMailB.setOnClickListener(this);
		createMailB.setPadding(0, 0, 0, 0);

		folderBar.addView(createMailB, new LinearLayout.LayoutParams(WC, FP));

		TextView headerTxt = new TextView(this);
		headerTxt.setTextSize(20);
		headerTxt.setTextColor(Color.BLACK);

		headerTxt.setPadding(20, 5, 0, 0);
		folderBar.addView(headerTxt);

		loadLL = new LinearLayout(this);
		loadLL.setOrientation(LinearLayout.HORIZONTAL);
		loadLL.setGravity(Gravity.RIGHT);

		mad = new MasAdView(this);
		// The ad setup is posted to handler, so it runs on the main thread after the current
		// message, here after onStart returns.
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {

						mad.setAuid("YOUR_AD_UNIT_ID");

						mad.start();
					}
				});
			}
		}).start();

		LL.addView(mad);

		folderBar.addView(loadLL, new LinearLayout.LayoutParams(WC, WC));

		progress = new ImageView(this);
		progress.setImageResource(android.R.drawable.ic_popup_sync);
		progress.setOnClickListener(this);

		loadLL.addView(progress);

		LL.addView(folderBar, new LinearLayout.LayoutParams(FP, 50));

		LL.addView(lv);

		// フォルダ名を設定
		if (target_folder.contains("INBOX")) {
			folderName = "受信ボックス";
		} else
			folderName = target_folder;

		// 送信ボックスフラグ処理
		if (target_folder.contains("送信") || target_folder.contains("下書き")) {
			// The flag is saved in the folder's own preferences and kept in isSendBox; in such
			// folders the adapter shows the recipient, and nothing is colored or marked as seen.
			this.saveSharedP_int(target_folder, "isSendBox", 1);
			isSendBox = true;
			Li("is送信型BOX");
		} else {
			this.saveSharedP_int(target_folder, "isSendBox", 0);
			isSendBox = false;
		}

		headerTxt.setText(folderName);

		// 起動時表示
		SharedPreferences sp = getSharedPreferences(target_folder,
				Context.MODE_PRIVATE);
		// A stored value of 0 means the folder was never loaded; the cache is read only when both
		// counts are above 0.
		readMailNum = sp.getInt("readMailNum", 0);
		oldmsgcount = sp.getInt("oldmsgcount", 0);
		Li("readMailNum=" + readMailNum.toString());
		Li("oldmsgcount=" + oldmsgcount.toString());

		// Fills the list from the database on the main thread, so the screen shows mail before any
		// network work.
		if (readMailNum > 0 && oldmsgcount > 0 && doneDisplay == 0) {

			OkLoading = 0;
			helper = SubOpenHelper.getInstance(getApplicationContext(),
					target_folder.toLowerCase());
			sdb = helper.getReadableDatabase();

			long start = System.currentTimeMillis();

			// Example: oldmsgcount 120 and readMailNum 40 give readpoint 80, so SQLtoMap loads the
			// 40 rows with num from 120 down to 81, newest first.
			int readpoint = oldmsgcount - readMailNum;

			SQLtoMap(sdb, oldmsgcount, readpoint);

			long finish = System.currentTimeMillis();

			Li("起動時読み込み時間＝" + (finish - start));
			Li("二回目以降の起動時");
			doneDisplay = 1;
			OkLoading = 1;
			DoneFirstRead = 1;
		}

		// The adapter wraps the same LIBs list that the background threads later change through
		// refreshListView.
		adapter = new ListAdapter(getApplicationContext(), LIBs);
		lv.setAdapter(adapter);
		if (viewPosition != 0) {
			((ListView) lv).setSelectionFromTop(viewPosition, y);

		}
		Li("起動時デフォルト読み込み後");
		OkLoading = 1;

		// 起動時にサーバと同期など
		new Thread(new Runnable() {
			public void run() {

				// ネットがつながっているかのチェック
				if (!isNetOK(VariableBox.this)) {

					finishLoading();
				} else {
					CM.setUserPass(getApplicationContext());

					if (CM.isConnected()) {

						Li("既にConnect済み");
					} else {
						Li("UnConnected");
					}
					// A new connection is made only when the folders have not been fetched yet.
					if (!CM.haveGotFols()) {
						CM.Connect();
					}

					if (CM.isConnected()) {
						try {

							if (CM.haveGotFols()) {
								Li("既にgetFols済み");
							} else {
								Li("ungotFols");
							}

							// Collects every folder name into sFol for the folder list screen and
							// saves the positions of the inbox, drafts and sent folders in
							// "setting" under INBOX_NO, DRAFT_NO and SENT_NO.
							fols = CM.getFols();
							int folsLen = fols.length;
							sFol = new SerializableFolder();

							for (int i = 0; i < folsLen; i++) {

								String folderName = fols[i].getName();
								sFol.addFolName(fols[i].getName());

								if (folderName.equals("INBOX")) {
									saveSharedP_int("setting", "INBOX_NO", i);
								} else if (folderName.equals("下書き")) {
									saveSharedP_int("setting", "DRAFT_NO", i);
								} else if (folderName.equals("送信済みメール")) {
									saveSharedP_int("setting", "SENT_NO", i);
								}
							}

							SharedPreferences spSetting = getSharedPreferences(
									"setting", Context.MODE_PRIVATE);

							SharedPreferences sp = getSharedPreferences(
									target_folder, Context.MODE_PRIVATE);

							Li("numoffol=" + numoffol);
							// numoffol must be a valid index into fols; an out-of-range value
							// throws an exception that none of the catches below handle.
							fol = fols[numoffol];

							// The folder is opened read-only.
							if (!fol.isOpen()) {
								fol.open(IMAPFolder.READ_ONLY);
							}

							msgcount = fol.getMessageCount();

							// 読み込む数が20以下の場合存在するメールの数を読み込む数に設定
							if (msgcount <= defRead) {
								defRead = msgcount;
							}

							// 最初の同期全読み込み処理(createFolder後含む)
							if (doneDisplay != 1) {

								// The dialog is created on the main thread; this thread goes on
								// fetching at once.
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog = new ProgressDialog(
												VariableBox.this);
										progressDialog.setTitle("初期ロード中");
										progressDialog
												.setMessage("メールを20件読み込んでいます\n(数十秒～2分ほどかかることがあります)");
										progressDialog.setIndeterminate(false);
										progressDialog
												.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										progressDialog.show();
									}
								});

								LoadMails lm = new LoadMails(fol, target_folder,
										getContentResolver(),
										getApplicationContext());
								// 受信時に読み込むコード
								int startPoint = msgcount - readMailNum;
								// Example: msgcount 50, readMailNum 0 and defRead 20 fetch
								// messages 50 down to 31; i > 0 keeps to 1-based message numbers
								// when the folder is smaller.
								int i = startPoint;

								while (i > startPoint - defRead && i > 0
										&& itemClick == false) {
									ListItemBean lmLIB = lm.GetMap(i);

									// A click that comes in during the fetch ends the thread here.
									if (itemClick == true) {
										return;
									}

									// Both counts are saved after each message, so an interrupted
									// load resumes from the last message shown; oldmsgcount
									// becomes the full server count.
									readMailNum++;

									refreshListView(lmLIB, false);

									saveSharedP_int(target_folder,
											"readMailNum", readMailNum);
									saveSharedP_int(target_folder,
											"oldmsgcount", msgcount);

									Li("readpoint = " + i);
									doneDisplay = 1;
									i--;
								}
								// Closes the dialog and reports completion after the loop ends
								// normally.
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog.cancel();

										Toast t = Toast.makeText(
												VariableBox.this, "ロード完了",
												Toast.LENGTH_LONG);
										t.show();
									}
								});
							}

							else {
								// フォルダひとつあたり(readMailNum>0)の場合=二回目以降
								if (spSetting.getBoolean("LoadingNowIdle",
										false) == false) {
									// The new-mail check is skipped while the "setting" flag
									// LoadingNowIdle is true.
									startLoading("チェック中…");
									Li("folname=" + fol.getName());
									LoadMails lm = new LoadMails(fol, target_folder,
											getContentResolver(),
											getApplicationContext());

									int readCountThisTime = 0;
									Li("msgcount(新着チェック) = " + msgcount);
									Li("oldmsgcount(新着チェック) = "
											+ oldmsgcount);

									Li("readMailNum(新着チェック) = "
											+ readMailNum);

									// Re-read so the loop starts after the count saved most
									// recently, not the value read when onStart began.
									oldmsgcount = sp.getInt("oldmsgcount", 0);

									if (spSetting.getBoolean("LoadingNowIdle",
											false) == false) {
										// Fetches new messages oldest first and puts each at the
										// top, so the newest ends first. Example: stored 100 and
										// msgcount 103 fetch 101, 102 and 103, saving oldmsgcount
										// as 101, 102 and 103 in turn.
										for (int i = oldmsgcount + 1; i <= msgcount
												&& itemClick == false; i++) {

											Ld("ロード中フラグを立てる(新着チェック)");
											// "LoadingNow" in "setting" stays true for the whole
											// loop and is cleared after it.
											saveSPBoolean("setting",
													"LoadingNow", true);
											ListItemBean lmLIB = lm.GetMap(i);

											Li("msgcount(新着チェック) = "
													+ msgcount);
											Li("oldmsgcount(新着チェック) = "
													+ oldmsgcount);

											Li("readMailNum(新着チェック) = "
													+ readMailNum);

											readMailNum++;
											readCountThisTime++;

											saveSharedP_int(target_folder,
													"readMailNum", readMailNum);
											saveSharedP_int(target_folder,
													"oldmsgcount", oldmsgcount
															+ readCountThisTime);

											refreshListView(lmLIB, true);

										}
										Ld("ロード中フラグを消す(新着チェック)");
										saveSPBoolean("setting", "LoadingNow",
												false);

										Ld("新着チェック1内でのサービス停止");
										// The new-mail check ends by stopping IdleService;
										// onDestroy starts it again.
										stopService(serviceIntent);
									}
								}
								OkLoading = 1;
								isLoadingNow = false;
							}
							isLoadingNow = false;

							// Marks in the folder's preferences that a sync finished.
							saveSharedP_int(target_folder, "done_first_read", 1);
						} catch (NoSuchProviderException e1) {
							// On a connection or folder error the indicator is reset and the
							// thread ends.
							e1.printStackTrace();
							finishLoading();
							return;
						} catch (MessagingException e1) {
							e1.printStackTrace();
							finishLoading();
							return;
						}
					}
					// Also reached when the connection could not be made, so the indicator always
					// returns.
					finishLoading();
				}
			}
		}).start();

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last item is visible, that is when the list is scrolled to the
				// bottom.
				if (totalItemCount == firstVisibleItem + visibleItemCount) {

					if (DoneFirstRead == 1 && OkLoading == 1
							&& !isLoadingNow) {
						// When all items fit on screen, nothing more is loaded, so short lists do
						// not load in a loop.
						if (totalItemCount <= visibleItemCount) {
						} else {
							new Thread(new Runnable() {
								public void run() {

									Li("下端までスクロール" + isLoadingNow);
									startLoading("ロード中…");
									// ネットがつながっているかのチェック
									if (!isNetOK(VariableBox.this)) {

										finishLoading();
									} else {

										LoadMails lm = new LoadMails(fol, target_folder,
												getContentResolver(),
												getApplicationContext());
										// Tells a click during this load to refresh the list
										// before reading the item.
										DBisOpen = true;
										// Example: msgcount 50, readMailNum 20 and defRead 20
										// fetch messages 30 down to 11; readpoint 0 means every
										// message is listed and nothing is fetched.
										int readpoint = msgcount - readMailNum;
										int i = readpoint;

										while (readpoint != 0
												&& i > readpoint - defRead && i > 0
												&& itemClick == false) {
											ListItemBean lmLIB = lm.GetMap(i);
											// A null bean stops the load and resets the indicator.
											if (lmLIB == null) {
												DBisOpen = false;
												finishLoading();

												return;
											}

											refreshListView(lmLIB, false);

											readMailNum++;
											saveSharedP_int(target_folder,
													"readMailNum", readMailNum);
											saveSharedP_int(target_folder,
													"oldmsgcount", msgcount);
											Li("readpoint = " + i);
											i--;

										}

										DBisOpen = false;
										finishLoading();

									}
								}
							}).start();
						}
					}
				}
			}
		});

		// Opens the tapped message in RecievedMail, marking it read first except in sent-type
		// folders.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Li("position=" + position);
				// startActivity returns at once, so this flag is true only while this handler
				// runs.
				itemClick = true;
				Intent intent;

				if (DBisOpen) {
					adapter.notifyDataSetChanged();
				}

				ListView listView = (ListView) parent;

				ListItemBean LIB = (ListItemBean) listView
						.getItemAtPosition(position);

				if (!isSendBox) {
					LIB.setSeen(true);
				}
				viewPosition = lv.getFirstVisiblePosition();
				// Saves the scroll offset; it relies on at least one visible child, which a tap on
				// a row provides.
				y = lv.getChildAt(0).getTop();

				adapter.notifyDataSetChanged();
				((ListView) lv).setSelectionFromTop(viewPosition, y);

				intent = new Intent(VariableBox.this, RecievedMail.class);

				String from = LIB.getFrom();
				Li("from=" + from);
				intent.putExtra("from", from);

				String subject = LIB.getSubject();

				// A missing subject is replaced with the fixed no-subject text, as SQLtoMap does.
				if (subject != null) {
					intent.putExtra("subject", subject);

				} else {
					intent.putExtra("subject", "(件名なし)");

				}

				String body = LIB.getBody();
				intent.putExtra("body", body);

				String date = LIB.getDate();
				intent.putExtra("date", date);

				String to = LIB.getTo();
				intent.putExtra("to", to);

				intent.putExtra("isSendBox", isSendBox);

				int uid = LIB.getUid();
				Li("uid=" + uid);
				intent.putExtra("uid", uid);

				String html = LIB.getHtml();
				intent.putExtra("html", html);

				intent.putExtra("target_folder", target_folder);
				intent.putExtra("numoffol", numoffol);

				// シーンフラグを立てる
				if (!isSendBox) {
					// Saves the read state to the database by uid so it survives the next cached
					// read.
					addSeenFlagToSDB(uid);

				}
				viewPosition = lv.getFirstVisiblePosition();
				y = lv.getChildAt(0).getTop();

				adapter.notifyDataSetChanged();
				((ListView) lv).setSelectionFromTop(viewPosition, y);

				startActivity(intent);
				itemClick = false;
			}
		});
	}

	// ロードボタン
	public void loadMail() {
		// Runs a new-mail check on a new thread. If no folder is open, for example because the
		// network was down at start, it opens its own IMAP session and gets the folder by name
		// rather than by index.
		new Thread(new Runnable() {
			public void run() {
				startLoading("チェック中…");
				// ネットがつながっているかのチェック
				if (!isNetOK(VariableBox.this)) {

					finishLoading();
				} else {

					// fol is null when there was no network at start
					if (fol == null || !fol.isOpen()) {
						props = System.getProperties();
						sess = Session.getInstance(props, null);
						sess.setDebug(false);

						try {
							// the store of an earlier reload
							if (store != null) {
								// Closes the store from an earlier reload before making a new one.
								store.close();
							}
							store = sess.getStore("imaps");

							// Uses host, port and the user and password read from "setting" in
							// onStart.
							store.connect(host, port, user, password);

							fol = (IMAPFolder) store.getFolder(target_folder);
							Li("connect!!");
							fol.open(IMAPFolder.READ_ONLY);

							msgcount = fol.getMessageCount();
						} catch (NoSuchProviderException e1) {
							e1.printStackTrace();
							finishLoading();
							return;
						} catch (MessagingException e1) {
							e1.printStackTrace();
							finishLoading();
							return;
						}

					} else {
						try {
							msgcount = fol.getMessageCount();
						} catch (MessagingException e) {
							e.printStackTrace();
							finishLoading();
							return;
						} catch (Exception e) {
							e.printStackTrace();
							finishLoading();
							return;
						}
					}
					SharedPreferences sp = getSharedPreferences(target_folder,
							Context.MODE_PRIVATE);
					SharedPreferences spSetting = getSharedPreferences(
							"setting", Context.MODE_PRIVATE);

					oldmsgcount = sp.getInt("oldmsgcount", 0);

					// -1 is treated as an unknown count, so the current server count becomes the
					// baseline.
					if (oldmsgcount == -1) {
						oldmsgcount = msgcount;
					}

					// Skipped while a scroll load is running, so the two loops do not fetch at
					// once.
					if (DBisOpen == false) {

						if (spSetting.getBoolean("LoadingNowIdle", false) == false) {
							LoadMails lm = new LoadMails(fol, target_folder,
									getContentResolver(),
									getApplicationContext());
							DBisOpen = true;

							int readCountThisTime = 0;
							Li("msgcount(新着チェック2) = " + msgcount);
							Li("oldmsgcount(新着チェック2) = " + oldmsgcount);

							Li("readMailNum(新着チェック2) = " + readMailNum);

							// A missing key reads as -1 and becomes msgcount, so a folder never
							// synced fetches nothing here.
							oldmsgcount = sp.getInt("oldmsgcount", -1);
							// 一度も取得していなければ今の件数から(上と同じ)
							if (oldmsgcount == -1) {
								oldmsgcount = msgcount;
							}

							if (spSetting.getBoolean("LoadingNowIdle", false) == false) {
								// Same oldest-first, insert-at-top loop as the check in onStart,
								// with the same counts saved per message.
								for (int i = oldmsgcount + 1; i <= msgcount
										&& itemClick == false; i++) {
									saveSPBoolean("setting", "LoadingNow", true);

									Ld("ロード中フラグを立てる(新着チェック2)");
									Li("msgcount(新着チェック2) = " + msgcount);
									Li("oldmsgcount(新着チェック2) = "
											+ oldmsgcount);

									Li("readMailNum(新着チェック2) = "
											+ readMailNum);
									ListItemBean lmLIB = lm.GetMap(i);

									readMailNum++;
									readCountThisTime++;

									saveSharedP_int(target_folder,
											"readMailNum", readMailNum);
									saveSharedP_int(target_folder,
											"oldmsgcount", oldmsgcount
													+ readCountThisTime);
									refreshListView(lmLIB, true);

								}
								saveSPBoolean("setting", "LoadingNow", false);
								Ld("ロード中フラグを消す(新着チェック2)");
								Ld("新着チェック2内でのサービス停止");
								stopService(serviceIntent);
							}

							OkLoading = 1;
							isLoadingNow = false;
							DBisOpen = false;

						}

					}
					finishLoading();

				}
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		Li("onResume()");
	}

	/**
	 * Sets seen = 1 on the row with this uid in the table named after the lowercased folder; it
	 * returns true only when exactly one row changed.
	 */
	private boolean addSeenFlagToSDB(int uid) {
		ContentValues values = new ContentValues();
		values.put("seen", 1);

		helper = SubOpenHelper.getInstance(getApplicationContext(),
				target_folder.toLowerCase());
		sdb = helper.getReadableDatabase();
		int ret = sdb.update(target_folder.toLowerCase(), values, "uid=?",
				new String[] { Integer.toString(uid) });

		Li("sdb.update ret = " + ret);
		if (ret == 1) {

			return true;
		} else {

			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:// new_mail
			if (resultCode == RESULT_OK) {

				Toast.makeText(this, "送信完了", Toast.LENGTH_LONG).show();
			}
			break;
		case 1:// setting
			if (resultCode == RESULT_OK) {
				backgroundID = getSharedPreferences(
						"setting",
						Context.MODE_PRIVATE).getInt(
						"background", 0);

				// オリジナル
				if (backgroundID == -1) {
					// Here "backgroundStr" is read as a URI through the content resolver; an I/O
					// error leaves the current background.
					Uri uri = Uri.parse(getSharedPreferences(
							"setting",
							Context.MODE_PRIVATE).getString(
							"backgroundStr", null));
					try {
						InputStream in = getContentResolver().openInputStream(
								uri);
						Bitmap bm = BitmapFactory.decodeStream(in);
						in.close();

						BitmapDrawable bmd = new BitmapDrawable(bm);
						lv.setBackgroundDrawable(bmd);
						ll.setBackgroundDrawable(bmd);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				else {
					lv.setBackgroundResource(BackgroundList
							.returnBitmapIndex(backgroundID));
				}

			}
		// Case 1 falls through to here, which only breaks.
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.new_mail:

			itemClick = true;
			Intent toSend = new Intent(this, Send.class);
			startActivityForResult(toSend, 0);
			itemClick = false;
			break;

		case R.id.folder:
			itemClick = true;
			Li("click folder menu");
			Intent toFolderList = new Intent(this, folderList.class);
			// sFol is empty until the sync thread has fetched the folders.
			toFolderList.putExtra("SerializableFolder", sFol);
			startActivity(toFolderList);

			itemClick = false;
			break;

		case R.id.setting:
			itemClick = true;
			Intent toBackgroundList = new Intent(this, BackgroundList.class);
			startActivityForResult(toBackgroundList, 1);
			itemClick = false;
			break;

		case R.id.load:

			loadMail();
			break;

		case R.id.startIDLE:
			itemClick = true;
			Intent IntentToSetting = new Intent(this, Setting.class);
			startActivity(IntentToSetting);
			itemClick = false;

			break;
		case R.id.ringtoneSetting:
			Intent toRingtone = new Intent(this, Ringtone.class);
			startActivity(toRingtone);
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Inflates rows itself, so the resource passed to the superclass is 0; rows show recipient or
	 * sender, date, subject and body.
	 */
	public class ListAdapter extends ArrayAdapter<ListItemBean> {
		private LayoutInflater mInflater;
		private TextView fromTV, dateTV, subjectTV, bodyTV;
		private LinearLayout ll;

		public ListAdapter(Context context, List<ListItemBean> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses recycled rows and inflates only when none is given.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.main, null);
			}
			ListItemBean item = getItem(position);

			if (item != null) {

				fromTV = (TextView) convertView.findViewById(R.id.ListFrom);
				if (isSendBox) {
					fromTV.setText(item.getTo());
				} else {
					fromTV.setText(item.getFrom());
				}

				dateTV = (TextView) convertView.findViewById(R.id.ListDate);
				dateTV.setText(item.getDate());

				subjectTV = (TextView) convertView
						.findViewById(R.id.ListSubject);
				subjectTV.setText(item.getSubject());

				bodyTV = (TextView) convertView.findViewById(R.id.ListBody);
				bodyTV.setText(item.getBody());

				ll = (LinearLayout) convertView.findViewById(R.id.ll00);

				// 送信ボックスフラグ
				if (!isSendBox) {

					// チェックの有無で文字色を分ける。
					if (!item.getSeen()) {

						fromTV.setTextColor(MY_UNREAD_COLOR);
						subjectTV.setTextColor(MY_UNREAD_COLOR);

					} else {
						fromTV.setTextColor(MY_READ_COLOR);
						subjectTV.setTextColor(MY_READ_COLOR);
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * Appends rows with num <= start and num > end, newest first, to LIBs; the table name is the
	 * lowercased folder name. The adapter is not notified, so this is meant for use before the
	 * adapter is built.
	 */
	public void SQLtoMap(SQLiteDatabase sdb, int start, int end) {
		String sql = "select from1,subject,body,num,date,seen,to1,uid,html from "
				+ target_folder.toLowerCase()
				+ " where num <="
				+ start
				+ " and num > "
				+ end + " order by num desc;";

		cursor = sdb.rawQuery(sql, null);

		if (cursor.moveToFirst()) {
			do {
				ListItemBean LIB = new ListItemBean();
				String from, subject, body, date, to, html;
				int num, uid;
				boolean seen;

				from = cursor.getString(cursor.getColumnIndex("from1"));

				// A null subject becomes the no-subject text.
				if (cursor.getString(cursor.getColumnIndex("subject")) != null) {
					subject = cursor.getString(cursor.getColumnIndex("subject"));

				} else {
					subject = "(件名なし)";

				}
				body = cursor.getString(cursor.getColumnIndex("body"));
				num = cursor.getInt(cursor.getColumnIndex("num"));
				date = cursor.getString(cursor.getColumnIndex("date"));

				int seenWORK = cursor.getInt(cursor.getColumnIndex("seen"));

				// Only 1 counts as seen; any other stored value is unread.
				if (seenWORK == 1) {
					seen = true;
				} else {
					seen = false;

				}
				to = cursor.getString(cursor.getColumnIndex("to1"));
				uid = cursor.getInt(cursor.getColumnIndex("uid"));
				html = cursor.getString(cursor.getColumnIndex("html"));

				LIB.setFrom(from);
				LIB.setTo(to);
				LIB.setSubject(subject);
				LIB.setbody(body);
				LIB.setNum(num);
				LIB.setDate(date);
				LIB.setSeen(seen);
				LIB.setUid(uid);
				LIB.setHtml(html);

				LIBs.add(LIB);

			} while (cursor.moveToNext());
		}
		// The cursor is closed after all rows are copied.
		cursor.close();
	}

	/**
	 * commit writes at once and blocks; most calls come from the background threads.
	 */
	public void saveSPBoolean(String field, String key, boolean value) {
		SharedPreferences sp = getSharedPreferences(field,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putBoolean(key, value);
		spEditor.commit();
	}

	/**
	 * Same as saveSPBoolean for int values; the field names the preferences file, for example the
	 * folder name.
	 */
	public void saveSharedP_int(String field, String key, int value) {
		SharedPreferences sp = getSharedPreferences(field,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putInt(key, value);
		spEditor.commit();
	}

	public void saveSharedP_str(String field, String key, String value) {
		SharedPreferences sp = getSharedPreferences(field,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putString(key, value);
		spEditor.commit();
	}

	/**
	 * Header text: the inbox gets a fixed display name, other folders their own name.
	 */
	String folderName;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		isFirst = getSharedPreferences("setting",
				Context.MODE_PRIVATE)
				.getInt("isFirst", 1);
		if (isFirst == 1) {
			Intent IntentToSetting = new Intent(this, Setting.class);
			startActivity(IntentToSetting);

		}

	}

	/** Adds LIB to the list, at the top or at the end, on the main thread together with the list's notification. */
	public void refreshListView(final ListItemBean LIB, final boolean toTop) {

		handler.post(new Runnable() {
			public void run() {
				if (toTop) {
					LIBs.add(0, LIB);
				} else {
					LIBs.add(LIB);
				}
				// setAdapter resets the scroll, so the first visible position and its offset are
				// saved and restored around it.
				int position = lv.getFirstVisiblePosition();
				// No child exists while the list is empty, so there is no offset to keep.
				if (lv.getChildAt(0) != null) {
					int y = lv.getChildAt(0).getTop();

					lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					((ListView) lv).setSelectionFromTop(position, y);

				} else {
					lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

			}
		});
	}

	/**
	 * Sets the flags at once on the calling thread so a second scroll load cannot start; the view
	 * swap is posted to the main thread.
	 */
	public void startLoading(final String statusText) {

		OkLoading = 0;
		isLoadingNow = true;
		handler.post(new Runnable() {
			public void run() {
				// One child means the idle sync icon is shown; it is replaced by a spinner and
				// status text.
				if (loadLL.getChildCount() == 1) {
					loadLL.removeView(progress);

				}
				loadingTV = new TextView(VariableBox.this);
				loadingTV.setText(statusText);

				loadingTV.setTextSize(13);
				loadingTV.setTextColor(Color.BLACK);
				loadingTV.setPadding(10, 15, 0, 0);

				progressBarS = new ProgressBar(getApplicationContext(), null,
						android.R.attr.progressBarStyleSmall);

				progressBarS.setPadding(10, 15, 0, 0);

				progressBarS.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				// Adds the spinner and text only to an empty bar, so a call while already loading
				// adds no second pair.
				if (loadLL.getChildCount() == 0) {
					loadLL.addView(progressBarS);
					loadLL.addView(loadingTV);
				}

			}
		});
	}

	/**
	 * Resets the loading flags on the main thread and puts the sync icon back in place of the
	 * spinner and text.
	 */
	public void finishLoading() {
		handler.post(new Runnable() {
			public void run() {
				OkLoading = 1;
				DoneFirstRead = 1;
				isLoadingNow = false;

				if (loadLL.getChildCount() == 2) {

					loadLL.removeView(progressBarS);

					loadLL.removeView(loadingTV);

				}

				// The icon is added only when the bar is empty, so repeated calls do not add it
				// twice.
				if (loadLL.getChildCount() == 0) {
					loadLL.addView(progress);
				}
			}
		});
	}

	/**
	 * Returns false when there is no active network.
	 */
	public boolean isNetOK(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return ni.isConnected();
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saved on every stop so the settings screen opens by itself only once.
		this.saveSharedP_int("setting", "isFirst", 0);

	}

	/**
	 * Compares the class name with every running service; the list is not limited in size.
	 */
	public boolean isServiceRunning(Context c, Class<?> cls) {
		boolean result = false;
		ActivityManager aManager = (ActivityManager) c
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> runningService = aManager
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo i : runningService) {
			if (cls.getName().equals(i.service.getClassName())) {
				result = true;
				Li("Running");
				break;
			}
		}
		return result;
	}

	@Override
	public void onDestroy() {

		// Starts IdleService when the screen goes away unless it already runs; the new-mail checks
		// stop it.
		if (!isServiceRunning(this, IdleService.class)) {
			Li("start IdleService from on Destroy");
			startService(serviceIntent);

		} else {
			Li("already have started IdleService at  onDestroy()");
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The new-mail button opens the compose screen with request code 0; the sync icon runs
		// loadMail.
		if (v == createMailB) {
			itemClick = true;
			Li("click new_mail");
			Intent toSend = new Intent(this, Send.class);

			Li("created intent");
			startActivityForResult(toSend, 0);
			itemClick = false;

		} else if (v == progress) {
			loadMail();
		}

	}

	/**
	 * Logs only when DEBUG_MODE is true, which it is not here.
	 */
	public void Ld(String message) {

		if (DEBUG_MODE) {
			Log.d(TAG, message);
		}
	}

	public void Li(String message) {

		if (DEBUG_MODE) {
			Log.i(TAG, message);
		}
	}
}
