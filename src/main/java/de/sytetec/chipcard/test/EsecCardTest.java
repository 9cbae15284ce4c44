/*
 * Runs CardTest's sequence with ESecPropertyLoader as the default loader; printCardData shows
 * subscriberID and cert_ch_id before the PIN check and printMore calls testM after it. Both cast
 * to ESecCardService, so another service ends run with a printed exception.
 */
package de.sytetec.chipcard.test;

import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.cards.esec.ESecCardService;
import de.sytetec.chipcard.cards.esec.ESecPropertyLoader;

/**
 * Test program of ESecCardService, see CardTest.
 */
public class EsecCardTest extends CardTest {

	public static void main(String[] args) {
		new EsecCardTest().run(args, ESecPropertyLoader.class.getName());
	}

	protected void printCardData(WSSignCardServiceInterface service) {
		ESecCardService esec= (ESecCardService) service;
		System.out.println("subscriberID: " + esec.subscriberID());
		System.out.println("cert_ch_id: " + esec.cert_ch_id());
	}

	protected void printMore(WSSignCardServiceInterface service) {
		((ESecCardService) service).testM();
	}
}
