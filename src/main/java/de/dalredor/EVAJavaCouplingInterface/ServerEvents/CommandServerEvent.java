/*
 * Carries one command string as a server event; it is set once in the constructor and only read
 * back afterwards.
 */
package de.dalredor.EVAJavaCouplingInterface.ServerEvents;

public class CommandServerEvent extends ServerEvent
{
	private static final long serialVersionUID = 4213609154731869201L;

	public CommandServerEvent(String command)
	{
		this.command = command;
	}

	public String getCommand()
	{
		return command;
	}

	private final String command;
}
