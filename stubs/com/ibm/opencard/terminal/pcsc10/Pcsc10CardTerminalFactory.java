package com.ibm.opencard.terminal.pcsc10;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;

/**
 * Stand-in for the PC/SC terminal factory (a device's driver): one reader, named by the system
 * property pcsc10.reader, holding the card of the card image named by pcsc10.card (none: an empty
 * reader).
 */
public class Pcsc10CardTerminalFactory implements CardTerminalFactory {

	public CardTerminal[] createCardTerminals() throws CardTerminalException {
		String image= System.getProperty("pcsc10.card");
		try {
			return new CardTerminal[] { new Pcsc10CardTerminal(System.getProperty("pcsc10.reader", "PC/SC Reader 0"),
				image == null ? null : new ImageCard(image)) };
		} catch (Exception e) {
			throw new CardTerminalException("card image " + image + ": " + e);
		}
	}
}
