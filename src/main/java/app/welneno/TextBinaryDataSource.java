package app.welneno;

import com.ttshrk.mbemoji.Emoji;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
		data = _data;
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
