/*
 * Another subclass of EVAJavaCouplingException that only forwards message and cause, letting
 * callers tell this failure apart while still catching the base type.
 */
package de.dalredor.EVAJavaCouplingInterface.exceptions;

public class PatientNotExistentException extends EVAJavaCouplingException {

	private static final long serialVersionUID = -8348884146212455329L;

	public PatientNotExistentException() {
		super();
	}

	public PatientNotExistentException(String message, Throwable cause) {
		super(message, cause);
	}

	public PatientNotExistentException(String message) {
		super(message);
	}

	public PatientNotExistentException(Throwable cause) {
		super(cause);
	}

}
