/*
 * Checks the three helpers with fixed values; DOPrinter writes to standard error, which the base
 * class captures into trace.
 */
package de.sytetec.chipcard;

import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import org.junit.Test;

import de.sytetec.chipcard.util.DOPrinter;
import de.sytetec.chipcard.util.Format2;
import de.sytetec.chipcard.util.ReturnCodes;

/**
 * Format2, ReturnCodes and DOPrinter.
 */
public class UtilTest extends OpenCardTestCase {

	@Test
	public void format2PadsTheBCDDigitsWithF() {
		assertEquals("123456FFFFFFFF", HexFormat.of().withUpperCase().formatHex(Format2.stringToFormat2("123456", 7)));
		// Seven digits in 4 bytes: the eighth nibble is the F pad.
		assertEquals("1234567F", HexFormat.of().withUpperCase().formatHex(Format2.stringToFormat2("1234567", 4)));
	}

	@Test
	public void returnCodesNameTheStatus() {
		assertEquals("wrong PIN, 2 tries left", ReturnCodes.stringValue(0x63C2));
		assertEquals("PIN blocked", ReturnCodes.stringValue(0x6983));
		assertEquals("unknown status 12 34", ReturnCodes.stringValue(0x1234));
	}

	@Test
	public void doPrinterIndentsTheContentsOfConstructedObjects() {
		// 5F20 is a two-byte tag since its low five bits are set; 73 has bit 0x20 set, so its
		// value 80 01 00 is printed again as its content, indented.
		DOPrinter.print(HexFormat.of().parseHex("5F2002414273820003800100"));
		assertEquals("tag 5F20 len 2 value 4142\ntag 73 len 3 value 800100\n  tag 80 len 1 value 00\n", trace.toString());
	}
}
