/*
 * Supplies OpenCard configuration from code instead of a file. loadProperties writes three entries
 * into the properties object from SystemAccess: two card service factories, the PC/SC terminal
 * factory and a trace setting.
 */
package de.sytetec.chipcard.cards.hbci;

import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.core.util.SystemAccess;

public class HBCIPropertyLoader
	implements OpenCardConfigurationProvider
{
	public void loadProperties()
		throws OpenCardPropertyLoadingException
	{
		Properties properties = SystemAccess.getSystemAccess().getProperties();
		
		// Properties.put replaces any earlier value for a key. The two factory class names are
		// separated by a space.
		properties.put("OpenCard.services", "de.sytetec.chipcard.cards.hbci.HBCICardServiceFactory de.sytetec.chipcard.cards.dtrust.DtCardServiceFactory");
		properties.put("OpenCard.terminals", "com.ibm.opencard.terminal.pcsc10.Pcsc10CardTerminalFactory");
		properties.put("OpenCard.trace", "opencard:3");
		
	}
}
