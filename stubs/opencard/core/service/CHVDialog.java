package opencard.core.service;

/**
 * Stand-in for the OpenCard Framework's CHVDialog: asks the card holder for a PIN.
 */
public interface CHVDialog {

	/**
	 * @return the PIN, null when none was entered
	 */
	public String getCHV(int chvNumber);
}
