/*
 * Carries one message string as a server event; it is fixed at construction and returned unchanged
 * by the getter.
 */
package de.dalredor.EVAJavaCouplingInterface.ServerEvents;

public class MessageServerEvent extends ServerEvent
{
	private static final long serialVersionUID = 6890471282355139582L;

	public MessageServerEvent(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}

	private final String message;
}
