package de.sytetec.chipcard.cards.hypo;

import de.sytetec.chipcard.cards.core.WSBaseCardService;
import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.util.Format2;
import de.sytetec.chipcard.util.ReturnCodes;

import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CommandAPDU;
import opencard.core.util.HexString;

/**
 * Card service for WS_PLUS cards: PIN verify and change, the serial number, the CH.ID certificate
 * and signing of a 20-byte hash. Each card method allocates the channel itself and releases it in
 * finally.
 */
public class HypoCardService extends WSBaseCardService
                          implements WSSignCardServiceInterface
{

	private static final String VERSION = "1.1";
	private static final String CARD_ID = "WS_PLUS";

	//are we logged in?
	private boolean loggedIn = false;

	// Hypo certificate as string
	private String cert_ch_ut;

	// SP certificate as String
	private String cert_ch_id;

	// we only read this once, so we can safely
	// cache it
	private String subscriberID = null;

	// raw signature bytes
	private byte[] signature;

	/** pin given by client */
	private byte[] _pin;

	/* field to store old pin, new pin */
	private byte[] _newPin, _oldPin;


  /** initializes this card service.
   *  @param ssc a card service scheduler.
   *  @param sc a smart card.
   *  @param reuse boolean flag indicating whether this service reuses another
   *               card service.
   *  @exception CardServiceException */
  public void
  initialize(CardServiceScheduler ssc, SmartCard sc, boolean reuse)
    throws CardServiceException
  {
    super.initialize(ssc, sc, reuse);
  }


	/** logs in to this card service. uses the PIN given before, if any,
	 *  otherwise the dialog mechanism provided by the framework.
	 *  @return result code. */
	public int login()
	{
		return checkCHV();
	}

	/** logs in to this card service using the given PIN.
	 *
	 *  @param pin pin code.
	 *
	 *  @return result code.
	 */

	public int checkCHV(String pin)
	{
		// String.getBytes uses the platform default charset. The bytes stay stored until logout(),
		// so later login() calls reuse this PIN; a PIN change puts the new PIN there. A null pin
		// throws NullPointerException here.
		this._pin = pin.getBytes();
		return checkCHV();
	}

	/**
	 * Changes the PIN of this card service.
	 *
	 * @param oldCHV the "old" or current PIN code.
	 * @param newCHV the new PIN code.
	 * @return a result value.
	 */
	public int changeCHV(String oldCHV, String newCHV)
	{
		_oldPin = oldCHV.getBytes();
		_newPin = newCHV.getBytes();
		return changeCHV();
	}

	/** checks CHV for current card service. this method is called by login()
	 *  or checkCHV(String) to perform the actual check on the smart card.
	 *  @return result code. */
	public int checkCHV()
	{
		// preset result
		int ret = LOGIN_ERROR;

		// Result codes are 0 for accepted, -3 for wrong PIN, -6 for cancelled, and -4 for any
		// other status or an exception. Every path releases the channel in finally.
		try
		{
      // allocate connection
      allocateCardChannel();

      // get channel on card edge
      chan = getCardChannel();

			// select the dedicated file for the signature
			System.err.println("SELECT DF_SIG");
			// Selected first so the VERIFY below is sent with DF_SIG as the current application.
			sendCmd(new byte[]{
					(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x0C, (byte)0x06, (byte)0xD2, (byte)0x76, (byte)0x00, (byte)0x00, (byte)0x66, (byte)0x01
				});

			int atv = -1;

			// if pin given -> use verify
			if (_pin != null && _pin.length >= 1)
			{
				// verify chv (put pin on card)
				System.err.println("> VERIFY (with pin)");
				// Lc is fixed at 8 and short PINs are padded with spaces, e.g. "1234" goes out as
				// 31 32 33 34 20 20 20 20.
				CommandAPDU CHVStuff = new CommandAPDU(25);
				CHVStuff.setLength(0);
				CHVStuff.append((byte)0x00); // CLA (CLASS BYTE)
				CHVStuff.append((byte)0x20); // INS = VERIFY
				CHVStuff.append((byte)0x00); // P1 (PIN BT)
				CHVStuff.append((byte)0x81); // P2
				CHVStuff.append((byte)0x08); // LC (LENGTH OF STRING BELOW)

				//payload: pin (padding must follow)
				CHVStuff.append(_pin);

				// padding up to length 8
				for (int i = _pin.length; i < 8; i++)
				 CHVStuff.append((byte)0x20);

				//send pin
				atv = sendCmd(CHVStuff.getBytes());
			}
			// read pin from secure pinpad or ask user
			else
			{
				// the terminal name is queried, but secure pinpad support is disabled
				chan.getCardTerminal().getName();
				// Fixed to false, so the pinpad command is never sent and the dialog always
				// supplies the PIN.
				boolean pinpad = false;

				//use secure pinpad
				if (pinpad)
					atv = sendCmd(new byte[]{
									      (byte)0x20, (byte)0x18, (byte)0x01, (byte)0x00, (byte)0x14, (byte)0x52, (byte)0x0f, (byte)0x01, (byte)0x06, (byte)0x00, (byte)0x20, (byte)0x00, (byte)0x81, (byte)0x08, (byte)0x00, (byte)0x00,
									      (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x80, (byte)0x01, (byte)timeout
									    });
				// no secure pinpad -> use keyboard and prompt user for pin
				else
				{
					// ask for pin using modal dialog
					String pin = getCHVDialog().getCHV(0);

					// verify chv (put pin on card)
					CommandAPDU CHVStuff = new CommandAPDU(25);
					// Lc 8 counts the 0x26 format byte plus the 7 bytes requested from Format2.
					CHVStuff.setLength(0);
					CHVStuff.append((byte)0x00); // CLA (CLASS BYTE)
					CHVStuff.append((byte)0x20); // INS = VERIFY
					CHVStuff.append((byte)0x00); // P1 (PIN BT)
					CHVStuff.append((byte)0x81); // P2
					CHVStuff.append((byte)0x08); // LC (LENGTH OF STRING BELOW)

					//the pin
					CHVStuff.append((byte)0x26); // pin dataformat, cannot send in clear pin!
					// pw length plus padding
					CHVStuff.append(Format2.stringToFormat2(pin, 7));

					//time to send the verify
					atv = sendCmd(CHVStuff.getBytes());
				}
			}

			System.err.println("response = " + HexString.hexify(response));
			System.err.println("atv=" + atv);
			// These status bytes drive the wrong-PIN and cancel checks in the default case.
			byte sw1 = response[0]; // sw1
			byte sw2 = response[1]; // sw2

			// Only the low 16 bits of sendCmd's result are compared, and 0x9000 is the only
			// success.
			switch(atv & 0xFFFF)
			{
				case 0x9000:
					System.err.println("\nuser logged in successfully!");
					loggedIn = true;
					ret = LOGIN_OK;
					break;

				default:
					System.err.println("error during login!");
					System.err.println(ReturnCodes.stringValue(atv & 0xFFFF));
					// Any failure clears loggedIn. 0x63 with a matching sw2 gives -3, 0x6401 gives
					// -6, and anything else keeps -4.
					loggedIn = false;

					// wrong PIN
					if (sw1 == (byte)0x63 && sw2 > (byte)0xC0)
					{
							System.err.println("wrong PIN.");
							ret = LOGIN_WRONGPIN;
					}
					// cancelled
					else if (sw1 == (byte)0x64 && sw2 == (byte)0x01)
					{
							System.err.println("cancelled.");
							ret = LOGIN_CANCEL;
					}

				break;
			}
		}
		catch (Exception ex)
		{
			// Exceptions are printed and swallowed, so callers only see the preset -4.
			ex.printStackTrace();
		}
    finally
    {
      // release channel
      releaseCardChannel();
    }


		return ret;
	}


	/** reads the subscriber id and stores it in buffer. */
	public void readSubscriberID()
	{
		// return immediately if we have it already
		if (subscriberID != null)
		{
			// Cached after the first successful read. While it stays null, every subscriberID()
			// call goes back to the card.
			return;
		}

		try
		{
      // allocate connection
      allocateCardChannel();

      // get channel on card edge
      chan = getCardChannel();

			// select MF
			System.err.println("SELECT MF");
			sendCmd(new byte[]{
							(byte)0x00, (byte)0xA4, (byte)0x00, (byte)0x0C, (byte)0x02, (byte)0x3F, (byte)0x00
						});

			// SELECT EF_CSN (ICC SERIAL NUMBER) */
			System.err.println("SELECT EF_CSN");
			int atv = sendCmd(new byte[]{
								      (byte)0x00, (byte)0xA4, (byte)0x00, (byte)0x0C, (byte)0x02, (byte)0x2F, (byte)0x05
								    });

			// If EF_CSN cannot be selected, subscriberID stays null. The return still passes
			// through finally, which releases the channel.
			if ((atv & 0xFFFF) != 0x9000)
				return;

			// READ BINARY
			System.err.println("READ BINARY");
			sendCmd(new byte[]{
							(byte)0x00, (byte)0xB0, (byte)0x00, (byte)0x00, (byte)0x00
						});

			// transform to string
			subscriberID = stringValue(data, 13, 10);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    finally
    {
      // release channel
      releaseCardChannel();
    }
	}


	/** reads the service provider's certificate from the smart card
	 *  associated with this service.
	 *  @return result code. */
	public int readCertificateCHID()
	{
		// preset result
		int ret = -4;

		// 0 once the certificate is read into cert_ch_id.
		try
		{
      // allocate connection
      allocateCardChannel();

      // get channel on card edge
      chan = getCardChannel();

			// SELECT MF (hypo)
			System.err.println("SELECT MF - Hypo");
			// Path is MF, then DF_IT, then EF_C.CH.ID; each SELECT relies on the one before, and
			// only the last status is checked.
			sendCmd(new byte[]{
							(byte)0x00, (byte)0xA4, (byte)0x00, (byte)0x0C, (byte)0x02, (byte)0x3F, (byte)0x00
						});

			// SELECT DF_IT (DF application)
			System.err.println("SELECT DF_IT");
			sendCmd(new byte[]{
							(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x0C, (byte)0x06, (byte)0xD2, (byte)0x76, (byte)0x00, (byte)0x00, (byte)0x66, (byte)0x01
						});

			// SELECT EF_C.CH.ID
			System.err.println("SELECT EF_C.CH.ID");
			int atv = sendCmd(new byte[]{
							(byte)0x00, (byte)0xA4, (byte)0x02, (byte)0x0C, (byte)0x02, (byte)0xC0, (byte)0x00
						});

			if ((atv & 0xFFFF) == 0x9000)
			{
				try
				{
					// A failed read leaves cert_ch_id null, so cert_ch_id() tries again on its
					// next call.
					byte[] asn1 = readANS1File();
					int len = asn1.length;
					StringBuffer sb = new StringBuffer(len);

					// Two hex digits per byte, e.g. bytes 30 82 become "3082".
					for (int i = 0; i < len; i++)
						sb.append(HexString.hexify(asn1[i]));

					this.cert_ch_id = sb.toString();
					ret = 0;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    finally
    {
      // release channel
      releaseCardChannel();
    }

		return ret;
	}


	/** logs out. */
	public void logout()
	{
		loggedIn = false;
		_pin = null;
	}

	/** @return <code>true</code> iff the CHV has been accepted before.*/
	public boolean isLoggedIn()
	{
	  return this.loggedIn;
	}


	/**
	 * changes the pin of this card service.
	 *
	 * @return a result value.
	 */
	public int changeCHV()
	{
		// Result codes are 0 for changed, -2 for wrong PIN and -5 for cancelled. -1 covers no
		// dialog, a null PIN, any other status or an exception.
		int ret = CHANGE_ERROR;
		try
		{
      // allocate connection
      allocateCardChannel();

      // get channel on card edge
      chan = getCardChannel();

			//MF
			sendCmd(new byte[]{
							(byte)0x00, (byte)0xA4, (byte)0x00, (byte)0x0C, (byte)0x02, (byte)0x3F, (byte)0x00
						});
			// SELECT DF_SIG (DF application)
			System.err.println("SELECT DF_SIG");
			sendCmd(new byte[]{
							(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x0C, (byte)0x06, (byte)0xD2, (byte)0x76, (byte)0x00, (byte)0x00, (byte)0x66, (byte)0x01
						});

			// the terminal name is queried, but secure pinpad support is disabled
			chan.getCardTerminal().getName();
			// Fixed to false. Short-circuit evaluation means _oldPin and _newPin are never
			// dereferenced here, and the else branch (given PINs or the dialog) always runs.
			boolean pinpad = false;

			int atv = -1;
			if (pinpad && _oldPin.length < 1 && _newPin.length < 1)
			{
				atv = sendCmd(new byte[]{
						(byte)0x20, (byte)0x19, (byte)0x01, (byte)0x00, (byte)0x1D, (byte)0x52, (byte)0x18, (byte)0x01, (byte)0x06, (byte)0x0E, (byte)0x00, (byte)0x24, (byte)0x00, (byte)0x81, (byte)0x10, (byte)0x00,
								(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
								(byte)0x80, (byte)0x01, (byte)timeout
							});
			}
			else
			{
				// pins given to changeCHV(old, new) are sent, else the change dialog asks for them
				boolean given = _oldPin != null && _oldPin.length >= 1 && _newPin != null && _newPin.length >= 1;
				if (changeDialog == null && !given)
				{
					System.err.println("no change dialog! ignoring request.");
					// This return inside try still passes through finally, so the channel is
					// released.
					return CHANGE_ERROR;
				}

				// get passwords from dialog
				if (!given)
					changeDialog.getInput();

				// If either PIN is null, the method returns -1 before anything is sent to the
				// card.
				String oldPin = given ? new String(_oldPin) : changeDialog.getOldCHV();
				String newPin = given ? new String(_newPin) : changeDialog.getNewCHV();

				//check pins
				if (newPin == null || oldPin == null)
				{
					System.err.println("invalid or empty pins. returning.");
					return CHANGE_ERROR;
				}

				// build command
				/* CLA = 00
				 * INS = 24
				 * P1  = 00
				 * P2  = 81
				 * LENGTH
				 *
				 * |<----- PASSWORD FORMAT 2 ---------->|
				 * 26 NUM
				 * ^  ^^^^^------- length plus padding
				 * -------------- dataformat 2
				 */
				CommandAPDU CHVStuff = new CommandAPDU(25);
				// Lc 0x10 = 16 bytes: two blocks of a 0x26 format byte plus 7 Format2 bytes, old
				// PIN first.
				CHVStuff.setLength(0);
				CHVStuff.append((byte)0x00); // CLA (CLASS BYTE)
				CHVStuff.append((byte)0x24); // INS = CHANGE REFERENCE DATA
				CHVStuff.append((byte)0x00); // P1
				CHVStuff.append((byte)0x81); // P2
				CHVStuff.append((byte)0x10); // LC (LENGTH OF STRING BELOW)

				//the pins(format2)
				CHVStuff.append((byte)0x26);               // 1. pin dataformat
				CHVStuff.append(Format2.stringToFormat2(oldPin, 7)); // length plus padding

				CHVStuff.append((byte)0x26);               // 2. pin dataformat
				CHVStuff.append(Format2.stringToFormat2(newPin, 7)); // length plus padding

				// verify chv (put pin on card)
				atv = sendCmd(CHVStuff.getBytes());

				// a pin kept from checkCHV(pin) is the new one once the card took it
				if ((atv & 0xFFFF) == 0x9000 && _pin != null)
					_pin = newPin.getBytes();
			}

			byte sw1 = response[0]; // sw1
			byte sw2 = response[1]; // sw2

			// Unlike checkCHV, this outcome does not change loggedIn.
			switch(atv & 0xFFFF)
			{
				case 0x9000:
					System.err.println("pin changed successfully!");
					ret = CHANGE_OK;
					break;

				default:
					System.err.println("error during pin change!");
					System.err.println(ReturnCodes.stringValue(atv & 0xFFFF));

					// wrong PIN
					if (sw1 == (byte)0x63 && sw2 > (byte)0xC0)
					{
						System.err.println("Wrong PIN");
						ret = CHANGE_WRONGPIN;
					}

					// cancelled
					else if (sw1 == (byte)0x64 && sw2 == (byte)0x01)
					{
						System.err.println("cancelled.");
						ret = CHANGE_CANCEL;
					}
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    finally
    {
      // release channel
      releaseCardChannel();
    }
		return ret;
	}


  /** method to sign a given Hash digest
   *  @param hash The digest to be signed */
  public void sign(byte[] hash)
	{
		System.err.println("sign " + HexString.hexify(hash));
		this.signature = null;

		try
		{
			// log in first if necessary
			if (!loggedIn)
			{
				System.err.println("not logged in. logging in now...");
				// login() allocates and releases its own channel, so it must run before this
				// method allocates one. A failed login ends the signing.
				if (this.login() != LOGIN_OK)
				{
					System.err.println("login failed. not signing.");
					return;
				}
			}

      // allocate connection
      allocateCardChannel();

      // get channel on card edge
      chan = getCardChannel();


			// manage security environment -----------------------------

			System.err.println("MANAGE SE");

			// use SHA-1 hash
			if (mse_ar == SHA_RSA)
				System.err.println("using SHA-1 hash with RSA signature");

			// use SHA-1 hash & PKCS#1 paddind
			else if (mse_ar == SHA_PKCS1)
				System.err.println("using SHA-1 hash with PKSC#1 signature");

			// use RIPE-MD 160 hash
			else if (mse_ar == RIPEMD_RSA)
				System.err.println("usingRIPE-MD 160 hash with RSA signature");

			// use RIPE-MD 160 hash with PKCS#1  padding
			else if (mse_ar == RIPEMD_PKCS1)
				System.err.println("usingRIPE-MD 160 hash with PKCS#1 signature");

			// The last byte is mse_ar as set by the useXxx methods: SHA_RSA or SHA_PKCS1 for SHA-1,
			// RIPEMD_RSA or RIPEMD_PKCS1 for RIPE-MD 160, as the log lines state.
			sendCmd(new byte[]{
							(byte)0x00, (byte)0x22, (byte)0x81, (byte)0xB6, (byte)0x06, (byte)0x84, (byte)0x01, (byte)0x84, (byte)0x80, (byte)0x01, mse_ar
						});

			// send hash  ---------------------------------------------

			System.err.println("PUT HASH");

			//place the hash in an apdu
			byte[] header = new byte[]{(byte)0x00, (byte)0x2A, (byte)0x90, (byte)0xA0, (byte)0x16, (byte)0x90, (byte)0x14};
			// Lc 0x16 = 22 bytes: the 2-byte prefix 0x90 0x14 plus a 20-byte hash. SHA-1 and
			// RIPE-MD 160 both give 20 bytes, so the hash must be exactly 20 bytes.
			CommandAPDU apdu = new CommandAPDU(128);
			apdu.append(header);
			apdu.append(hash);

			//transmit apdu

			sendCmd(apdu.getBytes());

			// compute digital signature ---------------------------------

			System.err.println("COMPUTE DS");

			// signature is set only when the card signs. After an exception or a refusal it
			// stays null.
			sendCmd(new byte[]{
							(byte)0x00, (byte)0x2A, (byte)0x9E, (byte)0x9A, (byte)0x00
						});
			check9000(rsp);

			// store the signature
			this.signature = data;
		}
		catch (Exception ex)
		{
			// Exceptions are only logged. loggedIn is still cleared after finally, so every sign()
			// needs a fresh login.
			System.err.println("Exception in sign: " + ex);
		}
    finally
    {
      // release channel
      releaseCardChannel();
    }

		// reset log flag (requires new PIN for every new transaction)
		this.loggedIn = false;
	}

	/**
	 * gets the hypo certificate of the smart card associated with this card service.
	 *
	 * @return a string representation of the hypo certificate.
	 */
	public String cert_ch_ut()
	{
		return cert_ch_ut;
	}

	/**
	 * checks whether this buffer holds a CH-ID certificate.
	 *
	 * @return <code>true</code>: has certificate, <code>false</code> else.
	 */
	public boolean hasCert_ch_id()
	{
		return cert_ch_id != null;
	}

	/**
	 * gets the CH identity certificate.
	 *
	 * @return a hex string representation of the certificate.
	 */
	public String cert_ch_id()
	{
		// Reads the card only while nothing is cached, and may still return null.
		if (!hasCert_ch_id())
			this.readCertificateCHID();

		return cert_ch_id;
	}




	/**
	 * gets the subscriberID of the card.
	 *
	 * @return a string holding the subscriberID
	 */
	public String subscriberID()
	{
		if (subscriberID == null)
			this.readSubscriberID();

		return subscriberID;
	}


	/**
	 * gets the signature of this card service in the form of a hex string.
	 * @return a hex string representation of the signature, null if none is available.
	 */
	public String signature()
	{
		StringBuffer sb = new StringBuffer(256);

		// signature is null until a sign() succeeds. The output has two hex digits per byte.
		if (signature == null)
			return null;
		for (int i = 0; i < signature.length; i++)
			sb.append(HexString.hexify(signature[i]));

		return sb.toString();
	}


	/**
	 * These setters only choose the value sent in MANAGE SE, and they take effect on the next
	 * sign().
	 */
	public void useSHA_RSA()
	{
		mse_ar = SHA_RSA;
	}

	public void useSHA_PKCS1()
	{
		mse_ar = SHA_PKCS1;
	}

	public void useRIPEMD_RSA()
	{
		mse_ar = RIPEMD_RSA;
	}

	public void useRIPEMD_PKCS1()
	{
		mse_ar = RIPEMD_PKCS1;
	}


	/** prints the contetn of EF_SSD **/
	public void printEFssd()
	{
		// Prints EF_SSD as hex to stderr. Errors are printed and otherwise ignored.
		try
		{
      // allocate connection
      allocateCardChannel();

      // get channel on card edge
      chan = getCardChannel();

			// select MF
			System.err.println("SELECT MF");
			sendCmd(new byte[]{
							(byte)0x00, (byte)0xA4, (byte)0x00, (byte)0x0C, (byte)0x02, (byte)0x3F, (byte)0x00
						});
			// SELECT DF_SIG
			sendCmd(new byte[]{
							(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x0C, (byte)0x06, (byte)0xD2, (byte)0x76, (byte)0x00, (byte)0x00, (byte)0x66, (byte)0x01
						});

			// SELECT EF_SSD
			System.err.println("SELECT EF_SSD");
			sendCmd(new byte[]{
							(byte)0x00, (byte)0xA4, (byte)0x02, (byte)0x0C, (byte)0x02, (byte)0x1F, (byte)0x00
						});


			// READ file
			byte[] ssd = readFullFile();

			// transform to hex string
			int len = ssd.length;
			StringBuffer sb = new StringBuffer(len);
			for (int i = 0; i < len; i++)
				sb.append(HexString.hexify(ssd[i]));

			System.err.println("\n SSD: \n" + sb.toString());

		}
		catch (Exception ex)
		{
			System.err.println("Exception in sign: " + ex);
		}
    finally
    {
      // release channel
      releaseCardChannel();
    }

	}


	/**
	 * version and _cardID are base-class fields, so the service reports "1.1" and "WS_PLUS".
	 */
	public HypoCardService()
	{
		super();
		version  = VERSION;
		_cardID   = CARD_ID;
	}
}
