package de.sytetec.chipcard.cards.esec;

import de.sytetec.chipcard.cards.core.WSBaseCardService;
import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.test.EsecCardTest;

import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CommandAPDU;
import opencard.core.util.HexString;

/**
 * eSecure card service class.
 * Implements the methods to access the card according to the WS+
 * interface, version 1.1.
 * 
 * <p>
 *  <code>A user of this Class should be aware that it may take time for
 * {@link #checkCHV() checkCHV()} to return after being called since it
 * waits for the interaction between the user and the card terminal,
 * i.e. entering the PIN.</code>
 * </p>
 */
public class ESecCardService extends WSBaseCardService
		implements WSSignCardServiceInterface {
	/* constants -------------------------------------------------------------*/
	private static final String CARD_ID = "WS_PLUS";

	private static final String VERSION = "1.1";

	/**
	 * Object ID in ASN.1 format to designate SHA1 hash function in case
	 * of PKCS#1 signature. This header has to be prepended to the
	 * SHA1 message digest thus building a byte array of lengh 35.
	 */
	private static final byte[] ASN1_HEADER = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
										 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

	private boolean loggedIn = false;

	private String cert_ch_ut;

	private String cert_ch_id;
	/*
	 * Card serial number, read from EF_CSN.
	 */
	private String  subscriberID = null;

	/**
	 * raw bytes of the signature.
	 * Only available if preceeded by a call to sign.
	 * Use {@link #signature()} for its hex string representation.
	 */
	private byte[]  signature;

	private byte[]	_pin;
	private byte[]	_newPin;
	private byte[] 	_oldPin;

	/* the app --------------------------------------------------------------- */
	/**
	 * sets the version and card id of this service.
	 */
	public ESecCardService() {
		version = VERSION;
		_cardID = CARD_ID;
	}

	/* service behaviour --------------------------------------------------- */
	/**
	 *  default card service behaviour.. in opencard.core.service.CardService:
	 *
	 * @param scheduler The CardServiceScheduler which called initialize.
	 * @param s The smart card which created this card service.
	 * @param binding Set 'true' if the CardService is available right away.
	 *        This may happen when CardService is exclusively bound to a
	 *        smart card.
	 *       Else set 'false'.
	 */
	public void initialize(
		CardServiceScheduler scheduler, SmartCard s, boolean binding)
		throws CardServiceException {
			super.initialize(scheduler, s, binding);
	}

	/**
	 * verifies the cardholder, see {@link #checkCHV()}.
	 * @return error code on false. 0 on success.
	 */
	public int login() {
		return checkCHV();
	}

	/**
	 * Keeps the PIN in _pin for this and every later login() or checkCHV() call, until logout()
	 * clears it; a PIN change puts the new PIN there. The bytes come from the platform default
	 * charset, and null credentials throw a NullPointerException.
	 */
	public int checkCHV(String  credentials) {
		_pin = credentials.getBytes();
		return checkCHV();
	}
	
	/**
	 * stores the old and new pin and changes the pin on the card.
	 * @return 0 on success, a negative error code otherwise.
	 */
	public int changeCHV(String  oldCredentials, String  newCredentials) {
		// Both PINs stay stored after this call, so a later changeCHV() without arguments sends
		// them again. A null argument throws a NullPointerException.
		_oldPin = oldCredentials.getBytes();
		_newPin = newCredentials.getBytes();
		return changeCHV();
	}

	
	/* opencard service code ------------------------------------------------- */
	/**
	 * checks the cardholder verification value (pass/pin) against the value
	 * stored on the card. if no pin is set its prompted for one.
	 * @return 0 on success.
	 */
	public int checkCHV() {
		int             cyberJack; // 1 if running on a cyberJack terminal
		int             response_stat;

		// Stays -4 if any exception is thrown, so such a failure reports the same code as an
		// unknown card status.
		int             res = LOGIN_ERROR; // the error/success code
		try {
			// The channel is released in the finally block on every path, including exceptions.
			allocateCardChannel();
			chan = getCardChannel();

			/* select the main directory, 3F00   ---------- */
		
			System.err.println("SELECT MF");
			response_stat = sendCmd(new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00});

			/* select the EF_GDO and read it -------------------*/
			
			System.err.println("SELECT EF_GDO");
			response_stat = sendCmd(new byte[]{0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x2F, 0x02});
			if (0x9000 == (response_stat & 0xffff)) {
				System.err.println("READ BINARY");
				sendCmd(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 0x00});
			}

			/* select the DF_SigG */
			System.err.println("SELECT DF_SigG");
			sendCmd(new byte[]{0x00, (byte) 0xA4, 0x08, 0x00, 0x02, (byte) 0xDF, 0x01, 0x00});

			/* selects the file of DF_SigG which holds the
			 * private key */
			System.err.println("SELECT EF_SK_Sig");
			sendCmd(new byte[]{0x00, (byte) 0xA4, 0x02, 0x00, 0x02, 0x53, 0x31, 0x00});

			/* there are 3 ways:
			 * 1: we are given a password
			 * 2: we are running on a cyberjack
			 * 3: we are running on any other card terminal.
			 */
			if (_pin != null && _pin.length >= 1) {
			    System.err.println("> VERIFY (with pin)");
			    // Holds 25 bytes: the 5 header bytes plus up to 20 PIN bytes.
			    CommandAPDU cmdapdu = new CommandAPDU(25);
			    cmdapdu.setLength(0);
			    cmdapdu.append((byte) 0x00);
			    cmdapdu.append((byte) 0x20);
			    cmdapdu.append((byte) 0x00);
			    cmdapdu.append((byte) 0x81);
			    // Lc is a single byte, so the PIN length must stay below 256.
			    cmdapdu.append((byte) _pin.length);
			    cmdapdu.append(_pin);
			    response_stat = sendCmd(cmdapdu.getBytes());
			} else {
			    /*
				 * check if we're running on a reiner cyberjack...
				 */
			    cyberJack = chan.getCardTerminal().getName().indexOf("REINER SCT cyberJack") != -1	? 1
					  : 0;
			    // Matching is by substring of the terminal name, so a stored PIN still takes
			    // precedence over the pin pad.
			    if (cyberJack != 0) {
				    /* verify on the terminal's pin pad */
				    response_stat = sendCmd(new byte[]{0x20, 0x18, 0x01, 0x00, 0x0B, 
						    						0x52, 0x06, 0x01, 0x06, 0x00, 0x20, 0x00, (byte) 0x81, (byte) 0x80, 0x01, (byte) timeout});
			    } else {
				    System.err.println("Our own dialogs ...");
					/*
					 * use our own dialog interface to gather input.
					 */
					String chv = getCHVDialog().getCHV(0);
					CommandAPDU cmdapdu = new CommandAPDU(25);
					cmdapdu.setLength(0);
					cmdapdu.append((byte) 0x00);
					cmdapdu.append((byte) 0x20);
					cmdapdu.append((byte) 0x00);
					cmdapdu.append((byte) 0x81);
					cmdapdu.append((byte) chv.length());
					cmdapdu.append(chv.getBytes());
					sendCmd(cmdapdu.getBytes()); // send the command
					response_stat = rsp.sw();
					data = rsp.data();
			    }
			}

		    System.err.println("response = " + HexString.hexify(response));
		    System.err.println("atv=" + response_stat);
			byte sw1 = response[0];
			byte sw2 = response[1];
			// Only the low 16 bits, SW1 SW2, decide success.
			switch (response_stat & 0xffff) {
				case 0x9000:
					System.err.println("\nuser logged in successfully!");
					loggedIn = true;
					res = LOGIN_OK;
				   break;
				default:
					System.err.println("error during login!");
					loggedIn = false;
					// Results: 0 logged in, -3 wrong PIN, -6 cancelled, -4 anything else.
					if (sw1 == 0x63 && sw2 > (byte) 0xC0)
						{ System.err.println("wrong PIN."); res = LOGIN_WRONGPIN;}
					else if (sw1 == 0x64 && sw2 == 0x01)
						{ System.err.println("cancelled."); res = LOGIN_CANCEL;}
					else
						res = LOGIN_ERROR;
				   break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}
		return res;
	}

	/**
	 * reads the card serial number from EF_CSN and stores it as
	 * subscriber ID. does nothing if it was already read.
	 */
	public void readSubscriberID() {
		int response_stat;

		// The ID is read only once. After a failed read it stays null, so the next call tries
		// again.
		if (subscriberID != null)
			return;
			
		try {
			// 3F00 - main DF.
			allocateCardChannel();
			chan = getCardChannel();

			System.err.println("SELECT MF");
			response_stat = sendCmd(new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00});

			System.err.println("SELECT EF_CSN");
			response_stat = sendCmd(new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x2F, 0x05});
			if (0x9000 == (response_stat & 0xffff)) {
				System.err.println("READ BINARY");
				sendCmd(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 0x00});
				// stringValue is given offset 13 and length 10 of the READ BINARY data.
				subscriberID = stringValue(data, 13, 10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * reads the certificate file EF_ZERT_CA_Sig of DF_SigG and stores it
	 * hex encoded in cert_ch_id.
	 *
	 * @return 0 on success, -4 if the certificate could not be read.
	 */
	public int readCertificateCHID() {
		int 		 response_stat;

		int res = -4;
		try {
			// 3F00 - main DF.
			allocateCardChannel();
			chan = getCardChannel();

			System.err.println("SELECT MF");
			response_stat = sendCmd(new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00});

			// 3F00:DF01 - this is the DF_SigG tree
			System.err.println("SELECT DF_SigG by FID"); 
			sendCmd(new byte[]{0x00, (byte) 0xA4, 0x08, 0x00, 0x02, (byte) 0xDF, 0x01, 0x00});

			System.err.println("SELECT EF_ZERT_CA_Sig");
			response_stat = sendCmd(new byte[]{0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, (byte) 0xC0, 0x00});
			// res stays -4 unless this select returns 9000 and the file is read without exception.
			if (0x9000 == (response_stat & 0xffff)) {
				try {
					byte[] ans1cert = readANS1File();
					StringBuffer res_ = new StringBuffer(ans1cert.length);
					for(int i=0; i<ans1cert.length; i++)
						res_.append(HexString.hexify(ans1cert[i]));
					cert_ch_id = res_.toString();
					res = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}

		return res;
	}

	/**
	 * further access requires pin check.
	 */
	public void logout() {
		loggedIn = false;
		_pin = null;
	}

	/**
	 * changes the signature pin. uses the stored pins if given, otherwise
	 * the pin pad of a cyberJack terminal or the change dialog.
	 * @return 0 on success, a negative error code otherwise.
	 */
	public int changeCHV() {
		// -1 covers exceptions, a missing dialog and unrecognised card status alike.
		int res = CHANGE_ERROR;
		int             cyberJack; // 1 if running on a cyberJack terminal
		int             response_stat;

		try {
			allocateCardChannel();
			chan = getCardChannel();

			/* select the main directory, 3F00   ---------- */
		
			System.err.println("SELECT MF");
			response_stat = sendCmd(new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00});

			/* select the DF_SigG by DFname */
			System.err.println("SELECT DF_SIG");
			sendCmd(new byte[]{0x00, (byte) 0xA4, 0x04, 0x0C, 0x06,
					(byte) 0xd2, (byte) 0x76, 0x00, 0x00, 0x66, 0x01});

			String  currTermName =  chan.getCardTerminal().getName(); 
			System.err.println("Terminal: " + currTermName);

			cyberJack = currTermName.indexOf("REINER SCT cyberJack") != -1	? 1 : 0;
			byte[] newPin = null; // unknown when the pin pad takes it
			// Only a cyberJack without both stored PINs uses the pin pad. A cyberJack with stored
			// PINs, and any other terminal, sends the PINs in the APDU.
			if (cyberJack == 0 || (_oldPin != null && _newPin != null &&
				_oldPin.length >= 1 && _newPin.length >= 1)) {
				/* send the pins ourselves */
				byte[] oldPin;
				// Reached only on a non-cyberJack terminal without both stored PINs, so the dialog
				// supplies them.
				if (_oldPin == null || _oldPin.length < 1 || _newPin == null || _newPin.length < 1) {
					/* lets prompt for pins.. */
					if (changeDialog == null) {
						System.err.println("no change dialog! ignoring request.");
						// Returning here still runs the finally block and releases the channel.
						return CHANGE_ERROR;
					} else {
						changeDialog.getInput();
						String oldCHV = changeDialog.getOldCHV();
						String newCHV = changeDialog.getNewCHV();
						if (newCHV == null || oldCHV == null) {
							System.err.println("invalid or empty pins. returning.");
							return CHANGE_ERROR;
						} else {
							newPin = newCHV.getBytes();
							oldPin = oldCHV.getBytes();
						}
					}
				} else {
					oldPin = _oldPin;
					newPin = _newPin;
				}

				// Holds 40 bytes: the 5 header bytes plus up to 35 bytes of old and new PIN
				// together.
				CommandAPDU cmdapdu = new CommandAPDU(40);
				// Old PIN followed directly by new PIN, with no separator. Example: old "1234" and
				// new "567890" give 10 bytes, Lc 10, and a 15-byte APDU.
				byte[] pins = new byte[oldPin.length + newPin.length];
				int x=0,i=0;
				for(; x<oldPin.length; x++)
					pins[x] = oldPin[x];
				for(i=0; i<newPin.length; i++) 
					pins[x+i] = newPin[i];

				cmdapdu.setLength(0);
				cmdapdu.append((byte) 0x00);
				cmdapdu.append((byte) 0x24);
				cmdapdu.append((byte) 0x00);
				cmdapdu.append((byte) 0x81);
				cmdapdu.append((byte) (oldPin.length + newPin.length));
				cmdapdu.append(pins);

				response_stat = sendCmd(cmdapdu.getBytes()); // send the command
			} else {
				/* change the pin on the terminal's pin pad */
				System.err.println("Hier startet der PIN-Change von REINER.");
	
				response_stat = sendCmd(new byte[] {0x20, 0x19, 0x01, 0x00, 0x0C,
							0x52, 0x07, 0x01, 0x06, 0x00,
							0x00, 0x24, 0x00, (byte) 0x81, (byte) 0x80, 0x01, (byte) timeout});
		    }
			byte sw1 = response[0];
			byte sw2 = response[1];
			// Results: 0 changed, -2 wrong PIN, -5 cancelled, -1 anything else.
			switch (response_stat & 0xffff) {
			 	 case 0x9000:
					 System.err.println("pin changed successfully!");
					 res = CHANGE_OK;
					 // a pin kept from checkCHV(pin) is the new one now
					 if (_pin != null)
						 _pin = newPin;
					 break;

				 default:
					 System.err.println("error during pin change!");
					 if (sw1 == 0x63 && sw2 > (byte) 0xC0)
						{ System.err.println("Wrong PIN"); res = CHANGE_WRONGPIN; }
					 else if (sw1 == 0x64 && sw2 == 0x01)
						{ System.err.println("cancelled."); res = CHANGE_CANCEL; }
			         else
						res = CHANGE_ERROR;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseCardChannel();
		}
		return res;
	}


	/**
	 * signs the given SHA1 message digest. logs in first if needed.
	 */
	public void sign(byte[] cleartext) {
		signature = null;
		try {
			if(!loggedIn) {
				System.err.println("not logged in. logging in now...");
				if (login() != LOGIN_OK) {
					System.err.println("login failed. not signing.");
					return;
				}
			} else {
				System.err.println("already logged in.");
			}
			allocateCardChannel();
			chan = getCardChannel();

			// now, prepare data of signature with ANS1-encoding.
			byte[] to_be_signed = doASN1EncodingForSHA1Hash(cleartext);
			
			System.err.println("COMPUTE DS");
			// Lc is one byte, so to_be_signed must not exceed 255 bytes, that is at most 240
			// digest bytes after the 15-byte header.
			byte[] hdr = {0x00,
					(byte) 0x2A,
					(byte) 0x9E,
					(byte) 0x9A,
					(byte) to_be_signed.length};
			// 5 header bytes, the data and 1 trailer byte. For a 20-byte SHA1 digest: 5 + 35 + 1 =
			// 41.
			CommandAPDU outapdu = new CommandAPDU(6 + to_be_signed.length);
			outapdu.append(hdr);
			outapdu.append(to_be_signed);
			// Le of 0x00 asks the card to return the signature data.
			outapdu.append((byte) 0x00); // trailer
			
			sendCmd(outapdu.getBytes());
			check9000(rsp);
			signature = data;
			System.err.println("Signatur okay: " + HexString.hexify(signature));
		} catch (Exception e) {
			System.err.println("Exception in sign: " + e);
		} finally {
			releaseCardChannel();
		}
		// Cleared after every signing attempt, successful or not, so each sign needs a fresh PIN
		// check.
		loggedIn = false;
	}

	
	/* getters ---------------------------------------------------------------*/

	/**
	 * @return true if logged in. false else.
	 *         also false if no login occured before and checkCHV < 0.
	 */
	public boolean isLoggedIn() {
	      return loggedIn;
	}

	/**
	 * @return the cert_ch_ut value, null if not set.
	 */
	public String cert_ch_ut() {
	      return cert_ch_ut;
	}

	public boolean hasCert_ch_id() {
		return (cert_ch_id != null);
	}

	/**
	 * Reads the certificate lazily. While it stays null, every call tries reading it again.
	 */
	public String cert_ch_id() {
		if (!hasCert_ch_id())
			readCertificateCHID();
		return cert_ch_id;
	}

	/**
	 *
	 * @return the string if it has one. null else.
	 */
	public String subscriberID() {
		// Read lazily as well. Returns null while the read keeps failing.
		if (subscriberID == null)
			readSubscriberID();
		return subscriberID;
	}

	/** Get a large hex string of bytes.
	 *
	 * @return a string of hex encoded bytes or null if not signature
	 * available.
	 */
	public String signature(){
		String hexSignature = null;
		
		if (signature != null) {
			// Initial room for 256 hex characters; longer signatures grow the buffer.
			StringBuffer hexified = new StringBuffer(256);
			for (int i=0; i<signature.length; i++) {
				  hexified.append(HexString.hexify(signature[i]));
			}
			hexSignature = hexified.toString();
		}
		return hexSignature;
	}

	/**
	 * the eSecure card always uses SHA1/PKCS1; only prints a notice.
	 */
	public void useSHA_RSA(){
		System.err.println("eSecure card uses alway SHA1/PKCS1.");
	}

	/**
	 * the eSecure card always uses SHA1/PKCS1; only prints a notice.
	 */
	public void useSHA_PKCS1()     { System.err.println("eSecure card uses alway SHA1/PKCS1."); }

	/**
	 * the eSecure card always uses SHA1/PKCS1; only prints a notice.
	 */
	public void useRIPEMD_RSA()    { System.err.println("eSecure card uses alway SHA1/PKCS1.");  }

	/**
	 * the eSecure card always uses SHA1/PKCS1; only prints a notice.
	 */
	public void useRIPEMD_PKCS1()  { System.err.println("eSecure card uses alway SHA1/PKCS1."); }
	
	/* some further, purely useful methods ----------------------------------- */
	/**
	 * prepends the ASN.1 header designating SHA1 to the given message digest,
	 * as required for a PKCS#1 signature.
	 * @see #sign(byte[])
	 */
    public static byte[] doASN1EncodingForSHA1Hash(byte[] message_digest) {
    	// Length is the 15 header bytes plus the digest. For SHA1: 15 + 20 = 35 bytes.
    	byte[] d = new byte[ASN1_HEADER.length + message_digest.length];
    	/* prepend message digest by ASN.1 sequence from above */
    	System.arraycopy(ASN1_HEADER, 0, d, 0, ASN1_HEADER.length);
    	System.arraycopy(message_digest, 0, d, ASN1_HEADER.length, message_digest.length);
    	return d;
    }
    
    public void testM() {

		try {
			// 3F00 - main DF.
			allocateCardChannel();
			chan = getCardChannel();

			System.err.println("SELECT MF");
			sendCmd(new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00});

			System.err.println("SELECT DF_SIG");
			sendCmd(new byte[]{0x00, (byte) 0xA4, 0x04, 0x0C, 0x06,
			(byte) 0xd2, (byte) 0x76, 0x00, 0x00, 0x66, 0x01});
			sendCmd(new byte[]{0x00, (byte) 0xa4, 0x02, 0x0C, 0x02, 0x00, 0x13});
			// Results of the READ RECORD commands are only printed, not checked or stored.
			sendCmd(new byte[]{0x00, (byte) 0xb2, 0x01, 0x04, 0x2c});
			System.err.println( this.dataHexified());
			sendCmd(new byte[]{0x00, (byte) 0xb2, 0x02, 0x04, 0x23});
			System.err.println( this.dataHexified());
		} catch (Exception e) {
			System.err.println("Exception in sign: " + e);
		} finally {
			releaseCardChannel();
		}
    }

    /** starts the pin test. */
    public static void main(String[] args) {
	  EsecCardTest.main(args);
    }
}
