/*
 * Abstract serializable base for server events that records the wall-clock time of construction in
 * milliseconds since the epoch.
 */
package de.dalredor.EVAJavaCouplingInterface.ServerEvents;

import java.io.Serializable;

/**
 * Server-Event
 * Speichert den Zeitpunkt, zu dem das Event erzeugt wurde.
 *
 */
public abstract class ServerEvent implements Serializable
{
	private static final long serialVersionUID = -1529563870444743291L;
	
	public ServerEvent()
	{
		creationTime = System.currentTimeMillis();
	}
	
	public long getCreationTime()
	{
		return creationTime;
	}
	
	/**
	 * Replaces the timestamp taken in the constructor; no check is made, so any long value, zero
	 * or negative included, is accepted.
	 */
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}
	
	private long creationTime;

}
