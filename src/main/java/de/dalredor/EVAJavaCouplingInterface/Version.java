/*
 * Reports the interface version as a fixed string from one static method.
 */
package de.dalredor.EVAJavaCouplingInterface;

/**
 * Versionsangabe der Schnittstelle.
 */
public class Version
{
	public static String getVersion()
	{
		return "253.0.0";
	}
}
