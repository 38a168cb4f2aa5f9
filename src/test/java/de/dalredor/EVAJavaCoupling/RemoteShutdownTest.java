package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class RemoteShutdownTest {

	@Test
	void clientShutsTheServerProcessDown() throws Exception {
		Path settings = TestServer.settingsFile();
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.rmi.server.hostname=127.0.0.1", "-Dorg.jupnp.network.useInterfaces=lo", "-cp", System.getProperty("java.class.path"),
				EVAJavaCoupling.class.getName(), settings.toString()).inheritIO().start();
		try {
			EVAConnector client = new EVAConnector(Logger.getLogger("test"));
			for (int i = 0; client.getEVADirect() == null; i++) {
				Thread.sleep(500);
				try {
					client.connect("localhost");
				} catch (RemoteException e) {
					assertTrue(i < 40, "Server startet nicht");
				}
			}
			try {
				client.getEVADirect().shutdown();
			} catch (RemoteException e) {
				// the process ends while the call is running
			}
			assertTrue(server.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
		} finally {
			server.destroyForcibly();
		}
	}
}
