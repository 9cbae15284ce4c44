/*
 * Supplies OpenCard's configuration in code: loadProperties writes the service factory, terminal
 * factory and trace setting straight into the system property set that the framework reads.
 */
package de.sytetec.chipcard.cards.esec;

import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.core.util.SystemAccess;

/**
 * see {@link OpenCardConfigurationProvider}.
 */
public class ESecPropertyLoader implements OpenCardConfigurationProvider {

    public void loadProperties() throws OpenCardPropertyLoadingException {
        Properties properties = SystemAccess.getSystemAccess().getProperties();

        // Properties.put replaces any earlier value, so only the eSecure factory stays registered
        // as the card service source.
        properties.put("OpenCard.services", 
        			   "de.sytetec.chipcard.cards.esec.ESecCardServiceFactory");
        
        properties.put("OpenCard.terminals", 
        			   "com.ibm.opencard.terminal.pcsc10.Pcsc10CardTerminalFactory");
        
        properties.put("OpenCard.trace", 
		  		   "opencard:5");
    }
}
