/*
 * Emulates the Java Card APDU object over a 65544-byte buffer. setData parses a raw command,
 * writes its header into the buffer and stages the command body in data. setIncomingAndReceive and
 * receiveBytes then move the staged bytes into the buffer and append the Le. For the reply,
 * setOutgoing or setOutgoingNoChaining empties data; setOutgoingLength with sendBytes or
 * sendBytesLong, or setOutgoingAndSend alone, then fills it, and getData hands the result back.
 * Flags set by each step enforce this call order, and the static currentApdu, set by the
 * constructor and setData, backs the static getters.
 */
package javacard.framework;

import java.util.Arrays;

public final class APDU {

    public static final byte PROTOCOL_T0                    = 0x00;
    public static final byte PROTOCOL_T1                    = 0x01;
    public static final byte PROTOCOL_TYPE_MASK             = 0x0F;
    public static final byte PROTOCOL_SERVER                = 0x30;

    public static final byte PROTOCOL_MEDIA_MASK                 = (byte) 0xF0;
    public static final byte PROTOCOL_MEDIA_NFC                  = (byte) 0x80;
    public static final byte PROTOCOL_MEDIA_SOCKET               = (byte) 0x10;
    public static final byte PROTOCOL_MEDIA_CONTACTLESS_TYPE_A   = (byte) 0x80;
    public static final byte PROTOCOL_MEDIA_CONTACTLESS_TYPE_B   = (byte) 0x90;
    public static final byte PROTOCOL_MEDIA_USB                  = (byte) 0xA0;
    public static final byte PROTOCOL_MEDIA_SOFT                 = (byte) 0x20;
    public static final byte PROTOCOL_MEDIA_DEFAULT              = (byte) 0x00;

    public static final byte STATE_INITIAL           = 0x00;
    public static final byte STATE_PARTIAL_INCOMING  = 0x01;
    public static final byte STATE_FULL_INCOMING     = 0x02;
    public static final byte STATE_OUTGOING          = 0x03;
    public static final byte STATE_OUTGOING_LENGTH_KNOWN  = 0x04;
    public static final byte STATE_PARTIAL_OUTGOING  = 0x05;
    public static final byte STATE_FULL_OUTGOING     = 0x06;

    public static final byte STATE_ERROR_NO_T0_GETRESPONSE  = (byte) -1;
    public static final byte STATE_ERROR_T1_IFD_ABORT       = (byte) -2;
    public static final byte STATE_ERROR_IO                 = (byte) -3;
    public static final byte STATE_ERROR_NO_T0_REISSUE      = (byte) -4;

    /**
     * The last instance constructed or given setData; the static getters read it, so they
     * dereference null if no APDU has been created yet.
     */
    private static APDU currentApdu;
    private boolean transactionSuccess = false;
    /**
     * Holds one of the STATE_ constants; getCurrentState narrows it to a byte.
     */
    private short state;
    /**
     * Serves as the staged command body after setData and as the accumulated reply after
     * setOutgoing or setOutgoingAndSend.
     */
    private byte[] data;
    private byte[] buffer;
    private boolean incomingRequested;
    /**
     * incomingRequested and incomingAvailable are set together, only by setIncomingAndReceive;
     * receiveBytes, getIncomingLength and getOffsetCdata require both.
     */
    private boolean incomingAvailable;
    private int incomingLength;
    private boolean outgoing;
    private boolean noChaining;
    private boolean outgoingLengthSet;
    private boolean outgoingSent;
    private int outgoingLength;
    /**
     * Raw Le from the command; setOutgoing and setOutgoingNoChaining widen a value of 0 to 256, or
     * to 32767 when the Le was extended.
     */
    private int le;
    private boolean hasLe;
    private boolean extendedLc;
    private boolean extendedLe;
    private short protocol;
    private boolean headerless;
    private byte cla;
    /**
     * Chosen per command by setData; it raises the accepted command size to 32776 bytes and the
     * per-call reply limit from 256 to 32767.
     */
    private boolean extended;

    public APDU() {
        currentApdu = this;

        buffer = new byte[65544];

        data = new byte[0];
        state = STATE_INITIAL;
        incomingRequested = false;
        incomingAvailable = false;
        outgoing = false;
        noChaining = false;
        outgoingLengthSet = false;
        outgoingSent = false;
        hasLe = false;
        extendedLc = false;
        extendedLe = false;
        transactionSuccess = false;
        outgoingLength = 0x00;
        // CLA starts as -1 (0xFF), for which all four CLA tests return false until setData copies
        // a header.
        cla = (byte) -1;
    }

    public static byte getCLAChannel() {
        return 0x00;
    }

    public static APDU getCurrentAPDU() {
        return currentApdu;
    }

    /**
     * Returns the buffer of the current APDU, the same array that getBuffer returns on that
     * instance.
     */
    public static byte[] getCurrentAPDUBuffer() {
        return currentApdu.buffer;
    }

    public static short getInBlockSize() {
        return 1;
    }

    public static short getOutBlockSize() {
        return 1 + 256 + 1;
    }

    /**
     * setData stores protocol as a short; this narrows it, so only the low eight bits come back.
     */
    public static byte getProtocol() {
        return (byte) currentApdu.protocol;
    }

    /**
     * Allowed only while no-chaining output is off; after setOutgoingNoChaining it calls throwIt
     * with ILLEGAL_USE.
     */
    public static void waitExtension() {
        if (currentApdu.noChaining) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public byte getCurrentState() {
        return (byte) state;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Valid only after setIncomingAndReceive and before any outgoing call; it returns the byte
     * count from the most recent receive.
     */
    public short getIncomingLength() {
        if (outgoing || noChaining || !incomingRequested || !incomingAvailable) {
            throw new APDUException(APDUException.ILLEGAL_USE);
        } else {
            return (short) (incomingLength & 0xFFFF);
        }
    }

    public byte getNAD() {
        return (byte) 0x00;
    }

    public short getOffsetCdata() {
        if (outgoing || noChaining || !incomingRequested || !incomingAvailable) {
            throw new APDUException(APDUException.ILLEGAL_USE);
        } else {
            // An extended Lc is a three-byte length field, so the data starts at OFFSET_EXT_CDATA
            // rather than OFFSET_CDATA.
            return (extendedLc ? ISO7816.OFFSET_EXT_CDATA : ISO7816.OFFSET_CDATA);
        }
    }

    public short getState() {
        return state;
    }

    public boolean getTransactionSuccess() {
        return transactionSuccess;
    }

    /**
     * True only for a valid CLA with bit 0x10 set; for example, 0x10 gives true, 0x00 gives false,
     * and 0x30 gives false because 0x30 & 0xE0 is 0x20.
     */
    public boolean isCommandChainingCLA() {
        return !((short) (cla & 0xE0) == (byte) 0x20 || (short) (cla & 0xFF) == 0xFF || (short) (cla & 0x10) == 0);
    }

    public boolean isISOInterindustryCLA() {
        return (short) (cla & 0x80) == 0;
    }

    /**
     * True for a valid CLA with either of bits 0x0C set; 0x0C gives true and 0x00 gives false.
     */
    public boolean isSecureMessagingCLA() {
        return !((short) (cla & 0xE0) == (byte) 0x20 || (short) (cla & 0xFF) == 0xFF || (short) (cla & 0x0C) == 0);
    }

    /**
     * Invalid when the top three bits are 001 or the byte is 0xFF; for example, 0x00 and 0x80
     * pass, while 0x2F and 0xFF fail.
     */
    public boolean isValidCLA() {
        return !((short) (cla & 0xE0) == (byte) 0x20 || (short) (cla & 0xFF) == 0xFF);
    }

    /**
     * Copies the staged body bytes that remain into the buffer from bOff on, removing each from
     * data, until data is empty or the buffer ends. incomingLength is overwritten with this call's
     * count rather than a running total.
     */
    public short receiveBytes(short bOff) {
        // Check if apdu data is available
        if ((incomingRequested == false) || (incomingAvailable == false) || (outgoing == true) || (noChaining == true)) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }

        // Get out of range error if the buffer offset is outside the buffer
        if ((bOff & 0xFFFF) < 0 || (bOff & 0xFFFF) > (buffer.length - 1)) {
            APDUException.throwIt(APDUException.BUFFER_BOUNDS);
        }

        // Prepare some counters
        int copiedLength = 0;

        // Copy the apdu data to the buffer
        int idx = bOff & 0xFFFF;
        // Each copied byte rebuilds data one element shorter, so a body of n bytes costs n array
        // copies.
        while (idx < buffer.length && data.length > 0) {
            buffer[idx] = data[0];

            // Remove one byte from the data
            byte[] tdata = new byte[data.length - 1];
            System.arraycopy(data, 1, tdata, 0, tdata.length);
            data = tdata;
            tdata = null;

            // Move up in the array
            copiedLength++;
            idx++;
        }

        // With data drained and an Le present, the Le is appended, and the state becomes full only
        // if every Le byte fit. With no Le, a zero byte is written when there is room, and the
        // state becomes full either way.
        if (data.length == 0) {
            if (hasLe) {
                if (extendedLe) {
                    if (idx < buffer.length) {
                        buffer[idx++] = (byte) ((le & 0xFF00) >> 8);
                        if (idx < buffer.length) {
                            buffer[idx++] = (byte) (le);
                            state = STATE_FULL_INCOMING;
                        } else {
                            state = STATE_PARTIAL_INCOMING;
                        }
                    } else {
                        state = STATE_PARTIAL_INCOMING;
                    }
                } else {
                    if (idx < buffer.length) {
                        buffer[idx++] = (byte) le;
                        state = STATE_FULL_INCOMING;
                    } else {
                        state = STATE_PARTIAL_INCOMING;
                    }
                }
            } else {
                if (idx < buffer.length) {
                    buffer[idx++] = (byte) 0x00;
                }
                state = STATE_FULL_INCOMING;
            }
        } else {
            state = STATE_PARTIAL_INCOMING;
        }

        // Return the amount of data copied
        incomingLength = copiedLength;
        return (short) (copiedLength & 0xFFFF);
    }

    /**
     * Needs setOutgoingLength first. The bytes sent so far plus len may not pass outgoingLength,
     * and the bytes are appended to data.
     */
    public void sendBytes(short bOff, short len) {
        // Check if provided parameters are valid
        if (outgoingLengthSet == false || outgoingSent == true || data.length + (len & 0xFFFF) > outgoingLength) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        if ((bOff & 0xFFFF) < 0 || (len & 0xFFFF) < 0 || (bOff & 0xFFFF) + (len & 0xFFFF) > buffer.length) {
            APDUException.throwIt(APDUException.BUFFER_BOUNDS);
        }
        // A single call may add at most 256 bytes, or 32767 for an extended APDU, on top of the
        // outgoingLength cap.
        if (extended == false && ((len & 0xFFFF) < 0 || (len & 0xFFFF) > 256)) {
            APDUException.throwIt(APDUException.BAD_LENGTH);
        }
        if (extended == true && ((len & 0xFFFF) < 0 || (len & 0xFFFF) > 32767)) {
            APDUException.throwIt(APDUException.BAD_LENGTH);
        }

        // Add the new data
        byte[] tmp = new byte[data.length + (len & 0xFFFF)];
        System.arraycopy(data, 0, tmp, 0, data.length);
        System.arraycopy(buffer, (bOff & 0xFFFF), tmp, data.length, (len & 0xFFFF));
        data = tmp;
        tmp = null;

        // Set the correct state
        if (data.length == outgoingLength) {
            state = STATE_FULL_OUTGOING;
        } else {
            state = STATE_PARTIAL_OUTGOING;
        }
    }

    /**
     * Same rules and states as sendBytes, except that the bytes come from outData rather than the
     * APDU buffer and the bounds check is against outData.
     */
    public void sendBytesLong(byte[] outData, short bOff, short len) {
        // Check if provided parameters are valid
        if (outgoingLengthSet == false || outgoingSent == true || data.length + (len & 0xFFFF) > outgoingLength) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        if ((bOff & 0xFFFF) < 0 || (len & 0xFFFF) < 0 || (bOff & 0xFFFF) + (len & 0xFFFF) > outData.length) {
            APDUException.throwIt(APDUException.BUFFER_BOUNDS);
        }
        if (extended == false && ((len & 0xFFFF) < 0 || (len & 0xFFFF) > 256)) {
            APDUException.throwIt(APDUException.BAD_LENGTH);
        }
        if (extended == true && ((len & 0xFFFF) < 0 || (len & 0xFFFF) > 32767)) {
            APDUException.throwIt(APDUException.BAD_LENGTH);
        }

        // Add the new data
        byte[] tmp = new byte[data.length + (len & 0xFFFF)];
        System.arraycopy(data, 0, tmp, 0, data.length);
        System.arraycopy(outData, (bOff & 0xFFFF), tmp, data.length, (len & 0xFFFF));
        data = tmp;
        tmp = null;

        // Set the correct state
        if (data.length == outgoingLength) {
            state = STATE_FULL_OUTGOING;
        } else {
            state = STATE_PARTIAL_OUTGOING;
        }
    }

    /**
     * Resets every per-command flag and makes this the current APDU. Unless headerless is set or
     * apduBytes is null, it parses the header, Lc and Le, and sends length faults to
     * ISOException.throwIt with SW_WRONG_LENGTH.
     */
    public void setData(byte[] apduBytes, boolean headerless, short protocol, boolean extended) {
        // Set the current APDU
        currentApdu = this;

        // Restore default values
        state = STATE_INITIAL;
        incomingRequested = false;
        incomingAvailable = false;
        outgoing = false;
        noChaining = false;
        outgoingLengthSet = false;
        outgoingSent = false;
        hasLe = false;
        extendedLe = false;
        extendedLc = false;
        transactionSuccess = false;
        outgoingLength = 0x00;
        cla = (byte) -1;

        // Store the provided data
        this.headerless = headerless;
        // When headerless is true, apduBytes skip parsing and are staged whole;
        // setIncomingAndReceive then writes them from offset 0.
        this.protocol = protocol;
        this.extended = extended;

        byte[] copyData;
        int cOffset;
        int lc;

        // Check the length of the apdu bytes to see what is sent
        if (!headerless && apduBytes != null) {
            // Size limits: at least 4 bytes, at most 261 for a short APDU and at most 32776 for an
            // extended one.
            if (apduBytes.length < 4) {
                // Invalid APDU has been sent
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }
            if (apduBytes.length > 261 && !extended) {
                // Invalid APDU has been sent
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }
            if (apduBytes.length > 32776 && extended) {
                // Invalid APDU has been sent
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }

            // Short case with Le only: for 00 B0 00 00 10, le becomes 16 and the 4-byte header
            // remains, which passes the lc == 0 check below.
            if (apduBytes.length == 4 + 1) {
                // Get the le in the apduBytes
                hasLe = true;
                le = (apduBytes[apduBytes.length - 1] & 0xFF);
                // Strip the Le from the APDUBytes
                byte[] tapdu = new byte[apduBytes.length - 1];
                System.arraycopy(apduBytes, 0, tapdu, 0, tapdu.length);
                apduBytes = tapdu;
                tapdu = null;
                cOffset = ISO7816.OFFSET_CDATA;
                lc = 0;
            } else if (apduBytes.length == 4 + 2) {
                // Six bytes with a zero fifth byte are read as a zero marker plus Le, so le equals
                // the last byte and the header remains. Otherwise byte 4 is Lc, and the check
                // below (with OFFSET_CDATA = 5) needs lc = 1, as in 00 A4 04 00 01 3F.
                if (apduBytes[4] == 0x00) {
                    // Only le is sent (maybe)
                    // Get the le in the apduBytes
                    extendedLe = true;
                    hasLe = true;
                    le = ((apduBytes[apduBytes.length - 2] & 0xFF) * 256) + (apduBytes[apduBytes.length - 1] & 0xFF);
                    // Strip the Le from the APDUBytes
                    byte[] tapdu = new byte[apduBytes.length - 2];
                    System.arraycopy(apduBytes, 0, tapdu, 0, tapdu.length);
                    apduBytes = tapdu;
                    tapdu = null;

                    cOffset = ISO7816.OFFSET_CDATA;
                    lc = 0;
                } else {
                    lc = apduBytes[4] & 0xFF;
                    cOffset = ISO7816.OFFSET_CDATA;
                }
            } else if (apduBytes.length == 4 + 3 && apduBytes[4] == 0x00) {
                // Only le is sent (maybe)
                // Get the le in the apduBytes
                extendedLe = true;
                // Seven bytes with a zero fifth byte: an extended Le in the last two bytes (byte5
                // * 256 + byte6), and all three bytes are stripped, leaving the header.
                hasLe = true;
                le = ((apduBytes[apduBytes.length - 2] & 0xFF) * 256) + (apduBytes[apduBytes.length - 1] & 0xFF);
                // Strip the Le from the APDUBytes
                byte[] tapdu = new byte[apduBytes.length - 3];
                System.arraycopy(apduBytes, 0, tapdu, 0, tapdu.length);
                apduBytes = tapdu;
                tapdu = null;

                cOffset = ISO7816.OFFSET_CDATA;
                lc = 0;
            } else if (apduBytes.length == 4 + 3) {
                // Lc is sent
                lc = apduBytes[4] & 0xFF;
                // Check if there is a Le
                if (apduBytes.length == 4 + 1 + lc + 1) {
                    // Seven bytes with a nonzero Lc: lc = 1 means one data byte plus a short Le,
                    // which is stripped; lc = 2 means two data bytes and no Le; any other lc fails
                    // the length check below.
                    hasLe = true;
                    le = (apduBytes[apduBytes.length - 1] & 0xFF);
                    // Strip the Le from the APDUBytes
                    byte[] tapdu = new byte[apduBytes.length - 1];
                    System.arraycopy(apduBytes, 0, tapdu, 0, tapdu.length);
                    apduBytes = tapdu;
                    tapdu = null;
                }
                cOffset = ISO7816.OFFSET_CDATA;
            } else if (apduBytes.length > 4 + 3 && apduBytes[4] == 0x00) {
                // Extended Lc is sent
                extendedLc = true;
                // A longer command with a zero fifth byte has an extended Lc in bytes 5 and 6, so
                // 00 03 gives 3. A trailing two-byte Le is recognised only when the total is
                // exactly 7 + lc + 2.
                lc = ((apduBytes[5] & 0xFF) * 256) + (apduBytes[6] & 0xFF);

                // Check if there is a Le
                if (apduBytes.length == 4 + 3 + lc + 2) {
                    extendedLe = true;
                    hasLe = true;
                    le = ((apduBytes[apduBytes.length - 2] & 0xFF) * 256) + (apduBytes[apduBytes.length - 1] & 0xFF);
                    // Strip the Le from the APDUBytes
                    byte[] tapdu = new byte[apduBytes.length - 2];
                    System.arraycopy(apduBytes, 0, tapdu, 0, tapdu.length);
                    apduBytes = tapdu;
                    tapdu = null;
                }
                cOffset = ISO7816.OFFSET_EXT_CDATA;
            } else if (apduBytes.length <= 4 + 3) {
                // Only a bare 4-byte header reaches this branch, because commands of 5, 6 and 7
                // bytes are all handled above.
                lc = 0;
                cOffset = ISO7816.OFFSET_CDATA;
            } else {
                // Lc is sent
                lc = apduBytes[4] & 0xFF;
                // Check if there is a Le
                if (apduBytes.length == 4 + 1 + lc + 1) {
                    // Short Lc in byte 4: one byte beyond header, Lc and data is a short Le, and
                    // two bytes are an extended Le. For example, 00 A4 04 00 05 followed by five
                    // data bytes is 10 bytes long and has no Le.
                    hasLe = true;
                    le = (apduBytes[apduBytes.length - 1] & 0xFF);
                    // Strip the Le from the APDUBytes
                    byte[] tapdu = new byte[apduBytes.length - 1];
                    System.arraycopy(apduBytes, 0, tapdu, 0, tapdu.length);
                    apduBytes = tapdu;
                    tapdu = null;
                } else if (apduBytes.length == 4 + 1 + lc + 2) {
                    extendedLe = true;
                    hasLe = true;
                    le = ((apduBytes[apduBytes.length - 2] & 0xFF) * 256) + (apduBytes[apduBytes.length - 1] & 0xFF);
                    // Strip the Le from the APDUBytes
                    byte[] tapdu = new byte[apduBytes.length - 2];
                    System.arraycopy(apduBytes, 0, tapdu, 0, tapdu.length);
                    apduBytes = tapdu;
                    tapdu = null;
                }

                cOffset = ISO7816.OFFSET_CDATA;
            }

            // Check the card's extended support vs the lengths
            if (!extended && (extendedLe || extendedLc)) {
                // Extended length fields are refused when the APDU was not set up as extended.
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }

            // Check if the apduBytes.length matches the provided lengths
            if (lc > 0) {
                // After Le stripping, the bytes must be exactly header plus Lc field plus data;
                // for the 10-byte example, 10 = 5 + 5.
                if (apduBytes.length != lc + cOffset) {
                    ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
                }
            }
            if (lc == 0) {
                // With no Lc, only the 4-byte header may remain.
                if (apduBytes.length != 4) {
                    ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
                }
            }

            // Clear the buffer and add the header
            Arrays.fill(buffer, (byte) 0x00);

            // The buffer has just been zeroed. The first cOffset bytes move into it one at a time,
            // CLA is captured from byte 0, and what is left of apduBytes becomes the staged body;
            // a 4-byte header stops the copy early and leaves an empty body.
            int idx = 0;
            int cnt = 0;
            while (idx < buffer.length && apduBytes.length > 0 && cnt < cOffset) {
                if (idx == 0) {
                    cla = apduBytes[0];
                }
                buffer[idx] = apduBytes[0];

                byte[] tapdu = new byte[apduBytes.length - 1];
                System.arraycopy(apduBytes, 1, tapdu, 0, tapdu.length);
                apduBytes = tapdu;
                tapdu = null;

                // Move up in the array
                idx++;
                cnt++;
            }
            copyData = apduBytes;
        } else {
            // Headerless or null input is staged as given, without length checks, and the CLA
            // stays -1.
            copyData = apduBytes;
        }
        // Set the data
        data = copyData;
    }

    /**
     * Requires that no receive or outgoing call has been made yet. It copies the staged body to
     * the data offset (0 when headerless) and writes the Le after it; for lc = 3 in a short APDU,
     * the body lands at offsets 5 to 7, the Le at 8, and 3 is returned.
     */
    public short setIncomingAndReceive() {
        if ((incomingRequested == true) || (outgoing == true)) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }

        // The state is set to full up front, and the copy below drains data unless the body is
        // larger than the space left in the buffer.
        state = STATE_FULL_INCOMING;
        incomingRequested = true;
        incomingAvailable = true;

        int idx = (extendedLc ? ISO7816.OFFSET_EXT_CDATA : ISO7816.OFFSET_CDATA);

        // Skip the APDU part and receive the data part
        if (headerless) {
            idx = 0;
        }

        // Copy the apdu data to the buffer
        int copiedLength = 0;
        while (idx < buffer.length && data.length > 0) {
            buffer[idx] = data[0];

            // Remove one byte from the data
            byte[] tdata = new byte[data.length - 1];
            System.arraycopy(data, 1, tdata, 0, tdata.length);
            data = tdata;
            tdata = null;

            // Move up in the array
            copiedLength++;
            idx++;
        }

        // Checks that two Le bytes would still fit after the body.
        if (buffer.length < idx + 2) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        if (hasLe) {
            if (extendedLe) {
                buffer[idx++] = (byte) ((le & 0xFF00) >> 8);
                buffer[idx++] = (byte) (le);
            } else {
                buffer[idx++] = (byte) le;
            }
        } else if (extendedLe) {
            buffer[idx++] = (byte) (0x00);
            buffer[idx++] = (byte) (0x00);
        } else {
            buffer[idx++] = (byte) (0x00);
        }

        incomingLength = copiedLength;
        return (short) (copiedLength & 0xFFFF);
    }

    /**
     * Ends the incoming phase and returns the expected reply length: the Le, with 0 read as 256
     * (or 32767 for an extended Le), and 0 when the command had no Le. data is emptied so reply
     * bytes can accumulate in it.
     */
    public short setOutgoing() {
        if ((outgoing == true) || (noChaining == true)) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }

        // See if there is an Le available
        short le = 0;
        if (hasLe) {
            if (extendedLe && this.le == 0) {
                le = 32767;
            } else if (this.le == 0) {
                le = 256;
            } else {
                le = (short) this.le;
            }
        }
        outgoing = true;

        // Reset the data byte array
        data = new byte[0];

        state = STATE_OUTGOING;
        return le;
    }

    /**
     * One-step reply: copies len bytes from bOff in the buffer into data and marks the reply sent,
     * so later sendBytes, sendBytesLong and setOutgoingAndSend calls fail their checks. It cannot
     * follow setOutgoing, which has already set outgoing.
     */
    public void setOutgoingAndSend(short bOff, short len) {
        if ((outgoing == true) || (outgoingSent == true)) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        if ((bOff & 0xFFFF) < 0 || (len & 0xFFFF) < 0 || (bOff & 0xFFFF) + (len & 0xFFFF) > buffer.length) {
            APDUException.throwIt(APDUException.BUFFER_BOUNDS);
        }
        if (extended == false && ((len & 0xFFFF) < 0 || (len & 0xFFFF) > 256)) {
            APDUException.throwIt(APDUException.BAD_LENGTH);
        }
        if (extended == true && ((len & 0xFFFF) < 0 || (len & 0xFFFF) > 32767)) {
            APDUException.throwIt(APDUException.BAD_LENGTH);
        }

        outgoingSent = true;
        outgoing = true;
        state = STATE_FULL_OUTGOING;

        // Set the data
        byte[] tdata = new byte[len & 0xFFFF];
        System.arraycopy(buffer, (bOff & 0xFFFF), tdata, 0, (len & 0xFFFF));
        data = tdata;
        tdata = null;
    }

    /**
     * Must follow setOutgoing or setOutgoingNoChaining and may be called only once; len is capped
     * at 256, or 32767 for an extended APDU, and becomes the total that sendBytes must reach.
     */
    public void setOutgoingLength(short len) {
        if ((outgoingLengthSet == true) || (outgoing == false)) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }
        if (extended == false && ((len & 0xFFFF) < 0 || (len & 0xFFFF) > 256)) {
            APDUException.throwIt(APDUException.BAD_LENGTH);
        }
        if (extended == true && ((len & 0xFFFF) < 0 || (len & 0xFFFF) > 32767)) {
            APDUException.throwIt(APDUException.BAD_LENGTH);
        }

        outgoingLengthSet = true;
        state = STATE_OUTGOING_LENGTH_KNOWN;

        outgoingLength = len & 0xFFFF;
    }

    /**
     * Same as setOutgoing, but it also sets noChaining, after which waitExtension, receiveBytes,
     * getIncomingLength and getOffsetCdata fail their checks.
     */
    public short setOutgoingNoChaining() {
        if ((outgoing == true) || (noChaining == true)) {
            APDUException.throwIt(APDUException.ILLEGAL_USE);
        }

        // See if there is an Le available
        short le = 0;
        if (hasLe) {
            if (extendedLe && this.le == 0) {
                le = 32767;
            } else if (this.le == 0) {
                le = 256;
            } else {
                le = (short) this.le;
            }
        }

        noChaining = true;
        outgoing = true;

        // Reset the data byte array
        data = new byte[0];

        state = STATE_OUTGOING;
        return le;
    }

    public void setTransactionSuccess() {
        transactionSuccess = true;
    }

}
