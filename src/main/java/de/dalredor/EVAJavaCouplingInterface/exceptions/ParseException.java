/*
 * Distinct subtype of EVAJavaCouplingException that callers can catch on its own; its constructors
 * only forward message and cause upward.
 */
package de.dalredor.EVAJavaCouplingInterface.exceptions;

public class ParseException extends EVAJavaCouplingException {

	private static final long serialVersionUID = 9260726132362L;

	public ParseException() {
		super();
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParseException(String message) {
		super(message);
	}

	public ParseException(Throwable cause) {
		super(cause);
	}

}
