package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

/**
 * Stand-in for the OpenCard Framework's CardServiceFactory: SmartCard.getCardService asks each
 * factory named in OpenCard.services for the card.
 */
public abstract class CardServiceFactory {

	/**
	 * @return the card service classes offered for the card type
	 */
	protected abstract Enumeration getClasses(CardType type);

	/**
	 * @return the card's type, CardType.UNSUPPORTED for a card the factory doesn't take
	 */
	protected abstract CardType getCardType(CardID cid, CardServiceScheduler scheduler) throws CardTerminalException;
}
