package opencard.core.util;

/**
 * Stand-in for the OpenCard Framework's HexString: hex strings and hex dumps of bytes.
 */
public class HexString {

	/**
	 * @return two upper-case hex digits
	 */
	public static String hexify(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/**
	 * @return two upper-case hex digits a byte, with nothing between
	 */
	public static String hexify(byte[] bytes) {
		StringBuffer buf= new StringBuffer(2 * bytes.length);
		for (int i= 0; i < bytes.length; i++)
			buf.append(hexify(bytes[i]));
		return buf.toString();
	}

	/**
	 * @return lines of up to 16 bytes: the offset, the bytes in hex and as printable characters
	 */
	public static String dump(byte[] bytes, int offset, int length) {
		StringBuffer buf= new StringBuffer();
		for (int line= offset; line < offset + length; line += 16) {
			buf.append(String.format("%04X: ", line - offset));
			for (int i= line; i < line + 16; i++)
				buf.append(i < offset + length ? hexify(bytes[i]) + " " : "   ");
			buf.append(' ');
			for (int i= line; i < line + 16 && i < offset + length; i++)
				buf.append(bytes[i] >= 0x20 && bytes[i] < 0x7F ? (char) bytes[i] : '.');
			buf.append('\n');
		}
		return buf.toString();
	}
}
