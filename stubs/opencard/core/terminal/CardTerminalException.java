package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's exception of a card terminal.
 */
public class CardTerminalException extends Exception {
	public CardTerminalException(String message) {
		super(message);
	}
}
