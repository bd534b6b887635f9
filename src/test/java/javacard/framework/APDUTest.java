/*
 * Tests of APDU.setData, which splits a raw command into header, Lc, data and Le in the buffer and
 * refuses a command whose length does not match with SW_WRONG_LENGTH. They also check the state
 * rules after setData: setIncomingAndReceive returns the data length and may be called only once,
 * setOutgoing returns Le, and setOutgoingAndSend copies buffer bytes that getData returns.
 */
package javacard.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class APDUTest {

    /**
     * Expects setData to throw ISOException and returns its reason. When the command is accepted,
     * fail throws first, so 0 is never returned.
     */
    private static short wrongLength(byte[] command, boolean extended) {
        try {
            new APDU().setData(command, false, (short) 0, extended);
            fail("accepted " + command.length + " bytes");
        } catch (ISOException e) {
            return e.getReason();
        }
        return 0;
    }

    @Test
    public void commandIsSplitIntoHeaderAndData() {
        APDU apdu = new APDU();
        // CLA 00, INS A4, P1 04, P2 00, Lc 02, data 11 22, Le 00.
        apdu.setData(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x11, 0x22, 0x00}, false, (short) 0, false);
        assertEquals(0x00, apdu.getBuffer()[ISO7816.OFFSET_CLA]);
        assertEquals((byte) 0xA4, apdu.getBuffer()[ISO7816.OFFSET_INS]);
        assertEquals(2, apdu.getBuffer()[ISO7816.OFFSET_LC]);
        assertEquals(2, apdu.setIncomingAndReceive());
        assertEquals(0x11, apdu.getBuffer()[ISO7816.OFFSET_CDATA]);
        assertEquals(0x22, apdu.getBuffer()[ISO7816.OFFSET_CDATA + 1]);
    }

    @Test
    public void longShortCommandKeepsItsLeOutOfTheData() {
        // 4 header bytes, Lc, 128 data bytes and Le give 134 bytes. Lc 0x80 must be read as
        // unsigned 128, and the last byte, 0x10, must come back as Le rather than as data.
        byte[] command = new byte[4 + 1 + 128 + 1];
        command[ISO7816.OFFSET_LC] = (byte) 0x80;
        command[command.length - 1] = 0x10;
        APDU apdu = new APDU();
        apdu.setData(command, false, (short) 0, false);
        assertEquals(128, apdu.setIncomingAndReceive());
        assertEquals(0x10, apdu.setOutgoing());
    }

    @Test
    public void lengthsThatDoNotMatchAreRefused() {
        assertEquals(ISO7816.SW_WRONG_LENGTH, wrongLength(new byte[] {0x00, (byte) 0xA4, 0x04}, false));
        assertEquals(ISO7816.SW_WRONG_LENGTH, wrongLength(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x03, 0x11}, false));
        // 262 bytes is one more than a short APDU can have (4 + 1 + 255 + 1).
        assertEquals(ISO7816.SW_WRONG_LENGTH, wrongLength(new byte[262], false));
    }

    @Test
    public void receivingTwiceIsIllegal() {
        APDU apdu = new APDU();
        // Lc 01 with one data byte, 05.
        apdu.setData(new byte[] {0x00, 0x10, 0x00, 0x00, 0x01, 0x05}, false, (short) 0, false);
        apdu.setIncomingAndReceive();
        try {
            apdu.setIncomingAndReceive();
            fail();
        } catch (APDUException e) {
            assertEquals(APDUException.ILLEGAL_USE, e.getReason());
        }
    }

    @Test
    public void outgoingDataIsCollected() {
        APDU apdu = new APDU();
        apdu.setData(new byte[] {0x00, 0x10, 0x00, 0x00}, false, (short) 0, false);
        // The buffer's first two bytes are overwritten, and sending from offset 0 with length 2
        // yields exactly them.
        apdu.getBuffer()[0] = 0x42;
        apdu.getBuffer()[1] = 0x43;
        apdu.setOutgoingAndSend((short) 0, (short) 2);
        assertArrayEquals(new byte[] {0x42, 0x43}, apdu.getData());
    }
}
