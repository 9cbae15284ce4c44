package de.sytetec.chipcard.cards.esec;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

/**
 * see {@link opencard.core.service.CardServiceFactory} for what this is.
 * this class checks if it should start ESecCardService for smart cards
 * terminal event. <p>
 */
public class ESecCardServiceFactory extends CardServiceFactory {

	static private Vector services_ = new Vector();

	/* services ... =========================================================*/
	private static final byte BZ = (byte) 0x00;
	/**
	 * the ATR of the eSecure card.
	 **/
	private static byte[]       esecATR = new byte[] {0x3b, (byte) 0xba, (byte) 0x96, 0x00, (byte) 0x81, 0x31, (byte) 0x86, 
										 0x5d, 0x00, 0x64, 0x05, 0x60, 0x02, 0x03, 0x31, (byte) 0x80, (byte) 0x90, 0x00, 
										 0x66};

	/**
     * all eSec class implementations as static vector.
     */
	private static Vector myclasses = new Vector();

	/* the classes for esec */
	private static Class esecCardServiceClass;

	static {
	    // Loads ESecCardService by name when this class initialises. If that class is missing,
	    // initialisation fails with NoClassDefFoundError.
	    myclasses.addElement(esecCardServiceClass != null? esecCardServiceClass
			: (esecCardServiceClass = classForName("de.sytetec.chipcard.cards.esec.ESecCardService"))
	    	);
	}

	CardID esecCID;

	/* --------------------------------------------------------------------- */
	/* --------------------------------------------------------- services --- */
	/* --------------------------------------------------------------------- */

	/**
	 * @see opencard.core.service.CardServiceFactory#getClasses
	 */
	protected Enumeration getClasses(CardType cardType) {
		// Returns the same single service class whatever cardType is passed.
		return myclasses.elements();
	}

	/**
	 * checks the atr and returns CardType.UNSUPPORTED if it does not match.
	 * @see opencard.core.service.CardServiceFactory#getCardType
	 */
	protected CardType getCardType(CardID cardID, CardServiceScheduler scheduler) throws CardTerminalException {
			// Only a card whose CardID equals the one built from esecATR is accepted. Every other
			// card gets CardType.UNSUPPORTED.
			CardType cardType = null;

			/*
			 * check if the card is the one we expect.
			 */
			if (cardID.equals(esecCID)) {
				cardType = new CardType();
				cardType.setInfo(cardID);
				System.err.println("ATR matches with eSecure card.");
			} else 
            	cardType = CardType.UNSUPPORTED;
			return cardType;
	}


	
	/* -------------------------------------------------------------------- */
	/* --------------------------------------------- tricks for older JDKs --*/
	/* -------------------------------------------------------------------- */

	static
	Class classForName(String className) {
		try{
			return Class.forName(className);
		} catch(ClassNotFoundException e){
			// Rethrown as an Error so a missing class stops the static initialiser instead of
			// adding null to myclasses.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


	/* -------------------------------------------------------------------- */
	/* --------------------------------------------- end of tricks for JDK --*/
	/* -------------------------------------------------------------------- */
	 public ESecCardServiceFactory() {
		// Any exception from building the CardID is dropped, leaving esecCID null.
		try {
			esecCID = new CardID(esecATR);
		} catch (Exception e) {}
	}
}
