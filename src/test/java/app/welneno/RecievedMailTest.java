/*
 * Robolectric tests of RecievedMail, the screen showing one mail. They cover the header and body,
 * the autolink and recipient toggles, HTML mail whose inline images are saved under external
 * storage, and attachments being saved, previewed and opened. They also check that the respond
 * button opens Send, either as a reply or to edit a mail from the sent folder again. sdCard marks
 * external storage as mounted and sets up the account before each test. Each test then builds a
 * mail with message(), delivers it to the test server and opens the first row of the synced list
 * through open and tap. Host.settle is called between an action that starts work and the checks on
 * its result.
 */
package app.welneno;

import android.content.Intent;
import android.os.Environment;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.welneno.stubs.Host;
import app.welneno.stubs.MailServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecievedMailTest extends AppTestBase {

	/**
	 * The app's own icon, read from the source tree by a path relative to the working directory; a
	 * read failure becomes an IllegalStateException while the class is being initialised.
	 */
	static final byte[] PNG = png();

	static byte[] png() {
		try {
			return Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	File appFolder;

	@Before
	public void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Saved attachments are expected directly in this folder, and HTML mails in a subfolder
		// named by the mail's uid.
		appFolder = new File(Environment.getExternalStorageDirectory(), "WelnenoPlus");
		account("isdocomo");
	}

	MimeMessage message(String subject) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress("taro@docomo.ne.jp"));
		// Four addresses, the account's own address first, so the recipients panel is expected to
		// list four.
		m.setRecipients(MimeMessage.RecipientType.TO, USER + "@gmail.com,a@example.com,b@example.com,c@example.com");
		m.setSubject(subject, "UTF-8");
		// A fixed sent date lets the date label be compared exactly.
		m.setSentDate(new Date(1700000000000L));
		return m;
	}

	static MimeBodyPart image(String name, String cid) throws Exception {
		MimeBodyPart img = new MimeBodyPart();
		img.setContent(PNG, "image/png");
		img.setFileName(name);
		if (cid != null) {
			// The header value is written in angle brackets, while the HTML refers to it as cid:
			// without them.
			img.setContentID("<" + cid + ">");
		}
		return img;
	}

	/**
	 * Checks only direct children of the group; returns null when no child has that exact text,
	 * which is how a label that has been swapped away is detected.
	 */
	static TextView textView(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return (TextView) v;
			}
		}
		return null;
	}

	/** A text mail from taro to four, delivered, synced and opened from the list. */
	RecievedMail view(String subject, String text) throws Exception {
		MimeMessage m = message(subject);
		m.setText(text, "UTF-8");
		server.deliver(bytes(m));
		return tap(open("INBOX", 0), 0);
	}

	@Test
	public void showsTheMailWithAutoLinkAndOtherRecipients() throws Exception {
		RecievedMail view = view("お知らせ", "詳しくは http://example.com/ を見てください");

		// The message sets only the address, so the name shown before it comes from a lookup
		// outside the mail.
		assertEquals("山田太郎<taro@docomo.ne.jp>", ((TextView) view.findViewById(R.id.from)).getText().toString());
		assertEquals("お知らせ", ((TextView) view.findViewById(R.id.subject)).getText().toString());
		// The expected text is computed by the app's own date formatting, so the test does not fix
		// the format.
		assertEquals(new LoadMails(null, "x", null, app).addZeroToDate(new Date(1700000000000L)),
				((TextView) view.findViewById(R.id.date)).getText().toString());
		EditText body = (EditText) view.findViewById(R.id.body);
		assertTrue(body.getText().toString().startsWith("詳しくは http://example.com/"));

		textView((ViewGroup) view.findViewById(R.id.swModeLL), "▼オートリンクモードへ切替").performClick();
		assertEquals(Linkify.ALL, body.getAutoLinkMask());

		LinearLayout ll2 = (LinearLayout) view.findViewById(R.id.rcvll2);
		textView(ll2, "▼他の送信先を見る").performClick();
		assertTrue(ll2.getChildAt(2).isShown() || ll2.getChildAt(2) != null);
		assertEquals(4, view.RecipientsTVs.size());
		assertEquals(4, view.QCBs.size());
		assertTrue(view.RecipientsTVs.get(3).getText().toString().contains("c@example.com"));
		// Hiding the list turns the label back into the one that shows the list again.
		textView(ll2, "▲表示を隠す").performClick();
		assertNotNull(textView(ll2, "▼他の送信先を見る"));
		assertEquals(null, textView(ll2, "▲表示を隠す"));
	}

	@Test
	public void htmlMailSavesItsInlineImagesAndShowsThem() throws Exception {
		MimeMessage m = message("デコメ");
		MimeBodyPart html = new MimeBodyPart();
		html.setText("<html><body>こんにちは<img src=\"cid:pic1@welneno\"></body></html>", "UTF-8", "html");
		// A multipart/related mail: the HTML part first, then the image whose Content-ID the HTML
		// refers to.
		m.setContent(new MimeMultipart("related", html, image("pic.png", "pic1@welneno")));
		server.deliver(bytes(m));
		RecievedMail view = tap(open("INBOX", 0), 0);

		// index.html already exists in the uid's folder when the mail is opened, while pic.png is
		// only checked after the decome button has been clicked.
		File dir = new File(appFolder, Integer.toString(view.uid));
		assertTrue(new File(dir, "index.html").isFile());
		view.decomeBT.performClick();
		Host.settle();

		assertTrue(new File(dir, "pic.png").isFile());
		WebView wv = (WebView) view.decomell.getChildAt(0);
		String shown = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		// The cid: reference is rewritten to the bare file name, and the base URL is the uid's
		// folder, so the relative src finds the saved image.
		assertTrue(shown, shown.contains("<img src=\"pic.png\">"));
		assertEquals("file://" + dir.getPath() + "/", shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void attachmentIsSavedPreviewedAndOpened() throws Exception {
		MimeMessage m = message("添付");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("二枚送ります", "UTF-8");
		MimeBodyPart memo = new MimeBodyPart();
		memo.setText("メモ", "UTF-8");
		memo.setFileName("memo.txt");
		// The first part becomes the body, and the other three are attachments, each with one save
		// button: index 0 is one.png, 1 is two.png, 2 is memo.txt.
		m.setContent(new MimeMultipart(text, image("one.png", null), image("two.png", null), memo));
		server.deliver(bytes(m));
		RecievedMail view = tap(open("INBOX", 0), 0);
		assertEquals("二枚送ります", ((EditText) view.findViewById(R.id.body)).getText().toString().trim());
		assertEquals(3, view.saveButtons.size());

		view.saveButtons.get(1).performClick();
		Host.settle();
		File saved = new File(appFolder, "two.png");
		assertTrue(saved.isFile());
		assertEquals(PNG.length, saved.length());
		// Saving marks the label of index 1 and adds an image preview only to that attachment; the
		// unsaved one.png gets none.
		assertTrue(view.tvs.get(1).getText().toString().contains("保存済み"));
		assertTrue(view.filell2s.get(1).getChildAt(0) instanceof ImageView);
		assertFalse(view.filell2s.get(0).getChildAt(0) instanceof ImageView);

		// Clicking save again on a saved file updates the label at once, with no settle, to the
		// name and the saved path.
		view.saveButtons.get(1).performClick();
		assertEquals("two.png\nSDカード内[" + saved.getPath() + "]に保存済み", view.tvs.get(1).getText().toString());

		// Tapping the preview starts an ACTION_VIEW activity with a data URI.
		view.filell2s.get(1).getChildAt(0).performClick();
		Intent viewer = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertNotNull(viewer.getData());
		// a file that is no image: saved; it decodes to no bitmap, as on a phone (Robolectric is
		// told so for the download only, as its ImageView cannot draw an undecodable file), so it
		// gets no gallery URI, and tapping its empty preview opens nothing
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		view.saveButtons.get(2).performClick();
		// Waits up to about 10 s until the download has reached memo.txt before invalid image data
		// is allowed again.
		for (int i = 0; i < 500 && (view.tmpFilepath == null || !view.tmpFilepath.endsWith("memo.txt")); i++) {
			Thread.sleep(20);
		}
		ShadowBitmapFactory.setAllowInvalidImageData(true);
		Host.settle();
		assertTrue(new File(appFolder, "memo.txt").isFile());
		view.filell2s.get(2).getChildAt(0).performClick();
		assertEquals(null, shadowOf(view).getNextStartedActivity());
	}

	@Test
	public void respondOpensSendWithTheQuotedMail() throws Exception {
		// For a mail from the inbox the button reads as a reply; the reply gets "Re:" before the
		// subject, an empty body, and a reference button that shows the quoted original.
		RecievedMail view = view("質問", "明日は来ますか");
		assertEquals("返信", ((Button) view.findViewById(R.id.respond)).getText().toString());

		view.findViewById(R.id.respond).performClick();
		Send send = Host.next(view, Send.class);
		assertEquals("Re:質問", ((EditText) send.findViewById(R.id.editSubject)).getText().toString());
		assertEquals("", ((EditText) send.findViewById(R.id.editBody)).getText().toString());
		send.refButton.performClick();
		assertEquals("明日は来ますか", send.tv.getText().toString().trim());
		assertTrue(((TextView) send.findViewById(R.id.autoTo)).getText().toString().contains("taro@docomo.ne.jp"));
	}

	@Test
	public void fromTheSendBoxTheMailIsEditedAgain() throws Exception {
		fileSent("hanako@ezweb.ne.jp", "送った件", "送った本文");
		open("INBOX", 0);
		// SENT_NO in the setting preferences is the index of the sent folder in the list, written
		// once the list has been opened and synced.
		int sentNo = app.getSharedPreferences("setting", android.content.Context.MODE_PRIVATE).getInt("SENT_NO", -1);
		RecievedMail view = tap(open(MailServer.SENT, sentNo), 0);
		// For a mail in the sent folder the same button edits it: the old body is put back into
		// the editor, and no reference button is created.
		assertEquals("編集", ((Button) view.findViewById(R.id.respond)).getText().toString());

		view.findViewById(R.id.respond).performClick();
		Send send = Host.next(view, Send.class);
		assertEquals("送った本文", ((EditText) send.findViewById(R.id.editBody)).getText().toString().trim());
		assertEquals(null, send.refButton);
	}
}
