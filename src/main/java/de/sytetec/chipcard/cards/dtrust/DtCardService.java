/*
 * Drives a signature card through OpenCard. Each method that talks to the card allocates the card
 * channel, keeps it in the inherited chan, sends a fixed chain of SELECT commands starting at the
 * MF and then a read, VERIFY, CHANGE or signing command through sendCmd, and releases the channel
 * in a finally block. Several pieces of state carry across calls: PINs kept by checkCHV(String)
 * and changeCHV(String, String), the loggedIn flag, the cached subscriber ID and certificates, and
 * the last signature. sign() either uses an earlier successful login or logs in through
 * checkCHV(), and it clears loggedIn afterwards, so each signature needs its own PIN check. Status
 * words are judged by their low 16 bits against 0x9000, and caught exceptions are printed and
 * become error codes, false, null or unchanged fields.
 */
package de.sytetec.chipcard.cards.dtrust;

import de.sytetec.chipcard.cards.core.WSBaseCardService;
import de.sytetec.chipcard.cards.core.WSSignCardServiceInterface;
import de.sytetec.chipcard.test.DtCardTest;
import de.sytetec.chipcard.util.DOPrinter;

import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CommandAPDU;
import opencard.core.util.HexString;

public class DtCardService extends WSBaseCardService implements WSSignCardServiceInterface {

    /**
     * The constructor copies this into the inherited _cardID field.
     */
    private static final String CARD_ID = "WS_PLUS";
    /**
     * The constructor copies this into the inherited version field.
     */
    private static final String VERSION = "1.2";

    /**
     * The 15 bytes that doASN1EncodingForSHA1Hash puts in front of a hash.
     */
    private static final byte[] ASN1_HEADER = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0xe, 0x3, 0x2, 0x1a, 0x05, 0x00, 0x04, 0x14 };

    /**
     * Set true only when checkCHV sees 0x9000. A failed checkCHV, logout() and the end of every
     * sign() call set it back to false, and sign() logs in first whenever it is false.
     */
    private boolean loggedIn = false;

    private String cert_ch_ut;
    private String cert_ch_id;
    private String cert_ca_id;

    private String subscriberID = null;

    /**
     * sign() sets this to null at its start and to the GET RESPONSE data only on success, so a
     * failed sign never leaves an older signature in place.
     */
    private byte[] signature;

    /**
     * _pin, _oldPin and _newPin are assigned by checkCHV(String) and changeCHV(String, String), so
     * later login(), checkCHV() and changeCHV() calls reuse the last values given. A PIN change
     * puts the new PIN into _pin, and logout() clears it.
     */
    private byte[] _pin;

    private byte[] _newPin;

    private byte[] _oldPin;

    // ----------------------------------------------------------------

    /**
     * Constructor.
     */
    public DtCardService() {
        // version and _cardID are inherited fields; they are filled here so they hold the card's
        // constants from construction on.
        version = VERSION;
        _cardID = CARD_ID;
    }

    // ------------------------------------------------------------

    @Override
    public void initialize(CardServiceScheduler scheduler, SmartCard card, boolean blockSanity) throws CardServiceException {
        super.initialize(scheduler, card, blockSanity);
    }

    /**
     * Runs checkCHV() with whatever PIN is kept in _pin. When none is kept, the PIN comes from the
     * reader keypad or the PIN dialog.
     */
    public int login() {
        return checkCHV();
    }

    /**
     * The PIN stays in _pin after this call and is used again by later login() and sign() calls
     * until logout().
     */
    public int checkCHV(String pin) {
        _pin = pin.getBytes();
        return checkCHV();
    }

    /**
     * Both PINs stay stored after this call; logout() does not clear them, so a later changeCHV()
     * without arguments sends them again.
     */
    public int changeCHV(String oldPin, String newPin) {
        _oldPin = oldPin.getBytes();
        _newPin = newPin.getBytes();
        return changeCHV();
    }

    /**
     * Returns true only when the PIN status record is exactly 4 bytes long and its fourth byte is
     * 0x01. A failed select, a different record or any exception gives false.
     */
    public boolean hasTransportPIN() {
        boolean has = false;

        try {
            allocateCardChannel();
            chan = getCardChannel();

            byte[] selectMF = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00 };
            byte[] selectEfINFO = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, (byte) 0xfe, 0x13 };
            byte[] selectDfSIGG = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, (byte) 0xdf, 0x01 };
            byte[] selectEfPINSTATUS = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, (byte) 0xef, 0x10 };
            byte[] readRecord = { 0x00, (byte) 0xb2, 0x01, (byte) 0x84, 0x04 };

            System.err.println("SELECT MF");
            sendCmd(selectMF);
            System.err.println("SELECT EF_INFO");
            sendCmd(selectEfINFO);
            System.err.println("SELECT DF_SIGG");
            sendCmd(selectDfSIGG);
            System.err.println("SELECT EF_PIN_STATUS");
            int sw = sendCmd(selectEfPINSTATUS);
            // Masking keeps only the 16 status-word bits, so 0x9000 compares equal even if
            // sendCmd's int carries higher bits.
            sw = sw & 0xFFFF;

            if (0x9000 == sw) {
                System.err.println("READ RECORD");
                sendCmd(readRecord);

                // data holds the READ RECORD answer here; the length check comes first so data[3]
                // is only read when it exists.
                if (data.length == 4 && data[3] == (byte) 0x01) {
                    // transport PIN
                    System.err.println("transport PIN is still set. please change.");
                    has = true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            releaseCardChannel();

        }

        return has;
    }

    public int checkCHV() {
        // Stays LOGIN_ERROR when an exception skips the switch below.
        int ret = LOGIN_ERROR;

        try {
            allocateCardChannel();
            chan = getCardChannel();

            byte[] selectMF = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00 };
            byte[] selectDfIt = { 0x00, (byte) 0xa4, 0x01, 0x0c, 0x02, 0x40, 0x16 };

            System.err.println("SELECT MF");
            sendCmd(selectMF);
            System.err.println("SELECT DF_IT");
            sendCmd(selectDfIt);

            int response = -1;

            // There are three PIN sources: a kept _pin, the cyberJack keypad, or the local dialog.
            // An empty _pin counts as no PIN.
            if (_pin != null && _pin.length >= 1) {
                System.err.println("> VERIFY (with pin)");

                // Verify with the given pin, padded to 8 bytes:
                CommandAPDU verify = new CommandAPDU(25);
                // setLength(0) empties the 25-byte buffer so that append starts at the first byte.
                verify.setLength(0);
                verify.append((byte) 0x00); // CLA
                verify.append((byte) 0x20); // INS (VERIFY)
                verify.append((byte) 0x00); // P1
                verify.append((byte) 0x82); // P2 (CHV type)
                verify.append((byte) 0x08);
                verify.append(_pin);

                // Pads with zero bytes up to the fixed Lc of 8; for example, PIN "1234" sends 31
                // 32 33 34 followed by four 00 bytes.
                for (int l = _pin.length; l < 8; l++) {
                    verify.append((byte) 0x00);
                }

                response = sendCmd(verify.getBytes());
            }

            else {
                // The keypad path is chosen only when the terminal's name contains "REINER SCT
                // cyberJack". The buffer sends the inherited timeout as its last byte.
                boolean keypad = chan.getCardTerminal().getName().indexOf("REINER SCT cyberJack") != -1;

                if (keypad) {
                    // PIN entry on the cyberJack keypad
                    byte[] verifyRbuffer = { 0x20, 0x18, 0x01, 0x00, (byte) 0x14,
                                             0x52, 0x0f, 0x01, 0x06, 0x00,
                                             0x20, 0x00, (byte) 0x82, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                             0x00, 0x00, (byte) 0x80, 0x01, (byte) timeout };

                    response = sendCmd(verifyRbuffer);

                }

                else {
                    System.err.println("Our own dialogs ...");

                    // Here Lc is the dialog PIN's length with no padding, so a 6-digit PIN sends
                    // Lc 06 and six bytes.
                    String pin = getCHVDialog().getCHV(0);

                    // Verify im lokalen dialog
                    CommandAPDU verify = new CommandAPDU(25);
                    verify.setLength(0);
                    verify.append((byte) 0x00); // CLA
                    verify.append((byte) 0x20); // INS (VERIFY)
                    verify.append((byte) 0x00); // P1
                    verify.append((byte) 0x82); // P2 (CHV type)
                    verify.append((byte) pin.length());
                    verify.append(pin.getBytes());

                    sendCmd(verify.getBytes());
                    // On this path the status is taken from rsp.sw(), and data is reset from
                    // rsp.data(), not from sendCmd's return value.
                    response = rsp.sw();
                    data = rsp.data();
                }
            }

            System.err.println("response = " + HexString.hexify(this.response));

            // ch1 and ch2 are the first two bytes of the field this.response, not of the local int
            // response declared above. The switch uses the local int, and the error checks use
            // these bytes.
            byte ch1 = this.response[0];
            byte ch2 = this.response[1];

            switch(response & 0xFFFF) {
                case 0x9000:
                    // ok
                    System.err.println("\nuser logged in successfully!");
                    loggedIn = true;
                    ret = LOGIN_OK;
                    break;

                default:
                    System.err.println("error during login!");
                    loggedIn = false;

                    // Bytes compare as signed values and (byte) 0xc0 is -64. So SW2 0xC2 (-62)
                    // counts as a wrong PIN, 0xC0 itself does not, and 0x00 to 0x7F also match.
                    if (ch1 == 0x63 && ch2 > (byte) 0xc0) {
                        System.err.println("wrong PIN.");
                        ret = LOGIN_WRONGPIN;
                        break;
                    }

                    if (ch1 == 0x64 && ch2 == (byte) 0x01) {
                        // cancelled
                        System.err.println("cancelled.");
                        ret = LOGIN_CANCEL;
                        break;
                    }

                    ret = LOGIN_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseCardChannel();
        }

        return ret;
    }

    public void readSubscriberID() {
        // The ID is read from the card at most once per instance. A failed read leaves it null,
        // and the next subscriberID() call tries again.
        if (subscriberID != null) {
            return;
        }

        try {
            allocateCardChannel();
            chan = getCardChannel();

            byte[] selectMF = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00 };
            byte[] selectEfCSN = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x2f, 0x05 };

            System.err.println("SELECT MF");
            sendCmd(selectMF);
            System.err.println("SELECT EF_CSN");
            int sw = sendCmd(selectEfCSN);
            sw = sw & 0xFFFF;

            if (0x9000 == sw) {
                System.err.println("READ BINARY");
                sendCmd(new byte[] { 0x00, (byte) 0xb0, 0x00, 0x00, 0x00 });

                // The ID is taken from the READ BINARY answer in data, passed to stringValue with
                // 13 and 10. READ BINARY sends Le 00.
                subscriberID = stringValue(data, 13, 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseCardChannel();
        }
    }

    /**
     * Stores the selected certificate in cert_ch_id. Returns 0 when it was read, else -4.
     */
    public int readCertificateCHID() {
        // ret becomes 0 only after the file was read and turned into hex, and cert_ch_id changes
        // only then. Any exception leaves both as they were.
        int ret = -4; // fehler

        try {
            allocateCardChannel();
            chan = getCardChannel();

            byte[] selectMF = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00 };
            byte[] selectDfIt = { 0x00, (byte) 0xa4, 0x01, 0x0c, 0x02, 0x40, 0x16 };
            byte[] selectEfCCHID = { 0x00, (byte) 0xa4, 0x02, 0x0c, 0x02, (byte) 0xc0, 0x00 };

            System.err.println("SELECT MF");
            sendCmd(selectMF);
            System.err.println("SELECT DF_IT");
            sendCmd(selectDfIt);
            System.err.println("SELECT EF_C.CH.ID");
            int sw = sendCmd(selectEfCCHID);
            sw = sw & 0xFFFF;

            if (0x9000 == sw) {

                try {
                    // Read the certificate file
                    // ------------------------------------------------------------
                    byte[] payload = readANS1File();

                    // Each payload byte adds its hexify result, so the string grows past the
                    // initial capacity as needed.
                    StringBuffer buf = new StringBuffer(payload.length);

                    for (int i = 0; i < payload.length; i++) {
                        buf.append(HexString.hexify(payload[i]));
                    }

                    cert_ch_id = buf.toString();
                    ret = 0;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            releaseCardChannel();

        }

        return ret;
    }

    /**
     * Stores the CA certificate in cert_ca_id. Returns 0 when it was read, else -4.
     */
    public int readCertificateCAID() {
        // Uses the same MF and DF_IT path and the same hex conversion as readCertificateCHID, with
        // a different file ID and target field. Unlike cert_ch_id(), the getter cert_ca_id() never
        // calls this itself.
        int ret = -4; // fehler

        try {
            allocateCardChannel();
            chan = getCardChannel();

            byte[] selectMF = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00 };
            byte[] selectDfIt = { 0x00, (byte) 0xa4, 0x01, 0x0c, 0x02, 0x40, 0x16 };
            byte[] selectEfCCAID = { 0x00, (byte) 0xa4, 0x02, 0x0c, 0x02, (byte) 0xc7, 0x0e };

            System.err.println("SELECT MF");
            sendCmd(selectMF);
            System.err.println("SELECT DF_IT");
            sendCmd(selectDfIt);
            System.err.println("SELECT EF_C.CH.ID");
            int sw = sendCmd(selectEfCCAID);
            sw = sw & 0xFFFF;

            if (0x9000 == sw) {

                try {
                    // Read the certificate file
                    // ------------------------------------------------------------
                    byte[] payload = readANS1File();

                    StringBuffer buf = new StringBuffer(payload.length);

                    for (int i = 0; i < payload.length; i++) {
                        buf.append(HexString.hexify(payload[i]));
                    }

                    cert_ca_id = buf.toString();
                    ret = 0;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            releaseCardChannel();

        }

        return ret;
    }

    /**
     * Only the login state and _pin are cleared; _oldPin and _newPin stay set, and cached
     * certificates, subscriber ID and signature are kept. No card command is sent.
     */
    public void logout() {
        loggedIn = false;
        _pin = null;
    }

    public int changeCHV() {
        int ret = CHANGE_ERROR;
        boolean transportPin = false;

        try {
            allocateCardChannel();
            chan = getCardChannel();

            byte[] selectMF = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00 };
            byte[] selectDfIt = { 0x00, (byte) 0xa4, 0x01, 0x0c, 0x02, 0x40, 0x16 };

            System.err.println("SELECT MF");
            sendCmd(selectMF);
            System.err.println("SELECT DF_IT");
            sendCmd(selectDfIt);

            // cyberJack?
            boolean keypad = chan.getCardTerminal().getName().indexOf("REINER SCT cyberJack") != -1;

            int response = -1;
            byte[] newPin = null;

            // The keypad is used only when neither stored PIN is set. If exactly one of them is
            // set, the code falls through to the dialog.
            if (keypad && (_oldPin == null || _oldPin.length < 1) && (_newPin == null || _newPin.length < 1)) {
                // PIN change on the cyberJack keypad
                byte[] verify = { 0x20, 0x19, 0x01, 0x00, 0x0c, 0x52, 0x07, 0x01, 0x06, 0x00,
                                  0x00, 0x24, 0x00, (byte) 0x82, (byte) 0x80, 0x01, (byte) timeout };
                response = sendCmd(verify);

                transportPin = false;

            }

            else {
                byte[] oldPin = null;

                if (_oldPin != null && _oldPin.length >= 1 && _newPin != null && _newPin.length >= 1) {

                    newPin = _newPin;
                    oldPin = _oldPin;

                    transportPin = false;
                }

                else {
                    // These early returns run inside the try block, so the finally block still
                    // releases the channel.
                    if (changeDialog == null) {
                        System.err.println("no change dialog! ignoring request.");
                        return CHANGE_ERROR;
                    }

                    // no keypad, use own dialogs
                    changeDialog.getInput();

                    String oldPinStr = changeDialog.getOldCHV();
                    String newPinStr = changeDialog.getNewCHV();

                    if (newPinStr == null || oldPinStr == null) {
                        System.err.println("invalid or empty pins. returning.");
                        return CHANGE_ERROR;
                    }

                    newPin = newPinStr.getBytes();
                    oldPin = oldPinStr.getBytes();
                }

                // old pin followed by new pin
                byte[] buffer = new byte[oldPin.length + newPin.length];

                // Builds old PIN then new PIN in one buffer; for example, "123456" and "654321"
                // give 12 bytes, and the Lc below is 0x0C.
                for (int i = 0; i < oldPin.length; i++) {
                    buffer[i] = oldPin[i];
                }

                for (int i = 0; i < newPin.length; i++) {
                    buffer[oldPin.length + i] = newPin[i];
                }

                // Change with old pin
                CommandAPDU chv = new CommandAPDU(40);
                chv.setLength(0);
                chv.append((byte) 0x00); // CLA
                chv.append((byte) 0x24); // INS (CHANGE)
                chv.append((byte) 0x00); // P1
                chv.append((byte) 0x82); // P2 (CHV type)
                chv.append((byte) (oldPin.length + newPin.length));
                chv.append(buffer);
                response = sendCmd(chv.getBytes());
            }

            // status bytes of the last response
            byte ch1 = this.response[0];
            byte ch2 = this.response[1];

            // The status is mapped the same way as in checkCHV: the local int decides success, and
            // ch1 and ch2 from the field decide wrong PIN or cancel.
            switch(response & 0xFFFF) {
                case 0x9000:
                    System.err.println("pin changed successfully!");
                    ret = CHANGE_OK;

                    // A PIN kept from checkCHV(pin) is the new one now, or unknown after the keypad.
                    if (_pin != null) {
                        _pin = newPin;
                    }

                    if (transportPin) {

                        System.err.println("found transport PIN flag. decreasing PIN status");
                        byte[] cmdTransportPin = { (byte) 0x80, 0x30, (byte) 0x80, 0x00, 0x06, (byte) 0xc1, 0x04,
                                                  0x00, 0x00, 0x00, 0x01, 0x00 };
                        System.err.println("DECREASE");
                        sendCmd(cmdTransportPin);
                    }
                    break;

                default:
                    System.err.println("error during pin change!");

                    if (ch1 == 0x63 && ch2 > (byte) 0xc0) {
                        System.err.println("Wrong PIN");
                        ret = CHANGE_WRONGPIN;
                        break;
                    }

                    if (ch1 == 0x64 && ch2 == (byte) 0x01) {
                        // cancelled
                        System.err.println("cancelled.");
                        ret = CHANGE_CANCEL;
                        break;
                    }

                    ret = CHANGE_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseCardChannel();
        }

        return ret;
    }

    /**
     * Produces a signature over a 20-byte digest and leaves it in signature. Errors are only
     * logged, and then signature is null.
     */
    public void sign(byte[] digest) {
        System.err.println("sign " + HexString.hexify(digest));
        // Clearing first means any early return or exception below leaves signature() returning
        // null.
        signature = null;

        try {
            // This check reads the flag once, at the start of each call.
            if (!loggedIn) {
                System.err.println("not logged in. logging in now...");
                // login() runs before this method allocates the channel, because login allocates
                // and releases the channel on its own. A failed login ends the signing.
                if (login() != LOGIN_OK) {
                    System.err.println("login failed. not signing.");
                    return;
                }
            }

            allocateCardChannel();
            chan = getCardChannel();

            System.err.println("MANAGE SE");
            // The last byte is mse_ar, which the use* methods set, so the chosen algorithm must be
            // set before sign() is called.
            sendCmd(new byte[] { 0x00, 0x22, 0x41, (byte) 0xb6, 0x08, (byte) 0x83, 0x03, (byte) 0x80, 0x50, 0x00, (byte) 0x80, 0x01, mse_ar });

            System.err.println("PUT HASH");
            // Lc 22 covers the two bytes 0x90 and 20 plus the 20 digest bytes: 2 + 20 = 22.
            byte[] putHashHeader = { 0x00, 0x2a, (byte) 0x90, (byte) 0xa0, 22, (byte) 0x90, 20 };

            CommandAPDU putHash = new CommandAPDU(128);
            putHash.append(putHashHeader);
            putHash.append(digest);
            sendCmd(putHash.getBytes());

            System.err.println("COMPUTE DS");
            byte[] computeDs = { 0x00, 0x2a, (byte) 0x9e, (byte) 0x9a };

            CommandAPDU apdu = new CommandAPDU(10);
            apdu.setLength(0);
            apdu.append(computeDs);

            int sw = sendCmd(apdu.getBytes());
            // Continues only when SW1 is 0x61. Otherwise the thrown exception is caught below and
            // signature stays null.
            if (rsp.sw1() != 0x61) {
                throw new CardServiceException("COMPUTE DS: " + HexString.hexify(response));
            }

            // SW2 holds the number of available response bytes
            sw = sw & 0x00FF;

            System.err.println("GET RESPONSE: " + HexString.hexify((byte) sw) + " bytes");

            byte[] getResponse = { 0x00, (byte) 0xC0, 0x00, 0x00 };

            CommandAPDU getResponseAPDU = new CommandAPDU(10);
            getResponseAPDU.setLength(0);
            getResponseAPDU.append(getResponse);
            // The masked SW2 becomes the Le byte of GET RESPONSE, so exactly the announced count
            // is requested.
            getResponseAPDU.append((byte) sw);

            sendCmd(getResponseAPDU.getBytes());
            check9000(rsp);

            // signature takes the data array of the GET RESPONSE only after check9000(rsp)
            // returned. If check9000 throws, signature stays null.
            signature = data;

            System.err.println("Signatur okay: " + HexString.hexify(signature));

        } catch (Exception e) {
            System.err.println("Exception in sign: " + e);
            e.printStackTrace();
        } finally {
            releaseCardChannel();
        }
        // Runs after success, failure and exceptions alike, so the next sign() always logs in
        // again, using _pin when one is kept.
        loggedIn = false;
    }

    // ------------------------------------------------------------
    // getter
    // ------------------------------------------------------------

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String cert_ch_ut() {
        return cert_ch_ut;
    }

    public boolean hasCert_ch_id() {
        return cert_ch_id != null;
    }

    /**
     * Reads from the card while the certificate is null, so every call retries until a read
     * succeeds.
     */
    public String cert_ch_id() {
        if (!hasCert_ch_id()) {
            readCertificateCHID();
        }

        return cert_ch_id;
    }

    /**
     * The CA certificate as readCertificateCAID() read it, null before.
     */
    public String cert_ca_id() {
        return cert_ca_id;
    }

    /**
     * Triggers readSubscriberID() while no ID is cached; after a failed read this still returns
     * null.
     */
    public String subscriberID() {
        if (subscriberID == null) {
            readSubscriberID();
        }

        return subscriberID;
    }

    /**
     * Returns null while no signature is set: before the first sign and after a failed one.
     */
    public String signature() {
        if (signature == null) {
            return null;
        }
        // Each signature byte adds its hexify result; 256 is only the starting capacity.
        StringBuffer buf = new StringBuffer(256);

        for (int i = 0; i < signature.length; i++) {
            buf.append(HexString.hexify(signature[i]));
        }

        return buf.toString();
    }

    // ------------------------------------------------------------
    // optionen und debugging..
    // ------------------------------------------------------------

    public void useSHA_RSA() {
        // Each of these four setters replaces mse_ar, the last byte of the MANAGE SE command in
        // sign(). They take effect on the next sign() and send no command themselves.
        mse_ar = SHA_RSA;
    }

    public void useSHA_PKCS1() {
        mse_ar = SHA_PKCS1;
    }

    public void useRIPEMD_RSA() {
        mse_ar = RIPEMD_RSA;
    }

    public void useRIPEMD_PKCS1() {
        mse_ar = RIPEMD_PKCS1;
    }

    public void printEFssd() {
        try {
            allocateCardChannel();
            chan = getCardChannel();

            byte[] selectMF = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00 };
            byte[] selectDfIT = { 0x00, (byte) 0xa4, 0x01, 0x0c, 0x02, 0x40, 0x16 };
            byte[] selectEfSSD = { 0x00, (byte) 0xa4, 0x02, 0x0c, 0x02, 0x1f, 0x00 };

            System.err.println("SELECT MF");
            sendCmd(selectMF);
            System.err.println("SELECT DF_IT");
            sendCmd(selectDfIT);
            System.err.println("SELECT EF_SSD");
            sendCmd(selectEfSSD);

            // Reads the file left selected by the three SELECT commands above, then prints it as
            // hex. An exception prints only its message.
            byte[] ssd = readFullFile();

            StringBuffer buf = new StringBuffer(ssd.length);

            for (int i = 0; i < ssd.length; i++) {
                buf.append(HexString.hexify(ssd[i]));
            }

            System.err.println("\n SSD: \n" + buf.toString());
        } catch (Exception e) {
            System.err.println("Exception in sign: " + e);
        } finally {

            releaseCardChannel();

        }
    }

    /**
     * @param hash A SHA1 hash value of length 20.
     * @return the ASN.1 DigestInfo header for SHA1 followed by the hash value.
     */
    public static byte[] doASN1EncodingForSHA1Hash(byte[] hash) {
        // With a 20-byte hash, the result is 15 + 20 = 35 bytes, with the hash starting at index
        // 15. Any hash length is copied as given.
        byte[] result = new byte[ASN1_HEADER.length + hash.length];

        System.arraycopy(ASN1_HEADER, 0, result, 0, ASN1_HEADER.length);
        System.arraycopy(hash, 0, result, ASN1_HEADER.length, hash.length);

        return result;
    }

    public void testM() {

        try {
            allocateCardChannel();
            chan = getCardChannel();

            byte[] selectMF = { 0x00, (byte) 0xa4, 0x00, 0x0c, 0x02, 0x3f, 0x00 };
            byte[] selectDfIt = { 0x00, (byte) 0xa4, 0x01, 0x0c, 0x02, 0x40, 0x16 };
            byte[] selectEfSSD = { 0x00, (byte) 0xa4, 0x02, 0x0c, 0x02, 0x00, 0x13 };
            // Reads record 1 with Le 0x2c (44 bytes) and later record 2 with Le 0x23 (35 bytes)
            // from the selected file, printing each as hex and passing the first to DOPrinter.
            byte[] readRecord = { 0x00, (byte) 0xb2, 0x01, 0x04, 0x2c };

            System.err.println("SELECT MF");
            sendCmd(selectMF);
            System.err.println("SELECT DF_IT");
            sendCmd(selectDfIt);
            sendCmd(selectEfSSD);
            sendCmd(readRecord);
            System.err.println(dataHexified());
            DOPrinter.print(data);

            byte[] readRecord2 = { 0x00, (byte) 0xb2, 0x02, 0x04, 0x23 };
            sendCmd(readRecord2);
            System.err.println(dataHexified());

        } catch (Exception e) {
            System.err.println("Exception in sign: " + e);
        } finally {

            releaseCardChannel();

        }
    }

    public static void main(String[] args) {
        // Starting this class runs DtCardTest.main with the same arguments.
        DtCardTest.main(args);
    }
}
