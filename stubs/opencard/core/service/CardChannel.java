package opencard.core.service;

import java.nio.charset.StandardCharsets;

import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/**
 * Stand-in for the OpenCard Framework's CardChannel: a card service's way to its card.
 */
public class CardChannel {
	private SlotChannel slotChannel;

	public CardChannel(SlotChannel slotChannel) {
		this.slotChannel= slotChannel;
	}

	public CardTerminal getCardTerminal() {
		return slotChannel.getCardTerminal();
	}

	public ResponseAPDU sendCommandAPDU(CommandAPDU command) throws CardTerminalException {
		return slotChannel.sendAPDU(command);
	}

	/**
	 * Asks the dialog for the PIN, writes it in ASCII into the command's data at the control's
	 * password offset and sends the command.
	 */
	public ResponseAPDU sendVerifiedAPDU(CommandAPDU command, CHVControl control, CHVDialog dialog)
		throws CardTerminalException {
		String pin= dialog.getCHV(control.chvNumber());
		if (pin == null)
			throw new CardTerminalException("no PIN entered");
		byte[] bytes= command.getBytes();
		byte[] ascii= pin.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(ascii, 0, bytes, 5 + control.passwordOffset(), ascii.length);
		return sendCommandAPDU(new CommandAPDU(bytes));
	}
}
