package javacardx.apdu;

/**
 * Marks an agent that takes extended length APDUs.
 */
public interface ExtendedLength {
}
