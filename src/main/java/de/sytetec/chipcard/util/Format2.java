package de.sytetec.chipcard.util;

/**
 * PIN blocks in format 2. The caller sends the control byte 0x2N before the block.
 */
public class Format2 {

	/**
	 * The PIN's digits in BCD, two a byte, padded with F nibbles to length bytes: "123456" and 7
	 * give 12 34 56 FF FF FF FF.
	 */
	public static byte[] stringToFormat2(String pin, int length) {
		byte[] block= new byte[length];
		for (int i= 0; i < 2 * length; i++) {
			int nibble= i < pin.length() ? Character.digit(pin.charAt(i), 10) : 0x0F;
			block[i / 2] |= (i % 2 == 0) ? nibble << 4 : nibble;
		}
		return block;
	}
}
