package de.dalredor.EVAJavaCouplingInterface;

/**
 * Base64-Dekodierung für die Antworten von EVA (Zeilen aus ORDER^UTIL1, FHIR-Bundles mit Zeilenumbrüchen).
 * Zeichen außerhalb des Base64-Alphabets (Zeilenumbrüche, Füllzeichen) werden übergangen.
 */
public class Base64 {

	public static byte[] decodeFast(String encoded) {
		String data = encoded.replaceAll("[^A-Za-z0-9+/]", "");
		return java.util.Base64.getMimeDecoder().decode(data.substring(0, data.length() - (data.length() % 4 == 1 ? 1 : 0)));
	}
}
