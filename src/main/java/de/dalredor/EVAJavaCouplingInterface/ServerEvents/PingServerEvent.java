package de.dalredor.EVAJavaCouplingInterface.ServerEvents;

/**
 * Pinghändelse utan egen data.
 *
 */
public class PingServerEvent extends ServerEvent
{
	private static final long serialVersionUID = -8937067637024711872L;
}
