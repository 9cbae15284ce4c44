package opencard.core.service;

import java.io.IOException;

/**
 * Stand-in for the OpenCard Framework's default CHV dialog: asks for the PIN on the console.
 */
public class DefaultCHVDialog implements CHVDialog {

	/**
	 * Prompts on standard error and reads one line from standard input, a byte at a time so that
	 * nothing after the line end is read.
	 *
	 * @return the line, null for an empty line or the end of input
	 */
	public String getCHV(int chvNumber) {
		System.err.print("PIN " + chvNumber + ": ");
		StringBuffer line= new StringBuffer();
		try {
			for (int c= System.in.read(); c != -1 && c != '\n'; c= System.in.read()) {
				if (c != '\r')
					line.append((char) c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return line.length() == 0 ? null : line.toString();
	}
}
