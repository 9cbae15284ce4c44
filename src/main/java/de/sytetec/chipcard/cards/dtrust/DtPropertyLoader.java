package de.sytetec.chipcard.cards.dtrust;

import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.core.util.SystemAccess;

/**
 * Sets the OpenCard properties for the D-Trust card service.
 */
public class DtPropertyLoader implements OpenCardConfigurationProvider {

    /**
     * Method called by OpenCard framework to load the properties
     */
    public void loadProperties() throws OpenCardPropertyLoadingException {
        // Entries set here replace any existing values for the same keys in the OpenCard
        // properties.
        Properties p = SystemAccess.getSystemAccess().getProperties();

        p.put("OpenCard.services", "de.sytetec.chipcard.cards.dtrust.DtCardServiceFactory");
        p.put("OpenCard.terminals", "com.ibm.opencard.terminal.pcsc10.Pcsc10CardTerminalFactory");
        p.put("OpenCard.trace", "opencard:9");
    }
}
