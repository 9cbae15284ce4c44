package de.sytetec.chipcard.cards.hypo;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

/**
 * This class can be used to create HypoCardService objects.
 */
public class HypoCardServiceFactory extends CardServiceFactory {

	/** a vector containing all available services. */
	private static Vector services_ = new Vector();

	/** byte for zero in initializing functions. */
	private static final byte ZERO = 0;

	/** ATR of the WebSign card (Hypo). */
	/* 3BFF 1800 FF81 31FE 4565 630D 0360 FFFF
	   FF90 0098 0006 0075
	 */
	private static byte[] hypoATR =
	{
	   (byte)0x3B, (byte)0xFF, (byte)0x18, (byte)0x00, (byte)0xFF,
	   (byte)0x81, (byte)0x31, (byte)0xFE, (byte)0x45, (byte)0x65,
	   (byte)0x63, (byte)0x0D, (byte)0x03, (byte)0x60, (byte)0xFF,
	   (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x90, (byte)0x00,
	   (byte)0x98, (byte)0x00, (byte)0x06, (byte)0x00, (byte)0x75
	};

	// supported card services
	private static Vector myclasses = new Vector();

	/** class handles for easy reference. */
  private static Class hypoCardServiceClass;

	// initializes all the class handles.
	static
	{
		// add "our" classes
		myclasses.addElement((hypoCardServiceClass != null)
	                 	? hypoCardServiceClass
	                  : (hypoCardServiceClass = classForName("de.sytetec.chipcard.cards.hypo.HypoCardService")));
	}

	/** enumeration of card services.
	 *  @param cardType the type of card to return the services for.
	 *  @return an enumeration of card services. */
  protected Enumeration getClasses(CardType cardType)
  {
    // Returns HypoCardService for every card type; the card itself is matched in getCardType.
    return myclasses.elements();
  }


  /**
	 * Checks whether smart card in the reader indicated by cardID is a Hypo card.
	 *
	 * @param cardID the reader / smart card to check.
	 * @param ssc ignored.
	 * @return a card type object with the card id as info, or CardType.UNSUPPORTED when the ATR does not match.
	 */
	protected CardType getCardType(CardID cardID, CardServiceScheduler ssc)
		throws CardTerminalException
	{
        CardType ret = CardType.UNSUPPORTED;

        // Only an exact match with hypoATR is accepted, and the returned CardType carries the
        // CardID as its info.
        if (cardID.equals(hypoCID))
        {
            ret = new CardType();
            ret.setInfo(cardID);
        }

        return ret;
	}

	CardID hypoCID;

  static Class
  classForName(String className)
  {
    Class cls = null;

    try
    {
      cls = Class.forName(className);
    }
    catch (ClassNotFoundException ecnf)
    {
      // A missing class becomes an Error, so it surfaces while this factory class initializes
      // instead of being skipped.
      throw new NoClassDefFoundError(ecnf.getMessage());
    }
		return cls;
	}

  /** constructor */
  public HypoCardServiceFactory()
  {
    /** initialize card ids */
	try
	{
		// If building the CardID fails, the exception is swallowed and hypoCID stays null.
		hypoCID = new CardID(hypoATR);
	}
	catch (Exception ex)
	{
	}
  }
}
