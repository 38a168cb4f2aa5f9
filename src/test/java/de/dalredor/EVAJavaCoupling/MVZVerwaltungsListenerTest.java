/*
 * Acts as the administration master on loopback, following the listener's line protocol. The
 * server reads the master address from MEDI_MVZ and dials the master socket, so each Connection
 * blocks in accept until the server connects. Every line the master sends ends in \n and is
 * acknowledged with one boolean byte, read by send. Data replies come as \n-terminated lines, read
 * by line. Database work shows up in the responder's log, which log filters. The database replies,
 * including a SAVEGLOB handler that writes a globals file, are registered before main starts the
 * server.
 */
package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Plays the MEDI MVZ administration program (the master) on 127.0.0.1, following the listener's protocol. */
class MVZVerwaltungsListenerTest {
	static final Path MEDI_MVZ = Path.of("/evaext/PROG/EJC/MEDI-MVZ.txt");
	/**
	 * Charset for every line in both directions on the master connection.
	 */
	static final Charset CHARSET = Charset.forName("ISO-8859-15");
	static ServerSocket master;

	@BeforeAll
	static void startMasterAndServer() throws Exception {
		Path settings = TestServer.settingsFile();
		Files.createDirectories(MEDI_MVZ.getParent());
		Files.writeString(MEDI_MVZ, "# MEDI MVZ-Verwaltung\n\n127.0.0.1 # Master\n");
		// The server connects to this port; binding to loopback keeps other hosts off it, and the
		// 30-second timeout bounds each accept.
		master = new ServerSocket(Integer.parseInt(TestServer.settings.getProperty("mvz.port")), 50, InetAddress.getLoopbackAddress());
		master.setSoTimeout(30000);
		// Simulates the database export: it writes two lines to the path named in the command and
		// reports an I/O failure as a "!" error reply.
		TestServer.tcpcon.answer("EVA", "D SAVEGLOB\\^MVZVER99\\(\"(.*)\"\\)", command -> {
			Matcher m = Pattern.compile("D SAVEGLOB\\^MVZVER99\\(\"(.*)\"\\)").matcher(command);
			try {
				Files.writeString(Path.of(m.replaceFirst("$1")), "^LABPLAN(1)\nPlan A\n", CHARSET);
			} catch (IOException e) {
				return "!" + e;
			}
			return "";
		});
		TestServer.tcpcon.answer("EVA", "W \\$\\$READGLOB\\^MVZVER98\\(.*\\)", "1");
		TestServer.tcpcon.answer("EVA", "W \\$\\$NAME\\^SD\\(1\\)", "M}ller");
		EVAJavaCoupling.main(new String[] { settings.toString() });
	}

	@AfterAll
	static void removeMasterAddress() throws IOException {
		Files.deleteIfExists(MEDI_MVZ);
	}

	static class Connection implements AutoCloseable {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;

		Connection() throws IOException {
			// Waits for the server to dial in; this throws after 30 seconds if it never does.
			socket = master.accept();
			socket.setSoTimeout(30000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		boolean send(String line) throws IOException {
			out.write((line + "\n").getBytes(CHARSET));
			out.flush();
			// readBoolean treats any nonzero byte as true and throws at end of stream.
			return in.readBoolean();
		}

		String line() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			// Collects raw bytes up to \n and decodes them in CHARSET, so umlauts spanning several
			// bytes are not split.
			for (int c = in.read(); c != '\n'; c = in.read()) {
				line.write(c);
			}
			return line.toString(CHARSET);
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	static List<String> log(String part) throws IOException {
		// Lines of the responder's log that contain part, in log order.
		return TestServer.log().stream().filter(l -> l.contains(part)).toList();
	}

	@Test
	void listenerConnectsAnswersAndReconnectsAfterClose() throws Exception {
		try (Connection connection = new Connection()) {
			assertTrue(connection.send("Master: Teste Verbindung"));
			// After "Schließe Verbindung" the server closes and dials again, so the second accept
			// succeeds.
			assertTrue(connection.send("Master: Schließe Verbindung"));
		}
		try (Connection again = new Connection()) {
			assertTrue(again.send("Master: Teste Verbindung"));
		}
	}

	@Test
	void masterCommandsRunInEva() throws Exception {
		try (Connection master = new Connection()) {
			assertTrue(master.send("Master: Sende MUMPS-Command"));
			// Database and command are separated by $&; the reply arrives as one line with umlauts
			// translated.
			assertTrue(master.send("EVA$&W $$NAME^SD(1)"));
			assertEquals("Müller", master.line());

			assertTrue(master.send("Master: Fordere Globals an"));
			// The server resets, pushes each global named in the list, has them saved to a file,
			// and streams that file's lines, then EndOfFile, then the MD5 of the content.
			assertTrue(master.send("EVA$&[labplan, labinst]"));
			List<String> lines = new ArrayList<>();
			for (String line = master.line(); !line.equals("EndOfFile"); line = master.line()) {
				lines.add(line);
			}
			assertEquals(List.of("^LABPLAN(1)", "Plan A"), lines);
			assertEquals(ServerFilesTest.md5("^LABPLAN(1)\nPlan A\n"), master.line());
			assertEquals(List.of("EVA\tD RESETGLO^MVZVER99"), log("RESETGLO"));
			assertEquals(List.of("EVA\tD PUSHGLOB^MVZVER99(\"labplan\")", "EVA\tD PUSHGLOB^MVZVER99(\"labinst\")"), log("PUSHGLOB"));
			String saved = log("SAVEGLOB").get(0).replaceAll(".*\\(\"(.*)\"\\)", "$1");
			// The temporary globals file is deleted once it has been sent.
			assertFalse(Files.exists(Path.of(saved)));
			// the globals file cannot be made: nothing goes to the master, the next answer is a boolean again
			TestServer.tcpcon.answer("EVA", "D PUSHGLOB\\^MVZVER99\\(\"fehlt\"\\)", "!<UNDEF>");
			assertTrue(master.send("Master: Fordere Globals an"));
			assertTrue(master.send("EVA$&[fehlt]"));
			master.out.write("Master: Teste Verbindung\n".getBytes(CHARSET));
			// Reads the raw byte, because the failed request sends no boolean of its own to
			// consume first.
			assertEquals(1, master.in.read());

			// The first round sends a correct checksum, the second a wrong one.
			for (String checksum : new String[] { ServerFilesTest.md5("^LAB(1)\nwert\n"), "falsch" }) {
				assertTrue(master.send("Master: Sende Globals-Datei"));
				// 13 is the byte length of "^LAB(1)\nwert\n": 7 + 1 + 4 + 1.
				assertTrue(master.send("EVA$&13"));
				master.out.write("^LAB(1)\nwert\n".getBytes(CHARSET));
				assertTrue(master.send("EndOfFile"));
				assertTrue(master.send(checksum));
				// The first boolean tells whether the checksum matched; a second true follows in
				// both cases.
				assertEquals(!checksum.equals("falsch"), master.in.readBoolean());
				assertTrue(master.in.readBoolean());
			}
			List<String> read = log("READGLOB^MVZVER98");
			// Two READGLOB calls are logged over the two rounds, and the received file is deleted
			// afterwards.
			assertEquals(2, read.size());
			assertFalse(Files.exists(Path.of(read.get(0).replaceAll(".*\\(\"(.*)\"\\)", "$1"))));

			assertTrue(master.send("Master: Stelle Backup her"));
			// Database EVA, then the backup times, split by BACKUPSPLIT and TIMESPLIT; each time
			// gives one RESTBCKP call.
			assertTrue(master.send("EVABACKUPSPLIT67890,100TIMESPLIT67891,200"));
			// The restores run after the acknowledgement, so the test polls the log.
			TestServer.await(() -> {
				try {
					return log("RESTBCKP").size() == 2;
				} catch (IOException e) {
					return false;
				}
			});
			assertEquals(List.of("EVA\tD RESTBCKP^MVZVER12(\"67890,100\")", "EVA\tD RESTBCKP^MVZVER12(\"67891,200\")"), log("RESTBCKP"));
		}
	}
}
