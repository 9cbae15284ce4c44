package de.sytetec.chipcard.test;

import java.security.MessageDigest;

import de.sytetec.chipcard.CHVChangeDialogInterface;
import de.sytetec.chipcard.cards.core.WSBaseCardService;
import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.cards.hbci.HBCICardService;
import de.sytetec.chipcard.cards.hbci.HBCIPropertyLoader;

import opencard.core.service.CardRequest;
import opencard.core.service.DefaultCHVDialog;
import opencard.core.service.SmartCard;

/**
 * Test program of the card services: starts OpenCard with the loader named by the system property
 * OpenCard.loaderClassName and runs the card's service. Arguments: [pin [text [newpin]]]. Results
 * go to standard output, the services' trace to standard error.
 */
public class CardTest implements CHVChangeDialogInterface {
	private String oldCHV, newCHV;

	public static void main(String[] args) {
		new CardTest().run(args, HBCIPropertyLoader.class.getName());
	}

	/**
	 * With a pin it checks it, else it logs in, and stops there when that fails; with a text it signs
	 * the text's SHA-1 digest; with a new pin it changes the PIN and checks the new one.
	 */
	protected void run(String[] args, String defaultLoader) {
		try {
			if (System.getProperty("OpenCard.loaderClassName") == null)
				System.setProperty("OpenCard.loaderClassName", defaultLoader);
			SmartCard.start();
			SmartCard card= SmartCard.waitForCard(new CardRequest());
			if (card == null) {
				System.out.println("no card in the reader.");
				return;
			}
			WSSignCardServiceInterface service=
				(WSSignCardServiceInterface) card.getCardService(WSSignCardServiceInterface.class, true);
			System.out.println("cardID: " + service.cardID() + ", version: " + service.version());
			printCardData(service);

			String pin= args.length > 0 ? args[0] : null;
			int result= pin != null ? service.checkCHV(pin) : service.login();
			System.out.println((pin != null ? "checkCHV: " : "login: ") + result + ", isLoggedIn: " + service.isLoggedIn());
			if (result != WSBaseCardService.LOGIN_OK)
				return;
			if (service instanceof HBCICardService) {
				HBCICardService hbci= (HBCICardService) service;
				System.out.println("serialNo: " + hbci.serialNo() + ", userID: " + hbci.userID());
				System.out.println("country: " + hbci.country() + ", bankID: " + hbci.bankID());
				System.out.println("institute: " + hbci.institute() + ", user: " + hbci.user());
				System.out.println("keyNo: " + hbci.keyNo() + ", keyVer: " + hbci.keyVer());
			}
			if (args.length > 1) {
				service.sign(MessageDigest.getInstance("SHA-1").digest(args[1].getBytes()));
				System.out.println("signature: " + service.signature());
			}
			if (args.length > 2) {
				((WSBaseCardService) service).setCHVChangeDialog(this);
				System.out.println("changeCHV: " + service.changeCHV(pin, args[2]));
				System.out.println("checkCHV(new): " + service.checkCHV(args[2]));
			}
			printMore(service);
			service.logout();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SmartCard.shutdown();
		}
	}

	/**
	 * Prints the card's data before the PIN check.
	 */
	protected void printCardData(WSSignCardServiceInterface service) {
	}

	/**
	 * Prints further data after the PIN change.
	 */
	protected void printMore(WSSignCardServiceInterface service) {
	}

	/**
	 * Asks on the console for the old, then the new PIN.
	 */
	public void getInput() {
		System.err.println("PIN change: old PIN (1), new PIN (2)");
		DefaultCHVDialog console= new DefaultCHVDialog();
		oldCHV= console.getCHV(1);
		newCHV= console.getCHV(2);
	}

	public String getOldCHV() {
		return oldCHV;
	}

	public String getNewCHV() {
		return newCHV;
	}
}
