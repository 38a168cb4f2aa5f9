/*
 * Exercises the client library end to end. Each test scripts answers for exact commands through
 * TestServer.tcpcon, calls EVAConnector against the running server, and checks the returned Java
 * values and, through sent, the exact command strings that reached a UCI. Recurring rules are that
 * quotes in M strings are doubled once per quoting level, and that umlauts are converted to EVA's
 * character set and back, as with "K}che" and "Küche". Errors from EVA surface as
 * MumpsExecuteException or ParseException.
 */
package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalredor.EVAJavaCoupling.module.epa.util.Misc;
import de.dalredor.EVAJavaCouplingInterface.DICOMStudy;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.LoggerOutputStream;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.UnitFormatter;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.ArchivistMap;
import de.dalredor.EVAJavaCouplingInterface.evaarchiv.DocTypeMap;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.ParseException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The library's jobs through EVAConnector, the running server and the TCPCON stand-in. */
class ClientLibraryTest {
	/**
	 * One connector, registered once, is shared by all tests, so cached data and the command log
	 * carry over between them.
	 */
	static EVAConnector eva;

	@BeforeAll
	static void connect() throws Exception {
		eva = TestServer.connector();
		eva.register("EVAClient");
	}

	/** The stand-in answers exactly this command (as EVA receives it) in UCI EVA. */
	static void answer(String command, String answer) {
		// Pattern.quote makes characters such as ( $ ^ match literally; the answer applies only to
		// UCI "EVA".
		TestServer.tcpcon.answer("EVA", Pattern.quote(command), answer);
	}

	/** One line of ORDER^UTIL1: indices and value separated by $C(31), Base64-coded. */
	static String line(String... fields) {
		// For example, line("1", "NAME", "x") encodes "1", $C(31), "NAME", $C(31), "x" as one
		// Base64 line.
		return Base64.getEncoder().encodeToString(String.join("\u001f", fields).getBytes(StandardCharsets.ISO_8859_1));
	}

	static long sent(String uci, String command) throws IOException {
		// Counts identical log lines "UCI<TAB>command", so a test can assert a command was sent
		// exactly once, or never. The log grows across tests, which is why each test uses its own
		// subscripts and values.
		return TestServer.log().stream().filter(l -> l.equals(uci + "\t" + command)).count();
	}

	static Calendar date(int year, int month, int day) {
		// Calendar months are 0-based, so date(2024, 12, 31) passes 11 as the month.
		return new GregorianCalendar(year, month - 1, day);
	}

	@Test
	void globalsAreReadWrittenAndChecked() throws Exception {
		// Depth 2 below "DEVVT": the subscript is quoted once inside the global reference and
		// again as an M string literal, so its quotes are doubled.
		answer("d ORDER^UTIL1(\"^PRM(\"\"DEVVT\"\"\",2)", String.join("\n", line("1", "NAME", "K}che"), line("1", "TYP", ""), line("2", "NAME", "Labor")));
		Globals devices = eva.getGlobals("EVA", "PRM", 2, "DEVVT");
		assertEquals("Küche", devices.getValueFromSubindizes("1", "NAME"));
		assertEquals("", devices.getValueFromSubindizes("1", "TYP"));
		assertEquals("Labor", devices.getValueFromSubindizes("2", "NAME"));
		// The quote in a"b is doubled at each of the two levels and becomes four quote characters.
		answer("d ORDER^UTIL1(\"^PRM(\"\"a\"\"\"\"b\"\"\",1)", line("1", "x"));
		assertEquals("x", eva.getGlobals("EVA", "PRM", 1, "a\"b").getValueFromSubindizes("1"));

		Globals tmp = new Globals("TMP", "X");
		tmp.addGlobal("1").setValue("Zeile 1\nZeile \"2\"");
		tmp.addGlobal("2");
		eva.setGlobals("EVA", tmp);
		assertEquals(1, sent("EVA", "s ^TMP(\"X\",\"1\")=\"Zeile 1\"_$C(13,10)_\"Zeile \"\"2\"\"\""));
		assertEquals(1, sent("EVA", "k ^TMP(\"X\",\"2\")"));
		Globals quoted = new Globals("TMP", "a\"b");
		quoted.addGlobal("1").setValue("x");
		eva.setGlobals("EVA", quoted);
		assertEquals(1, sent("EVA", "s ^TMP(\"a\"\"b\",\"1\")=\"x\""));
		eva.setValue("EVA", new Globals("TMP", "c\"d"), "y", false);
		assertEquals(1, sent("EVA", "K ^TMP(\"c\"\"d\")"));
		assertEquals(1, sent("EVA", "s ^TMP(\"c\"\"d\")=\"y\""));

		// 300 characters are split: the first 255 go into the node itself and the remaining 45 go
		// under subscript "1".
		String longValue = "ä".repeat(300);
		eva.setValue("EVA", new Globals("TMP", "L"), longValue, false);
		assertEquals(1, sent("EVA", "K ^TMP(\"L\")"));
		assertEquals(1, sent("EVA", "s ^TMP(\"L\")=\"" + "ä".repeat(255) + "\""));
		assertEquals(1, sent("EVA", "s ^TMP(\"L\",\"1\")=\"" + "ä".repeat(45) + "\""));
		// With true, both subscript and value are converted, so "ü" becomes "}" and "Ö" becomes
		// "\".
		eva.setValue("EVA", new Globals("TMP", "Kürzel"), "Öl", true);
		assertEquals(1, sent("EVA", "s ^TMP(\"K}rzel\")=\"\\l\""));

		// getValue converts the answer back only when its flag is true.
		answer("w $$GETVAL^UTIL1(\"FARBE\")", "gr}n");
		assertEquals("grün", eva.getValue("EVA", "FARBE", true));
		assertEquals("gr}n", eva.getValue("EVA", "FARBE", false));
		eva.setValue("EVA", "FARBE", "blau", true);
		assertEquals(1, sent("EVA", "d SETVAL^UTIL1(\"FARBE\",\"blau\")"));
		eva.setValue("EVA", "FARBE", "\"rot\"", false);
		assertEquals(1, sent("EVA", "d SETVAL^UTIL1(\"FARBE\",\"\"\"rot\"\"\")"));

		// $D answers under M's $DATA rules: 11 means value and subnodes, 1 value only, 10 subnodes
		// only, 0 nothing. An error text such as <UNDEF> raises MumpsExecuteException.
		answer("w $D(^PRM(\"DEVVT\",\"1\"))", "11");
		answer("w $D(^PRM(\"DEVVT\",\"9\"))", "0");
		assertTrue(eva.existsValue("EVA", "PRM", "DEVVT", "1"));
		assertFalse(eva.existsValue("EVA", "PRM", "DEVVT", "9"));
		assertTrue(eva.existSubnodes("EVA", "PRM", "DEVVT", "1"));
		assertFalse(eva.existSubnodes("EVA", "PRM", "DEVVT", "9"));
		answer("w $D(^PRM(\"X\"))", "1");
		answer("w $D(^PRM(\"Y\"))", "10");
		answer("w $D(^PRM(\"Z\"))", "<UNDEF>");
		assertTrue(eva.existsNode("EVA", "^PRM(\"X\")"));
		assertFalse(eva.existsSubnode("EVA", "^PRM(\"X\")"));
		assertTrue(eva.existsSubnode("EVA", "^PRM(\"Y\")"));
		assertThrows(MumpsExecuteException.class, () -> eva.existsNode("EVA", "^PRM(\"Z\")"));

		// Subscripts are joined into one kill. A merge within ^TMP goes through the local K1,
		// while a merge into another global is a single M command.
		eva.killGlobal("EVA", "^TMP", "A", "B");
		eva.mergeGlobal("EVA", "^TMP(\"N\")", "^TMP(\"A\")");
		eva.mergeGlobal("EVA", "^NEU(1)", "^TMP(\"A\")");
		assertEquals(1, sent("EVA", "K ^TMP(\"A\",\"B\")"));
		assertEquals(1, sent("EVA", "K K1 M K1=^TMP(\"A\") M ^TMP(\"N\")=K1 K K1"));
		assertEquals(1, sent("EVA", "M ^NEU(1)=^TMP(\"A\")"));

		// Reading decodes with PASSDEC; writing encodes with PASSENC, and quotes inside the
		// password are doubled.
		answer("w $$PASSDEC^UTIL1($$GETVAL^UTIL1(\"KIM\"))", "geheim");
		assertEquals("geheim", eva.getPassword("EVA", "KIM"));
		eva.setPassword("EVA", "KIM", "neu".toCharArray());
		assertEquals(1, sent("EVA", "d SETVAL^UTIL1(\"KIM\",$$PASSENC^UTIL1(\"neu\"))"));
		eva.setPassword("EVA", "KIM", "a\"b".toCharArray());
		assertEquals(1, sent("EVA", "d SETVAL^UTIL1(\"KIM\",$$PASSENC^UTIL1(\"a\"\"b\"))"));
	}

	@Test
	void patientDataComesFromSD() throws Exception {
		// Fields of the ^SD record are separated by "$&", and "~" converts to "ß".
		answer("w $G(^SD(123.01))", "M}ller$&Maria$&$&Hauptstra~e 5$&70173 Stuttgart$&01.02.1960");
		answer("w $G(^SD(123.13))", "108018007");
		answer("W $P($G(^KK(108018007)),\"$&\",1)", "AOK Baden-W}rttemberg");
		answer("d ICD^UTIL1(123)", "J06.9 Infekt\r\nI10 Hypertonie");
		answer("w $G(^SD(123.,\"C\"))", "Penicillin");
		answer("w $D(^SD(123.01))", "1");
		answer("w $D(^SD(124.01))", "0");
		EVAPatient patient = eva.getEVAPatient("EVA", 123);
		assertEquals("Müller", patient.getNachname());
		assertEquals("Maria", patient.getVorname());
		assertEquals("Hauptstraße 5", patient.getStrasse());
		assertEquals("70173 Stuttgart", patient.getOrt());
		// Month 1 is February, matching the answer's 01.02.1960.
		assertEquals(new GregorianCalendar(1960, 1, 1).getTime(), patient.getGeburtsdatum());
		assertEquals("AOK Baden-Württemberg", patient.getKasse());
		assertArrayEquals(new String[] { "J06.9 Infekt", "I10 Hypertonie" }, patient.getDiagnose());
		assertEquals("Penicillin", patient.getCave());
		// Exactly one read of the main record, even though several getters were called on the
		// patient.
		assertEquals(1, sent("EVA", "w $G(^SD(123.01))"));
		assertTrue(eva.existsPatient("EVA", 123));
		assertFalse(eva.existsPatient("EVA", 124));
		assertThrows(PatientNotExistentException.class, () -> eva.getEVAPatient("EVA", 0));

		// The non-numeric line "kaputt" is skipped, leaving IDs 123 and 456.
		answer("D PSUCH^UTIL2(\"M}ller\",\"Maria\",\"\",\"W\",10)", "123\r\n456\r\nkaputt");
		List<Long> found = new ArrayList<>();
		for (EVAPatient p : eva.searchPatient("EVA", "Müller", "Maria", "", "W", 10)) {
			found.add(p.getPatientID());
		}
		assertEquals(List.of(123L, 456L), found);
		answer("D PSUCH^UTIL2(\"O\"\"Neil\",\"\",\"\",\"\",5)", "123");
		assertEquals(123L, eva.searchPatient("EVA", "O\"Neil", "", "", "", 5).get(0).getPatientID());
		// The two-argument overload uses PSUCH^UTIL4 and returns the IDs as strings.
		answer("D PSUCH^UTIL4(\"M}ller \"\"Mia\"\"\",5)", "123\r\n789");
		assertEquals(List.of("123", "789"), eva.searchPatient("EVA", "Müller \"Mia\"", 5));
	}

	@Test
	void referringDoctorsComeFromUA() throws Exception {
		// Main record fields are separated by "$&", the "M3" subnode holds the KIM mail, and the
		// 42F node holds BSNR and fax number.
		answer("d ORDER^UTIL1(\"^UA(\"\"42\"\"\",1)", String.join("\n", line("Roth$&Hans$&Dr.$&Lindenweg 2$&10115 Berlin"), line("M3", "roth.kim.example")));
		answer("d ORDER^UTIL1(\"^UA(\"\"42F\"\"\",0)", line("$&123456789$&$&$&$&$&030 999$&roth@example.org"));
		// Null filters are sent as the string "null" and booleans as "true".
		answer("D UASUCH^UTIL2(\"Roth\",\"Berlin\",\"null\",\"true\",\"null\",\"null\")", "42\r\n43");
		answer("D UASUCH^UTIL2(\"Roth\",\"\",\"null\",\"null\",\"null\",\"null\",\"true\")", "42");
		EVAUeberweisenderArzt arzt = eva.getEVAUeberweisenderArzt("EVA", 42);
		assertEquals("Roth", arzt.getNachname());
		assertEquals("10115 Berlin", arzt.getPlzUndOrt());
		assertEquals("roth.kim.example", arzt.getKIMMail());
		assertEquals("030 999", arzt.getFaxnummer());
		assertEquals("123456789", arzt.getBSNR());
		List<Long> ids = new ArrayList<>();
		for (EVAUeberweisenderArzt found : eva.searchEVAUeberweisenderArzt("EVA", "Roth", "Berlin", null, true, null, null)) {
			ids.add(found.getID());
		}
		assertEquals(List.of(42L, 43L), ids);
		// The extra trailing boolean adds a seventh argument; the result equals the doctor fetched
		// by ID.
		assertEquals(arzt, eva.searchEVAUeberweisenderArzt("EVA", "Roth", "", null, null, null, null, true).get(0));
		answer("D UASUCH^UTIL2(\"O\"\"Neil\",\"\",\"null\",\"null\",\"null\",\"null\")", "42");
		assertEquals(arzt, eva.searchEVAUeberweisenderArzt("EVA", "O\"Neil", "", null, null, null, null).get(0));

		// a keyed getter first: the positional ones read the same data
		answer("d ORDER^UTIL1(\"^UA(\"\"44\"\"\",1)", String.join("\n", line("Abel$&Anna"), line("M2", "abel.kv.example")));
		EVAUeberweisenderArzt abel = eva.getEVAUeberweisenderArzt("EVA", 44);
		assertEquals("abel.kv.example", abel.getKvConnectMail());
		assertEquals("Abel", abel.getNachname());
	}

	@Test
	void tgEntriesAreAddedReadAndRemoved() throws Exception {
		// The Date and the Calendar overloads both become YYMMDD in TTA, such as 241231. A null
		// document becomes "", and the last boolean becomes SCHLRBO 0 or 1.
		eva.addTGEntry("EVA", 123, "BEF", date(2024, 12, 31).getTime(), "Text \"x\"", "DOK");
		eva.addTGEntry("EVA", 123, "LAB", date(2025, 1, 2), "Wert", null, "Ref", true);
		assertEquals(1, sent("EVA", "N KAUS,TTA,TTG,TSAVE S KAUS=1,SCHLSDR=1,PNRSAV=123,TTA=241231,TTG=\"BEF\",SCHLDOK=\"DOK\",TSAVE=\"Text \"\"x\"\"\",SCHLREF=\"\",SCHLRBO=0 D ^SCHLSAVE"));
		assertEquals(1, sent("EVA", "N KAUS,TTA,TTG,TSAVE S KAUS=1,SCHLSDR=1,PNRSAV=123,TTA=250102,TTG=\"LAB\",SCHLDOK=\"\",TSAVE=\"Wert\",SCHLREF=\"Ref\",SCHLRBO=1 D ^SCHLSAVE"));
		// A blank entry type is rejected with MumpsExecuteException.
		assertThrows(MumpsExecuteException.class, () -> eva.addTGEntry("EVA", 123, " ", date(2025, 1, 2).getTime(), "x", null));

		// The top node holds the entry count, here 2, and the entries sit under 1 to n.
		answer("w $G(^SD(123,\"BEF241231\"))", "2");
		answer("w $G(^SD(123,\"BEF241231\",1))", "Eintrag 1");
		answer("w $G(^SD(123,\"BEF241231\",2))", "Eintrag 2");
		Globals entries = eva.getTGEntriesFromDate("EVA", 123, "BEF", date(2024, 12, 31));
		assertEquals("Eintrag 2", entries.getValueFromSubindizes("2"));
		assertEquals(2, entries.getGlobals().size());

		answer("w $D(^SD(123,\"BEF241231\"))", "11");
		answer("w ^SD(123,\"BEF241231\")", "2");
		// Removing entry 1 of 2 shifts entry 2 down: kill 1, merge 2 into 1, kill 2, store the new
		// count "1", then call SETLE^ARCHIV09, each sent once.
		eva.removeTGEntry("EVA", 123, "BEF", date(2024, 12, 31), 1);
		for (String step : new String[] { "k ^SD(123,\"BEF241231\",1)", "M ^SD(123,\"BEF241231\",1)=^SD(123,\"BEF241231\",2)",
				"k ^SD(123,\"BEF241231\",2)", "s ^SD(123,\"BEF241231\")=\"1\"", "d SETLE^ARCHIV09($$UCI^OS(\"\"),123,\"BEF\")" }) {
			assertEquals(1, sent("EVA", step), step);
		}

		answer("w $D(^SD(123,\"BEF250101\"))", "1");
		answer("w ^SD(123,\"BEF250101\")", "1");
		// A <PROT> error on the kill stops the removal; the exception carries the M error text and
		// the top node is not killed.
		answer("k ^SD(123,\"BEF250101\",1)", "<PROT>");
		MumpsExecuteException e = assertThrows(MumpsExecuteException.class, () -> eva.removeTGEntry("EVA", 123, "BEF", date(2025, 1, 1), 1));
		assertEquals("<PROT>", e.getMessage());
		assertEquals(0, sent("EVA", "k ^SD(123,\"BEF250101\")"));
	}

	@Test
	void serverTimeAndVersionsComeFromEva() throws Exception {
		answer("w $H", "67890,43200");
		answer("d ^KUBEZ w KUBEZ", "PRAXIS");
		answer("w $$SUSEVER^OS()", "15.5");
		answer("w $$ONLVERS^VERSIONL()", "25.3");
		answer("W $$UCILIST^OS()", "EVA-EVB-MGR-DEV-HOT-VOR");
		assertEquals("67890,43200", eva.getHorolog("EVA"));
		long asked = sent("EVA", "w $H");
		Calendar expected = MumpsHelper.getCalendarFromHorolog("67890,43200");
		assertTrue(Math.abs(eva.getServerTime().getTime() - expected.getTimeInMillis()) < 5000);
		assertTrue(Math.abs(eva.getServerTime().getTime() - expected.getTimeInMillis()) < 5000);
		assertEquals(asked + 1, sent("EVA", "w $H"));
		assertEquals("PRAXIS", eva.getKUBEZ("EVA"));
		assertEquals("15.5", eva.getServerSuseVersion("EVA"));
		assertEquals("25.3", eva.getVersionOnline("EVA"));
		// The list is split at "-", MGR is left out, and a null UCI is accepted.
		assertEquals(List.of("EVA", "EVB", "DEV", "HOT", "VOR"), eva.getUciList(null));
		assertEquals(System.getProperty("os.version"), eva.getServerOperatingSystemVersion());
	}

	@Test
	void workstationsAndMessages() throws Exception {
		answer("N x s x=\"\" f  s x=$O(^PRM(\"DEVVT\",x)) Q:x=\"\"  i $G(^PRM(\"DEVVT\",x))'=\"\" w x,\" \",$G(^PRM(\"DEVVT\",x,\"NAME\")),$C(13,10)", "1 Empfang\r\n2 K}che\r\n");
		assertEquals(new TreeMap<>(Map.of(1, "Empfang", 2, "Küche")), eva.getArbeitsplaetze("EVA"));
		answer("W $G(^PRM(\"DEVVT\",2,\"NAME\"))", "K}che");
		assertEquals("Küche", eva.getArbeitsplatzName("EVA", 2));
		// The command carries the client address, ";;" and the key, and the answer "7" is parsed
		// as an int.
		answer("W $$EIOEJC^OS(\"127.0.0.1;;ANSWER\")", "7");
		assertEquals(7, eva.getMyEIO(null, "ANSWER"));
		answer("W $$GEVAEXT^UTIL2(7)", "/evaext/WS07");
		assertEquals("/evaext/WS07", eva.getMyEvaext("EVA", 7));
		answer("N FELD,I D ONLLIST^OS S I=\"\" F  S I=$O(FELD(I)) Q:I=\"\"  W I,\"^\",$G(FELD(I)),$C(13,10)", "7^1234\r\n8^99\r\n");
		assertEquals(Map.of("7", "1234", "8", "99"), eva.getOnlineEIOs("EVA"));

		// The newline in a message is sent as $C(10,13), in the opposite order from the $C(13,10)
		// used by setGlobals.
		eva.sendMessage("EVA", 8, "Hallo\nWelt", false, 7);
		eva.setXBJ("EVA", "4711", "CMD", "D ^X");
		eva.putFinanceTransactionData("EVA", "123", "1", "67890,43200", "01100", "J06.9", "TG124711.1331", "Müller, Maria");
		assertEquals(1, sent("EVA", "D ^XSET,SEND^MESS(8,\"Hallo\"_$C(10,13)_\"Welt\",\"\",7,1)"));
		eva.sendMessage("EVA", 8, "Sag \"Hallo\"", false, 7);
		assertEquals(1, sent("EVA", "D ^XSET,SEND^MESS(8,\"Sag \"\"Hallo\"\"\",\"\",7,1)"));
		assertEquals(1, sent("EVA", "S ^XBJ(4711,$O(^XBJ(4711,\"\"),-1)+1,$H,\"CMD\")=\"D ^X\""));
		// Only the prefix is compared; the name is sent with the umlaut converted.
		assertTrue(TestServer.log().stream().anyMatch(l -> l.startsWith("EVA\tD HL7FT1^UTIL1(\"123\",\"1\",\"67890,43200\",\"01100\",\"J06.9\",\"TG124711.1331\",\"M}ller, Maria\"")));
		// A blank XBJ number is rejected with MumpsExecuteException.
		assertThrows(MumpsExecuteException.class, () -> eva.setXBJ("EVA", " ", "CMD", "x"));
	}

	@Test
	void dicomStudyStartsTheConfiguredViewer() throws Exception {
		Path out = TestServer.dir.resolve("viewer.txt");
		// The script writes its arguments into viewer.txt, which makes the call the viewer
		// received visible; it needs /bin/sh.
		Path script = Files.writeString(TestServer.dir.resolve("viewer.sh"), "echo \"$@\" > " + out + "\n");
		// Workstation 7's STUDYVIEWER config gives CALL and PARAM. $STUDYID, $PATID and
		// $ACCESSIONNR are replaced from the study globals, giving 1.2.3, 123 and A77.
		answer("d ORDER^UTIL1(\"^PRM(\"\"DEVVT\"\",\"\"7\"\",\"\"STUDYVIEWER\"\"\",1)",
				String.join("\n", line("CALL", "/bin/sh " + script), line("PARAM", "--study=$STUDYID $PATID $ACCESSIONNR")));
		Globals study = new Globals("DICOM", "1.2.3");
		study.addGlobal("PATIENT", "ID").setValue("123");
		study.addGlobal("PATIENT", "NAME").setValue("Müller^Maria");
		study.addGlobal("STUDY", "ACCESSION_NUMBER").setValue("A77");
		Process viewer = new DICOMStudy(study, "1.2.3", null, Logger.getLogger("test")).showViewer(eva, "EVA", 7);
		assertEquals(0, viewer.waitFor());
		assertEquals("--study=1.2.3 123 A77\n", Files.readString(out));

		// An empty viewer config for workstation 8 makes showViewer throw.
		answer("d ORDER^UTIL1(\"^PRM(\"\"DEVVT\"\",\"\"8\"\",\"\"STUDYVIEWER\"\"\",1)", "");
		assertThrows(MumpsExecuteException.class, () -> new DICOMStudy(study, "1.2.3", null, Logger.getLogger("test")).showViewer(eva, "EVA", 8));
	}

	@Test
	void archiveMapsAreReloaded() throws Exception {
		// Each answer line is a flag and a document type; the final "Kopfzeile" line adds no type.
		// reload(false, false) keeps only type 1, while reload(true, true) also admits 2 and 3. An
		// answer starting with "2" makes reload throw.
		TestServer.tcpcon.answer("EVA", Pattern.quote("N (SOCK) D VAR^ARCHIV01 S PRM=\"*\" D GET^ARCHIV04 K (SOCK)"),
				"1 1^Befund^false^false^10^true\r\n1 2^Alt^true^false^0^false\r\n0 3^Weg^false^true^0^false\r\nKopfzeile");
		TestServer.tcpcon.answer("EVB", Pattern.quote("N (SOCK) D VAR^ARCHIV01 S PRM=\"*\" D GET^ARCHIV04 K (SOCK)"), "2 keine Rechte");
		DocTypeMap docTypes = new DocTypeMap(eva, "EVA");
		docTypes.reload(false, false);
		assertEquals(List.of(1), new ArrayList<>(docTypes.getMap().keySet()));
		assertEquals("Befund", docTypes.getMap().get(1).getName());
		docTypes.reload(true, true);
		assertEquals(List.of(1, 2, 3), new ArrayList<>(docTypes.getMap().keySet()));
		assertThrows(MumpsExecuteException.class, () -> new DocTypeMap(eva, "EVB").reload(true, true));

		// Both lines are loaded whatever their leading flag, key 0 holds the first line's
		// archivist, and "M}ller" converts to "Müller".
		answer("N (SOCK) D VAR^ARCHIV01,GARCVIST^ARCHIV01(\"EVA^1\") K (SOCK)", "1 EVA^MM^1^M}ller^^Praxis^31^J^N\r\n0 EVA^AB^2^Abel");
		TestServer.tcpcon.answer("EVB", Pattern.quote("N (SOCK) D VAR^ARCHIV01,GARCVIST^ARCHIV01(\"EVB^1\") K (SOCK)"), "2");
		ArchivistMap archivists = new ArchivistMap(eva, "EVA");
		archivists.reload();
		assertEquals(2, archivists.getMap().size());
		assertEquals("Müller", archivists.getMap().get(0).getName());
		assertThrows(MumpsExecuteException.class, () -> new ArchivistMap(eva, "EVB").reload());
	}

	@Test
	void colourCachesKeepTheirOwnUci() throws Exception {
		String dauer = "d ORDER^UTIL1(\"^(\"\"\"\"\",4)", grund = "d ORDER^UTIL1(\"^(\"\"online\"\",\"\"\"\"\",5)";
		for (String uci : new String[] { "EVA", "EVB" }) {
			TestServer.tcpcon.answer(uci, Pattern.quote(dauer), line("K", uci));
			TestServer.tcpcon.answer(uci, Pattern.quote(grund), line("G", uci));
		}
		assertEquals("EVA", MumpsHelper.getBehandlungsdauerKuerzelGlobals(eva, "EVA").getValueFromSubindizes("K"));
		assertEquals("EVB", MumpsHelper.getBehandlungsgrundGlobals(eva, "EVB").getValueFromSubindizes("G"));
		assertEquals("EVB", MumpsHelper.getBehandlungsdauerKuerzelGlobals(eva, "EVB").getValueFromSubindizes("K"));
		assertEquals("EVB", MumpsHelper.getBehandlungsgrundGlobals(null, "EVB").getValueFromSubindizes("G"));
		assertArrayEquals(new Color[] { Color.WHITE, MumpsHelper.getMumpsColor(62) }, MumpsHelper.getMumpsColors("0;40"));
		assertArrayEquals(new Color[] { Color.BLACK, MumpsHelper.getMumpsColor(19) }, MumpsHelper.getMumpsColors("34"));
		// An unknown code yields null rather than a default colour.
		assertNull(MumpsHelper.getMumpsColors("99"));
		assertNull(MumpsHelper.getMumpsColor("x", null));
	}

	@Test
	void conversionsAndHelpers() throws Exception {
		Globals globals = new Globals("X");
		// The line cut to 7 characters fails to decode and is skipped; a line with only a value
		// sets the root node.
		MumpsHelper.decodeGlobalsString(String.join("\n", line("kaputt", "x").substring(0, 7), line("a", "b", "W}rde"), line("a", "c", ""),
				line("wert")), globals, Logger.getLogger("test"));
		assertEquals("Würde", globals.getValueFromSubindizes("a", "b"));
		assertEquals("", globals.getValueFromSubindizes("a", "c"));
		assertEquals("wert", globals.getValueFromSubindizes());

		// null becomes "", booleans become 1 and 0, numbers stay bare, and strings are quoted with
		// doubled quotes, so "7" stays quoted. A trailing "()" is replaced, and no arguments gives
		// "()".
		assertEquals("W $$F^R(\"\",1,0,5,-2.5,\"a\"\"b\",\"7\")", MumpsHelper.buildMumpsCall("W $$F^R", null, true, false, 5, -2.5, "a\"b", "7"));
		assertEquals("W $$F^R(1)", MumpsHelper.buildMumpsCall("W $$F^R()", 1));
		assertEquals("D RESETGLO^MVZVER99()", MumpsHelper.buildMumpsCall("D RESETGLO^MVZVER99"));
		assertEquals("a\"\"b", MumpsHelper.escapeQuotationMarks("a\"b"));
		assertEquals("d ORDER^UTIL1(\"^PRM(\"\"a\"\"\"\"b\"\"\",1)", MumpsHelper.getCmdStringForGettingGlobals("PRM", 1, "a\"b"));
		// The character map in both directions: [ \ ] { | } ~ @ stand for Ä Ö Ü ä ö ü ß §; the
		// WithoutParagraph variant leaves @ unchanged.
		assertEquals("Ä Ö Ü ä ö ü ß §", MumpsHelper.stringEVA2Java("[ \\ ] { | } ~ @"));
		assertEquals("[ \\ ] { | } ~ @", MumpsHelper.stringJava2EVA("Ä Ö Ü ä ö ü ß §"));
		assertEquals("@", MumpsHelper.stringJava2EVAWithoutParagraph("@"));
		// Umlauts expand to two letters and ß to ss.
		assertEquals("Muessig Aerger", MumpsHelper.convertUmlaute("Müßig Ärger"));

		// The second part counts seconds since midnight: 43261 s is 12:01:01, and the day converts
		// back unchanged.
		Calendar noon = MumpsHelper.getCalendarFromHorolog("67890,43261");
		assertEquals(new GregorianCalendar(2026, 10, 16, 12, 1, 1).getTime(), noon.getTime());
		assertEquals("67890,43261", MumpsHelper.getHorolog(noon));
		assertEquals(67890, MumpsHelper.getHorologDay("67890,43261"));
		TimeZone zone = TimeZone.getDefault();
		// The default zone is changed only for this round trip and restored in finally, so later
		// tests keep the original zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			assertEquals("66930,43200", MumpsHelper.getHorolog(MumpsHelper.getCalendarFromHorolog("66930,43200")));
		} finally {
			TimeZone.setDefault(zone);
		}
		assertThrows(NumberFormatException.class, () -> MumpsHelper.getCalendarFromHorolog(" "));
		// A day and month without leading zeros are accepted; ISO dates throw ParseException.
		Calendar parsed = MumpsHelper.parseDate("1.2.2024");
		assertEquals(List.of(2024, 1, 1), List.of(parsed.get(Calendar.YEAR), parsed.get(Calendar.MONTH), parsed.get(Calendar.DAY_OF_MONTH)));
		assertThrows(ParseException.class, () -> MumpsHelper.parseDate("2024-02-01"));
		// The second element counts days since the last birthday: 10 June to 15 June gives 5.
		assertArrayEquals(new int[] { 30, 0 }, MumpsHelper.getAge(date(1990, 6, 15), date(2020, 6, 15)));
		assertArrayEquals(new int[] { 30, 5 }, MumpsHelper.getAge(date(1990, 6, 10), date(2020, 6, 15)));
		assertEquals(66, MumpsHelper.getAge(new GregorianCalendar(1960, 1, 1).getTime(), "67890,0")[0]);
		// A birth date after the reference date throws ParseException.
		assertThrows(ParseException.class, () -> MumpsHelper.getAge(date(2030, 1, 1).getTime(), "67890,0"));

		String macro = "W \"a;b\"\rD ^X\u001b";
		String escaped = MumpsHelper.escapeMacroCommand(macro);
		// A semicolon inside quotes becomes %059%, CR becomes ";", and ESC becomes %027%, so
		// decimal codes are padded to three digits; unescaping restores the input.
		assertEquals("W \"a%059%b\";D ^X%027%", escaped);
		assertEquals(macro, MumpsHelper.unescapeMacroCommand(escaped, false));
		// ESC maps to %027% and CTRLB to %002%, the ASCII codes 27 and 2.
		assertEquals("%027%OA %002%x", MumpsHelper.convertOldBefehl("ESCOA CTRLBx"));

		// 1536 / 1024 = 1.5, printed with a German decimal comma.
		assertEquals("1,5 KBytes", UnitFormatter.printFileSize(1536, Locale.GERMAN));
		assertEquals("0 Bytes", UnitFormatter.printFileSize(0, Locale.GERMAN));
		// 90000 ms stays in seconds, while 10800000 ms is exactly 3 hours.
		assertEquals("90 Sekunden", UnitFormatter.printElapsedTime(90000, Locale.GERMANY));
		assertEquals("3 hours", UnitFormatter.printElapsedTime(10800000, Locale.US));

		Logger logger = Logger.getLogger("LoggerOutputStream");
		List<String> records = new ArrayList<>();
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				records.add(record.getLevel() + " " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		// The second flush adds no record, so flushing an empty buffer logs nothing; the prefix is
		// prepended to the logged text.
		try (LoggerOutputStream stream = new LoggerOutputStream(logger, Level.WARNING, "Programm: ")) {
			stream.write("Fehler".getBytes(StandardCharsets.UTF_8));
			stream.flush();
			stream.flush();
		}
		assertEquals(List.of("WARNING Programm: Fehler"), records);
		LogRecord record = new LogRecord(Level.INFO, "Nachricht");
		// Month 11 is December; the level is padded to 8 characters and followed by dd.MM.yyyy
		// HH:mm:ss, two spaces and the message.
		record.setMillis(new GregorianCalendar(2026, 11, 11, 3, 4, 5).getTimeInMillis());
		assertEquals("INFO    11.12.2026 03:04:05  Nachricht\n", new de.dalredor.EVAJavaCouplingInterface.LogfileFormatter().format(record));

		// " (1)" goes before the extension, and an existing counter is incremented, 9 to 10.
		assertEquals("Brief (1).pdf", Misc.renameDoubledFile("Brief.pdf", false));
		assertEquals("Brief (10).pdf", Misc.renameDoubledFile("Brief (9).pdf", false));
		// With true the suffix goes at the very end, even when the name contains a dot.
		assertEquals("Ordner.alt (1)", Misc.renameDoubledFile("Ordner.alt", true));
	}
}
