package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's terminal factory, the class named by the property
 * OpenCard.terminals.
 */
public interface CardTerminalFactory {
	public CardTerminal[] createCardTerminals() throws CardTerminalException;
}
