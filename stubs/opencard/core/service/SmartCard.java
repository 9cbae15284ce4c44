package opencard.core.service;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.SlotChannel;
import opencard.core.util.OpenCardConfigurationProvider;
import opencard.core.util.OpenCardPropertyLoadingException;
import opencard.core.util.SystemAccess;

/**
 * Stand-in for the OpenCard Framework's SmartCard: starts OpenCard from its properties, gives the
 * card in a reader and its card services.
 */
public class SmartCard {
	private static Vector<CardTerminal> terminals= new Vector<CardTerminal>();
	private static Vector<CardServiceFactory> factories= new Vector<CardServiceFactory>();

	private CardID cardID;
	private CardServiceScheduler scheduler;

	private SmartCard(CardTerminal terminal) {
		cardID= terminal.getCardID();
		scheduler= new CardServiceScheduler(new SlotChannel(terminal));
	}

	/**
	 * Loads the properties with the provider named by OpenCard.loaderClassName, then creates the
	 * terminals of the factory named in OpenCard.terminals and one instance of each factory named,
	 * space separated, in OpenCard.services. A class that can't be loaded throws
	 * ClassNotFoundException.
	 */
	public static void start()
		throws ReflectiveOperationException, OpenCardPropertyLoadingException, CardTerminalException {
		Properties properties= SystemAccess.getSystemAccess().getProperties();
		((OpenCardConfigurationProvider) instantiate(properties.getProperty("OpenCard.loaderClassName"))).loadProperties();
		CardTerminal[] created= ((CardTerminalFactory) instantiate(properties.getProperty("OpenCard.terminals"))).createCardTerminals();
		for (int i= 0; i < created.length; i++)
			terminals.addElement(created[i]);
		String[] names= properties.getProperty("OpenCard.services").trim().split("\\s+");
		for (int i= 0; i < names.length; i++)
			factories.addElement((CardServiceFactory) instantiate(names[i]));
	}

	public static void shutdown() {
		terminals.clear();
		factories.clear();
	}

	/**
	 * @return the card in the first reader that holds one, null when none does
	 */
	public static SmartCard waitForCard(CardRequest request) {
		for (CardTerminal terminal : terminals) {
			if (terminal.getCardID() != null)
				return new SmartCard(terminal);
		}
		return null;
	}

	/**
	 * Asks the factories in their listed order; the first that takes the card gives the first of
	 * its classes that is a clazz, which is instantiated and initialized.
	 */
	public CardService getCardService(Class clazz, boolean blocking)
		throws CardServiceException, CardTerminalException, ReflectiveOperationException {
		for (CardServiceFactory factory : factories) {
			CardType type= factory.getCardType(cardID, scheduler);
			if (type == CardType.UNSUPPORTED)
				continue;
			for (Enumeration classes= factory.getClasses(type); classes.hasMoreElements();) {
				Class serviceClass= (Class) classes.nextElement();
				if (clazz.isAssignableFrom(serviceClass)) {
					CardService service= (CardService) serviceClass.getDeclaredConstructor().newInstance();
					service.initialize(scheduler, this, blocking);
					return service;
				}
			}
		}
		throw new CardServiceException("no card service for " + clazz.getName());
	}

	private static Object instantiate(String className) throws ReflectiveOperationException {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}
}
