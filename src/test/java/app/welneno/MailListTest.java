/*
 * Robolectric tests of VariableBox against a stub IMAP server. They cover the first sync, mails
 * without a sender or a subject, a reload that races the first sync, a later start that shows the
 * stored table before fetching only new mail, a reload after an offline start, a folder removed on
 * the server, and the folder list leading to the sent box. Each step fixes what the list, the
 * folder's table, its "readMailNum" and "oldmsgcount" preferences and the toasts must hold. Each
 * test stores the account and fills the server before the list opens.
 */
package app.welneno;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import app.welneno.stubs.Host;
import app.welneno.stubs.MailServer;

import com.icegreen.greenmail.user.GreenMailUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MailListTest extends AppTestBase {

	@Test
	public void firstSyncLoadsTheNewestTwentyWithTheirBodies() throws Exception {
		account("isdocomo");
		// 23 mails in all: 20 numbered ones, then an ISO-2022-JP mail, a multipart with an
		// attachment and one without a subject, each sent later than the one before.
		deliver(20);
		server.deliver(mail("yamada@docomo.ne.jp", "こんにちは", "日本語の本文です", "ISO-2022-JP", 1700002000000L));
		MimeMessage multi = new MimeMessage(Session.getInstance(new Properties()));
		multi.setFrom(new InternetAddress("hanako@example.com"));
		multi.setSubject("写真", "UTF-8");
		multi.setSentDate(new Date(1700003000000L));
		MimeBodyPart text = new MimeBodyPart();
		text.setText("写真を送ります", "UTF-8");
		MimeBodyPart file = new MimeBodyPart();
		file.setContent(new byte[] {1, 2, 3}, "application/octet-stream");
		file.setFileName("photo.jpg");
		multi.setContent(new MimeMultipart(text, file));
		server.deliver(bytes(multi));
		server.deliver(mail("nosubject@example.com", null, "件名のない本文", "UTF-8", 1700004000000L));

		// open returns once the first sync and the list's layout have settled.
		VariableBox list = open("INBOX", 0);

		// Only the newest 20 of 23 load first: the three later mails, then 件名20 down to 件名4, which
		// is 17 mails.
		assertEquals(20, list.LIBs.size());
		assertEquals(20, listView(list).getAdapter().getCount());
		assertEquals("件名のない本文", list.LIBs.get(0).getBody().trim());
		// After the text part, the attachment is listed by its file name.
		assertEquals("写真を送ります\n[添付ファイル:photo.jpg]", list.LIBs.get(1).getBody().trim());
		assertEquals("日本語の本文です", list.LIBs.get(2).getBody().trim());
		assertEquals("こんにちは", list.LIBs.get(2).getSubject());
		assertEquals("件名4", list.LIBs.get(19).getSubject());
		// The folder INBOX is stored in a table named inbox, in lower case.
		assertEquals(20, rows("inbox"));
		SharedPreferences inbox = app.getSharedPreferences("INBOX", Context.MODE_PRIVATE);
		// readMailNum counts the mails loaded so far (20); oldmsgcount holds the server's total at
		// sync (23).
		assertEquals(20, inbox.getInt("readMailNum", 0));
		assertEquals(23, inbox.getInt("oldmsgcount", 0));
		assertEquals("ロード完了", ShadowToast.getTextOfLatestToast());

		// the row without a subject opens as (件名なし)
		listView(list).performItemClick(null, 0, 0);
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals("(件名なし)", view.getStringExtra("subject"));

		// scrolling to the end loads the next older ones
		listView(list).setSelection(19);
		Host.settle(listView(list));
		// The last three, 件名3 to 件名1, are appended, so the oldest ends the list.
		assertEquals(23, list.LIBs.size());
		assertEquals("件名1", list.LIBs.get(22).getSubject());
		// DBisOpen must be false again once the older load has finished.
		assertFalse(list.DBisOpen);
		// All 23 mails are now in the table, each once.
		assertEquals(23, rows("inbox"));
	}

	@Test
	public void aMailWithoutASenderIsListedToo() throws Exception {
		account("isdocomo");
		deliver(1);
		// A hand-built mail with no From header must still be listed.
		server.deliver(("To: " + USER + "@gmail.com\r\nSubject: no sender\r\nDate: Thu, 16 Nov 2023 10:00:00 +0900\r\n\r\nbody\r\n").getBytes("US-ASCII"));
		VariableBox list = open("INBOX", 0);
		assertEquals(2, list.LIBs.size());
		// It sits at row 0 as the newer of the two, with (差出人なし) in place of a sender.
		assertEquals("(差出人なし)", list.LIBs.get(0).getFrom());
		assertEquals("no sender", list.LIBs.get(0).getSubject());
	}

	@Test
	public void aReloadWhileTheFirstSyncRunsLoadsEachMailOnce() throws Exception {
		account("isdocomo");
		deliver(20);
		VariableBox list = Robolectric.buildActivity(VariableBox.class,
				new Intent(app, VariableBox.class).putExtra("name", "INBOX").putExtra("num", 0)).setup().get();
		SharedPreferences inbox = app.getSharedPreferences("INBOX", Context.MODE_PRIVATE);
		// Polls for up to about 10 s until the first sync has stored at least 3 mails, so the
		// reload starts while that sync is still running.
		for (int i = 0; i < 1000 && inbox.getInt("readMailNum", 0) < 3; i++) {
			Thread.sleep(10);
		}
		shadowOf(list).clickMenuItem(R.id.load);
		Host.settle(listView(list));
		// Each mail is stored once: 20 rows, with the oldest, 件名1, last in the list.
		assertEquals(20, rows("inbox"));
		assertEquals(20, list.LIBs.size());
		assertEquals("件名1", list.LIBs.get(19).getSubject());
	}

	@Test
	public void laterStartShowsTheTableThenFetchesOnlyNewMail() throws Exception {
		account("isdocomo");
		deliver(3);
		open("INBOX", 0);
		Thread.sleep(1100); // an open folder's message count is refreshed at most once a second
		server.deliver(mail("new@example.com", "新着", "新しいメール", "UTF-8", 1700009000000L));

		Intent intent = new Intent(app, VariableBox.class).putExtra("name", "INBOX").putExtra("num", 0);
		ActivityController<VariableBox> again = Robolectric.buildActivity(VariableBox.class, intent).setup();
		// Right after setup, before anything settles, the list already shows the stored table,
		// newest 件名3 first.
		assertEquals("件名3", again.get().LIBs.get(0).getSubject());
		VariableBox list = again.get();
		Host.settle(listView(list));
		// The sync then adds only the one new mail.
		assertEquals(4, list.LIBs.size());
		assertEquals("新着", list.LIBs.get(0).getSubject());
		// oldmsgcount rises to the server's new total, 4.
		assertEquals(4, app.getSharedPreferences("INBOX", Context.MODE_PRIVATE).getInt("oldmsgcount", 0));
		// Opening the list must stop IdleService.
		assertEquals(IdleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// tapping a row marks it read and opens the mail
		listView(list).performItemClick(null, 1, 0);
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(RecievedMail.class.getName(), view.getComponent().getClassName());
		// Row 1 is 件名3 because 新着 now sits at row 0.
		assertEquals("件名3", view.getStringExtra("subject"));
		// The uid passed to the mail view finds the tapped mail's table row, whose seen flag must
		// now be 1.
		Cursor c = SubOpenHelper.getInstance(app, "inbox").getReadableDatabase()
				.rawQuery("select seen from inbox where uid=?", new String[] {Integer.toString(view.getIntExtra("uid", 0))});
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();

		// the reload fetches what came since
		server.deliver(mail("newer@example.com", "更に新着", "本文", "UTF-8", 1700010000000L));
		// Waits again so the reload sees the server's new count.
		Thread.sleep(1100);
		shadowOf(list).clickMenuItem(R.id.load);
		Host.settle(listView(list));
		assertEquals("更に新着", list.LIBs.get(0).getSubject());
	}

	@Test
	public void aReloadAfterAStartWithoutNetworkConnectsQuietly() throws Exception {
		account("isdocomo");
		deliver(2);
		open("INBOX", 0);
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, the second open still shows the two stored mails from the table.
		shadowOf(network).setActiveNetworkInfo(null);
		VariableBox list = open("INBOX", 0);
		assertEquals(2, list.LIBs.size());

		shadowOf(network).setActiveNetworkInfo(online);
		server.deliver(mail("new@example.com", "新着", "本文", "UTF-8", 1700009000000L));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, even if the reload throws.
		System.setOut(new PrintStream(printed, true));
		try {
			shadowOf(list).clickMenuItem(R.id.load);
			Host.settle(listView(list));
		} finally {
			System.setOut(stdout);
		}
		assertEquals("新着", list.LIBs.get(0).getSubject());
		// no protocol trace of the login
		assertFalse(printed.toString(), printed.toString().contains("DEBUG"));
	}

	@Test
	public void aFolderThatCannotBeOpenedEndsItsLoading() throws Exception {
		account("isdocomo");
		// Creating the folder lets the INBOX sync list it; its index in that list becomes num.
		server.folder("テスト");
		int num = open("INBOX", 0).sFol.getFolNames().indexOf("テスト");
		GreenMailUser user = server.greenMail().getUserManager().getUser(USER);
		// Deleting it on the server leaves the app's folder list naming a folder that no longer
		// exists.
		server.greenMail().getManagers().getImapHostManager().deleteMailbox(user, "テスト");
		try {
			// gone at start: the start ends, so scrolling may load later
			VariableBox list = open("テスト", num);
			assertEquals(1, list.DoneFirstRead);
			// and on reload: the reload icon is back
			shadowOf(list).clickMenuItem(R.id.load);
			Host.settle(listView(list));
			assertSame(list.progress, list.loadLL.getChildAt(0));
			// there again, never fetched: its count now is where new mail starts
			server.folder("テスト");
			shadowOf(list).clickMenuItem(R.id.load);
			Host.settle(listView(list));
			assertSame(list.progress, list.loadLL.getChildAt(0));
			assertEquals(0, list.LIBs.size());
		} finally {
			// finally recreates the folder and then deletes it, so it is gone whichever step
			// failed.
			server.folder("テスト");
			server.greenMail().getManagers().getImapHostManager().deleteMailbox(user, "テスト");
		}
	}

	@Test
	public void folderListOpensTheSendBoxWithRecipients() throws Exception {
		account("isdocomo");
		deliver(1);
		fileSent("friend@ezweb.ne.jp", "送った", "本文");
		VariableBox inbox = open("INBOX", 0);

		shadowOf(inbox).clickMenuItem(R.id.folder);
		folderList folders = Host.next(inbox, folderList.class);
		android.widget.ListView names = folders.getListView();
		// The sent folder's index comes from the names found at the INBOX sync, so the tap passes
		// its real position as num.
		int sentAt = folders.sFol.getFolNames().indexOf(MailServer.SENT);
		shadowOf(names).performItemClick(sentAt);
		VariableBox sentBox = Host.next(folders, VariableBox.class);
		Host.settle(listView(sentBox));

		assertEquals(1, sentBox.LIBs.size());
		android.view.View row = listView(sentBox).getAdapter().getView(0, null, listView(sentBox));
		// In the sent box, a row's From column shows the recipient.
		assertEquals("friend@ezweb.ne.jp", ((TextView) row.findViewById(R.id.ListFrom)).getText().toString());
	}
}
