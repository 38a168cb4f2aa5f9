/*
 * Sends PostScript jobs to the server's print ports (fax, cfax, eabr, epa, mail) and checks the
 * files that result and the commands a listening client receives. The database replies are
 * registered once before any test. faxCounter and dialogAnswer are read per command, so a test
 * sets them before printing. A Recorder named client collects incoming client commands; it is
 * cleared before each test, and received waits for a command with a given prefix, removes it and
 * returns the rest. PDF and TIFF output is inspected with PDFBox and ImageIO.
 */
package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalredor.EVAJavaCoupling.TestServer.Recorder;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PrintServerTest {
	/**
	 * Recorder listening as "EVAClient"; shared by all tests, so each test clears it first.
	 */
	static Recorder client;
	/**
	 * Volatile because the reply lambda reads it on a server thread.
	 */
	static volatile String faxCounter = "17";
	static volatile String dialogAnswer = "0 Dialog gestartet";

	@BeforeAll
	static void startServerAndClient() throws Exception {
		TestServer.start();
		TestServer.tcpcon.answer("EVA", "W \\$\\$GETFAXCOUNTER\\^EVAFAXE", command -> faxCounter);
		TestServer.tcpcon.answer("EVA", "W \\$\\$getUAData\\^EVAFAXE\\(\"EVA\",\"55\"\\)", "Dr. M}ller$&0711 12345");
		TestServer.tcpcon.answer("EVA", "W \\$\\$GETUEBERWEISENDERARZT\\^EVAFAXE\\(\"EVB\",\"BR\",\"000123\",\"20240101\",\"001\"\\)", "Dr. Roth$&030 999");
		TestServer.tcpcon.answer("EVA", "W \\$\\$EABRDLG\\^KVCONNEP\\(.*", command -> dialogAnswer);
		TestServer.tcpcon.answer("EVA", "W \\$\\$GetFirstName\\^INFOPATI\\(123\\)", "Maria");
		TestServer.tcpcon.answer("EVA", "W \\$\\$GetLastName\\^INFOPATI\\(123\\)", "M}ller");
		TestServer.tcpcon.answer("EVA", "W \\$\\$GetBirthDate\\^INFOPATI\\(123\\)", "01.02.1960");
		TestServer.tcpcon.answer("EVA", "W \\$\\$GetStreetHouseNumber\\^INFOPATI\\(123\\)", "Hauptstra~e 1");
		TestServer.tcpcon.answer("EVA", "W \\$\\$GetPostcodeCity\\^INFOPATI\\(123\\)", "70173 Stuttgart");
		TestServer.tcpcon.answer("EVA", "W \\$\\$GetGender\\^INFOPATI\\(123\\)", "W");
		TestServer.tcpcon.answer("EVA", "W \\$P\\(\\$P\\(\\$G\\(\\^SD\\(123\\.1\\)\\).*", "M");
		TestServer.tcpcon.answer("EVA", "N PNR,PKKN.*", "108018007\u001f0\u001fA123456789\u001f\u001f\u001f");
		client = TestServer.listen(TestServer.connector(), "EVAClient");
		// Gives the listener time to register before the first job is printed.
		Thread.sleep(1000);
	}

	@BeforeEach
	void forgetEarlierCommands() {
		client.received.clear();
	}

	/**
	 * A single PostScript page with the word "Testbrief"; the PDF checks look for it.
	 */
	static final String PAGE = "/Times-Roman findfont 20 scalefont setfont 72 700 moveto (Testbrief) show showpage\n";

	/**
	 * The job header carries the title and the "For" user; closing the socket ends the job.
	 */
	static void print(String server, String title, String body) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(TestServer.settings.getProperty("port." + server)));
				OutputStream out = socket.getOutputStream()) {
			// "Anna" in the %%For line becomes the user the server reports, and the title drives
			// receiver selection.
			out.write(("%!PS-Adobe-3.0\n%%Title: (" + title + ")\n%%For: Anna\n%%EndComments\n" + body + "%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	static String text(File pdf) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			// Each produced PDF must have exactly one page and XMP metadata.
			assertTrue(document.getNumberOfPages() == 1 && document.getDocumentCatalog().getMetadata() != null);
			return new PDFTextStripper().getText(document);
		}
	}

	/**
	 * Removing the match means a second call with the same prefix waits for a new command instead
	 * of returning the old one.
	 */
	static String received(String start) throws Exception {
		TestServer.await(() -> client.received.stream().anyMatch(c -> c.startsWith(start)));
		String command = client.received.stream().filter(c -> c.startsWith(start)).findFirst().get();
		client.received.remove(command);
		return command.substring(start.length());
	}

	/**
	 * Fields are Base64 of UTF-8 separated by ";". split drops trailing empty fields, so an empty
	 * last field disappears from the list.
	 */
	static List<String> decoded(String fields) {
		return Arrays.stream(fields.split(";")).map(f -> new String(Base64.getDecoder().decode(f), StandardCharsets.UTF_8)).collect(Collectors.toList());
	}

	static Path dir(String name) {
		return Path.of(TestServer.settings.getProperty("path." + name));
	}

	@Test
	void faxBecomesPdfAndTheClientIsTold() throws Exception {
		faxCounter = "17";
		print("fax", "Brief BR_A_000123_240101_001_55", PAGE);
		// Fields: host, user, "*", counter, database, number, receiver name, fax number, PDF path.
		List<String> data = decoded(received("CMD EVACLIENT EVAFAX "));
		String pdf = dir("evafax").resolve("Fax_17.pdf").toFile().getAbsolutePath();
		// The title's letter A selects database EVA and its trailing 55 selects the getUAData
		// query; that reply "Dr. M}ller$&0711 12345" splits at $& into a translated name and a
		// number.
		assertEquals(List.of("127.0.0.1", "Anna", "*", "17", "EVA", "000123", "Dr. Müller", "0711 12345", pdf), data);
		assertTrue(text(new File(pdf)).contains("Testbrief"));
		assertTrue(TestServer.log().contains("EVA\tW $$GETFAXCOUNTER^EVAFAXE"));

		// a job whose PostScript writes more text than a pipe holds is converted too
		faxCounter = "22";
		// Counter 22 in the client command shows this job finished too.
		print("fax", "Protokoll", "1 1 3000 { pop (Protokollzeile des Druckauftrags mit etwas Text zum Fuellen\\n) print } for flush\n" + PAGE);
		assertEquals("22", decoded(received("CMD EVACLIENT EVAFAX ")).get(3));
	}

	@Test
	void faxTitlesChooseReceiverAndData() throws Exception {
		faxCounter = "18";
		// Without a trailing number, the title's parts become the GETUEBERWEISENDERARZT query,
		// with 240101 widened to 20240101 and database EVB.
		print("fax", "BR_B_000123_240101_001", PAGE);
		assertEquals(List.of("EVB", "000123", "Dr. Roth", "030 999"), decoded(received("CMD EVACLIENT EVAFAX ")).subList(4, 8));

		faxCounter = "19";
		print("fax", "Notiz", PAGE);
		// A title with no known pattern gives "*", the counter, EVA, "0" and empty name and
		// number.
		assertEquals(List.of("*", "19", "EVA", "0", "", ""), decoded(received("CMD EVACLIENT EVAFAX ")).subList(2, 8));

		EVAConnector other = TestServer.connector();
		Recorder otherEvents = TestServer.listen(other, "EVAClient");
		Thread.sleep(1000);
		faxCounter = "20";
		String receiver = Base64.getEncoder().encodeToString(other.getClientID().getBytes(StandardCharsets.UTF_8));
		// The title addresses a client by its Base64 ID; the trailing 3, EVC and 42 appear as
		// fields 2 to 5 next to counter 20.
		print("fax", "evafax-" + receiver + "-3-EVC-42", PAGE);
		TestServer.await(() -> !otherEvents.received.isEmpty());
		String command = otherEvents.received.get(0);
		assertTrue(command.startsWith("CMD EVACLIENT EVAFAX "));
		// 21 is the length of "CMD EVACLIENT EVAFAX ".
		assertEquals(List.of("3", "20", "EVC", "42"), decoded(command.substring(21)).subList(2, 6));
		// Waits so that a command sent wrongly to the first client would have arrived before the
		// check.
		Thread.sleep(500);
		assertFalse(client.received.stream().anyMatch(c -> c.contains("EVAFAX")));
	}

	@Test
	void faxLeavesNoPdfWhenDatabaseOrConversionFails() throws Exception {
		// An error reply for the counter makes the job fail; polling the log for one more counter
		// query shows the job has reached that point.
		faxCounter = "!<NOCONNECT>";
		long asked = TestServer.log().stream().filter(l -> l.contains("GETFAXCOUNTER")).count();
		print("fax", "Notiz", PAGE);
		TestServer.await(() -> logContains("GETFAXCOUNTER", asked + 1));
		faxCounter = "21";
		// Invalid PostScript makes the conversion fail, and no Fax_21.pdf may remain.
		print("fax", "Kaputt", "gibtsnicht\n");
		Thread.sleep(5000);
		assertFalse(client.received.stream().anyMatch(c -> c.contains("EVAFAX")));
		assertFalse(Files.exists(dir("evafax").resolve("Fax_21.pdf")));
		try (var files = Files.list(dir("evafax"))) {
			// No file may carry the error text as its counter.
			assertTrue(files.noneMatch(f -> f.getFileName().toString().contains("NOCONNECT")));
		}
	}

	@Test
	void cFaxBecomesG3TiffWithIdFile() throws Exception {
		Path msg = Files.createDirectories(Path.of(TestServer.settings.getProperty("path.evaext"), "EVAFAX", "MSG"));
		print("cfax", "Fax an 0711", PAGE);
		// The job yields exactly two files: the TIFF and an ID file with the same base name.
		TestServer.await(() -> msg.toFile().list() != null && msg.toFile().list().length == 2);
		File tif = msg.toFile().listFiles((d, n) -> n.endsWith(".TIF"))[0];
		File id = new File(tif.getPath().replace(".TIF", ".ID"));
		assertEquals(List.of("Host:127.0.0.1", "Head:Fax an 0711"), Files.readAllLines(id.toPath()));
		try (ImageInputStream in = ImageIO.createImageInputStream(tif)) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			// 1728 by 2338 pixels; Compression=3 is the TIFF code for CCITT Group 3.
			assertEquals(1728, reader.getWidth(0));
			assertEquals(2338, reader.getHeight(0));
			assertTrue(describe(reader.getImageMetadata(0).getAsTree("javax_imageio_tiff_image_1.0")).contains("Compression=3"));
		}
	}

	/**
	 * Walks the metadata tree depth first and appends "name=value;" for each TIFFField, taking the
	 * value from the field's first grandchild.
	 */
	static String describe(org.w3c.dom.Node node) {
		StringBuilder sb = new StringBuilder();
		if ("TIFFField".equals(node.getNodeName())) {
			org.w3c.dom.Node value = node.getFirstChild().getFirstChild();
			sb.append(node.getAttributes().getNamedItem("name").getNodeValue()).append('=')
					.append(value.getAttributes().getNamedItem("value").getNodeValue()).append(';');
		}
		for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			sb.append(describe(child));
		}
		return sb.toString();
	}

	@Test
	void eArztbriefGetsInsuredPersonAndStartsDialog() throws Exception {
		dialogAnswer = "0 Dialog gestartet";
		print("eabr", "BR_A_000123_240101_001", PAGE);
		TestServer.await(() -> logContains("EABRDLG"));
		File[] jobs = dir("eabr").toFile().listFiles();
		// Each job gets its own directory holding the PDF and the original .ps file.
		assertEquals(1, jobs.length);
		File[] files = jobs[0].listFiles((d, n) -> n.endsWith(".pdf"));
		String text = text(files[0]);
		assertTrue(text.contains("Versicherte:"), text);
		assertTrue(text.contains("Name: Müller, Maria (*01.02.1960)"), text);
		assertTrue(text.contains("Kostenträgerkennung: 108018007 – Versicherten-ID: A123456789"), text);
		assertTrue(new File(jobs[0], jobs[0].getName() + ".ps").exists());
		String user = Base64.getEncoder().encodeToString("Anna".getBytes(StandardCharsets.UTF_8));
		// The dialog receives the Base64 user with the host, the job directory name and the title.
		assertTrue(logContains("W $$EABRDLG^KVCONNEP(\"" + user + "@127.0.0.1\",\"" + jobs[0].getName() + "\",\"BR_A_000123_240101_001\")"));

		// A nonzero dialog answer means the job is not kept: only the first job's directory
		// remains.
		dialogAnswer = "1 Kein KIM-Konto";
		print("eabr", "BR_A_000123_240101_002", PAGE);
		TestServer.await(() -> logContains("BR_A_000123_240101_002"));
		Thread.sleep(1000);
		assertEquals(1, dir("eabr").toFile().listFiles().length);
	}

	static boolean logContains(String part) {
		return logContains(part, 1);
	}

	/**
	 * Failures to read the log count as not found, so await keeps polling instead of aborting.
	 */
	static boolean logContains(String part, long times) {
		try {
			return TestServer.log().stream().filter(l -> l.contains(part)).count() >= times;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void ePAPrintJobIsAnnouncedConvertedAndHandedOver() throws Exception {
		print("epa", "eva-4711-1-Befund", PAGE);
		String id = Base64.getEncoder().encodeToString("4711".getBytes(StandardCharsets.UTF_8));
		// START yields a job id that the DATA command repeats; DATA carries the Base64 PDF path
		// and file name.
		String job = received("CMD EVACLIENT EPA3 " + id + " PRINTJOB START ");
		String[] data = received("CMD EVACLIENT EPA3 " + id + " PRINTJOB DATA " + job + " ").split(" ");
		assertEquals("eva-4711-1-Befund.pdf", new String(Base64.getDecoder().decode(data[1]), StandardCharsets.UTF_8));
		File pdf = new File(new String(Base64.getDecoder().decode(data[0]), StandardCharsets.UTF_8));
		assertEquals(dir("epa").toFile().getAbsoluteFile(), pdf.getParentFile());
		assertTrue(text(pdf).contains("Testbrief"));
	}

	@Test
	void mailPrintJobIsConvertedOrReportedFailed() throws Exception {
		print("mail", "Rechnung", PAGE);
		// The mail client is addressed by user and host, Base64-encoded.
		String id = Base64.getEncoder().encodeToString("Anna@127.0.0.1".getBytes(StandardCharsets.UTF_8));
		String job = received("CMD EVACLIENT EVAMAIL " + id + " PRINTJOB START ");
		String[] data = received("CMD EVACLIENT EVAMAIL " + id + " PRINTJOB DATA " + job + " ").split(" ");
		assertEquals("Rechnung.pdf", new String(Base64.getDecoder().decode(data[1]), StandardCharsets.UTF_8));
		assertTrue(text(new File(new String(Base64.getDecoder().decode(data[0]), StandardCharsets.UTF_8))).contains("Testbrief"));

		print("mail", "Kaputt", "gibtsnicht\n");
		job = received("CMD EVACLIENT EVAMAIL " + id + " PRINTJOB START ");
		// A failed conversion is announced as FAILED for the started job.
		received("CMD EVACLIENT EVAMAIL " + id + " PRINTJOB FAILED " + job);
		// Only the first job's PDF is in evamail, so the failed job leaves no file behind.
		assertEquals(1, dir("evamail").toFile().list().length);
	}
}
