/*
 * Checks carrier emoji in both directions. Mails that arrive in Shift_JIS or ISO-2022-JP with one
 * carrier's emoji must show the reader's own carrier's form. A mail sent from Send must reach each
 * recipient's carrier with that carrier's emoji and encoding. raw builds an 8-bit mail by hand,
 * and content reads a received body back as bytes.
 */
package app.welneno;

import android.content.Intent;
import android.widget.EditText;

import app.welneno.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class EmojiTest extends AppTestBase {

	/**
	 * Only the headers are ASCII text. The body is copied byte for byte behind an 8bit transfer
	 * encoding, so every emoji byte reaches the server as given.
	 */
	static byte[] raw(String from, String charset, byte[] body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("From: " + from + "\r\nTo: " + USER + "@gmail.com\r\nSubject: emoji\r\n"
				+ "Date: Thu, 16 Nov 2023 10:00:00 +0900\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: text/plain; charset=" + charset + "\r\nContent-Transfer-Encoding: 8bit\r\n\r\n").getBytes("US-ASCII"));
		out.write(body);
		out.write("\r\n".getBytes("US-ASCII"));
		return out.toByteArray();
	}

	@Test
	public void docomoSunReadByAnAuUserShowsTheGoogleSun() throws Exception {
		account("isau");
		byte[] text = "晴れ".getBytes("Shift_JIS");
		// The first four bytes spell 晴れ in Shift_JIS; the last two are the bytes this test calls
		// docomo's sun.
		byte[] body = {text[0], text[1], text[2], text[3], (byte) 0xF8, (byte) 0x9F};
		server.deliver(raw("hanako@docomo.ne.jp", "Shift_JIS", body));
		String shown = open("INBOX", 0).LIBs.get(0).getBody().trim();
		// An au reader must see U+FE000 after the text.
		assertEquals("晴れ" + new String(Character.toChars(0xFE000)), shown);
	}

	@Test
	public void auJisSunReadByADocomoUserShowsDocomosSun() throws Exception {
		account("isdocomo");
		// ESC $ B selects JIS X 0208 for $O $l (はれ), the pair 75 41 stays in that mode, and ESC (
		// B returns to ASCII for '!'. A docomo reader must see U+E63E for the pair.
		byte[] body = {0x1b, '$', 'B', '$', 'O', '$', 'l', 0x75, 0x41, 0x1b, '(', 'B', '!'};
		server.deliver(raw("taro@ezweb.ne.jp", "ISO-2022-JP", body));
		assertEquals("はれ\ue63e!", open("INBOX", 0).LIBs.get(0).getBody().trim());
	}

	@Test
	public void olderJisEscapesAreReadToo() throws Exception {
		account("isdocomo");
		// ESC $ @ (JIS C 6226) and ESC ( J (JIS Roman) beside ESC $ B
		byte[] body = {0x1b, '$', '@', '$', 'O', 0x1b, '(', 'J', '!', 0x1b, '$', 'B', '$', 'l', 0x1b, '(', 'J', '?'};
		server.deliver(raw("taro@example.com", "ISO-2022-JP", body));
		// The older escapes must decode just as ESC $ B and ESC ( B do.
		assertEquals("は!れ?", open("INBOX", 0).LIBs.get(0).getBody().trim());
	}

	@Test
	public void docomoSunSentToAuArrivesAsAusShiftJisCode() throws Exception {
		account("isdocomo");
		Send send = Robolectric.buildActivity(Send.class, new Intent(app, Send.class)).setup().get();
		((EditText) send.findViewById(R.id.autoTo)).setText("hanako@ezweb.ne.jp, ken@softbank.ne.jp, ");
		((EditText) send.findViewById(R.id.editSubject)).setText("天気");
		((EditText) send.findViewById(R.id.editBody)).setText("晴れ\ue63e");
		shadowOf(send).clickMenuItem(R.id.sendMail);
		Host.settle();

		byte[] au = content(server.greenMail().getReceivedMessagesForDomain("ezweb.ne.jp")[0]);
		// 90 B0 82 EA is 晴れ in Shift_JIS, followed by F6 60 as au's code for the sun.
		byte[] expected = {(byte) 0x90, (byte) 0xB0, (byte) 0x82, (byte) 0xEA, (byte) 0xF6, 0x60};
		// As ISO-8859-1 each byte becomes one char, so the bytes are compared exactly and trim
		// only drops the trailing line break.
		assertEquals(new String(expected, "ISO-8859-1"), new String(au, "ISO-8859-1").trim());
		byte[] softbank = content(server.greenMail().getReceivedMessagesForDomain("softbank.ne.jp")[0]);
		assertEquals("晴れ\ue04a", new String(softbank, "UTF-8").trim());
	}

	static byte[] content(jakarta.mail.internet.MimeMessage m) throws Exception {
		InputStream in = m.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1 at the end of the decoded content.
		for (int b; (b = in.read()) != -1; ) {
			out.write(b);
		}
		return out.toByteArray();
	}
}
