/*
 * Field-free subtype of EVAJavaCouplingException; its four constructors match superclass ones and
 * forward their arguments unchanged, so only the type itself differs.
 */
package de.dalredor.EVAJavaCouplingInterface.exceptions;

public class ProxyException extends EVAJavaCouplingException {

	private static final long serialVersionUID = 26280313198693L;

	public ProxyException() {
		super();
	}

	public ProxyException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProxyException(String message) {
		super(message);
	}

	public ProxyException(Throwable cause) {
		super(cause);
	}

}
