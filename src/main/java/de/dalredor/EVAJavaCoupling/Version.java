package de.dalredor.EVAJavaCoupling;

public class Version {
	/**
	 * Null if the package is unknown to the class loader; getImplementationVersion checks for
	 * that.
	 */
	private static final Package packageName = Package.getPackage("de.dalredor.EVAJavaCoupling");

	/**
	 * Gibt die Versionsnummer zurück
	 *
	 * @return  Versionsnummer
	 */
	public static String getVersion() {
		// Fixed in code, independent of the jar manifest.
		return "253.10.0";
	}

	/**
	 * Gibt die Implementierungsversion des Pakets als Build-Text zurück
	 *
	 * @return Build-Text, "N/A" wenn keine Implementierungsversion vorhanden ist
	 */
	public static String getImplementationVersion() {
		// The implementation version comes from the jar manifest; without one, "N/A" is used.
		return "Build " + (packageName != null && packageName.getImplementationVersion() != null ? packageName.getImplementationVersion() : "N/A");
	}
}
