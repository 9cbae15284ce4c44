/*
 * Checks which service class each property loader gives for each card image, and that factories
 * refuse foreign cards, with start throwing CardServiceException.
 */
package de.sytetec.chipcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import de.sytetec.chipcard.cards.dtrust.DtCardService;
import de.sytetec.chipcard.cards.esec.ESecCardService;
import de.sytetec.chipcard.cards.hbci.HBCICardService;
import de.sytetec.chipcard.cards.hypo.HypoCardService;

import opencard.core.service.CardServiceException;

/**
 * Job 1: the property loaders name the factories and the reader; the factories recognise their
 * cards.
 */
public class SetupTest extends OpenCardTestCase {

	@Test
	public void eachLoaderGivesTheServiceOfItsCards() throws Exception {
		// The HBCI and BFA loaders also take other cards: HBCI gives DtCardService for dtrust, BFA
		// the service of each signature card.
		Object[][] setups= { { DT, "dtrust", DtCardService.class }, { ESEC, "esec", ESecCardService.class },
			{ HYPO, "hypo", HypoCardService.class }, { HBCI, "hbci", HBCICardService.class },
			{ HBCI, "dtrust", DtCardService.class }, { BFA, "dtrust", DtCardService.class },
			{ BFA, "esec", ESecCardService.class }, { BFA, "hypo", HypoCardService.class } };
		for (Object[] setup : setups)
			assertEquals(setup[1].toString(), setup[2], start((String) setup[0], (String) setup[1], PLAIN).getClass());
	}

	@Test
	public void factoriesRefuseOtherCards() throws Exception {
		String[][] setups= { { DT, "esec" }, { ESEC, "hypo" }, { HYPO, "dtrust" }, { HBCI, "esec" }, { BFA, "hbci" },
			{ HBCI, image("hbci", "df 3F00/DF01 D27600007448420111") } };
		for (String[] setup : setups) {
			try {
				start(setup[0], setup[1], PLAIN);
				// Reached only if start returned a service; the empty catch accepts the refusal.
				fail(setup[0] + " takes " + setup[1]);
			} catch (CardServiceException e) {
			}
		}
	}
}
