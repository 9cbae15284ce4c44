/*
 * Runs the services' main methods and the test programs on card images and checks their standard
 * output, with PIN, text to sign and new PIN as arguments. The private run sets the loader, card
 * image and standard input, then captures standard output; pcsc10.reader is cleared so no reader
 * from an earlier start remains.
 */
package de.sytetec.chipcard;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.junit.Test;

import de.sytetec.chipcard.cards.dtrust.DtCardService;
import de.sytetec.chipcard.cards.esec.ESecCardService;
import de.sytetec.chipcard.cards.hbci.HBCICardService;
import de.sytetec.chipcard.test.CardTest;
import de.sytetec.chipcard.test.HypoCardTest;

/**
 * The starts: the services' main methods and the test programs, each on its card image.
 */
public class StartTest extends OpenCardTestCase {
	private static final String[] ARGS= { "123456", "text", "654321" };
	private static final String CHECKED_AND_SIGNED= "checkCHV: 0, isLoggedIn: true\nsignature: ";
	private static final String PIN_CHANGED= "changeCHV: 0\ncheckCHV(new): 0\n";

	/**
	 * @return the standard output of main on the card, with the loader by default unless one is
	 *         given
	 */
	private String run(Consumer<String[]> main, String card, String loader, String input, String... args) {
		// null clears the property so the main's default loader applies, since CardTest.run sets
		// it only when unset.
		if (loader == null)
			System.clearProperty("OpenCard.loaderClassName");
		else
			System.setProperty("OpenCard.loaderClassName", loader);
		System.clearProperty("pcsc10.reader");
		System.setProperty("pcsc10.card", "stubs/cards/" + card + ".card");
		input(input);
		ByteArrayOutputStream output= new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		main.accept(args);
		// output is a fresh stream each call; OpenCardTestCase.restore puts System.out back after
		// the test.
		return output.toString();
	}

	private static void assertPrints(String output, String... texts) {
		for (String text : texts)
			assertTrue(text + " in\n" + output, output.contains(text));
	}

	@Test
	public void dtCardServiceRunsDtCardTest() {
		// The hasTransportPIN and readCertificateCAID lines show that DtCardService's main runs
		// DtCardTest's hooks.
		assertPrints(run(DtCardService::main, "dtrust", null, "", ARGS), "cardID: WS_PLUS, version: 1.2\n",
			"hasTransportPIN: true\nsubscriberID: 0001234567\ncert_ch_id: 3082", CHECKED_AND_SIGNED, PIN_CHANGED,
			"readCertificateCAID, cert_ca_id: 3082");
	}

	@Test
	public void eSecCardServiceRunsEsecCardTest() {
		assertPrints(run(ESecCardService::main, "esec", null, "", ARGS), "cardID: WS_PLUS, version: 1.1\n",
			"subscriberID: 0001234567\ncert_ch_id: 3082", CHECKED_AND_SIGNED, PIN_CHANGED);
	}

	@Test
	public void hbciCardServiceRunsCardTest() {
		// The HBCI block of CardTest lies between check and signature, so CHECKED_AND_SIGNED does
		// not fit here.
		assertPrints(run(HBCICardService::main, "hbci", null, "", ARGS), "cardID: WS, version: 1.5\n",
			"checkCHV: 0, isLoggedIn: true\nserialNo: 1234567890", "keyNo: 001, keyVer: 002\nsignature: ", PIN_CHANGED);
	}

	@Test
	public void hypoCardTestRunsHypoCardService() {
		assertPrints(run(HypoCardTest::main, "hypo", null, "", ARGS), "cardID: WS_PLUS, version: 1.1\n",
			"subscriberID: 0001234567\ncert_ch_id: 3082", CHECKED_AND_SIGNED, PIN_CHANGED);
	}

	@Test
	public void aWrongPinEndsTheRun() {
		// 999999 fails checkCHV with -3, so run returns before signing and changing the PIN.
		String output= run(ESecCardService::main, "esec", null, "", "999999", "text", "111111");
		assertTrue(output, output.contains("checkCHV: -3, isLoggedIn: false\n") && !output.contains("signature:"));
	}

	@Test
	public void cardTestRunsTheServiceOfTheLoadersCard() {
		// The BFA loader must give a working service for each of the three images.
		for (String card : new String[] { "dtrust", "esec", "hypo" })
			assertPrints(run(CardTest::main, card, BFA, "", "123456"), "cardID: WS_PLUS", "checkCHV: 0, isLoggedIn: true\n");
	}
}
