package opencard.core.terminal;

import java.util.Arrays;

/**
 * Stand-in for the OpenCard Framework's CardID: a card's ATR.
 */
public class CardID {
	private byte[] atr;

	public CardID(byte[] atr) {
		this.atr= atr.clone();
	}

	/**
	 * @return true for a CardID with the same ATR bytes
	 */
	public boolean equals(Object other) {
		return other instanceof CardID && Arrays.equals(atr, ((CardID) other).atr);
	}

	public int hashCode() {
		return Arrays.hashCode(atr);
	}
}
