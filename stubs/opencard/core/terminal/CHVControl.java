package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's CHVControl: how a PIN entered in a dialog goes into a
 * command.
 */
public class CHVControl {
	private String prompt;
	private int chvNumber;
	private String encoding;
	private int passwordOffset;
	private CardTerminalIOControl ioControl;

	public CHVControl(String prompt, int chvNumber, String encoding, int passwordOffset, CardTerminalIOControl ioControl) {
		this.prompt= prompt;
		this.chvNumber= chvNumber;
		this.encoding= encoding;
		this.passwordOffset= passwordOffset;
		this.ioControl= ioControl;
	}

	public int chvNumber() {
		return chvNumber;
	}

	/**
	 * @return the offset of the PIN in the command's data
	 */
	public int passwordOffset() {
		return passwordOffset;
	}
}
