package opencard.core.service;

import opencard.core.terminal.SlotChannel;

/**
 * Stand-in for the OpenCard Framework's scheduler of the services of one card.
 */
public class CardServiceScheduler {
	private SlotChannel slotChannel;

	public CardServiceScheduler(SlotChannel slotChannel) {
		this.slotChannel= slotChannel;
	}

	public SlotChannel getSlotChannel() {
		return slotChannel;
	}
}
