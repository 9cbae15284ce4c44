package com.ibm.opencard.terminal.pcsc10;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import opencard.core.service.DefaultCHVDialog;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Stand-in for the PC/SC reader (a device) holding an ImageCard. A reader named "REINER SCT
 * cyberJack ..." carries out the keypad commands, SprVerify and SprModify serve one named "SCM
 * Microsystems Inc. SPRx32 ...": the keypad PINs are lines from standard input.
 */
public class Pcsc10CardTerminal extends CardTerminal {
	private static final byte[] CANCELLED= { 0x64, 0x01 };

	private ImageCard card;

	public Pcsc10CardTerminal(String name, ImageCard card) {
		super(name);
		this.card= card;
	}

	public CardID getCardID() {
		return card == null ? null : new CardID(card.getATR());
	}

	/**
	 * A cyberJack takes CLA 20 with INS 18 (verify) or 19 (change): tag 52 holds a control byte,
	 * the 1-based position of each PIN in the card command, and the card command.
	 */
	public ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException {
		byte[] c= command.getBytes();
		if (getName().indexOf("REINER SCT cyberJack") == -1 || c[0] != 0x20 || (c[1] != 0x18 && c[1] != 0x19))
			return new ResponseAPDU(transmit(c));
		int[] offsets= new int[c[1] == 0x19 ? 2 : 1];
		for (int i= 0; i < offsets.length; i++)
			offsets[i]= (c[8 + i] & 0xFF) - 1;
		return new ResponseAPDU(enterPins(Arrays.copyOfRange(c, 8 + offsets.length, 7 + (c[6] & 0xFF)), offsets));
	}

	public byte[] SprVerify(byte[] command, PinVerifyStruct pin) throws CardTerminalException {
		return enterPins(command, new int[] { 5 + pin.PINBlockByteOffset });
	}

	public byte[] SprModify(byte[] command, PinModifyStruct pin) throws CardTerminalException {
		return enterPins(command, new int[] { 5 + pin.PINBlock1ByteOffset, 5 + pin.PINBlock2ByteOffset });
	}

	/**
	 * Reads a PIN for each offset from the keypad, old PIN first, and puts it in ASCII into the command
	 * there; a command that ends before Lc gets Lc and the PINs appended. A PIN not entered cancels
	 * without asking the card.
	 */
	private byte[] enterPins(byte[] command, int[] offsets) throws CardTerminalException {
		byte[] filled= command.clone();
		ByteArrayOutputStream pins= new ByteArrayOutputStream();
		for (int i= 0; i < offsets.length; i++) {
			String pin= new DefaultCHVDialog().getCHV(i + 1);
			if (pin == null)
				return CANCELLED;
			byte[] ascii= pin.getBytes(StandardCharsets.US_ASCII);
			pins.write(ascii, 0, ascii.length);
			if (command.length > 4)
				System.arraycopy(ascii, 0, filled, offsets[i], ascii.length);
		}
		if (command.length == 4) {
			filled= Arrays.copyOf(command, 5 + pins.size());
			filled[4]= (byte) pins.size();
			System.arraycopy(pins.toByteArray(), 0, filled, 5, pins.size());
		}
		return transmit(filled);
	}

	private byte[] transmit(byte[] command) throws CardTerminalException {
		if (card == null)
			throw new CardTerminalException("no card in " + getName());
		try {
			return card.transmit(command);
		} catch (GeneralSecurityException e) {
			throw new CardTerminalException(e.toString());
		}
	}
}
