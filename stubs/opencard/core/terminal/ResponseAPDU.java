package opencard.core.terminal;

import java.util.Arrays;

/**
 * Stand-in for the OpenCard Framework's ResponseAPDU: response data followed by the status word.
 */
public class ResponseAPDU {
	private byte[] bytes;

	public ResponseAPDU(byte[] bytes) {
		this.bytes= bytes.clone();
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	/**
	 * @return the bytes before the status word, null when there is only the status word
	 */
	public byte[] data() {
		return bytes.length > 2 ? Arrays.copyOf(bytes, bytes.length - 2) : null;
	}

	public int sw() {
		return (sw1() & 0xFF) << 8 | sw2() & 0xFF;
	}

	public byte sw1() {
		return bytes[bytes.length - 2];
	}

	public byte sw2() {
		return bytes[bytes.length - 1];
	}
}
