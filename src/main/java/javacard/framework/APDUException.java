/*
 * Defines the reason codes for misusing an APDU and an exception that carries one, passing it to
 * CardRuntimeException's reason constructor.
 */
package javacard.framework;

/**
 * Thrown by APDU when it is used out of its rules.
 */
public class APDUException extends CardRuntimeException {

    public static final short ILLEGAL_USE = 1;
    public static final short BUFFER_BOUNDS = 2;
    public static final short BAD_LENGTH = 3;
    public static final short IO_ERROR = 4;
    public static final short NO_T0_GETRESPONSE = 0xAA;
    public static final short T1_IFD_ABORT = 0xAB;
    public static final short NO_T0_REISSUE = 0xAC;

    public APDUException(short reason) {
        super(reason);
    }

    /**
     * Allocates a new exception on each call and always throws, so it never returns normally.
     */
    public static void throwIt(short reason) {
        throw new APDUException(reason);
    }
}
