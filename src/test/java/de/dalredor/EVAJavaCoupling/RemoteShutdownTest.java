package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** The server as its own process, started as the README does. */
class RemoteShutdownTest {

	static Process startServer(Path settings) throws Exception {
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.rmi.server.hostname=127.0.0.1", "-Dorg.jupnp.network.useInterfaces=lo", "-cp", System.getProperty("java.class.path"),
				EVAJavaCoupling.class.getName(), settings.toString()).inheritIO().start();
	}

	@Test
	void clientShutsTheServerProcessDownAndReconnectsToItsSuccessor() throws Exception {
		Path settings = TestServer.settingsFile();
		// Registered before the child process starts, and it serves the successor as well.
		TestServer.tcpcon.answer("EVA", "W 1", "1");
		Process server = startServer(settings), successor = null;
		try {
			EVAConnector client = new EVAConnector(Logger.getLogger("test"));
			// Retries every 500 ms. The assertion fails after 40 failed attempts, about 20 s.
			for (int i = 0; client.getEVADirect() == null; i++) {
				Thread.sleep(500);
				try {
					client.connect("localhost");
				} catch (RemoteException e) {
					assertTrue(i < 40, "Server startet nicht");
				}
			}
			client.register("EVAClient");

			// without a client ID the connection is not revived: the attempt ends at its time limit with an error
			EVAConnector unregistered = new EVAConnector(Logger.getLogger("test"));
			unregistered.connect("localhost");
			assertThrows(RemoteException.class, () -> unregistered.reviveLostConnection(1));

			try {
				client.getEVADirect().shutdown();
			} catch (RemoteException e) {
				// the process ends while the call is running
			}
			assertTrue(server.waitFor(20, TimeUnit.SECONDS));
			// Exit code 0 shows the process ended on its own after the call, not by force.
			assertEquals(0, server.exitValue());

			// the client's event thread notices the lost server and reconnects to its successor
			successor = startServer(settings);
			TestServer.await(() -> {
				try {
					client.ping();
					return true;
				} catch (RemoteException e) {
					return false;
				}
			});
			// This succeeds only after the reconnect, and the client ID keeps the prefix from
			// register.
			assertEquals("1", client.executeCommand("EVA", "W 1"));
			assertTrue(client.getClientID().startsWith("EVAClient-"));
		} finally {
			// Ends a server left running by an earlier failed assertion.
			server.destroyForcibly();
			if (successor != null) {
				successor.destroyForcibly().waitFor();
			}
		}
	}
}
