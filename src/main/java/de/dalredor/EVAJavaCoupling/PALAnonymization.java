package de.dalredor.EVAJavaCoupling;

import static de.dalredor.EVAJavaCoupling.EVAJavaCoupling.getLogger;
import static de.dalredor.EVAJavaCouplingInterface.MumpsHelper.buildMumpsCall;
import static de.dalredor.EVAJavaCouplingInterface.MumpsHelper.decodeGlobalsString;
import static de.dalredor.EVAJavaCouplingInterface.MumpsHelper.stringEVA2Java;
import static de.dalredor.EVAJavaCouplingInterface.MumpsHelper.stringJava2EVA;

import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Anonymisierung von CSV-Dateien für das PAL-Modul
 *
 */
public class PALAnonymization {

	/**
	 * Charset.forName would throw at class load on a JVM without cp1252, so null marks it as
	 * unavailable and anonymizePAL then does nothing.
	 */
	private static final Charset csvCharset = Charset.isSupported("cp1252") ? Charset.forName("cp1252") : null;

	/**
	 * Separators ignored inside patient data: space, hyphen, slash, dot and comma.
	 */
	private static final String separatorRegex = "[ \\-\\/\\.,]";
	/**
	 * Allows up to three separators between two characters, so "Müller" also matches "M-ü l.ler".
	 */
	private static final String separatorInsertionRegex = separatorRegex + "{0,3}";

	/**
	 * Anonymisiert die Felder "Markierung", "Bemerkung", "Hinweis" und "TG-Eintrag"
	 * in einer CSV-Datei mit regulären Ausdrücken aus einem Anonymisierungsprofil und mit Patientendaten
	 * und schreibt das Ergebnis in eine Datei mit der Endung "_anonym.csv"
	 *
	 * @param ejc          {@link EVAJavaCoupling}-Objekt
	 * @param ejcCommand   durch Leerzeichen getrennt: Befehl, UCI, Base64-kodiertes Anonymisierungsprofil, Base64-kodierter Dateipfad unter evaext und optional ein Zufallsschlüssel
	 */
	public static void anonymizePAL(EVAJavaCoupling ejc, String ejcCommand) {
		// Überprüfe CSV-Charset
		if (csvCharset == null) {
			EVAJavaCoupling.getLogger().severe("CSV-Charset Cp1252 wird nicht unterstützt -> RegEx-Anonymisierung wird nicht durchgeführt");
			return;
		}

		// The limit -1 keeps a trailing empty field, so "cmd uci profile path " yields five parts
		// with an empty random key.
		String[] parts = ejcCommand.split(" ", -1);
		if (parts.length < 4) {
			EVAJavaCoupling.getLogger().severe("Falsche Anzahl an Argumenten: " + parts.length + " statt 4: " + Arrays.toString(parts));
			return;
		}

		String uci = parts[1];
		// An empty random key means no patient data is loaded and only the profile's regular
		// expressions are applied.
		String anonymizationRandomID = parts.length >= 5 ? parts[4] : "";

		// Decodiere Parameter
		String anonymizationProfile;
		String sourceFilePath;
		try {
			anonymizationProfile = stringEVA2Java(new String(Base64.getDecoder().decode(parts[2]), StandardCharsets.UTF_8));
			sourceFilePath = new String(Base64.getDecoder().decode(parts[3]), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			getLogger().log(Level.SEVERE, "Base64 nicht decodierbar oder Dateipfad ungültig: " + Arrays.toString(Arrays.copyOfRange(parts, 2, 4)), ex);
			return;
		}

		// Überprüfe Quelldateipfad
		String[] sourceFilePathArray = sourceFilePath.replace("\\", "/").split("/evaext/|/opt/eva/ext/", 2);
		if (sourceFilePathArray.length != 2) {
			getLogger().severe("Quelldatei liegt nicht unter evaext: " + sourceFilePath);
			return;
		}
		Path pathEvaext = Paths.get(ejc.getLocalPathToEvaext()).toAbsolutePath().normalize();
		Path pathSource = pathEvaext.resolve(sourceFilePathArray[1]).normalize();
		// After normalize(), a path that uses ".." to leave evaext no longer starts with it and is
		// rejected.
		if (!pathSource.startsWith(pathEvaext)) {
			getLogger().severe("Quelldatei liegt nicht unter evaext: " + sourceFilePath);
			return;
		}
		if (!pathSource.toString().toLowerCase().endsWith(".csv")) {
			getLogger().severe("Quelldatei ist keine CSV-Datei: " + pathSource);
			return;
		}

		// Warte kurz, bis Quelldatei da ist
		long start = System.currentTimeMillis();
		// Polls every 10 ms for up to 5 seconds; an interrupt is ignored and waiting continues.
		while (System.currentTimeMillis() - start < 5000 && !Files.exists(pathSource)) {
			// Breche ab, wenn heruntergefahren wird
			if (ejc.getPalAnonymizationScheduler().isShutdown()) {
				return;
			}

			try {
			    Thread.sleep(10);
			} catch (InterruptedException e) {
				// Interrupt ist ok
			}
		}
		if (!Files.exists(pathSource)) {
			// Datei wurde nicht gefunden
			getLogger().severe("Quelldatei existiert nicht: " + pathSource);
			return;
		}
		pathSource = pathSource.toAbsolutePath(); // Speicherort immer absolut
		HashMap<String, Pattern> patterns = new HashMap<>();
		HashMap<String, ArrayList<String>> tgExclusions = new HashMap<>();

		// Receives the patient data stored under the random key.
		Globals anonymizationGlobals = new Globals("^K2", anonymizationRandomID);

		try {
			// Lade Anonymisierungsprofil und kompiliere regulären Ausdruck
			String regexProfilesString = stringEVA2Java(ejc.getSingleWrapper().execCommand(uci, buildMumpsCall("W $$getRegex^PALAnonymization", stringJava2EVA(anonymizationProfile)), 5000));
			// "0" means the profiles are in use, so the file is left as it is.
			if (regexProfilesString.equals("0")) {
				// Anonymisierungsprofile werden gerade verwendet -> abbrechen
				EVAJavaCoupling.getLogger().fine("PAL-Anonymisierungsprofile werden gerade verwendet -> Datei kann nicht anonymisiert werden: " + pathSource);
				return;
			}
			for (String regexProfileData : regexProfilesString.split("\u001e")) {
				if (regexProfileData.isEmpty()) {
					continue; // Überspringe leere Elemente
				}
				// Kompiliere den regulären Ausdruck und speichere ihn mitsamt Textgruppen-Ausnahmen
				String[] regexProfile = regexProfileData.split("\u001f", 3);
				// One damaged record aborts the whole file, so it is never anonymized with only
				// part of the profiles.
				if (regexProfile.length != 3 || regexProfile[0].isEmpty() || regexProfile[1].isEmpty()) {
					getLogger().severe("Reguläre Ausdrücke des PAL-Anonymisierungsprofils sind beschädigt: " + anonymizationProfile);
					return;
				}
				patterns.put(regexProfile[0], Pattern.compile(regexProfile[1]));
				tgExclusions.put(regexProfile[0], Arrays.stream(regexProfile[2].split("[,;\\- ]")).map(String::trim).filter(group -> !group.isEmpty()).collect(Collectors.toCollection(ArrayList::new)));
			}

			// Lade Patientendaten in Globals
			if (!anonymizationRandomID.isEmpty()) {
				String encodedString = ejc.getSingleWrapper().execCommand(uci, buildMumpsCall("D ORDER^UTIL1", "^K2(\"PAL anonymization\",\"" + anonymizationRandomID + "\"", 2), 30000);
				decodeGlobalsString(encodedString, anonymizationGlobals, EVAJavaCoupling.getLogger());
				// The patient data is removed only after decoding succeeded; if a call throws, the
				// kill is skipped.
				ejc.getSingleWrapper().execCommand(uci, "K ^K2(\"PAL anonymization\",\"" + anonymizationRandomID + "\")", 5000); // Entferne Patientendaten aus den Zufalls-Globals
			}
		} catch (MumpsExecuteException ex) {
			getLogger().log(Level.SEVERE, "RegEx-Profile oder Patientenadressen konnten nicht geladen werden", ex);
			return;
		} catch (PatternSyntaxException ex) {
			getLogger().log(Level.SEVERE, "Pattern konnte nicht kompiliert werden", ex);
			return;
		}

		// Breche ab, wenn heruntergefahren wird
		if (ejc.getPalAnonymizationScheduler().isShutdown()) {
			return;
		}

		// Ermittle neuen Dateinamen
		String sourceFileName = pathSource.getFileName().toString();
		// Removes the four characters ".csv" (any case), e.g. "Liste.CSV" becomes
		// "Liste_anonym.csv".
		Path pathDestination = pathSource.getParent().resolve(sourceFileName.substring(0, sourceFileName.length()-4) + "_anonym.csv").toAbsolutePath(); // Speicherort immer absolut

		// Prüfe, ob reguläre Ausdrücke oder Patientendaten anzuwenden sind
		if (!patterns.isEmpty() || !anonymizationGlobals.getGlobals().isEmpty()) {
			if (!patterns.isEmpty()) {
				getLogger().finer("Das PAL-Anonymisierungsprofil " + anonymizationProfile + " enthält " + (patterns.size() == 1 ? "einen regulären Ausdruck -> wende ihn an" : patterns.size() + " reguläre Audrücke -> wende sie an") + " ...");
			}
			HashMap<String, BigInteger> patternTimes = new HashMap<>();
			long startReadWrite = System.currentTimeMillis();

			// Lies die CSV-Datei und schreibe die anonymisierte Datei
			try (BufferedReader reader = Files.newBufferedReader(pathSource, csvCharset); BufferedWriter writer = Files.newBufferedWriter(pathDestination, csvCharset)) {
				// Lies Kopfzeile aus
				String line = reader.readLine();
				// The source file is kept and not deleted.
				if (line == null) {
					// Datei ist leer
					getLogger().log(Level.SEVERE, "Datei konnte nicht gelesen werden: " + pathSource);
					return;
				}

				// Schreibe die Kopfzeile (ohne Anpassungen)
				writer.write(line + "\n");

				// Ermittle die Indizes der zu ändernden Spalten
				String[] splitted = line.split(";");
				// Columns are found by exact header name; a missing column gives -1 and is skipped
				// below.
				int tgNameColumn = ArrayUtils.indexOf(splitted, "TG");
				int[] columnsToAnonymize = {ArrayUtils.indexOf(splitted, "Markierung"), ArrayUtils.indexOf(splitted, "Bemerkung"), ArrayUtils.indexOf(splitted, "Hinweis"), ArrayUtils.indexOf(splitted, "TG-Eintrag")};

				// Lies den Datensatz ein und anonymisiere die Daten
				while ((line = reader.readLine()) != null) {
					// Breche ab, wenn heruntergefahren wird
					if (ejc.getPalAnonymizationScheduler().isShutdown()) {
						break;
					}

					// The limit -1 keeps trailing empty cells, so the row is rebuilt with the same
					// number of semicolons.
					String[] cellContents = line.split(";", -1);

					// A row too short for the TG column has no text group, so every profile
					// applies to it.
					String textGroup = tgNameColumn != -1 && tgNameColumn < cellContents.length ? cellContents[tgNameColumn] : null;
					for (int columnToAnonymize : columnsToAnonymize) {
						if (columnToAnonymize != -1 && columnToAnonymize < cellContents.length) {
							// The first cell is taken as the patient number for the patient data
							// lookup.
							cellContents[columnToAnonymize] = anonymizeText(patterns, tgExclusions, patternTimes, textGroup, anonymizationGlobals, cellContents[0], cellContents[columnToAnonymize]);
						}
					}

					// Rows are always written with "\n", whatever the source line ending was.
					writer.write(String.join(";", cellContents) + "\n");
				}
			} catch (IOException ex) {
				getLogger().log(Level.SEVERE, "Datei konnte nicht gelesen oder geschrieben werden: " + pathSource, ex);

				// Lösche die unvollständige Datei
				try {
					Files.deleteIfExists(pathDestination);
				} catch (IOException ex2) {
					EVAJavaCoupling.getLogger().log(Level.SEVERE, "Erzeugte Datei konnte nicht gelöscht werden: " + pathDestination, ex2);
					pathDestination.toFile().deleteOnExit();
				}
				return;
			}

			// Breche ab, wenn heruntergefahren wird
			if (ejc.getPalAnonymizationScheduler().isShutdown()) {
				// Lösche die unvollständige Datei
				try {
					Files.deleteIfExists(pathDestination);
				} catch (IOException ex) {
					EVAJavaCoupling.getLogger().log(Level.SEVERE, "Datei konnte beim Herunterfahren nicht gelöscht werden: " + pathDestination, ex);
					pathDestination.toFile().deleteOnExit();
				}
				return;
			}

			// "Benchmark": Anonymisierung der kompletten Datei
			long durationReadWrite = System.currentTimeMillis() - startReadWrite;
			getLogger().fine("Anonymisierung von " + pathSource + " dauerte " + String.format("%,d", durationReadWrite) + " ms");
			for (Map.Entry<String, BigInteger> patternTime : patternTimes.entrySet()) {
				getLogger().log(Level.FINER, "RegEx-Profil " + patternTime.getKey() + " brauchte ingesamt " + String.format("%,d", TimeUnit.NANOSECONDS.toMillis(patternTime.getValue().longValue())) + " ms");
			}
		} else {
			// Es müssen keine regulären Ausdrücke angewendet werden -> benenne die Datei nur um
			getLogger().finer("Das PAL-Anonymisierungsprofil " + anonymizationProfile + " enthält keine regulären Ausdrücke -> benenne Datei um ...");
			try {
				Files.move(pathSource, pathDestination, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				getLogger().log(Level.SEVERE, "Datei konnte nicht umbenannt werden: " + pathSource + " -> " + pathDestination, ex);
				return;
			}
		}

		// Lösche Quelldatei
		try {
		    // Reached only after a complete write or a successful move.
		    Files.deleteIfExists(pathSource);
		} catch (IOException ex) {
			getLogger().log(Level.SEVERE, "Ursprüngliche CSV-Datei konnte nicht gelöscht werden: " + pathSource, ex);
			pathSource.toFile().deleteOnExit(); // Datei beim Beenden löschen versuchen
		}
	}

	/**
	 * Anonymisiert einen Text
	 *
	 * @param text                     zu anonymisierende Textzeichenkette
	 * @return                         anonymisierte Textzeichenkette
	 */
	private static String anonymizeText(HashMap<String, Pattern> patterns, HashMap<String, ArrayList<String>> tgExclusions, HashMap<String, BigInteger> patternTimes, String textGroup, Globals anonymizationGlobals, String mainPatientNumber, String text) {
		// Patient data of the row's patient and related patients is replaced first, then each
		// profile whose exclusions do not list the text group. Every match becomes a single "*".
		long start;

		// Iteriere durch die regulären Ausdrücke und anonymisiere den Text
		if (!text.isEmpty()) {
			// Ersetze Daten des Patienten und der verwandten Patienten
			ArrayList<String> patientNumbers = new ArrayList<>(Collections.singleton(mainPatientNumber));
			// "relations" holds comma-separated patient numbers; a missing entry gives "", whose
			// single empty element is skipped below.
			String relations = StringUtils.defaultString(anonymizationGlobals.getValueFromSubindizes(mainPatientNumber, "relations"));
			String[] relatedPatientNumbers = StringUtils.stripAll(relations.split(","));
			patientNumbers.addAll(Arrays.asList(relatedPatientNumbers));
			for (String patientNumber : patientNumbers) {
				if (patientNumber.isEmpty()) {
					continue;
				}
				start = System.nanoTime();

				// Sammle die zu ersetzenden Zeichenfolgen aus den Globals als reguläre Ausdrücke
				HashSet<String> anonymizationRegexes = new HashSet<>();

				// Füge Namen, Postleitzahlen und Orte hinzu
				String[] simpleProperties = {"first name", "last name", "postal code", "town"};
				for (String property : simpleProperties) {
					String value = anonymizationGlobals.getValueFromSubindizes(patientNumber, property);
					// A value made only of separators would give an empty regex and is skipped.
					if (value != null && !(value = value.replaceAll(separatorRegex, "")).isEmpty()) {
						anonymizationRegexes.add(insertSeparatorRegex(value));
					}
				}

				// Füge den Straßennamen ohne und mit Hausnummer hinzu
				String street = anonymizationGlobals.getValueFromSubindizes(patientNumber, "street");
				if (street != null && !(street = street.replaceAll(separatorRegex, "")).isEmpty()) {
					// Separators were already removed, so "Hauptstr. 12a" arrives as "hauptstr12a"
					// and splits at the first digit into "hauptstr" and "12a".
					String[] splitted = street.toLowerCase().split("(?<=\\D)(?=\\d)", 2);
					// Strips a trailing "str", "strase", "strasse" or "straße", so "hauptstr"
					// becomes "haupt" and every spelling of the suffix is matched again below.
					String rootStreet = splitted[0].replaceAll("str(a(ß|ss?)e)?$", "");
					String regexStreet = insertSeparatorRegex(rootStreet) + separatorInsertionRegex + "(str((a(ß|ss?)e)|\\.)?)?";
					anonymizationRegexes.add(regexStreet);
					if (splitted.length == 2) {
						anonymizationRegexes.add(regexStreet + separatorRegex + insertSeparatorRegex(splitted[1]));
					}
				}

				// Ersetze von lang nach kurz
				ArrayList<String> sortedAddressRegexes = new ArrayList<>(anonymizationRegexes);
				// Longer regexes first, so a street with house number is replaced before the bare
				// street would leave the number behind.
				Collections.sort(sortedAddressRegexes, (longer, shorter) -> shorter.length() - longer.length());
				for (String addressRegex : sortedAddressRegexes) {
					// (?iu) matches case-insensitively, including umlauts.
					text = text.replaceAll("(?iu)" + addressRegex, "*");
				}
				if (!anonymizationRegexes.isEmpty()) {
					// "Benchmark" für die Anonymisierung von Stammdaten, wenn vorhanden
					long durationPattern = System.nanoTime() - start;
					patternTimes.put("Stammdaten (abasoft)", patternTimes.getOrDefault("Stammdaten (abasoft)", BigInteger.ZERO).add(BigInteger.valueOf(durationPattern)));
				}
			}

			for (Map.Entry<String, Pattern> patternEntry : patterns.entrySet()) {
				// get() is never null here because both maps are filled with the same keys.
				if (textGroup == null || !tgExclusions.get(patternEntry.getKey()).contains(textGroup)) {
					start = System.nanoTime();

					// Wende den Ausdruck an
					text = patternEntry.getValue().matcher(text).replaceAll("*");

					patternTimes.put(patternEntry.getKey(), patternTimes.getOrDefault(patternEntry.getKey(), BigInteger.ZERO).add(BigInteger.valueOf(System.nanoTime() - start)));
				}
			}
		}
		return text;
	}

	/**
	 * Erzeugt einen regulären Ausdruck, der zwischen den einzelnen Zeichen der Zeichenkette bis zu drei Trennzeichen (separatorRegex) zulässt
	 *
	 * @param text Zeichenkette
	 * @return String mit regulärem Ausdruck
	 */
	private static String insertSeparatorRegex(String text) {
		// For example, "Ab" becomes \QA\E[ \-\/\.,]{0,3}\QB\E. Quoting keeps regex characters in
		// patient data literal.
		return String.join(separatorInsertionRegex, Arrays.stream(text.replaceAll(separatorRegex, "").split("")).map(Pattern::quote).filter(pattern -> !pattern.equals("\\Q\\E")).collect(Collectors.toList()));
	}
}
