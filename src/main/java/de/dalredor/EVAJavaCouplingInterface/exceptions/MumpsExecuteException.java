/*
 * Subclass of EVAJavaCouplingException with no added state; its constructors forward message and
 * cause unchanged, so callers can catch it alone or through the base type.
 */
package de.dalredor.EVAJavaCouplingInterface.exceptions;

public class MumpsExecuteException extends EVAJavaCouplingException {

	private static final long serialVersionUID = -2490355967437315631L;

	public MumpsExecuteException() {
		super();
	}

	public MumpsExecuteException(String message, Throwable cause) {
		super(message, cause);
	}

	public MumpsExecuteException(String message) {
		super(message);
	}

	public MumpsExecuteException(Throwable cause) {
		super(cause);
	}

}
