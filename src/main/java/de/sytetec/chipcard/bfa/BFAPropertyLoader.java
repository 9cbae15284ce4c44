/*
 * Configures OpenCard by writing fixed entries into the Properties object obtained from
 * SystemAccess. The entries are the card service factories, the PC/SC terminal factory and a trace
 * setting.
 */
package de.sytetec.chipcard.bfa;

import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.core.util.SystemAccess;

public class BFAPropertyLoader implements OpenCardConfigurationProvider
{
	public void loadProperties() throws OpenCardPropertyLoadingException
	{
		// Entries are written directly into this object, so loadProperties returns nothing.
		Properties props = SystemAccess.getSystemAccess().getProperties();
		packageProperties(props);
	}

	/**
	* Manual loading of required properties.
	*/
	private void packageProperties(Properties p)
	{
		// The three factory class names go into one space-separated value.
		p.put(
			"OpenCard.services",
			"de.sytetec.chipcard.cards.esec.ESecCardServiceFactory"
				+ " de.sytetec.chipcard.cards.hypo.HypoCardServiceFactory"
				+ " de.sytetec.chipcard.cards.dtrust.DtCardServiceFactory");
		p.put(
			"OpenCard.terminals",
			"com.ibm.opencard.terminal.pcsc10.Pcsc10CardTerminalFactory");
		p.put("OpenCard.trace", "opencard:1");
	}

}
