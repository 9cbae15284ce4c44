package opencard.core.service;

/**
 * Stand-in for the OpenCard Framework's exception of a card service.
 */
public class CardServiceException extends Exception {
	public CardServiceException(String message) {
		super(message);
	}
}
