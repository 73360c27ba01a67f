package app.welneno;

import com.ttshrk.mbemoji.Emoji;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;

/**
 * A text/&lt;subtype&gt; body in the given charset, as Send hands it to a DataHandler, with the
 * emoji of the recipients' carrier (mode).
 */
public class TextBinaryDataSource implements DataSource {

	private byte[] data;
	private String charset;
	private String subtype;
	private Emoji.Mode mode;

	public TextBinaryDataSource(byte[] _data, String _charset, String _subtype, Emoji.Mode _mode) throws IOException {
		charset = _charset;
		subtype = _subtype;
		mode = _mode;
		// Each "[:NNNN:]" token of emojiMapSend becomes the emoji of the mode's carrier; a token
		// with no counterpart stays.
		Map<String, String> tokens = new HashMap<String, String>();
		emojiMapSend ems = new emojiMapSend();
		for (Map<String, String> map : Arrays.asList(ems.mapDOCOMO, ems.mapAU, ems.mapSB)) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				tokens.put(e.getValue(), e.getKey());
			}
		}
		String text = new String(_data, charset);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Matcher m = Pattern.compile("\\[:\\d{4}:\\]").matcher(text);
		int last = 0;
		while (m.find()) {
			byte[] emoji = emoji(m.group(), tokens.get(m.group()));
			if (emoji != null) {
				out.write(text.substring(last, m.start()).getBytes(charset));
				out.write(emoji);
				last = m.end();
			}
		}
		out.write(text.substring(last).getBytes(charset));
		data = out.toByteArray();
	}

	/**
	 * The emoji of the token's character in the mode's carrier: docomo's and SoftBank's code points
	 * in the body's charset, au's two Shift_JIS bytes; null where there is none.
	 */
	private byte[] emoji(String token, String typed) throws IOException {
		if (typed == null) {
			return null;
		}
		// 1xxx tokens come from docomo's characters, 2xxx and 3xxx from the Google ones
		int[] row = EmojiTable.row(token.charAt(2) == '1' ? EmojiTable.DOCOMO : EmojiTable.GOOGLE, typed.codePointAt(0));
		int carrier = mode == Emoji.Mode.DOCOMO ? EmojiTable.DOCOMO : mode == Emoji.Mode.AU ? EmojiTable.AU : EmojiTable.SOFTBANK;
		if (row == null || row[carrier] == 0) {
			return null;
		}
		if (carrier == EmojiTable.AU) {
			int sjis = EmojiTable.sjis(EmojiTable.AU, row[carrier]);
			return new byte[] {(byte) (sjis >> 8), (byte) sjis};
		}
		return new String(Character.toChars(row[carrier])).getBytes(charset);
	}

	public String getContentType() {
		return "text/" + subtype + "; charset=" + charset;
	}

	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(data);
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("read only");
	}

	public String getName() {
		return "TextBinaryDataSource";
	}
}
