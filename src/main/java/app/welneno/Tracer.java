package app.welneno;

/**
 * Hex dumps for the logs: bytes, or chars that each hold one byte value.
 */
public class Tracer {

	public static String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (byte b : bytes) {
			sb.append(String.format("%02x ", b & 0xff));
		}
		return sb.toString().trim();
	}

	public static String toHexString(StringBuffer chars) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < chars.length(); i++) {
			sb.append(String.format("%02x ", chars.charAt(i) & 0xff));
		}
		return sb.toString().trim();
	}
}
