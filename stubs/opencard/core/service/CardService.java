package opencard.core.service;

/**
 * Stand-in for the OpenCard Framework's CardService: the base of the card services, which hands
 * out the card's channel and the CHV dialog.
 */
public class CardService {
	private CardServiceScheduler scheduler;
	private CardChannel channel;
	private CHVDialog chvDialog;

	protected void initialize(CardServiceScheduler scheduler, SmartCard card, boolean blocking)
		throws CardServiceException {
		this.scheduler= scheduler;
	}

	protected void allocateCardChannel() {
		channel= new CardChannel(scheduler.getSlotChannel());
	}

	protected CardChannel getCardChannel() {
		return channel;
	}

	/**
	 * Takes the channel back; without one allocated it does nothing.
	 */
	protected void releaseCardChannel() {
		channel= null;
	}

	public void setCHVDialog(CHVDialog dialog) {
		chvDialog= dialog;
	}

	/**
	 * @return the dialog set with setCHVDialog, else one that asks on the console
	 */
	public CHVDialog getCHVDialog() {
		return chvDialog != null ? chvDialog : new DefaultCHVDialog();
	}
}
