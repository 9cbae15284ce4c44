package opencard.core.terminal;

import java.util.Arrays;

/**
 * Stand-in for the OpenCard Framework's CommandAPDU: a buffer of fixed size that is filled by
 * append.
 */
public class CommandAPDU {
	private byte[] buffer;
	private int length;

	/**
	 * An empty APDU with room for size bytes.
	 */
	public CommandAPDU(int size) {
		buffer= new byte[size];
	}

	public CommandAPDU(byte[] bytes) {
		buffer= bytes.clone();
		length= bytes.length;
	}

	public void setLength(int length) {
		this.length= length;
	}

	public void append(byte b) {
		buffer[length++]= b;
	}

	public void append(byte[] bytes) {
		for (int i= 0; i < bytes.length; i++)
			append(bytes[i]);
	}

	/**
	 * @return exactly the bytes appended
	 */
	public byte[] getBytes() {
		return Arrays.copyOf(buffer, length);
	}
}
