package de.sytetec.chipcard.cards.core;

import de.sytetec.chipcard.CHVChangeDialogInterface;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

/**
 * Base service for card-specific subclasses. cmd, rsp, response and data hold the last exchange
 * and are overwritten by every sendCmd call.
 */
public class WSBaseCardService extends CardService {

	//	Definitionen der AlgorithmusIDs
	protected static final int DEFAULT_PIN_LENGTH= 8;
	protected static final int DEFAULT_TIMEOUT= 30;
	protected byte mse_ar= SHA_RSA;
	protected static final byte WSP_SK_KID= (byte) 0x99;
	protected static final byte WSP_PK_KID= (byte) 0x99;
	protected static final byte WS_SK_KID= (byte) 0x81;
	protected static final byte WS_PK_KID= (byte) 0x81;
	protected static final byte SHA_RSA= (byte) 0x11;
	protected static final byte SHA_PKCS1= (byte) 0x12;
	protected static final byte RIPEMD_RSA= (byte) 0x21;
	protected static final byte RIPEMD_PKCS1= (byte) 0x22;

	//	Definition für dialoginform
	//	dialoginform: 0 - OK
	//	dialoginform: -1 - fehler
	//	dialoginform: -2 - wrongpin
	public final static int LOGIN_TRANSPORTPIN= -7;
	/**
	 * LOGIN_OK and CHANGE_OK share 0, while the negative codes are distinct across both sets.
	 */
	public final static int LOGIN_CANCEL= -6;
	public final static int CHANGE_CANCEL= -5;
	public final static int LOGIN_ERROR= -4;
	public final static int LOGIN_WRONGPIN= -3;
	public final static int LOGIN_OK= 0;
	public final static int CHANGE_ERROR= -1;
	public final static int CHANGE_WRONGPIN= -2;
	public final static int CHANGE_OK= 0;
	protected final static byte CLA_ISO= (byte) 0x00;
	protected final static byte INS_READ_BINARY= (byte) 0xb0;
	/**
	 * READ BINARY template with offset 0 and Le 0xFE. Callers get copies from getReadFullFileAPDU
	 * because they overwrite the offset and length bytes.
	 */
	protected final static byte[] READ_FULL_FILE=
		{
			CLA_ISO,
			INS_READ_BINARY,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0xfe };

	protected final int MAX_SIZE= 256;
	protected CommandAPDU cmd;
	protected ResponseAPDU rsp;
	protected byte[] data, response;
	protected CardChannel chan;
	protected int pinLength, timeout;

	//	Versionsstring
	protected String version= "Base 0.1";
	protected String _cardID= "WS_BASE";
	protected boolean debug= true;
	protected CHVChangeDialogInterface changeDialog;

	/**
	 * Constructor.
	 *
	 */
	public WSBaseCardService() {
		super();

		cmd= new CommandAPDU(MAX_SIZE);

		pinLength= DEFAULT_PIN_LENGTH;
		timeout= DEFAULT_TIMEOUT;
	}

	/**
	* Initializes the card service object with the smart card,.
	*/
	public void initialize(CardServiceScheduler ss, SmartCard card, boolean blocking)
		throws CardServiceException {
		super.initialize(ss, card, blocking);
	}

	// =========================================================		
	// ----------------------------------------------------------
	// Hilfsfunktionen
	// ----------------------------------------------------------	

	/**
	 * Sendet ein Kommando und holt die Respose
	 *
	 * @param commandbytes
	 * @return Response Status Word
	 *
	 * @throws CardTerminalException
	 */
	protected int sendCmd(byte[] commandbytes) throws CardTerminalException {

		// A new APDU sized to this command is built each call. setLength(0) empties it before
		// appending.
		cmd= new CommandAPDU(commandbytes.length);

		if (debug) {
			System.err.println("--------------" );
			System.err.println("sendCmd: ");
		}

		cmd.setLength(0);
		cmd.append(commandbytes);

		if (debug)
			System.err.println( "cmd = " + HexString.hexify(commandbytes));

		// chan must be assigned before any command is sent.
		rsp= chan.sendCommandAPDU(cmd);

		if (debug)
			System.err.println( "rsp = " + HexString.hexify(rsp.getBytes()));

		//	Ausgabe der Antwortdaten
		if (rsp.data() != null && debug)
			System.err.println( "data:\n" + HexString.dump(rsp.data(), 0, rsp.data().length));

		//	kopieren der rsp
		response= rsp.getBytes();
		// response and data stay valid until the next sendCmd, and readFullFile reads data right
		// after the call.
		data= rsp.data();
		if (debug)
			System.err.println("--------------");
		// Only the status word is returned. Callers check it themselves, for example with
		// check9000(rsp).
		return rsp.sw();
	}

	/**
		 * Check for the response to be "successful", i.e. equal to 0x9000.
		 * If not, a CardServiceException is thrown.
		 *
		 * @param rsp an APDU
		 */
	protected void check9000( ResponseAPDU rsp)
		throws CardServiceException
	{
		if (rsp.sw1() != (byte) 0x90 || rsp.sw2() != 0x00)
			throw new CardServiceException("Expected 90 00, but received: "
			+ HexString.hexify(rsp.sw1()) + " " + HexString.hexify(rsp.sw2()));
	}

/**
 * Read out a full file fill the ReadBinery-Buffer
 *
 * @return Filedata
 *
 * @throws CardTerminalException, CardServiceException
 */
	protected byte[] readFullFile() throws CardServiceException, CardTerminalException {
		// Reads in chunks of 0xFE bytes with the running total as offset in P1/P2. A chunk shorter
		// than 0xFE, or no data after a full chunk, ends the loop. A 300-byte file is read at offset
		// 0 (254 bytes), then at 0x00FE (46 bytes).
		byte[] temp, temp1, result = new byte[0];

		temp= getReadFullFileAPDU();
		temp[4]= (byte) 0xFE;
		do {
			temp[2]= (byte) (result.length >> 8);
			temp[3]= (byte) (result.length & 0xFF);
			sendCmd(temp);
			if (data == null && result.length > 0)
				break;
			temp1= new byte[result.length + data.length];
			System.arraycopy(result, 0, temp1, 0, result.length);
			System.arraycopy(data, 0, temp1, result.length, data.length);
			result= temp1;
		} while (data.length >= 0xFE);

		return result;
	}

	/**
	 * Read out a full file fill the ReadBinery-Buffer
	 *
	 * @return Filedata
	 *
	 * @throws CardTerminalException, CardServiceException
	 */
	protected byte[] readFullFile(int count) throws CardServiceException, CardTerminalException {
		byte[] temp, temp1, result= new byte[0];
		int aktCount= 0;

		temp= getReadFullFileAPDU();
		temp[4]= (byte) 0xFE;
		do {
			System.err.println("Count=" + count + ", aktCount=" + aktCount);
			temp[2]= (byte) (result.length >> 8);
			temp[3]= (byte) (result.length & 0xFF);
			// The last request asks only for the remainder. With count 300 and 254 already read,
			// Le is 46.
			if ((count - aktCount) < 0xFE) {
				temp[4]= (byte) (count - aktCount);
				System.err.println("readFullFile: letzter Leseaufruf");
			}
			sendCmd(temp);
			temp1= new byte[result.length + data.length];
			System.arraycopy(result, 0, temp1, 0, result.length);
			System.arraycopy(data, 0, temp1, result.length, data.length);
			result= temp1;
			aktCount += data.length;
		} while (data.length >= 0xFE && aktCount < count);
		return result;
	}

	protected byte[] readANS1File() throws CardServiceException, CardTerminalException {
		byte[] result= null;
		byte[] temp;

		// Lese die ersten 6 Bytes um die Länge der Datei herauszufinden
		temp= getReadFullFileAPDU();
		// Six bytes cover the tag, the length byte and up to four further length bytes.
		temp[4]= (byte) 0x06;
		sendCmd(temp);
		check9000(rsp);

		// Sonderfall 0x80 am 2.Byte
		if (data[1] == (byte) 0x80) {
			System.err.println("80 gefunden!");
			temp= readFullFile();
			int size= temp.length;
			while (size > 0 && temp[size - 1] == (byte) 0xFF)
				size--;
			result= new byte[size];
			System.arraycopy(temp, 0, result, 0, size);
		}
		else if((data[1] & (byte)0x80) == (byte)0x00) {
			System.err.println("Kurzform gefunden: "+(data[1]&0x7F) );
			// Short form: the length byte is the content length, plus tag and length byte. 30 10
			// reads 18 bytes.
			result=readFullFile(2+(data[1]&0x7F));
		}	
		else if((data[1] & (byte) 0x80) == (byte) 0x80
			&& (data[1] & (byte) 0x7F) <= 0x04) {
			int size= 0;
			for (int c= 0; c < (data[1] & (byte) 0x7F); c++) {
				size= size << 8;
				size += 0xFF & data[c + 2];
			}
			result= readFullFile(size + 2 + (data[1] & (byte) 0x7F));
		}
		else
			System.err.println("File too long! Please contact Example Software AG.");

		// Stays null when the length field has more than four length bytes.
		return result;
	}

	/**
	 * Give an array of bytes as readable string
	 *
	 * Only for debug!!!!
	 *
	 * @param b
	 * @param s
	 * @param n
	 * @return String
	 */
	public String stringValue(byte[] b, int s, int n) {
		if (b == null)
			return "null";
		StringBuffer buff= new StringBuffer(256);
		// Bytes outside printable ASCII show as '.'. s + n must not exceed b.length.
		for (int i= s; i < s + n; i++) {
			int v= b[i] & 0xFF;
			buff.append((v >= ' ' && v < 127) ? (char) v : '.');
		}
		return buff.toString();
	}

	/**
	 * Return the Comanddata hexdecimal
	 *
	 * Only for debug!!!!
	 *
	 * @return String
	 */
	public String dataHexified() {
		if (data == null)
			return "null";

		StringBuffer buff= new StringBuffer(256);

		for (int i= 0; i < data.length; i++) {
			buff.append(HexString.hexify(data[i]));
			buff.append(' ');
		}
		return buff.toString();
	}

	/**
	 * Extract the Bytefields from an Array
	 *
	 * @param buff
	 * @param start
	 * @param length
	 * @return byte array
	 */
	public byte[] getByteArray(byte[] buff, int start, int length) {
		// start + length must not exceed buff.length.
		CommandAPDU a= new CommandAPDU(length);
		for (int i= start; i < start + length; i++) {
			a.append(buff[i]);
		}
		return a.getBytes();
	}

	public void setPinLength( int l)
	{
		this.pinLength = l;
	}

	public int pinLength()
	{
		return pinLength;
	}

	public String version(){ return version;}
	public String cardID(){ return _cardID;}
	public void setTimeout( int t){ this.timeout = t;}

	/**
	 * A dialog not implementing CHVChangeDialogInterface throws ClassCastException.
	 */
	public void setCHVChangeDialog(Object dialog){ changeDialog=(CHVChangeDialogInterface)dialog;}

	protected byte[] getReadFullFileAPDU(){
		// The copy keeps the shared template unchanged when callers set P1, P2 and Le.
		byte[] temp= new byte[READ_FULL_FILE.length];
		System.arraycopy( READ_FULL_FILE, 0, temp, 0, READ_FULL_FILE.length);
		return temp;
	}

}
