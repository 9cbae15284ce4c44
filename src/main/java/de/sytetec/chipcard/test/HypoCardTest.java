/*
 * Runs CardTest's sequence with HypoPropertyLoader as the default loader, and StartTest starts the
 * Hypo card through this main. Before the PIN check it prints subscriberID and cert_ch_id,
 * afterwards the dump of printEFssd; both hooks cast to HypoCardService.
 */
package de.sytetec.chipcard.test;

import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.cards.hypo.HypoCardService;
import de.sytetec.chipcard.cards.hypo.HypoPropertyLoader;

/**
 * Test program of HypoCardService, which has no main; see CardTest.
 */
public class HypoCardTest extends CardTest {

	public static void main(String[] args) {
		new HypoCardTest().run(args, HypoPropertyLoader.class.getName());
	}

	protected void printCardData(WSSignCardServiceInterface service) {
		HypoCardService hypo= (HypoCardService) service;
		System.out.println("subscriberID: " + hypo.subscriberID());
		System.out.println("cert_ch_id: " + hypo.cert_ch_id());
	}

	protected void printMore(WSSignCardServiceInterface service) {
		((HypoCardService) service).printEFssd();
	}
}
