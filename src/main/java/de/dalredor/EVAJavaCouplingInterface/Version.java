package de.dalredor.EVAJavaCouplingInterface;

/**
 * Versionsuppgifter för gränssnittet.
 */
public class Version
{
	public static String getVersion()
	{
		return "253.0.0";
	}
}
