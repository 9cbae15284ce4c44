package de.sytetec.chipcard.util;

import java.util.Arrays;

import opencard.core.util.HexString;

/**
 * Prints BER-TLV data objects.
 */
public class DOPrinter {

	/**
	 * Prints each data object on standard error, one a line with tag, length and value in hex; the
	 * contents of a constructed object are indented beneath it.
	 */
	public static void print(byte[] data) {
		print(data, 0, data.length, "");
	}

	private static void print(byte[] data, int offset, int end, String indent) {
		while (offset < end) {
			int tagStart= offset;
			boolean constructed= (data[offset] & 0x20) != 0;
			if ((data[offset++] & 0x1F) == 0x1F) {
				while ((data[offset++] & 0x80) != 0)
					;
			}
			String tag= HexString.hexify(Arrays.copyOfRange(data, tagStart, offset));
			int length= data[offset++] & 0xFF;
			if ((length & 0x80) != 0) {
				int count= length & 0x7F;
				length= 0;
				for (int i= 0; i < count; i++)
					length= length << 8 | data[offset++] & 0xFF;
			}
			System.err.println(indent + "tag " + tag + " len " + length + " value "
				+ HexString.hexify(Arrays.copyOfRange(data, offset, offset + length)));
			if (constructed)
				print(data, offset, offset + length, indent + "  ");
			offset += length;
		}
	}
}
