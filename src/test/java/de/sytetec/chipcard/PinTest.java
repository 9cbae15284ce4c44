/*
 * Drives PIN check, change and logout on each card image with a plain reader and on keypad
 * readers, whose PINs come from standard input set by input. The private start gives the service a
 * dialog answering a fixed PIN and a CardTest as change dialog, which reads the old and new PIN
 * from standard input.
 */
package de.sytetec.chipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.sytetec.chipcard.cards.core.WSBaseCardService;
import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.cards.hbci.HBCICardService;
import de.sytetec.chipcard.test.CardTest;

/**
 * Jobs 2, 3 and 10: PIN check, PIN change and logout, and the result codes of both.
 */
public class PinTest extends OpenCardTestCase {
	/**
	 * Loader, image and keypad reader name; HBCI is tried on two readers.
	 */
	private static final String[][] KEYPADS= { { DT, "dtrust", CYBERJACK }, { ESEC, "esec", CYBERJACK },
		{ HBCI, "hbci", CYBERJACK }, { HBCI, "hbci", SPR } };

	private static WSSignCardServiceInterface start(String[] card, String reader, String chv) throws Exception {
		WSBaseCardService service= start(card[0], card[1], reader);
		service.setCHVDialog(n -> chv);
		service.setCHVChangeDialog(new CardTest());
		return (WSSignCardServiceInterface) service;
	}

	@Test
	public void checkCHVTakesThePinFromArgumentDialogOrKeypad() throws Exception {
		for (String[] card : CARDS) {
			// login takes the PIN from the dialog, checkCHV from its argument, which works even
			// when the dialog PIN is null.
			assertEquals(card[1], 0, start(card, PLAIN, "123456").login());
			WSSignCardServiceInterface service= start(card, PLAIN, null);
			assertEquals(card[1], 0, service.checkCHV("123456"));
			assertTrue(service.isLoggedIn());
		}
		for (String[] keypad : KEYPADS) {
			// The keypad reader gets its PIN from this line; the dialog answers null.
			input("123456\n");
			assertEquals(keypad[2], 0, start(keypad, keypad[2], null).login());
		}
	}

	@Test
	public void checkCHVAnswersWrongCancelledOrError() throws Exception {
		for (String[] card : CARDS) {
			input("\n");
			// An empty keypad line gives -6, or -4 on Hypo.
			assertEquals(card[1], card[1].equals("hypo") ? -4 : -6, start(card, CYBERJACK, null).login());
			WSSignCardServiceInterface service= start(card, PLAIN, "111111");
			// Each wrong try uses one of the image's three: the first two give -3 and no login,
			// the third, leaving none, gives -4.
			assertEquals(card[1], -3, service.login());
			assertFalse(service.isLoggedIn());
			assertEquals(card[1], -3, service.login());
			assertEquals(card[1], -4, service.login());
		}
	}

	@Test
	public void changeCHVTakesThePinsFromArgumentsDialogOrKeypad() throws Exception {
		for (String[] card : CARDS) {
			// Old and new PIN, one a line, for CardTest.getInput when changeCHV has no arguments.
			input("123456\n654321\n");
			WSSignCardServiceInterface service= start(card, PLAIN, null);
			assertEquals(card[1], 0, service.changeCHV());
			assertEquals(card[1], 0, service.checkCHV("654321"));
		}
		for (String[] card : CARDS) {
			WSSignCardServiceInterface service= start(card, PLAIN, null);
			service.checkCHV("123456");
			assertEquals(card[1], 0, service.changeCHV("123456", "654321"));
			assertEquals(card[1], 0, service.login());
		}
		for (String[] keypad : KEYPADS) {
			input("123456\n654321\n");
			WSSignCardServiceInterface service= start(keypad, keypad[2], null);
			assertEquals(keypad[2], 0, service.changeCHV());
			assertEquals(keypad[2], 0, service.checkCHV("654321"));
		}
	}

	@Test
	public void changeCHVAnswersWrongCancelledOrError() throws Exception {
		for (String[] card : CARDS) {
			input("\n");
			// Empty keypad input gives -5, or -1 on Hypo; a wrong old PIN gives -2.
			assertEquals(card[1], card[1].equals("hypo") ? -1 : -5, start(card, CYBERJACK, null).changeCHV());
			input("111111\n654321\n");
			assertEquals(card[1], -2, start(card, CYBERJACK, null).changeCHV("111111", "654321"));
			input("\n\n");
			assertEquals(card[1], -1, start(card, PLAIN, null).changeCHV());
			// The inherited start sets no dialog, and changeCHV without PINs then answers -1, as
			// it does for empty dialog lines.
			WSSignCardServiceInterface withoutDialog= start(card[0], card[1], PLAIN);
			assertEquals(card[1], -1, withoutDialog.changeCHV());
		}
	}

	@Test
	public void logoutEndsTheLogin() throws Exception {
		for (String[] card : CARDS) {
			WSSignCardServiceInterface service= start(card, PLAIN, "111111");
			service.checkCHV("123456");
			service.logout();
			assertFalse(card[1], service.isLoggedIn());
			// After logout, login uses the dialog's 111111, which the card rejects with -3.
			assertEquals(card[1], -3, service.login());
		}
		HBCICardService hbci= start(HBCI, "hbci", PLAIN);
		hbci.checkCHV("123456");
		assertNotNull(hbci.userID());
		hbci.logout();
		// HBCI logout also clears the data read after the PIN check.
		assertNull(hbci.userID());
		assertNull(hbci.keyNo());
	}
}
