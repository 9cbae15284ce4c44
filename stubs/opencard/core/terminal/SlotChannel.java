package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's SlotChannel: the way to the card in a reader.
 */
public class SlotChannel {
	private CardTerminal terminal;

	public SlotChannel(CardTerminal terminal) {
		this.terminal= terminal;
	}

	public CardTerminal getCardTerminal() {
		return terminal;
	}

	public ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException {
		return terminal.sendAPDU(command);
	}
}
