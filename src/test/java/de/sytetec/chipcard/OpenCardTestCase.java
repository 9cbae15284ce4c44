package de.sytetec.chipcard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import de.sytetec.chipcard.bfa.BFAPropertyLoader;
import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.cards.dtrust.DtPropertyLoader;
import de.sytetec.chipcard.cards.esec.ESecPropertyLoader;
import de.sytetec.chipcard.cards.hbci.HBCIPropertyLoader;
import de.sytetec.chipcard.cards.hypo.HypoPropertyLoader;

import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;

/**
 * Starts OpenCard with a property loader on a card image of stubs/cards/, as the test programs do,
 * with the services' trace on standard error captured.
 */
public abstract class OpenCardTestCase {
	protected static final String DT= DtPropertyLoader.class.getName();
	protected static final String ESEC= ESecPropertyLoader.class.getName();
	protected static final String HYPO= HypoPropertyLoader.class.getName();
	protected static final String HBCI= HBCIPropertyLoader.class.getName();
	protected static final String BFA= BFAPropertyLoader.class.getName();
	/** loader and image of each card */
	protected static final String[][] CARDS= { { DT, "dtrust" }, { ESEC, "esec" }, { HYPO, "hypo" }, { HBCI, "hbci" } };

	protected static final String PLAIN= "PC/SC Reader 0";
	protected static final String CYBERJACK= "REINER SCT cyberJack pinpad(a) 0";
	protected static final String SPR= "SCM Microsystems Inc. SPRx32 USB Smart Card Reader 0";

	private PrintStream err= System.err, out= System.out;
	private InputStream in= System.in;
	protected ByteArrayOutputStream trace= new ByteArrayOutputStream();

	@Before
	public void captureTrace() {
		System.setErr(new PrintStream(trace, true));
	}

	@After
	public void restore() {
		SmartCard.shutdown();
		System.setErr(err);
		System.setOut(out);
		System.setIn(in);
	}

	/**
	 * @param image a card of stubs/cards/ or the path of an image
	 * @return the card service of the card in the reader
	 */
	@SuppressWarnings("unchecked")
	protected static <T> T start(String loader, String image, String reader) throws Exception {
		SmartCard.shutdown();
		System.setProperty("OpenCard.loaderClassName", loader);
		System.setProperty("pcsc10.card", image.contains("/") ? image : "stubs/cards/" + image + ".card");
		System.setProperty("pcsc10.reader", reader);
		SmartCard.start();
		return (T) SmartCard.waitForCard(new CardRequest()).getCardService(WSSignCardServiceInterface.class, true);
	}

	/**
	 * Sets what standard input gives.
	 */
	protected static void input(String lines) {
		System.setIn(new ByteArrayInputStream(lines.getBytes()));
	}

	/**
	 * @return the path of the card's image with the lines added; a line replaces an earlier one of
	 *         the same file or ATR
	 */
	protected static String image(String card, String... lines) throws Exception {
		List<String> image= new ArrayList<String>(Files.readAllLines(Paths.get("stubs/cards/" + card + ".card")));
		image.addAll(Arrays.asList(lines));
		Path path= Files.createTempFile(card, ".card");
		path.toFile().deleteOnExit();
		return Files.write(path, image).toString();
	}

	/**
	 * @return the public key of the card image's RSA key
	 */
	protected static PublicKey publicKey(String card) throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/cards/" + card + ".card"))) {
			if (line.startsWith("key "))
				return KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(line.split(" ")[1], 16), BigInteger.valueOf(65537)));
		}
		return null;
	}
}
