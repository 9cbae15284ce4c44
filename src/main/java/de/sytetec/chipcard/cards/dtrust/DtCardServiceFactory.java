package de.sytetec.chipcard.cards.dtrust;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;

/**
 * Offers DtCardService only for a card whose ATR matches sigATR.
 */
public class DtCardServiceFactory extends CardServiceFactory {

    // -----------------------------------------------------------------
    // ATR storage
    // -----------------------------------------------------------------

    private static Vector services_ = new Vector();

    // Some useful constants
    private static final byte BZ = (byte) 0x00;

    // ATR
    private static byte[] sigATR = {
            (byte) 0x3B, (byte) 0xFF, (byte) 0x94, BZ, (byte) 0xFF, (byte) 0x80, (byte) 0xB1, (byte) 0xFE,
            (byte) 0x45, (byte) 0x1F, (byte) 0x03, BZ, (byte) 0x68, (byte) 0xD2, (byte) 0x76, BZ,
            BZ, (byte) 0x28, (byte) 0xFF, (byte) 0x05, (byte) 0x1E, (byte) 0x31, (byte) 0x80, BZ,
            (byte) 0x90, BZ, (byte) 0x23
    };

    // myclasses holds the Class objects of the supported card services.
    private static Vector myclasses = new Vector();

    // CardIDs, build in constructor
    CardID sigCID;

    static private Class dtCardServiceClass;

    // add card service to services list
    static {
        // classForName converts a missing class into NoClassDefFoundError, so the failure surfaces
        // when this factory class initialises.
        myclasses.addElement((dtCardServiceClass != null) ? dtCardServiceClass : (dtCardServiceClass = classForName("de.sytetec.chipcard.cards.dtrust.DtCardService")));
    }

    // Overwrite method getClasses
    //
    protected Enumeration getClasses(CardType cardtype) {
        // The same single service class is returned whatever card type is passed in.
        return myclasses.elements();
    }

    // Overwrite method getCardType:
    // Check if a passed CardID is supported by this CardService.
    // In addition, return a associative CardType object, UNSUPPORTED otherwise
    //
    protected CardType getCardType(CardID cid, CardServiceScheduler cssched) throws CardTerminalException {
        // Only an exact match with sigCID produces a CardType. Every other card is UNSUPPORTED.
        if (cid.equals(sigCID)) {
            CardType newcType = new CardType();
            newcType.setInfo(cid);

            return newcType;
        }

        return CardType.UNSUPPORTED;
    }

    // ----------------------------------------------------------------
    // Mandatory construct
    // ----------------------------------------------------------------

    // helper function
    static Class classForName(String classname) {
        Class c = null;

        try {
            c = Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return c;
    }

    // Constructor: Creates the CardID for the ATR and stores it
    // in sigCID
    //
    public DtCardServiceFactory() {
        try {
            // If building the CardID throws, the exception is dropped and sigCID stays null.
            sigCID = new CardID(sigATR);

        } catch (Exception e) {

        }
    }
}
