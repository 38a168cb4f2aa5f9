/*
 * Checked base exception of the coupling interface; its four constructors only forward message and
 * cause to Exception, and both sibling exception classes extend it.
 */
package de.dalredor.EVAJavaCouplingInterface.exceptions;

public class EVAJavaCouplingException extends Exception {

	private static final long serialVersionUID = -3468749189206012681L;

	public EVAJavaCouplingException() {
		super();
	}

	public EVAJavaCouplingException(String message, Throwable cause) {
		super(message, cause);
	}

	public EVAJavaCouplingException(String message) {
		super(message);
	}

	public EVAJavaCouplingException(Throwable cause) {
		super(cause);
	}
	
}
