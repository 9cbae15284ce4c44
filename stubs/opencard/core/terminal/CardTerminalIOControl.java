package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's CardTerminalIOControl: the limits of a PIN entry.
 */
public class CardTerminalIOControl {
	private int maxInputChars;
	private int timeout;
	private char[] terminators;
	private char[] ignored;

	public CardTerminalIOControl(int maxInputChars, int timeout, char[] terminators, char[] ignored) {
		this.maxInputChars= maxInputChars;
		this.timeout= timeout;
		this.terminators= terminators;
		this.ignored= ignored;
	}
}
