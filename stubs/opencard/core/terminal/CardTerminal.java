package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's CardTerminal: a named reader with one slot.
 */
public abstract class CardTerminal {
	private String name;

	protected CardTerminal(String name) {
		this.name= name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the CardID of the card in the reader, null when it holds none
	 */
	public abstract CardID getCardID();

	public abstract ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException;
}
