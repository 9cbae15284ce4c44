/*
 * Drives a chip card through OpenCard: it verifies and changes the card holder PIN, reads a key
 * record and an identity record into string fields after a successful login, and has the card
 * compute a signature over a hash. Each public card operation allocates the card channel, sends
 * APDUs through the inherited sendCmd, whose results arrive in the shared fields data, response
 * and rsp, and releases the channel in finally. PIN entry takes one of four routes: a PIN passed
 * in by the caller, a command for one named reader model, a PC/SC call for another named model, or
 * OpenCard's verified-APDU dialog for any other terminal. A successful checkCHV calls
 * initCardValues itself. logout clears the parsed values so that the getters return null again.
 */
package de.sytetec.chipcard.cards.hbci;

import com.ibm.opencard.terminal.pcsc10.Pcsc10CardTerminal;
import com.ibm.opencard.terminal.pcsc10.PinModifyStruct;
import com.ibm.opencard.terminal.pcsc10.PinVerifyStruct;

import de.sytetec.chipcard.cards.core.WSBaseCardService;
import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.test.CardTest;

import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalIOControl;
import opencard.core.terminal.CommandAPDU;
import opencard.core.util.HexString;

public class HBCICardService extends WSBaseCardService
	implements WSSignCardServiceInterface
{
	private static final String VERSION = "1.5";
	private static final String CARD_ID = "WS";
	
	/**
	 * Set only by checkCHV, which makes it true on status 9000 and false on any other status, and
	 * cleared by logout. changeCHV skips its file selects while it is true.
	 */
	private boolean loggedIn = false;

	// Card Data
	private String    serialNo;
	/**
	 * These stay null until a successful checkCHV. serialNo is read in checkCHV itself, and the
	 * other fields are cut from fixed offsets by initCardValues.
	 */
	private String    userID;
	private String    country;
	private String    bankID;
	private String    institute;
	private String    user;

	/**
	 * Each holds three characters taken from the key record in initCardValues.
	 */
	private String    keyNo;
	private String    keyVer;

	private byte[]    signature;
	/**
	 * This is 65537 as big-endian bytes.
	 */
	private byte[]    exponent = {0x01, 0x00, 0x01};
	private byte[]    modulus;

	/**
	 * When null or empty, checkCHV leaves PIN entry to the terminal or a dialog instead of sending
	 * the PIN from here.
	 */
	private byte[]    _pin;
	/**
	 * Kept after changeCHV(String, String) and not cleared by logout. When both are non-empty, the
	 * generic-terminal path of changeCHV() sends them instead of opening the dialog.
	 */
	private byte[]    _newPin;
	private byte[]    _oldPin;

    public void initialize(CardServiceScheduler  scheduler,
						   SmartCard smartCard,
						   boolean lockCard )
		throws CardServiceException
	{
		super.initialize(scheduler,smartCard,lockCard);
	}

	/**
	 * Reuses whatever is in _pin. With no stored PIN, the PIN is entered at the terminal.
	 */
	public int login()
	{
		return checkCHV();
	}
	/**
	 * String.getBytes() uses the platform default charset, so that charset decides which bytes are
	 * sent for the PIN.
	 */
	public int checkCHV(String pin)
	{
		// The bytes stay in _pin after this call until logout, so a later login() verifies with the
		// same PIN; a PIN change puts the new PIN there.
		_pin = pin.getBytes();
		return checkCHV();
	}
	/**
	 * Both PINs stay stored afterwards, so a later changeCHV() with no arguments sends them again
	 * rather than asking the dialog.
	 */
	public int changeCHV(String oldPin, String newPin)
	{
		_oldPin = oldPin.getBytes();
		_newPin = newPin.getBytes();
		return changeCHV();
	}

	// ********************************************************************
	// checkCHV method
	// ********************************************************************
	
	public int checkCHV()
	{
		// ret starts as LOGIN_ERROR, so any exception caught below makes the method return
		// LOGIN_ERROR.
		int ret = LOGIN_ERROR;
		int apduRet;

		try {
			// Every exit from the try block, including exceptions, passes through finally, which
			// releases this channel.
			allocateCardChannel();

			chan = getCardChannel();

			// select MF
			byte[] MFselect =
				// 00 A4 00 0C 02 3F 00
				new byte [] {0x00, (byte)0xA4, 0x00, 0x0C,(byte)0x02,
								(byte)0x3F, (byte)0x00};
			apduRet = sendCmd(MFselect);

			// Select Datasets
			byte[] MFselect2 =
				// 00 A4 00 0C 02 2F 02
				new byte [] {0x00, (byte)0xA4, 0x00, 0x0C,(byte)0x02,
								(byte)0x2F, (byte)0x02};

			apduRet = sendCmd(MFselect2);

			// The serial is read only if the dataset select answers 9000. Otherwise serialNo keeps
			// its previous value.
			if((apduRet & 0xFFFF) == 0x9000)
			{
				byte[] getSerial =
					// 00 B0 00 06 05
					new byte [] {0x00, (byte)0xB0, 0x00, 0x06,(byte)0x05};
			
				// Reads 5 bytes from offset 6 of the selected file, and hexify turns them into 10
				// hex characters.
				apduRet = sendCmd(getSerial);

				if((apduRet & 0xFFFF) == 0x9000 && data != null)
				{
					serialNo = HexString.hexify(data);
				}
			}

			// select application

			byte[] appSelect =
				// 00 A4 04 0C 09 D2 76 00 00  74 48 42 01 10
				new byte [] {0x00, (byte)0xA4, 0x04, 0x0C,(byte)0x09,
								(byte)0xD2, (byte)0x76, 0x00, 0x00, 0x74,(byte)0x48,
								(byte)0x42,(byte)0x01,(byte)0x10};

			apduRet = sendCmd(appSelect);

			// verify: 00 20 00 90 08 followed by the blank-padded pin
			CommandAPDU apdu;

			// A PIN stored by checkCHV(pin) is sent directly and needs no terminal support.
			if(_pin != null && _pin.length >= 1)
			{
				System.err.println("> VERIFY (with pin)");
				apdu = new CommandAPDU(25);
				apdu.setLength(0);
				apdu.append((byte)0x00); // CLA value
				apdu.append((byte)0x20);
				apdu.append((byte)0x00);
				apdu.append((byte)0x90);
				apdu.append((byte)0x08);

				apdu.append(_pin);
				
				// Pads the PIN to the 8 bytes announced in Lc. For example, the 5-byte PIN "12345"
				// gets three 0x20 bytes appended.
				for (int i = _pin.length; i < 8; i++)
				{
					apdu.append((byte) 0x20);
				}
			
				apduRet = sendCmd(apdu.getBytes());
			}
			else
			{
				
				CardTerminal term = chan.getCardTerminal();
				String name = term.getName();
				System.err.println("Terminal: " + name);

				// The reader model is chosen by a substring of the terminal name. A name matching
				// neither model takes the generic branch.
				boolean isCyberjack = name.indexOf("REINER SCT cyberJack") != -1;
				boolean isSPR32     = name.indexOf("SCM Microsystems Inc. SPRx32") != -1;

				if(isCyberjack)
				{
					// pin entry on the reader, wrapping VERIFY 00 20 00 90 08
					byte[] cjLoginCmd = 
                      new byte [] 
					  {0x20, 0x18, 0x01, 0x00, 0x14, 0x52, 0x0F, 0x01, 0x06, 0x00,
					   0x20,    0x00,    (byte)0x90, 0x08,
					   0x20, 0x20, 0x20, 0x20,
					   0x20, 0x20, 0x20, 0x20,
					   (byte)0x80, 0x01, (byte)timeout};

					apduRet = sendCmd(cjLoginCmd);
				}
				else if(isSPR32)
				{
					byte[] cmd1 = {0x00, 0x20, 0x00, (byte)0x90, 0x08, 0x20, 0x20, 0x20,
								   0x20, 0x20, 0x20, 0x20, 0x20};
					PinVerifyStruct pin = new PinVerifyStruct();

					pin.Attributes = PinVerifyStruct.PINATTR_ASCII |
						PinVerifyStruct.PINATTR_LEFT_JUSTIFIED;
					pin.NbCharMin = 6;
					pin.NbCharMax = 8;
					pin.PINBlockLength = 0;
					pin.NbCharBitLength = 0;
					pin.NbCharBitOffset = 0;
					pin.PINBitOffset = 0;
					pin.PINBlockByteOffset = 0;

					// The cast requires the terminal object to be a Pcsc10CardTerminal. If it is
					// not, a ClassCastException is caught below and LOGIN_ERROR is returned.
					response = ((Pcsc10CardTerminal)term).SprVerify(cmd1, pin);
					// The shift sign-extends response[0], which sets only bits above 16. The
					// switch masks those off: 0x90, 0x00 gives 0xFFFF9000, which masks to 0x9000.
					apduRet = response[0] << 8 | response[1]; 
				}
				// -- default: any other PC/SC terminal
				else
				{
					apdu = new CommandAPDU(20);
					byte [] PIN = {0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
							   0x20, 0x20};

					apdu.setLength(0);
					apdu.append((byte)0x00); // CLA value
					apdu.append((byte)0x20);
					apdu.append((byte)0x00);
					apdu.append((byte)0x90);
					apdu.append((byte)0x08);

					apdu.append(PIN);
				
					// pinLength, DEFAULT_TIMEOUT and getCHVDialog() come from the base class.
					// sendVerifiedAPDU has OpenCard collect the PIN through that dialog and place
					// it into the padded template according to the CHVControl settings.
					CardTerminalIOControl ioControl =
						new CardTerminalIOControl(pinLength, DEFAULT_TIMEOUT,null,null);
					CHVControl userCHVControl = new CHVControl("Bitte geben Sie Ihre PIN ein:", (byte)0x90,
															   "String encoding", 0, ioControl);

					// sendCmd is not used on this branch, so rsp, response and data are set here
					// by hand for the status handling below.
					rsp = chan.sendVerifiedAPDU(apdu, userCHVControl,getCHVDialog());
				
					response = rsp.getBytes();
					apduRet = rsp.sw();
					data = rsp.data();
				}
			}
			System.err.println("response = " +
							   HexString.hexify(response));
			byte sw1 = response[0];
			byte sw2 = response[1];

			switch(apduRet & 0xFFFF)
			{
			case 0x9000:
				System.err.println("\nuser logged in successfully!");
				loggedIn = true;
				ret = LOGIN_OK;
				break;
			// Any status other than 9000 clears loggedIn, even after an earlier successful login.
			default:
				System.err.println("error during login!");
				loggedIn = false;
				if(sw1 == (byte)0x63 && sw2 > (byte)0xC0)
				{
					// 63 cx 
					System.err.println("wrong PIN.");
					ret = LOGIN_WRONGPIN;
				}
				else if(sw1 == (byte)0x64 && sw2 == (byte)0x01)
				{
					System.err.println("cancelled.");
					ret = LOGIN_CANCEL;
				}
				else
				{
					ret = LOGIN_ERROR;
				}
					
				break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally 
		{
			releaseCardChannel();
		}
		// Runs after finally has released the channel. initCardValues allocates the channel again
		// for its own reads.
		if(loggedIn)
		{
			System.err.println("I am logged in. going to init");
			initCardValues();
		}

		return ret;
				
	}  // checkCHV

	/**
	 * Clears the card data and the PIN; signature and modulus keep their values.
	 */
	public void logout()
	{
		// _newPin and _oldPin are not cleared here, so a later changeCHV() still sends them.
		loggedIn = false;
		_pin      = null;

		serialNo  = null;
		userID    = null;
		country   = null;
		bankID    = null;
		institute = null;
		user      = null;
		keyNo     = null;
		keyVer    = null;
	}

	// ********************************************************************
	// changeCHV method
	// ********************************************************************
	
	public int changeCHV()
	{
		// This value is returned if an exception escapes the command steps, for example a
		// ClassCastException on the reader cast.
		int ret = CHANGE_ERROR;
		int apduRet;

		try {
			allocateCardChannel();

			chan = getCardChannel();

			// While logged in, the three selects are skipped, and the change command goes to
			// whatever file the card currently has selected.
			if(!loggedIn) {
				// select MF
				byte[] MFselect =
					// 00 A4 00 0C 02 3F 00
					new byte [] {0x00, (byte)0xA4, 0x00, 0x0C,(byte)0x02,
									(byte)0x3F, (byte)0x00};
				apduRet = sendCmd(MFselect);
			
				// Select Datasets
				byte[] MFselect2 =
					// 00 A4 00 0C 02 2F 02
					new byte [] {0x00, (byte)0xA4, 0x00, 0x0C,(byte)0x02,
									(byte)0x2F, (byte)0x02};
			
				apduRet = sendCmd(MFselect2);
			
				// select application
			
				byte[] appSelect =
					// 00 A4 04 0C 09 D2 76 00 00  74 48 42 01 10
					new byte [] {0x00, (byte)0xA4, 0x04, 0x0C,(byte)0x09,
									(byte)0xD2, (byte)0x76, 0x00, 0x00, 0x74,(byte)0x48,
									(byte)0x42,(byte)0x01,(byte)0x10};

				apduRet = sendCmd(appSelect);
			}

			CardTerminal term = chan.getCardTerminal();
			String name = term.getName();
			boolean isCyberjack = name.indexOf("REINER SCT cyberJack") != -1;
			boolean isSPR32     = name.indexOf("SCM Microsystems Inc. SPRx32") != -1;
			// the new pin, unknown when the reader takes it
			byte[] newPin = null;
			
			// Only the generic branch fills newPin. On the two reader branches the PIN is typed at
			// the reader, so newPin stays null.
			if(isCyberjack)
			{
				// pin entry on the reader, wrapping CHANGE REFERENCE DATA 00 24 00 90 10
				byte[] cjChangeCmd = 
					new byte [] 
					{0x20, 0x19, 0x01, 0x00, 29, 0x52, 0x18, 0x01, 0x06, 0x0E,
					 0x00,    0x24,    0x00,    (byte)0x90, 0x10,
					 // old pin, new pin
					 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
					 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
					 (byte)0x80, 0x01, (byte)timeout};
				apduRet = sendCmd(cjChangeCmd);
			}
			else if(isSPR32)
			{
				// Lc 0x10 covers two 8-byte fields. PINBlock2ByteOffset = 8 places the new PIN in
				// the second half, after the old one.
				byte[] cmd1 = {0x00, 0x24, 0x00, (byte)0x90, 0x10, 0x20, 0x20, 0x20,
							   0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
							   0x20, 0x20, 0x20, 0x20};

				PinModifyStruct pin = new PinModifyStruct();

				pin.Attributes = PinModifyStruct.PINATTR_ASCII | 
					PinModifyStruct.PINATTR_LEFT_JUSTIFIED;
				pin.NbCharMin = 6;
				pin.NbCharMax = 8;
				pin.PINBlockLength = 0;
				pin.NbCharBitLength = 0;
				pin.NbCharBitOffset = 0;
				pin.PINBitOffset = 0;
				pin.PINBlock1ByteOffset = 0;
				pin.PINBlock2ByteOffset = 8;

				response = ((Pcsc10CardTerminal)term).SprModify(cmd1, pin);
				apduRet = response[0] << 8 | response[1]; 
			}
			else
			{
				// pins given to changeCHV(old, new) are sent, else the change dialog asks for them
				boolean given = _oldPin != null && _oldPin.length >= 1 && _newPin != null && _newPin.length >= 1;
				// Without stored PINs a change dialog is required. Returning from inside try still
				// runs finally, so the channel is released.
				if(changeDialog == null && !given)
				{
					System.err.println("no change dialog! ignoring request.");
					return CHANGE_ERROR;
				}
			
				if(!given)
					changeDialog.getInput();

				// Stored PINs take precedence. The dialog values are read only after getInput()
				// has run.
				String neuPin = given ? new String(_newPin) : changeDialog.getNewCHV();
				String altPin = given ? new String(_oldPin) : changeDialog.getOldCHV();

				if(neuPin == null || altPin == null)
				{
					System.err.println("invalid or empty pins. returning.");
					return CHANGE_ERROR;
				}
			
				newPin = neuPin.getBytes();
				byte[] oldPin = altPin.getBytes();

				// E.G.:  00 24 00 90 10 31 30 30 30 30 20 20 20 20  20 20 20 20 20 20 20 20
				CommandAPDU apdu = new CommandAPDU(25);
				byte [] OLDPIN = {0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
								  0x20, 0x20};
				byte [] NEWPIN = {0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
								  0x20, 0x20};

				// Each PIN overwrites the start of its 0x20 fill, so "10000" becomes 31 30 30 30
				// 30 20 20 20 as in the example above. A PIN longer than 8 bytes throws
				// ArrayIndexOutOfBoundsException, which is caught below and gives CHANGE_ERROR.
				int i;
				// 8 is max length of pin
				for(i = 0; i < oldPin.length; i++)
				{
					OLDPIN[i] = oldPin[i];
				}
				for(i = 0; i < newPin.length; i++)
				{
					NEWPIN[i] = newPin[i];
				}

				apdu.setLength(0);
				apdu.append((byte)0x00); // CLA value
				apdu.append((byte)0x24);
				apdu.append((byte)0x00);
				apdu.append((byte)0x90);
				apdu.append((byte)0x10);

				apdu.append(OLDPIN);
				apdu.append(NEWPIN);

				apduRet = sendCmd(apdu.getBytes());
			}
			byte sw1 = response[0];
			byte sw2 = response[1];

			switch(apduRet & 0xFFFF)
			{
			case 0x9000:
				System.err.println("pin changed successfully!");
				// On the two reader branches newPin is null, so a stored _pin becomes null, and
				// the next login() falls back to PIN entry at the terminal.
				ret = CHANGE_OK;
				// a pin kept from checkCHV(pin) is the new one now
				if(_pin != null)
					_pin = newPin;
				break;
			default:
				System.err.println("error during pin change!");
				if(sw1 == (byte)0x63 && sw2 > (byte)0xC0)
				{
					// 63 cx
					System.err.println("Wrong PIN");
					ret = CHANGE_WRONGPIN;
				}
				else if(sw1 == (byte)0x64 && sw2 == (byte)0x01)
				{
					System.err.println("cancelled.");
					ret = CHANGE_CANCEL;
				}
				else
				{
					ret = CHANGE_ERROR;
				}

				break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally 
		{
			releaseCardChannel();
		}
		return ret;
	}  // changeCHV


	/**
	 * Parses fixed-width fields out of data, which each sendCmd replaces, so each parse must
	 * follow its own read. An exception leaves fields parsed before it with their new values and
	 * the rest unchanged.
	 */
	public void initCardValues()
	{
		System.err.println("initCardValues");
		try {
			allocateCardChannel();

			chan = getCardChannel();
			
			byte[] dirGet =
				// 00 A4 00 0C 02 A6 02
				new byte [] {0x00, (byte)0xA4, 0x00, 0x0C,(byte)0x02,
								(byte)0xA6, (byte)0x02};
			sendCmd(dirGet);

			byte[] keyReq =
				// 00 B0 00 00 41
				new byte [] {0x00, (byte)0xB0, 0x00, 0x00, 0x41};
			sendCmd(keyReq);

			// Key number is bytes 11 to 13 and key version is bytes 14 to 16 of the 0x41-byte
			// (65-byte) read.
			keyNo  = stringValue(data, 11, 3);
			keyVer = stringValue(data, 14, 3);

			byte[] dirGet2 =
				// 00 A4 00 0C 02 A6 03
				new byte [] {0x00, (byte)0xA4, 0x00, 0x0C,(byte)0x02,
								(byte)0xA6, (byte)0x03};
			sendCmd(dirGet2);

			byte[] idData = 
			    // 00 B2 01 04 00
				new byte [] {0x00, (byte)0xB2, 0x01, 0x04, 0x00};

			sendCmd(idData);

			// Offsets in the record: country 0 to 2, institute 3 to 32, user 33 to 62. Bytes 63 to
			// 93 are not read. bankID is 94 to 123 and userID is 124 to 153.
			country   = stringValue(data, 0, 3);
			institute = stringValue(data, 3, 30);
			user      = stringValue(data, 33, 30);

			bankID    = stringValue(data, 94, 30);
			userID    = stringValue(data, 124, 30);

			System.err.println("user: " + user);
			System.err.println("userID: " + userID);
			System.err.println("institute: " + institute);
			System.err.println("bankID: " + bankID);
		}
		catch(Exception e)
		{
			System.err.println("Exception in initCardValue: " + e);
		}
		finally 
		{
			releaseCardChannel();
		}
	}

	/**
	 * The result goes only to the signature field, which signature() returns as hex. The field is
	 * cleared first, so a failed call leaves null rather than the previous signature.
	 */
	public void sign(byte[] hash)
	{
		System.err.println("sign: " + HexString.hexify(hash));
		signature = null;
		try {
			allocateCardChannel();

			chan = getCardChannel();

			// mse_ar is set to RIPEMD_RSA by the constructor.
			byte[] mse1 =
				new byte [] {0x00, 0x22, 0x41, (byte)0xB6, 0x09,
							 (byte)0x80, 0x01, mse_ar, (byte)0x83, 0x01,
							 (byte)0x81, (byte)0x84, 0x01, (byte)0x81};

			sendCmd(mse1);

			// hand the hash to the card
			byte [] ps1 = {0x00, 0x2A, (byte)0x90, (byte)0x81,
						   (byte)20};

			// Lc is fixed at 20, so the card is told to expect 20 hash bytes whatever length is
			// passed. The CommandAPDU buffer is sized for 128 bytes.
			CommandAPDU apdu = new CommandAPDU(128);
			apdu.append(ps1);
			apdu.append(hash);
			sendCmd(apdu.getBytes());

			// compute the signature
			sendCmd(new byte [] {(byte)0x00, (byte)0x2A, (byte)0x9E, (byte)0x9A, 0x00});
			// signature stays null if any step throws or the card refuses to sign.
			check9000(rsp);
			// data holds the response data of the compute command, the last one sent.
			signature = data;
		}
		catch (Exception e) {
			System.err.println("Exception in sign: " + e);
		}
		finally {
			releaseCardChannel();
		}
	}

    /**
     * These accessors return null until checkCHV and initCardValues have filled the fields, and
     * again after logout.
     */
    public boolean isLoggedIn() { return loggedIn; }
    public String  serialNo() { return serialNo; }
    public String  userID() { return userID; }
    public String  country() { return country; }
    public String  bankID() { return bankID; }
    public String  institute() { return institute; }
    public String  user() { return user; }

    public String  keyNo() { return keyNo; }
    public String  keyVer() { return keyVer; }
	/**
	 * Each byte gives two hex characters, e.g. 128 bytes give 256 characters, the initial
	 * capacity. null while no signature is set.
	 */
	public String  signature()
	{
		if(signature == null)
			return null;
		StringBuffer  hexSignature = new StringBuffer(256);

		for(int i = 0; i < signature.length; i++)
		{
			// Appends two hex characters per byte, in card order.
			hexSignature.append(HexString.hexify(signature[i]));
		}

		return hexSignature.toString();
	}

	public static void main(String[] args)
	{
		// Delegates to CardTest.main with the same arguments.
		CardTest.main(args);
	}

	// ********************************************************************
	// constructor
	// ********************************************************************
	public HBCICardService()
	{
		loggedIn = false;
		
		// sign() places mse_ar into its security environment command, so the value must be set
		// before any signing.
		mse_ar = RIPEMD_RSA;

		version = VERSION;
		_cardID = CARD_ID;
	}
}
