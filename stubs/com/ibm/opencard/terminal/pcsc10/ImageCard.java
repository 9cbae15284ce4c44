package com.ibm.opencard.terminal.pcsc10;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import opencard.core.util.HexString;

/**
 * Stand-in for a smart card (a device), driven by a card image file of stubs/cards/. Each line of
 * the image is a comment (#) or one of:
 * <pre>
 * atr HEX                       the ATR
 * pin REF PIN                   the PIN reference (hex) and the PIN
 * key MODULUS EXPONENT          the RSA private key (hex)
 * df PATH [AID]                 a DF, e.g. 3F00/DF01, with its name
 * ef PATH HEX                   a transparent EF and its content
 * records PATH HEX [HEX ...]    a record EF and its records
 * </pre>
 * It answers the ISO 7816-4 commands that the card services send. A changed PIN is kept in memory.
 */
public class ImageCard {
	private static final String MF= "3F00";

	private byte[] atr;
	private int pinReference;
	private String pin;
	private int triesLeft= 3;
	private boolean verified;
	private PrivateKey key;
	private Map<String, byte[]> dfs= new HashMap<String, byte[]>();
	private Map<String, byte[]> efs= new HashMap<String, byte[]>();
	private Map<String, List<byte[]>> recordEfs= new HashMap<String, List<byte[]>>();
	private String currentDF= MF, currentEF;
	private byte[] hash, signature;

	public ImageCard(String image) throws IOException, GeneralSecurityException {
		for (String line : Files.readAllLines(Paths.get(image))) {
			String[] w= line.trim().split("\\s+");
			switch (w[0]) {
			case "atr":
				atr= HexFormat.of().parseHex(w[1]);
				break;
			case "pin":
				pinReference= Integer.parseInt(w[1], 16);
				pin= w[2];
				break;
			case "key":
				key= KeyFactory.getInstance("RSA").generatePrivate(
					new RSAPrivateKeySpec(new BigInteger(w[1], 16), new BigInteger(w[2], 16)));
				break;
			case "df":
				dfs.put(w[1], w.length > 2 ? HexFormat.of().parseHex(w[2]) : new byte[0]);
				break;
			case "ef":
				efs.put(w[1], HexFormat.of().parseHex(w[2]));
				break;
			case "records":
				List<byte[]> records= new ArrayList<byte[]>();
				for (int i= 2; i < w.length; i++)
					records.add(HexFormat.of().parseHex(w[i]));
				recordEfs.put(w[1], records);
				break;
			}
		}
	}

	public byte[] getATR() {
		return atr;
	}

	/**
	 * @return the response: data, if any, and the status word
	 */
	public byte[] transmit(byte[] c) throws GeneralSecurityException {
		int lc= c.length > 5 ? c[4] & 0xFF : 0;
		byte[] data= Arrays.copyOfRange(c, Math.min(5, c.length), Math.min(5 + lc, c.length));
		boolean hasLe= c.length == 5 || c.length == 6 + lc;
		int le= hasLe ? c[c.length - 1] & 0xFF : -1;
		if (c[0] != 0)
			return status(0x6E00);
		switch (c[1] & 0xFF) {
		case 0xA4:
			return select(c[2], data);
		case 0xB0:
			return readBinary((c[2] & 0xFF) << 8 | c[3] & 0xFF, le);
		case 0xB2:
			return readRecord(c[2] & 0xFF, c[3] & 0xFF, le);
		case 0x20:
			return (c[3] & 0xFF) != pinReference ? status(0x6A88)
				: checkPin(isFormat2(data, 0) ? format2(data, 0) : ascii(data));
		case 0x24:
			return (c[3] & 0xFF) != pinReference ? status(0x6A88) : change(data);
		case 0x22:
			return status(0x9000);
		case 0x2A:
			return performSecurityOperation((c[2] & 0xFF) << 8 | c[3] & 0xFF, data, hasLe);
		case 0xC0:
			return signature == null ? status(0x6985) : answer(signature, 0x9000);
		default:
			return status(0x6D00);
		}
	}

	/**
	 * P1 00: the MF or a child of the current DF, 01: a DF and 02: an EF under the current DF,
	 * 04: a DF by name, 08: a path from the MF.
	 */
	private byte[] select(int p1, byte[] data) {
		String ids= fileIDs(data), path= currentDF + ids;
		if (p1 == 4) {
			for (Map.Entry<String, byte[]> df : dfs.entrySet()) {
				if (Arrays.equals(df.getValue(), data))
					path= df.getKey();
			}
		} else if (p1 == 8)
			path= MF + ids;
		else if (ids.equals("/" + MF))
			path= MF;
		boolean df= dfs.containsKey(path), ef= efs.containsKey(path) || recordEfs.containsKey(path);
		if (!(p1 == 1 ? df : p1 == 2 ? ef : df || ef))
			return status(0x6A82);
		if (df) {
			currentDF= path;
			currentEF= null;
		} else
			currentEF= path;
		return status(0x9000);
	}

	private byte[] readBinary(int offset, int le) {
		byte[] content= currentEF == null ? null : efs.get(currentEF);
		if (content == null)
			return status(0x6986);
		if (offset > content.length)
			return status(0x6B00);
		int count= le < 0 ? 0 : le == 0 ? 256 : le;
		return answer(Arrays.copyOfRange(content, offset, Math.min(content.length, offset + count)), 0x9000);
	}

	/**
	 * Reads record n of the current EF (short ID 0) or of the EF of the current DF whose file ID's
	 * low byte is the short ID p2 >> 3.
	 */
	private byte[] readRecord(int n, int p2, int le) {
		String path= p2 >> 3 == 0 ? currentEF : null;
		for (String ef : recordEfs.keySet()) {
			if (p2 >> 3 != 0 && ef.length() == currentDF.length() + 5 && ef.startsWith(currentDF)
				&& ef.endsWith(HexString.hexify((byte) (p2 >> 3))))
				path= ef;
		}
		List<byte[]> records= recordEfs.get(path);
		if (records == null)
			return status(0x6A82);
		if (n < 1 || n > records.size())
			return status(0x6A83);
		byte[] record= records.get(n - 1);
		return answer(Arrays.copyOf(record, le > 0 ? Math.min(le, record.length) : record.length), 0x9000);
	}

	/**
	 * The data is the old and the new PIN: two format 2 blocks of 8 bytes, or the PIN followed,
	 * after any 00 or 20 padding, by the new one.
	 */
	private byte[] change(byte[] data) {
		String oldPin, newPin;
		if (data.length == 16 && isFormat2(data, 0) && isFormat2(data, 8)) {
			oldPin= format2(data, 0);
			newPin= format2(data, 8);
		} else {
			int n= Math.min(pin.length(), data.length), i= n;
			while (i < data.length && (data[i] == 0x00 || data[i] == 0x20))
				i++;
			oldPin= new String(data, 0, n, StandardCharsets.US_ASCII);
			newPin= ascii(Arrays.copyOfRange(data, i, data.length));
		}
		byte[] answer= checkPin(oldPin);
		if (answer[0] == (byte) 0x90)
			pin= newPin;
		return answer;
	}

	/**
	 * Right: 90 00 and the PIN counts as verified. Wrong: 63 Cx with x tries left, 69 83 once none
	 * are left.
	 */
	private byte[] checkPin(String given) {
		if (triesLeft == 0)
			return status(0x6983);
		verified= pin.equals(given);
		triesLeft= verified ? 3 : triesLeft - 1;
		return status(verified ? 0x9000 : 0x63C0 | triesLeft);
	}

	/**
	 * 90 A0 and 90 81 keep the hash, 9E 9A signs with PKCS#1 v1.5 padding; without Le the signature
	 * waits for GET RESPONSE.
	 */
	private byte[] performSecurityOperation(int p1p2, byte[] data, boolean hasLe) throws GeneralSecurityException {
		switch (p1p2) {
		case 0x90A0:
			hash= Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF));
			return status(0x9000);
		case 0x9081:
			hash= data;
			return status(0x9000);
		case 0x9E9A:
			if (!verified)
				return status(0x6982);
			Signature rsa= Signature.getInstance("NONEwithRSA");
			rsa.initSign(key);
			rsa.update(data.length > 0 ? data : hash);
			signature= rsa.sign();
			return hasLe ? answer(signature, 0x9000) : status(0x6100 | signature.length & 0xFF);
		default:
			return status(0x6D00);
		}
	}

	/**
	 * @return "/" and the hex of each two-byte file ID
	 */
	private static String fileIDs(byte[] data) {
		StringBuffer path= new StringBuffer();
		for (int i= 0; i + 1 < data.length; i += 2)
			path.append('/').append(HexString.hexify(data[i])).append(HexString.hexify(data[i + 1]));
		return path.toString();
	}

	/**
	 * A format 2 PIN block starts with 2N: N digits in BCD follow.
	 */
	private static boolean isFormat2(byte[] data, int i) {
		return data.length > i && (data[i] & 0xF0) == 0x20 && (data[i] & 0x0F) != 0;
	}

	private static String format2(byte[] data, int i) {
		StringBuffer digits= new StringBuffer();
		for (int d= 0; d < (data[i] & 0x0F); d++)
			digits.append(Character.forDigit(data[i + 1 + d / 2] >> (d % 2 == 0 ? 4 : 0) & 0x0F, 16));
		return digits.toString();
	}

	/**
	 * @return the text without trailing 00, 20 and FF padding
	 */
	private static String ascii(byte[] data) {
		int n= data.length;
		while (n > 0 && (data[n - 1] == 0x00 || data[n - 1] == 0x20 || data[n - 1] == (byte) 0xFF))
			n--;
		return new String(data, 0, n, StandardCharsets.US_ASCII);
	}

	private static byte[] status(int sw) {
		return answer(new byte[0], sw);
	}

	private static byte[] answer(byte[] data, int sw) {
		byte[] response= Arrays.copyOf(data, data.length + 2);
		response[data.length]= (byte) (sw >> 8);
		response[data.length + 1]= (byte) sw;
		return response;
	}
}
