/*
 * Drives the running server through its plain-text command port as a client would. A TCP responder
 * answers the database commands, and an EtsStub records mail requests and returns queued answers.
 * Every reply is registered before main starts the server, so the server finds them on its first
 * query. Some replies read the volatile fields profiles, mailServer and password on each call, so
 * a test changes a reply by assigning the field and sets it back afterwards. Each send is one
 * connection carrying one request line and one reply.
 */
package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.EtsStub;

/** Sends lines to the command port of the running server, as EVA does. */
class EjcCommandsTest {
	/**
	 * The CSV files are written and read back in this charset, so the umlauts in them round-trip
	 * byte for byte.
	 */
	static final Charset CP1252 = Charset.forName("cp1252");
	static EtsStub kvConnect;
	static final String PROFILES = "Telefon\u001f0711-.*\u001fLAB\u001e";
	/**
	 * Volatile because the reply lambda reads it on a server thread while a test thread may have
	 * reassigned it.
	 */
	static volatile String profiles = PROFILES;
	static volatile String mailServer = "127.0.0.1";
	static volatile String password = "geheim";

	@BeforeAll
	static void startServerAndKvConnect() throws Exception {
		Path settings = TestServer.settingsFile();
		// A lambda rather than a fixed string, so each query sees the current value of profiles.
		TestServer.tcpcon.answer("EVA", "W \\$\\$getRegex\\^PALAnonymization\\(\"Telefon\"\\)", command -> profiles);
		// The patient data for key 4711: Base64 lines for patient 123, with names in the
		// database's letter coding (M}ller, Hauptstra~e). The server must translate them before
		// they can match Müller and Hauptstraße in the CSV.
		TestServer.tcpcon.answer("EVA", "D ORDER\\^UTIL1\\(\"\\^K2\\(\"\"PAL anonymization\"\",\"\"4711\"\"\",2\\)", String.join("\n",
				globalsLine("123", "first name", "Maria"), globalsLine("123", "last name", "M}ller"), globalsLine("123", "street", "Hauptstra~e 5"),
				globalsLine("123", "postal code", "70173"), globalsLine("123", "town", "Stuttgart"), globalsLine("123", "relations", "")));
		TestServer.tcpcon.answer("EVA", "W \\$\\$CALL\\^VERSIO\\(\\)", "25.3");
		TestServer.tcpcon.answer("EVA", "d \\^KUBEZ w KUBEZ", "PRAXIS");
		TestServer.tcpcon.answer("EVA", "w \\$H", "67890,43200");
		TestServer.tcpcon.answer("EVA", "W \\$G\\(\\^PRM\\(\"EVABOX\",\"IP\"\\)\\)", command -> mailServer);
		// The user, password and PIN replies feed the server's mail login. Setting password to
		// anything but "geheim" makes GETCODE answer 61.
		TestServer.tcpcon.answer("EVA", "W \\$\\$PASSDEC\\^UTIL1\\(\\$G\\(\\^PRM\\(\"KVCONNECT\",\"LOGIN\",\"USER\"\\)\\)\\)", "praxis");
		TestServer.tcpcon.answer("EVA", "W \\$\\$PASSDEC\\^UTIL1\\(\\$G\\(\\^PRM\\(\"KVCONNECT\",\"LOGIN\",\"PASSWORD\"\\)\\)\\)", command -> password);
		TestServer.tcpcon.answer("EVA", "W \\$\\$PASSDEC\\^UTIL1\\(\\$G\\(\\^PRM\\(\"KVCONNECT\",\"LOGIN\",\"PIN\"\\)\\)\\)", "12345");
		kvConnect = new EtsStub("praxis", "0512345geheim");
		// Started only after every reply is registered; the settings file supplies the ports and
		// paths read by the helpers below.
		EVAJavaCoupling.main(new String[] { settings.toString() });
	}

	@AfterAll
	static void stopKvConnect() {
		kvConnect.close();
	}

	static String globalsLine(String... fields) {
		return Base64.getEncoder().encodeToString((String.join("\u001f", fields)).getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Command arguments travel as Base64 of UTF-8, so paths and bundles with spaces fit into one
	 * space-separated line.
	 */
	static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Ends the line with CRLF. readAllBytes returns only when the server closes the connection, so
	 * a server that never closes would block this call. trim drops the reply's line ending.
	 */
	static String send(String line) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(TestServer.settings.getProperty("command.port")))) {
			OutputStream out = socket.getOutputStream();
			out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = socket.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).trim();
		}
	}

	/**
	 * Writes, or overwrites, the file under path.evaext/pal but returns its local path; the tests
	 * name it to the server as /evaext/pal/<name>. The first data row carries name, address and
	 * phone with TG BEF; the second has only a LAB entry.
	 */
	static Path csv(String name) throws IOException {
		Path dir = Files.createDirectories(Path.of(TestServer.settings.getProperty("path.evaext"), "pal"));
		Path csv = dir.resolve(name);
		Files.writeString(csv, "Patient;Markierung;Bemerkung;Hinweis;TG-Eintrag;TG\n"
				+ "123;;Frau Müller, Hauptstraße 5, 70173 Stuttgart;Tel 0711-123456;Befund Maria MÜLLER;BEF\n"
				+ "123;;;;Labor 0711-99;LAB\n", CP1252);
		return csv;
	}

	@Test
	void palCsvIsAnonymized() throws Exception {
		Path csv = csv("export.csv");
		// "0" only acknowledges the command; the file is processed afterwards, and the source file
		// disappearing marks completion.
		assertEquals("0", send("ANONYMIZEPAL EVA " + base64("Telefon") + " " + base64("/evaext/pal/export.csv") + " 4711"));
		Path anonym = csv.resolveSibling("export_anonym.csv");
		TestServer.await(() -> !Files.exists(csv));
		// With key 4711 the names from the patient data are masked as well, including the
		// upper-case MÜLLER. The LAB row keeps its phone number.
		assertEquals(List.of("Patient;Markierung;Bemerkung;Hinweis;TG-Eintrag;TG", "123;;Frau *, *, * *;Tel *;Befund * *;BEF",
				"123;;;;Labor 0711-99;LAB"), Files.readAllLines(anonym, CP1252));
		// After use, the patient data node is removed with a K command.
		assertTrue(TestServer.log().contains("EVA\tK ^K2(\"PAL anonymization\",\"4711\")"));

		Path withoutKey = csv("ohneSchluessel.csv");
		// Without a key, only the profile pattern applies, so the names stay and only the phone
		// number is masked.
		assertEquals("0", send("ANONYMIZEPAL EVA " + base64("Telefon") + " " + base64("/evaext/pal/ohneSchluessel.csv")));
		TestServer.await(() -> !Files.exists(withoutKey));
		assertEquals("123;;Frau Müller, Hauptstraße 5, 70173 Stuttgart;Tel *;Befund Maria MÜLLER;BEF",
				Files.readAllLines(withoutKey.resolveSibling("ohneSchluessel_anonym.csv"), CP1252).get(1));

		// without a TG column every expression applies
		Path withoutTg = Files.writeString(csv.resolveSibling("ohneTG.csv"), "Patient;Hinweis\n123;Tel 0711-123456\n", CP1252);
		assertEquals("0", send("ANONYMIZEPAL EVA " + base64("Telefon") + " " + base64("/evaext/pal/ohneTG.csv")));
		TestServer.await(() -> !Files.exists(withoutTg));
		assertEquals(List.of("Patient;Hinweis", "123;Tel *"), Files.readAllLines(withoutTg.resolveSibling("ohneTG_anonym.csv"), CP1252));
	}

	@Test
	void palRefusalsLeaveTheFile() throws Exception {
		// With an unusable profile reply the job is refused, yet the command still answers "0".
		profiles = "0";
		Path inUse = csv("inuse.csv");
		assertEquals("0", send("ANONYMIZEPAL EVA " + base64("Telefon") + " " + base64("/evaext/pal/inuse.csv") + " 4711"));
		Path outside = Files.writeString(TestServer.dir.resolve("outside.csv"), "Patient;Bemerkung\n");
		// This path leaves /evaext through "..", and the file must not be touched.
		assertEquals("0", send("ANONYMIZEPAL EVA " + base64("Telefon") + " " + base64("/evaext/../outside.csv")));
		// A refusal leaves no sign to wait for, so a fixed pause gives the server time to act
		// wrongly before the checks.
		Thread.sleep(2000);
		assertTrue(Files.exists(inUse) && Files.exists(outside));
		assertFalse(Files.exists(inUse.resolveSibling("inuse_anonym.csv")));
		assertFalse(Files.exists(outside.resolveSibling("outside_anonym.csv")));
		assertEquals("-1 Unbekannter Befehl", send("FORMAT C:"));
		profiles = PROFILES;

		// a host that is neither the MSM server nor this machine, in a namespace of its own, gets no answer
		try {
			UpdaterAndUpnpTest.run("ip", "netns", "add", "ejc-fremd");
			UpdaterAndUpnpTest.run("ip", "link", "add", "ejc-veth2", "type", "veth", "peer", "name", "ejc-veth3", "netns", "ejc-fremd");
			UpdaterAndUpnpTest.run("ip", "addr", "add", "10.78.0.1/24", "dev", "ejc-veth2");
			UpdaterAndUpnpTest.run("ip", "link", "set", "ejc-veth2", "up");
			UpdaterAndUpnpTest.run("ip", "-n", "ejc-fremd", "addr", "add", "10.78.0.2/24", "dev", "ejc-veth3");
			UpdaterAndUpnpTest.run("ip", "-n", "ejc-fremd", "link", "set", "ejc-veth3", "up");
			// "verbunden" proves the connection was accepted. cat then prints whatever the server
			// sends until it closes.
			Process other = new ProcessBuilder("ip", "netns", "exec", "ejc-fremd", "bash", "-c", "exec 3<>/dev/tcp/10.78.0.1/"
					+ TestServer.settings.getProperty("command.port") + " && echo verbunden && printf 'FORMAT C:\\r\\n' >&3 && cat <&3").start();
			// Only "verbunden" arrives: the server closes the connection from this host without
			// answering the command.
			assertEquals("verbunden\n", new String(other.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
		} finally {
			// Deleting the namespace also removes the veth pair, so a rerun can create it again.
			new ProcessBuilder("ip", "netns", "del", "ejc-fremd").start().waitFor();
		}
	}

	@Test
	void eTerminserviceRequestsAreAnswered() throws Exception {
		// Queued answer, returned for the next mail request.
		kvConnect.answers.add("<Bundle>Vermittlungscode</Bundle>".getBytes(StandardCharsets.UTF_8));
		String bundle = base64("<Bundle>Anforderung</Bundle>");
		// Earlier tests may have left requests behind, so the index is taken relative to this
		// count.
		int before = kvConnect.requests.size();
		// The reply is "00" followed by the answer's body part.
		assertEquals("00 <Bundle>Vermittlungscode</Bundle>", send("GETCODE EVA PTV11 " + bundle));
		var request = kvConnect.requests.get(before);
		assertEquals("eTS;Vermittlungscode-Anforderung-PTV11;V2.0", request.getHeader("X-KVC-Dienstkennung", null));
		assertEquals("eTerminservice@kv-safenet.de", request.getAllRecipients()[0].toString());
		// The first body part of the sent multipart holds the decoded bundle.
		assertEquals("<Bundle>Anforderung</Bundle>", new String(((MimeMultipart) request.getContent()).getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8));

		kvConnect.answers.add("<Bundle>Abrechnung</Bundle>".getBytes(StandardCharsets.UTF_8));
		// The reply lists both answers, the earlier one first, separated by CRLF.
		assertEquals("00 <Bundle>Vermittlungscode</Bundle>\r\n<Bundle>Abrechnung</Bundle>", send("GETAPPOINTMENTS EVA " + bundle));
		assertEquals("eTS;TSS-Abrechnungsinformation-Anforderung;V2.0", kvConnect.requests.get(before + 1).getHeader("X-KVC-Dienstkennung", null));
		// Each exchange is logged in the database through KVCLOG^KVCONNEH.
		assertTrue(TestServer.log().stream().anyMatch(l -> l.startsWith("EVA\tD KVCLOG^KVCONNEH(")));
	}

	@Test
	void eTerminserviceFailuresReturnTheirCodes() throws Exception {
		// Clears answers that earlier tests did not consume, so the codes below come only from the
		// failures set up here.
		kvConnect.answers.clear();
		String bundle = base64("<Bundle/>");
		// An empty mail server address gives 96 and a wrong password gives 61.
		mailServer = "";
		assertEquals("96", send("GETCODE EVA PTV11 " + bundle));
		mailServer = "127.0.0.1";
		password = "falsch";
		assertEquals("61", send("GETCODE EVA PTV11 " + bundle));
		password = "geheim";
		// With no queued answer, GETAPPOINTMENTS gives 20.
		assertEquals("20", send("GETAPPOINTMENTS EVA " + bundle));

		// a reply that is plain text, not multipart, has no attachment
		kvConnect.plainText = true;
		kvConnect.answers.add("Kein Anhang".getBytes(StandardCharsets.UTF_8));
		assertEquals("01", send("GETCODE EVA PTV11 " + bundle));
		kvConnect.plainText = false;
		kvConnect.answers.clear();
	}
}
