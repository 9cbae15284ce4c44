package opencard.core.service;

/**
 * Stand-in for the OpenCard Framework's CardRequest: SmartCard.waitForCard takes any card.
 */
public class CardRequest {
}
