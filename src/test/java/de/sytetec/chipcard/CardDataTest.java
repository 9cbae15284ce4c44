/*
 * Checks data read through the four card services on card images: serials, certificates against
 * the image's RSA key, HBCI fields after the PIN check, the transport PIN record, the dumps in the
 * captured trace, and whole-file reads. Each start shuts OpenCard down and restarts it on the
 * named image, so each service is used only until the next start.
 */
package de.sytetec.chipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.junit.Test;

import de.sytetec.chipcard.cards.dtrust.DtCardService;
import de.sytetec.chipcard.cards.esec.ESecCardService;
import de.sytetec.chipcard.cards.hbci.HBCICardService;
import de.sytetec.chipcard.cards.hypo.HypoCardService;

/**
 * Jobs 5 to 9: serials, certificates, HBCI card data, transport PIN and dumps, and the reading of
 * whole files.
 */
public class CardDataTest extends OpenCardTestCase {
	/**
	 * Hex of the SSD file on the dtrust and hypo images; printEFssd must trace it after "SSD: " on
	 * its own line.
	 */
	private static final String SSD= "702480020100810C535344207374616E642D696E8210000102030405060708090A0B0C0D0E0F";

	private static X509Certificate certificate(String hex) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(HexFormat.of().parseHex(hex)));
	}

	@Test
	public void cardSerials() throws Exception {
		DtCardService dt= start(DT, "dtrust", PLAIN);
		assertEquals("0001234567", dt.subscriberID());
		ESecCardService esec= start(ESEC, "esec", PLAIN);
		assertEquals("0001234567", esec.subscriberID());
		HypoCardService hypo= start(HYPO, "hypo", PLAIN);
		assertEquals("0001234567", hypo.subscriberID());
		HBCICardService hbci= start(HBCI, "hbci", PLAIN);
		hbci.checkCHV("123456");
		assertEquals("1234567890", hbci.serialNo());
	}

	@Test
	public void certificatesHoldTheCardsKey() throws Exception {
		DtCardService dt= start(DT, "dtrust", PLAIN);
		X509Certificate certificate= certificate(dt.cert_ch_id());
		assertEquals(publicKey("dtrust"), certificate.getPublicKey());
		dt.readCertificateCAID();
		// verify throws unless the CA certificate's key checks the cardholder certificate's
		// signature; the next line checks that cert_ch_id is unchanged after reading the CA ID.
		certificate.verify(certificate(dt.cert_ca_id()).getPublicKey());
		assertEquals(publicKey("dtrust"), certificate(dt.cert_ch_id()).getPublicKey());
		ESecCardService esec= start(ESEC, "esec", PLAIN);
		assertEquals(publicKey("esec"), certificate(esec.cert_ch_id()).getPublicKey());
		HypoCardService hypo= start(HYPO, "hypo", PLAIN);
		assertEquals(0, hypo.readCertificateCHID());
		assertEquals(publicKey("hypo"), certificate(hypo.cert_ch_id()).getPublicKey());
	}

	@Test
	public void hbciCardDataAfterThePinCheck() throws Exception {
		HBCICardService hbci= start(HBCI, "hbci", PLAIN);
		hbci.checkCHV("123456");
		assertEquals("001 002 280", hbci.keyNo() + " " + hbci.keyVer() + " " + hbci.country());
		// The regex drops the padding spaces before each separator and trim drops the trailing
		// ones, so fixed-width fields compare as plain text.
		assertEquals("Testbank Musterstadt|Erika Mustermann|12030000|TESTUSER01",
			(hbci.institute() + "|" + hbci.user() + "|" + hbci.bankID() + "|" + hbci.userID()).replaceAll(" +\\|", "|").trim());
	}

	@Test
	public void transportPinStateFromThePinStatusRecord() throws Exception {
		DtCardService dt= start(DT, "dtrust", PLAIN);
		assertTrue(dt.hasTransportPIN());
		// The added line replaces the PIN status record by zeros, which must turn hasTransportPIN
		// false.
		dt= start(DT, image("dtrust", "records 3F00/DF01/EF10 00000000"), PLAIN);
		assertFalse(dt.hasTransportPIN());
	}

	/**
	 * Each text must occur in the captured trace, which is then emptied so the next check sees
	 * only new output.
	 */
	private void assertTraced(String... texts) {
		for (String text : texts)
			assertTrue(text + " in\n" + trace, trace.toString().contains(text));
		trace.reset();
	}

	@Test
	public void dumpsPrintTheFilesAndRecords() throws Exception {
		DtCardService dt= start(DT, "dtrust", PLAIN);
		trace.reset();
		dt.printEFssd();
		assertTraced("SSD: \n" + SSD + "\n");
		dt.testM();
		// The dump is in DOPrinter's format: the constructed 30 object, then the A4 object inside
		// it, indented by two spaces.
		assertTraced("\ntag 30 len 42 value 8001018303805000A420", "\n  tag A4 len 32 value 840181950140");
		HypoCardService hypo= start(HYPO, "hypo", PLAIN);
		trace.reset();
		hypo.printEFssd();
		assertTraced("SSD: \n" + SSD + "\n");
		ESecCardService esec= start(ESEC, "esec", PLAIN);
		trace.reset();
		esec.testM();
		assertTraced("\n30 2A 80 01 01 83 03 80 50 00 A4 20 ", "\n30 21 30 09 06 05 2B 0E 03 02 1A 05 00 04 14 ");
	}

	@Test
	public void wholeFilesAreReadInChunksUpToTheirEnd() throws Exception {
		// 300 bytes, more than the 256 that one READ BINARY with Le 00 returns on the image.
		String content= "00".repeat(300);
		// FFFF pads each EF beyond the certificate, so cert_ch_id must stop where the 30 header
		// says: 3003 gives 5 bytes, 3081FF 258, 3082012C 304, 3081FB 254.
		ESecCardService esec= start(ESEC, image("esec", "ef 3F00/DF01/C000 3003010203FFFF"), PLAIN);
		assertEquals("3003010203", esec.cert_ch_id());
		esec= start(ESEC, image("esec", "ef 3F00/DF01/C000 3081FF" + "00".repeat(255) + "FFFF"), PLAIN);
		assertEquals("3081FF" + "00".repeat(255), esec.cert_ch_id());
		esec= start(ESEC, image("esec", "ef 3F00/DF01/C000 3082012C" + content + "FFFF"), PLAIN);
		assertEquals("3082012C" + content, esec.cert_ch_id());
		esec= start(ESEC, image("esec", "ef 3F00/DF01/C000 3081FB" + "00".repeat(251) + "FFFF"), PLAIN);
		assertEquals("3081FB" + "00".repeat(251), esec.cert_ch_id());
		// With 30 80 no length is given, so the read must end after the 0000 end-of-contents
		// bytes.
		esec= start(ESEC, image("esec", "ef 3F00/DF01/C000 30800201010000FFFF"), PLAIN);
		assertEquals("30800201010000", esec.cert_ch_id());
		// Without a 30 header the whole file is dumped, FFFF included.
		HypoCardService hypo= start(HYPO, image("hypo", "ef 3F00/DF01/1F00 " + content + "FFFF"), PLAIN);
		hypo.printEFssd();
		assertTraced("SSD: \n" + content + "FFFF\n");
		hypo= start(HYPO, image("hypo", "ef 3F00/DF01/1F00 " + "00".repeat(254)), PLAIN);
		hypo.printEFssd();
		assertTraced("SSD: \n" + "00".repeat(254) + "\n");
	}
}
