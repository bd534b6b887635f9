package javacard.framework;

/**
 * Thrown with an ISO 7816 status word as its reason.
 */
public class ISOException extends CardRuntimeException {

    public ISOException(short sw) {
        super(sw);
    }

    public static void throwIt(short sw) {
        throw new ISOException(sw);
    }
}
