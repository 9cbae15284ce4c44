/*
 * Turns a two-byte status word into text: the 63Cx family first, then a fixed table, else the hex
 * of both bytes.
 */
package de.sytetec.chipcard.util;

import opencard.core.util.HexString;

/**
 * Readable texts of ISO 7816 status words.
 */
public class ReturnCodes {

	public static String stringValue(int sw) {
		// Masking the low nibble catches all of 63C0 to 63CF, and the nibble is the count: 0x63C2
		// gives "wrong PIN, 2 tries left".
		if ((sw & 0xFFF0) == 0x63C0)
			return "wrong PIN, " + (sw & 0x0F) + " tries left";
		switch (sw) {
			case 0x9000: return "ok";
			case 0x6400: return "execution error";
			case 0x6401: return "cancelled by the user";
			case 0x6700: return "wrong length";
			case 0x6982: return "security status not satisfied";
			case 0x6983: return "PIN blocked";
			case 0x6985: return "conditions of use not satisfied";
			case 0x6A82: return "file not found";
			case 0x6A86: return "incorrect parameters P1 P2";
			case 0x6A88: return "referenced data not found";
			case 0x6B00: return "wrong parameters P1 P2";
			case 0x6D00: return "instruction not supported";
			case 0x6E00: return "class not supported";
			// Only the low 16 bits are printed, high byte first: 0x1234 gives "unknown status 12
			// 34".
			default: return "unknown status " + HexString.hexify((byte) (sw >> 8)) + " " + HexString.hexify((byte) sw);
		}
	}
}
