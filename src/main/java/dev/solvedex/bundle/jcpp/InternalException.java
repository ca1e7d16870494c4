package dev.solvedex.bundle.jcpp;

/**
 * Thrown when something unexpected happens.
 */
@SuppressWarnings("serial")
public class InternalException extends RuntimeException {
	/**
	 * Creates a new exception with the specified error message.
	 * 
	 * @param msg
	 *            the error message
	 */
	public InternalException(String msg) {
		// Unchecked, so it can escape methods that declare only lexer or I/O errors.
		super(msg);
	}
}
