/*
 * Tells OpenCard whether this service handles an inserted card. A card whose CardID equals one
 * built from a fixed ATR is probed by selecting the MF and then an application ID, and only a 9000
 * reply to the application select marks it supported. getClasses then offers HBCICardService for
 * it. The class list is built once in a static initializer, while the reference CardID is built in
 * each factory instance.
 */
package de.sytetec.chipcard.cards.hbci;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

public class HBCICardServiceFactory extends CardServiceFactory 
{
	private final static byte ZERO = 0;
	private static Vector services_ = new Vector(); 

	/**
	 * Compared as a whole CardID in getCardType. Any other ATR is unsupported without sending a
	 * command.
	 */
	private static byte[] hbciATR = {
		0x3b, (byte)0xb7, (byte)0x94, 0x00, (byte)0x81, 0x31, (byte)0xfe, 0x65,
		0x53, 0x50, 0x4b, 0x32, 0x33, (byte)0x90, 0x00, (byte)0xd1};

	private static Vector myclasses = new Vector();
	CardID hbciCID;
	private static Class hbciServiceClass;
	
	static
	{
		// If the service class cannot be found, the NoClassDefFoundError from classForName makes
		// loading of this factory class fail.
		myclasses.addElement(hbciServiceClass != null ? hbciServiceClass : (hbciServiceClass = classForName("de.sytetec.chipcard.cards.hbci.HBCICardService")));
	}
	protected Enumeration getClasses(CardType cardtype) {
		// Returns the same one-class list for every card type, including unsupported ones.
		return myclasses.elements();
	}
	
	protected CardType getCardType(CardID id, CardServiceScheduler scheduler)
		throws CardTerminalException
	{
		CardType cardtype = null;

		if (id.equals(hbciCID)) 
		{
			SlotChannel slotChannel = scheduler.getSlotChannel();
			// 00 A4 00 0C 02 3F 00 
			byte[] MFselect =
				new byte [] {0x00, (byte)0xA4, 0x00, 0x0C,(byte)0x02,
								(byte)0x3F, (byte)0x00};
			// The reply to the MF select is not inspected. Only the application select decides the
			// type.
			slotChannel.sendAPDU(new CommandAPDU(MFselect));

			// select 00A4040C09D27600007448420110
			byte[] appSelect =
				new byte [] {0x00, (byte)0xA4, 0x04, 0x0C,(byte)0x09,
								(byte)0xD2, (byte)0x76, 0x00, 0x00, 0x74,(byte)0x48,
								(byte)0x42,(byte)0x01,(byte)0x10};
			ResponseAPDU rsp = slotChannel.sendAPDU(new CommandAPDU(appSelect));

			if((rsp.sw() & 0xFFFF) != 0x9000)
			{
				cardtype = CardType.UNSUPPORTED;
			}
			else 
			{
				cardtype = new CardType();
				// The new CardType carries the card's CardID as its info.
				cardtype.setInfo(id);
			}
		}
		else
		{
			cardtype = CardType.UNSUPPORTED;
		}

		return cardtype;
    }
	
	static Class classForName(String s)
	{
		try {
			return Class.forName(s);
		}
		catch(ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	public HBCICardServiceFactory()
	{
		super();
		
		try
		{
			// If this throws, hbciCID stays null, id.equals(null) is false, and every card is
			// reported as unsupported.
			hbciCID = new CardID(hbciATR);
		} catch(Exception e)
		{
			// ignore
		}
	}
	
}
