/*
 * Marker server event that carries nothing beyond the creation time inherited from ServerEvent.
 */
package de.dalredor.EVAJavaCouplingInterface.ServerEvents;

/**
 * Ping-Event ohne eigene Daten.
 *
 */
public class PingServerEvent extends ServerEvent
{
	private static final long serialVersionUID = -8937067637024711872L;
}
