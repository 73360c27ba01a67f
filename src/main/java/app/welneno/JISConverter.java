package app.welneno;

public class JISConverter {

	/**
	 * Returns Shift_JIS byte values stored one per char, not decoded text. Bytes outside a
	 * two-byte section are copied unchanged.
	 */
	public static StringBuffer toSJIS(byte[] byteJis) {

		StringBuffer sbRet = new StringBuffer();
		int i = 0;
		int length = byteJis.length;
		// true while inside a two-byte JIS X 0208 section
		Boolean conFlag = false;
		while (i < length) {
			if (byteJis[i] == 27) {
				if (length - i >= 3) {
					// ESC $ B (or the older ESC $ @) starts two-byte characters, ESC ( B (or JIS
					// Roman's ESC ( J) returns to one byte. The next byte may start another escape.
					if (byteJis[i+1] == 36 && (byteJis[i+2] == 66 || byteJis[i+2] == 64)) {
						i = i + 3;
						conFlag = true;
						continue;
					} else if (byteJis[i+1] == 40 && (byteJis[i+2] == 66 || byteJis[i+2] == 74)) {
						i = i + 3;
						conFlag = false;
						continue;
					}
				}
			}

			if(i<length) {
				if (conFlag) {
					char[] cbuf = jis2sjis(byteJis, i);
					sbRet.append(cbuf);
					i = i + 2;
				} else {
					sbRet.append((char)byteJis[i]);
					i++;
				}
			}
		}
		return sbRet;
	}

	// Converts one two-byte JIS character at index into its Shift_JIS bytes
	private static char[] jis2sjis(byte[] ch, int index) {
		char[] obuf = new char[2];
		char cIn1 = (char)ch[index];
		char cIn2 = (char)ch[index+1];
		char cOut2;

		// For example, JIS 0x30 0x21 gives c=15, which is odd, so the output is 0x88 0x9F. JIS
		// 0x25 0x21 gives c=4, so the output is 0x83 0x40.
		char c = (char) (cIn1 - 33);
		if ((c & 1) == 1) {
			cOut2 = (char) (cIn2 + 126);
		} else {
			cOut2 = (char) (cIn2 + 31);
			if (0x7f <= cOut2 && cOut2 <= 0x9d) {
				cOut2++;
			}
		}

		char cOut1 = (char) (c >> 1);
		if (cOut1 <= 0x1e) {
			cOut1 += (char) 0x81;
		} else {
			cOut1 += (char) 0xc1;
		}
		obuf[0] = cOut1;
		obuf[1] = cOut2;
		return obuf;
	}
}
