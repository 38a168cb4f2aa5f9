/*
 * Checks command execution through the server from two client APIs. EVAConnector translates
 * umlauts into the database's letter coding on the way in and back on the way out: "Müller" is
 * sent as "M}ller", and the reply "M}ller \ @ ~" comes back as "Müller Ö § ß". EVADirectInterface
 * turns a blank command, a null or unknown database name, an error reply beginning with "!", and a
 * dropped connection into MumpsExecuteException. A command with newlines runs as separate
 * commands, each of them logged.
 */
package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ExecuteCommandTest {

	@Test
	void clientRunsCommandThroughServerWithUmlautTranslation() throws Exception {
		TestServer.start();
		// The pattern matches the translated command, which proves the translation happened before
		// sending.
		TestServer.tcpcon.answer("EVA", "W \\$\\$NAME\\^SD\\(\"M\\}ller\"\\)", "M}ller \\ @ ~");
		EVAConnector connector = TestServer.connector();
		connector.register("EVAClient");
		// The client ID is the registered name, a dash and a lower-case hex suffix.
		assertTrue(connector.getClientID().matches("EVAClient-[0-9a-f]+"));

		assertEquals("Müller Ö § ß", connector.executeCommand("EVA", "W $$NAME^SD(\"Müller\")"));
		assertTrue(TestServer.log().contains("EVA\tW $$NAME^SD(\"M}ller\")"));
		connector.disconnect();
	}

	@Test
	void commandsFailAsMumpsExecuteException() throws Exception {
		TestServer.start();
		TestServer.tcpcon.answer("EVA", "W \\$\\$BROKEN", "!<UNDEF>");
		TestServer.tcpcon.answer("EVA", "W \"Gr\\}~e\"", "Gr}~e");
		EVADirectInterface evaDirect = TestServer.evaDirect();

		// A blank command, a null database and an unknown database "EV1" are each rejected as
		// MumpsExecuteException.
		assertThrows(MumpsExecuteException.class, () -> evaDirect.executeCommand("c", "EVA", " "));
		assertThrows(MumpsExecuteException.class, () -> evaDirect.executeCommand("c", null, "W 1"));
		assertThrows(MumpsExecuteException.class, () -> evaDirect.executeCommand("c", "EV1", "W 1"));
		MumpsExecuteException e = assertThrows(MumpsExecuteException.class, () -> evaDirect.executeCommand("c", "EVA", "W $$BROKEN"));
		// A reply starting with "!" is an error, and its text ends up in the exception message.
		assertTrue(e.getMessage().contains("<UNDEF>"));
		// TCPCON ends every connection during the command: an error after the timeout, no empty answer
		TestServer.tcpcon.answer("EVA", "W \\$\\$ABBRUCH", command -> null);
		// A null reply makes the responder drop the connection; the 60-second bound fails the test
		// if the client retries endlessly instead of throwing.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(MumpsExecuteException.class, () -> evaDirect.executeCommand("c", "EVA", "W $$ABBRUCH")));

		// Without translation the reply comes back as raw letter coding.
		assertEquals("Gr}~e", evaDirect.executeCommandWithoutStringTranslation("c", "EVA", "W \"Gr}~e\""));
		evaDirect.executeCommand("c", "EVA", "S X=1\nS Y=2");
		assertTrue(TestServer.log().containsAll(java.util.List.of("EVA\tS X=1", "EVA\tS Y=2")));
	}
}
