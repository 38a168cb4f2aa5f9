/*
 * Runs one server per test JVM: settingsFile starts a TcpconStub and writes a properties file that
 * points all paths and ports into a fresh temporary folder, and start passes that file to
 * EVAJavaCoupling.main. The static dir, tcpcon and settings then describe the running server for
 * the tests, which reach it through connector, evaDirect, log, listen and await.
 */
package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import stubs.TcpconStub;

import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

/** Starts the TCPCON stand-in and the server once per test JVM, as the README's start does. */
final class TestServer {
	static Path dir;
	static TcpconStub tcpcon;
	static final Properties settings = new Properties();

	/**
	 * tcpcon doubles as the started flag: settingsFile sets it while building main's argument, so
	 * later calls return at once; synchronized keeps two threads from both starting a server.
	 */
	static synchronized void start() throws Exception {
		if (tcpcon == null) {
			EVAJavaCoupling.main(new String[] { settingsFile().toString() });
		}
	}

	/** Starts the stand-in and writes the settings file for a server that uses it. */
	static Path settingsFile() throws Exception {
		// Each call makes a new folder and stub and overwrites the static fields and settings
		// keys, so they always describe the latest call.
		dir = Files.createTempDirectory("ejc");
		// Port 0 lets the stub take a free port, read back with getPort.
		tcpcon = new TcpconStub(0, null, dir.resolve("tcpcon.log"));
		settings.setProperty("tcpcon.host", "127.0.0.1");
		settings.setProperty("tcpcon.port", String.valueOf(tcpcon.getPort()));
		settings.setProperty("tcpcon.maxConnections", "4");
		settings.setProperty("tcpcon.loadBalancing", "false");
		for (String name : new String[] { "evaext", "evaint", "evaarc", "temp", "evafax", "evamail", "epa", "eabr" }) {
			Files.createDirectories(dir.resolve(name));
			settings.setProperty("path." + name, dir.resolve(name).toString());
		}
		settings.setProperty("debug", "false");
		settings.setProperty("updater.dir", Files.createDirectories(dir.resolve("updater")).toString());
		for (String port : new String[] { "port.fax", "port.cfax", "port.eabr", "port.epa", "port.mail", "mvz.port", "command.port" }) {
			// The system picks a port free at this moment; the socket is closed again before the
			// server binds it.
			try (ServerSocket free = new ServerSocket(0)) {
				settings.setProperty(port, String.valueOf(free.getLocalPort()));
			}
		}
		Path file = dir.resolve("EVAJavaCoupling.properties");
		try (Writer w = Files.newBufferedWriter(file)) {
			settings.store(w, null);
		}
		return file;
	}

	static EVAConnector connector() throws Exception {
		start();
		EVAConnector connector = new EVAConnector(Logger.getLogger("test"));
		// start runs first, so connect finds a running server behind the registry.
		connector.connect("localhost");
		return connector;
	}

	static EVADirectInterface evaDirect() throws Exception {
		start();
		return (EVADirectInterface) Naming.lookup("//localhost:" + EVAConnector.PORT_RMI + "/EVADIRECT");
	}

	/** The commands the stand-in received, each as "UCI<TAB>command". */
	static List<String> log() throws IOException {
		return Files.readAllLines(dir.resolve("tcpcon.log"), StandardCharsets.UTF_8);
	}

	static class Recorder implements EVADirectListener {
		/**
		 * A copy-on-write list lets entries be added from another thread while a test reads it.
		 */
		final List<String> received = new CopyOnWriteArrayList<>();

		public void showMessage(String message) {
			received.add("MSG " + message);
		}

		/**
		 * Shutdown notices are not recorded, so received holds only messages and commands.
		 */
		public void informAboutShutdown() {
		}

		public void sendCommand(String command) {
			received.add("CMD " + command);
		}
	}

	/** Registers the client with a recorder of the commands and messages it receives. */
	static Recorder listen(EVAConnector connector, String prefix) throws Exception {
		Recorder recorder = new Recorder();
		// The listener is added before register, so it is in place once registration completes.
		connector.addListener(recorder);
		connector.register(prefix);
		return recorder;
	}

	/** Waits up to 60 s for the condition. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 600 rounds of 100 ms; the condition is tested once more for the assertion, so
		// one that turns true during the last sleep still passes.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "Zeitüberschreitung");
	}
}
