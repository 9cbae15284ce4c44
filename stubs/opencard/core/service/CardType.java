package opencard.core.service;

/**
 * Stand-in for the OpenCard Framework's CardType: what a factory recognised in a card.
 */
public class CardType {
	public static final CardType UNSUPPORTED= new CardType();

	private Object info;

	public void setInfo(Object info) {
		this.info= info;
	}
}
