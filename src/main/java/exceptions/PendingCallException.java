package exceptions;

/**
 * Thrown when an incoming call arrives while an outgoing call is still being set up.
 */
public class PendingCallException extends Exception {
}
