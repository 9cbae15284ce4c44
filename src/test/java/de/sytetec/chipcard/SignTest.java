/*
 * Signs the SHA-1 digest of "text" on each card image and checks the signature with the image's
 * public key; checks that refused operations leave no signature, that MANAGE SECURITY ENVIRONMENT
 * carries the chosen algorithm byte, and the DigestInfo encoding. The trace captured from standard
 * error shows the commands sent.
 */
package de.sytetec.chipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.security.Signature;
import java.util.HexFormat;

import org.junit.Test;

import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.cards.dtrust.DtCardService;
import de.sytetec.chipcard.cards.esec.ESecCardService;
import de.sytetec.chipcard.cards.hypo.HypoCardService;

/**
 * Jobs 4 and 11: signing a SHA-1 digest, the algorithm of the Hypo card, the DigestInfo.
 */
public class SignTest extends OpenCardTestCase {
	private static final HexFormat HEX= HexFormat.of().withUpperCase();

	private static byte[] digest() throws Exception {
		return MessageDigest.getInstance("SHA-1").digest("text".getBytes());
	}

	@Test
	public void signaturesCheckOutWithTheCardsKey() throws Exception {
		for (String[] card : CARDS) {
			WSSignCardServiceInterface service= start(card[0], card[1], PLAIN);
			service.checkCHV("123456");
			service.sign(digest());
			Signature rsa= Signature.getInstance("NONEwithRSA");
			rsa.initVerify(publicKey(card[1]));
			// NONEwithRSA verifies the raw input: for ESec the card signs the DigestInfo built
			// around the digest, for the others the bare 20-byte digest.
			rsa.update(card[0] == ESEC ? ESecCardService.doASN1EncodingForSHA1Hash(digest()) : digest());
			assertTrue(card[1], rsa.verify(HEX.parseHex(service.signature())));
		}
	}

	@Test
	public void aRefusedSignGivesNoSignature() throws Exception {
		for (String[] card : CARDS) {
			WSSignCardServiceInterface service= start(card[0], card[1], PLAIN);
			service.checkCHV("123456");
			service.sign(digest());
			service.checkCHV("123456");
			// A wrong old PIN in changeCHV gives -2, and a sign after it must leave signature
			// null.
			assertEquals(card[1], -2, service.changeCHV("111111", "654321"));
			service.sign(digest());
			assertNull(card[1], service.signature());
			assertEquals(card[1], -3, service.checkCHV("111111"));
			trace.reset();
			service.sign(digest());
			assertNull(card[1], service.signature());
			// Only the HBCI service still sends PSO COMPUTE DIGITAL SIGNATURE (2A 9E 9A) after the
			// failed check; the others must not send it.
			assertEquals(card[1], card[0] == HBCI, trace.toString().contains("cmd = 002A9E9A"));
		}
	}

	private void assertManageSESends(WSSignCardServiceInterface service, String manageSE, Runnable... uses) throws Exception {
		// Algorithm byte expected for the i-th use method, in the order passed by
		// manageSESendsTheChosenAlgorithm: SHA RSA 11, SHA PKCS1 12, RIPEMD RSA 21, RIPEMD PKCS1
		// 22.
		String[] algorithms= { "11", "12", "21", "22" };
		service.checkCHV("123456");
		for (int i= 0; i < uses.length; i++) {
			uses[i].run();
			trace.reset();
			service.sign(digest());
			// The MANAGE SE command must end with that byte, the trace line ending right after it.
			assertTrue(algorithms[i], trace.toString().contains("cmd = " + manageSE + algorithms[i] + "\n"));
		}
	}

	@Test
	public void manageSESendsTheChosenAlgorithm() throws Exception {
		HypoCardService hypo= start(HYPO, "hypo", PLAIN);
		assertManageSESends(hypo, "002281B6068401848001", hypo::useSHA_RSA, hypo::useSHA_PKCS1, hypo::useRIPEMD_RSA, hypo::useRIPEMD_PKCS1);
		DtCardService dt= start(DT, "dtrust", PLAIN);
		assertManageSESends(dt, "002241B60883038050008001", dt::useSHA_RSA, dt::useSHA_PKCS1, dt::useRIPEMD_RSA, dt::useRIPEMD_PKCS1);
	}

	@Test
	public void digestInfoIsTheSHA1HeaderAndTheHash() throws Exception {
		String digestInfo= "3021300906052B0E03021A05000414" + HEX.formatHex(digest());
		assertEquals(digestInfo, HEX.formatHex(DtCardService.doASN1EncodingForSHA1Hash(digest())));
		assertEquals(digestInfo, HEX.formatHex(ESecCardService.doASN1EncodingForSHA1Hash(digest())));
	}
}
