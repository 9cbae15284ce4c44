/*
 * Writes OpenCard settings into the system properties so that framework startup binds the Hypo
 * card service factory and a PC/SC terminal factory.
 */
package de.sytetec.chipcard.cards.hypo;

import java.util.Properties;

import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.core.util.SystemAccess;

public class HypoPropertyLoader implements OpenCardConfigurationProvider {
  public HypoPropertyLoader() {
  }

  public void loadProperties() throws OpenCardPropertyLoadingException {
    // set the OpenCard bindings, overwriting any existing values
    Properties p = SystemAccess.getSystemAccess().getProperties();
    // Only this factory is named, so its ATR match in getCardType decides which inserted cards get
    // a HypoCardService.
    p.put("OpenCard.services", "de.sytetec.chipcard.cards.hypo.HypoCardServiceFactory");
    p.put("OpenCard.terminals", "com.ibm.opencard.terminal.pcsc10.Pcsc10CardTerminalFactory");
    p.put("OpenCard.trace", "opencard:9");
  }

}
