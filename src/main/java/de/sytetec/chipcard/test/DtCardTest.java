/*
 * Runs CardTest's sequence with DtPropertyLoader as the default loader and fills both print hooks
 * with DtCardService data. Both hooks cast the service to DtCardService, so a card giving another
 * service makes the cast throw, which run catches and prints.
 */
package de.sytetec.chipcard.test;

import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.cards.dtrust.DtCardService;
import de.sytetec.chipcard.cards.dtrust.DtPropertyLoader;

/**
 * Test program of DtCardService, see CardTest.
 */
public class DtCardTest extends CardTest {

	public static void main(String[] args) {
		new DtCardTest().run(args, DtPropertyLoader.class.getName());
	}

	protected void printCardData(WSSignCardServiceInterface service) {
		DtCardService dt= (DtCardService) service;
		System.out.println("hasTransportPIN: " + dt.hasTransportPIN());
		System.out.println("subscriberID: " + dt.subscriberID());
		System.out.println("cert_ch_id: " + dt.cert_ch_id());
	}

	protected void printMore(WSSignCardServiceInterface service) {
		DtCardService dt= (DtCardService) service;
		// Called before cert_ca_id is printed; CardDataTest does the same before using cert_ca_id.
		dt.readCertificateCAID();
		System.out.println("readCertificateCAID, cert_ca_id: " + dt.cert_ca_id());
		dt.printEFssd();
		dt.testM();
	}
}
