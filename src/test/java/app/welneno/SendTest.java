/*
 * Robolectric tests of the Send compose screen. Sending groups the recipients by carrier and sends
 * one message per group, each with its own charset. It files the sent copies both on the server
 * and in the local table. Drafts are appended with the DRAFT flag, and the back key asks about
 * saving only when the body is longer than ten characters. A failed send or save keeps the editor
 * open with a failure toast, and without a network nothing goes out. compose builds a fresh Send
 * for each test, write fills its three fields, and folder and inbox read messages back from the
 * test server.
 */
package app.welneno;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import app.welneno.stubs.Host;
import app.welneno.stubs.MailServer;

import com.icegreen.greenmail.store.StoredMessage;
import com.sun.mail.imap.IMAPFolder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendTest extends AppTestBase {

	Send send;

	@Before
	public void compose() {
		account("isdocomo");
		// Every test starts from a fresh, empty composer, after the account has been set.
		send = Robolectric.buildActivity(Send.class, new Intent(app, Send.class)).setup().get();
	}

	void write(String to, String subject, String body) {
		((MultiAutoCompleteTextView) send.findViewById(R.id.autoTo)).setText(to);
		((EditText) send.findViewById(R.id.editSubject)).setText(subject);
		((EditText) send.findViewById(R.id.editBody)).setText(body);
	}

	List<MimeMessage> folder(String name) throws Exception {
		List<MimeMessage> out = new ArrayList<MimeMessage>();
		// Reads what the server holds in the named folder of the test account, in stored order.
		for (StoredMessage m : server.folder(name).getMessages()) {
			out.add(m.getMimeMessage());
		}
		return out;
	}

	MimeMessage[] inbox(String address) throws Exception {
		List<MimeMessage> out = new ArrayList<MimeMessage>();
		// Reads the inbox of whichever server user owns that address, so each recipient's mail can
		// be checked on its own.
		for (StoredMessage m : server.greenMail().getManagers().getImapHostManager()
				.getInbox(server.greenMail().getUserManager().getUserByEmail(address)).getMessages()) {
			out.add(m.getMimeMessage());
		}
		return out.toArray(new MimeMessage[0]);
	}

	@Test
	public void sendsOneMessagePerCarrierGroupAndRecordsTheSentMail() throws Exception {
		ListAdapter suggestions = ((MultiAutoCompleteTextView) send.findViewById(R.id.autoTo)).getAdapter();
		// Each contact is offered in two forms, name/address and address"name", and both forms are
		// accepted in the To field below.
		assertEquals("Hanako/hanako@ezweb.ne.jp", suggestions.getItem(0));
		assertEquals("hanako@ezweb.ne.jp\"Hanako\"", suggestions.getItem(1));
		// Three recipients in three carrier groups, each entry ending in ", " as the field's
		// tokenizer leaves it.
		write("山田太郎/taro@docomo.ne.jp, hanako@ezweb.ne.jp\"Hanako\", friend@example.com, ", "テスト", "こんにちは");
		shadowOf(send).clickMenuItem(R.id.sendMail);
		Host.settle();

		MimeMessage[] docomo = inbox("taro@docomo.ne.jp");
		MimeMessage[] au = inbox("hanako@ezweb.ne.jp");
		MimeMessage[] other = inbox("friend@example.com");
		// One message per group: the docomo one is addressed to taro alone and is in UTF-8, the au
		// one is in Shift-JIS, and all three carry the same subject and body.
		assertEquals(1, docomo.length);
		assertEquals(1, au.length);
		assertEquals(1, other.length);
		assertEquals("taro@docomo.ne.jp", docomo[0].getAllRecipients()[0].toString());
		assertTrue(docomo[0].getContentType(), docomo[0].getContentType().contains("utf-8"));
		assertTrue(au[0].getContentType(), au[0].getContentType().contains("shift-jis"));
		for (MimeMessage m : new MimeMessage[] {docomo[0], au[0], other[0]}) {
			assertEquals("テスト", m.getSubject());
			assertEquals("こんにちは", m.getContent().toString());
		}
		assertEquals("送信完了", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());

		// All three copies are in the server's sent folder. Locally the first row of the sent
		// table holds the subject, the body, a num of 3 and the account's address. The sent
		// preferences record readMailNum 1 and oldmsgcount 3.
		assertEquals(3, folder(MailServer.SENT).size());
		Cursor c = SubOpenHelper.getInstance(app, MailServer.SENT).getReadableDatabase()
				.rawQuery("select subject, body, num, from1 from " + MailServer.SENT, null);
		assertTrue(c.moveToFirst());
		assertEquals("テスト", c.getString(0));
		assertEquals("こんにちは", c.getString(1));
		assertEquals(3, c.getInt(2));
		assertEquals(USER + "@gmail.com", c.getString(3));
		c.close();
		SharedPreferences sent = app.getSharedPreferences(MailServer.SENT, Context.MODE_PRIVATE);
		assertEquals(1, sent.getInt("readMailNum", 0));
		assertEquals(3, sent.getInt("oldmsgcount", 0));
	}

	@Test
	public void draftsAreAppendedWithTheDraftFlag() throws Exception {
		write("taro@docomo.ne.jp, ", "下書きの件名", "まだ途中の本文です");
		// The options menu is opened before its draft item is picked, as on the device.
		send.openOptionsMenu();
		shadowOf(send).clickMenuItem(R.id.toDraft);
		Host.settle();
		List<MimeMessage> drafts = folder(MailServer.DRAFT);
		assertEquals(1, drafts.size());
		assertTrue(drafts.get(0).getFlags().contains(Flags.Flag.DRAFT));
		assertEquals("下書きの件名", drafts.get(0).getSubject());
		assertEquals("保存完了", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
	}

	static void back(Send activity) {
		// Both the down and the up event are sent, so whichever of them Send acts on is covered.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAsksToSaveALongBodyOnly() throws Exception {
		write("taro@docomo.ne.jp, ", "件名", "十文字を超える長さの本文です");
		back(send);
		// Leaving with a long body shows a question and keeps the activity open; the positive
		// button saves one draft and then closes.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertTrue(!send.isFinishing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(1, folder(MailServer.DRAFT).size());
		assertTrue(send.isFinishing());

		// 破棄 closes and saves nothing
		Send other = Robolectric.buildActivity(Send.class, new Intent(app, Send.class)).setup().get();
		((EditText) other.findViewById(R.id.editBody)).setText("十文字を超える長さの本文です");
		back(other);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.settle();
		assertTrue(other.isFinishing());
		assertEquals(1, folder(MailServer.DRAFT).size());

		// ten characters or fewer: no question
		android.app.Dialog asked = ShadowAlertDialog.getLatestDialog();
		Send shortOne = Robolectric.buildActivity(Send.class, new Intent(app, Send.class)).setup().get();
		((EditText) shortOne.findViewById(R.id.editBody)).setText("短い本文");
		back(shortOne);
		assertSame(asked, ShadowAlertDialog.getLatestDialog());
		assertTrue(shortOne.isFinishing());
	}

	@Test
	public void aMailThatCannotBeSentOrSavedStaysInTheEditor() throws Exception {
		// wrong password: SMTP login fails, and so does the draft's IMAP login
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("password", "wrong").commit();
		Send wrong = Robolectric.buildActivity(Send.class, new Intent(app, Send.class)).setup().get();
		((MultiAutoCompleteTextView) wrong.findViewById(R.id.autoTo)).setText("taro@docomo.ne.jp, ");
		((EditText) wrong.findViewById(R.id.editBody)).setText("本文");
		shadowOf(wrong).clickMenuItem(R.id.sendMail);
		Host.settle();
		assertEquals("送信に失敗しました", ShadowToast.getTextOfLatestToast());
		assertFalse(wrong.isFinishing());
		assertEquals(0, server.greenMail().getReceivedMessages().length);
		wrong.openOptionsMenu();
		shadowOf(wrong).clickMenuItem(R.id.toDraft);
		Host.settle();
		assertEquals("保存に失敗しました", ShadowToast.getTextOfLatestToast());
		assertFalse(wrong.isFinishing());

		// the server refuses the draft: 下書き is gone while the app has it open
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("password", PASSWORD).commit();
		// Restores the password and passes it to ConnectManager, then opens the app's draft folder
		// read-write before the server deletes that mailbox, so the deletion happens while the app
		// holds it open.
		ConnectManager.getInstance().setUserPass(app);
		for (IMAPFolder f : ConnectManager.getInstance().getFols()) {
			if (f.getName().equals(MailServer.DRAFT)) {
				f.open(javax.mail.Folder.READ_WRITE);
			}
		}
		server.greenMail().getManagers().getImapHostManager().deleteMailbox(
				server.greenMail().getUserManager().getUser(USER), MailServer.DRAFT);
		try {
			write("taro@docomo.ne.jp, ", "件名", "まだ途中の本文です");
			send.openOptionsMenu();
			shadowOf(send).clickMenuItem(R.id.toDraft);
			Host.settle();
			assertEquals("保存に失敗しました", ShadowToast.getTextOfLatestToast());
			assertFalse(send.isFinishing());
		} finally {
			// Placed in finally, so it runs even when an assertion above fails.
			server.folder(MailServer.DRAFT);
		}
	}

	@Test
	public void withoutNetworkNothingIsSent() throws Exception {
		// No active network: only the network toast appears and the server receives nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		write("taro@docomo.ne.jp, ", "件名", "本文");
		shadowOf(send).clickMenuItem(R.id.sendMail);
		Host.settle();
		assertEquals("ネットワーク接続を確認してください", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.greenMail().getReceivedMessages().length);
	}
}
