/*
 * Adds no state to EVAJavaCouplingException; each of its four constructors passes its message and
 * cause straight to the superclass.
 */
package de.dalredor.EVAJavaCouplingInterface.exceptions;

public class NotSupportedException extends EVAJavaCouplingException {

	/**
	 * Serialization id; changing it stops previously serialized instances from being deserialized.
	 */
	private static final long serialVersionUID = 27410611510561L;

	public NotSupportedException() {
		super();
	}

	public NotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotSupportedException(String message) {
		super(message);
	}

	public NotSupportedException(Throwable cause) {
		super(cause);
	}

}
