/*
 * Carries a short reason code. The field is static, so all instances and throwIt share one value,
 * and getReason returns whichever value was set last.
 */
package javacard.framework;

public class CardRuntimeException extends RuntimeException {

    // the reason this exception was thrown
    private static short reason;

    public CardRuntimeException(short reason) {
        this.reason = reason;
    }

    public static void throwIt(short reason) {
        CardRuntimeException.reason = reason;
    }

    public short getReason() {
        return CardRuntimeException.reason;
    }

    public void setReason(short reason) {
        CardRuntimeException.reason = reason;
    }
}
