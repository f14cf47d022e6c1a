package exceptions;

/**
 * Thrown when a call cannot be set up, e.g. the most calls allowed are already up.
 */
public class CallException extends Exception {
}
