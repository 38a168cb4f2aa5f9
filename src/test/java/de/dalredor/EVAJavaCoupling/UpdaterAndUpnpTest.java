/*
 * Checks the updater service of the running server and, separately, that the server announces
 * itself over UPnP across a network boundary. The updater test writes files into the configured
 * updater folder and compares version, file list, sizes and contents with what the remote
 * EVAUPDATER object returns. The UPnP test starts the server and this class's main as separate
 * processes in two Linux network namespaces linked by a veth pair, then compares the lines the
 * control point prints with the expected device description.
 */
package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import de.dalredor.EVAJavaCouplingInterface.EVAUpdaterServerInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDADeviceType;
import org.junit.jupiter.api.Test;

class UpdaterAndUpnpTest {

	@Test
	void clientsUpdateThemselvesFromTheUpdaterFolder() throws Exception {
		TestServer.start();
		Path dir = Path.of(TestServer.settings.getProperty("updater.dir"));
		// The leading blank and the line end are expected to be stripped from the reported
		// version.
		Files.writeString(dir.resolve("evaclient.ver"), " 253.10.0\n");
		// An empty version file is expected to be rejected with an IOException.
		Files.writeString(dir.resolve("leer.ver"), "");
		// lib/log, client.log and client.lck are written so the listing can be shown to leave them
		// out.
		Files.createDirectories(dir.resolve("lib/log"));
		Files.writeString(dir.resolve("lib/client.jar"), "jar");
		Files.writeString(dir.resolve("lib/log/alt.txt"), "x");
		Files.writeString(dir.resolve("client.log"), "x");
		Files.writeString(dir.resolve("client.lck"), "x");
		// The updater object is bound under its own name in the registry at port 21000.
		EVAUpdaterServerInterface updater = (EVAUpdaterServerInterface) Naming.lookup("//localhost:21000/EVAUPDATER");

		assertEquals("253.10.0", updater.getEVAClientVersion());
		// Without an argument evaclient.ver is read, so both calls report the same version.
		assertEquals("253.10.0", updater.getEVAClientVersion("evaclient.ver"));
		assertThrows(IOException.class, () -> updater.getEVAClientVersion("leer.ver"));
		// Keys are paths relative to the updater folder; gross.bin is not written yet, so only
		// these three files are expected.
		Map<String, String> files = Map.of("evaclient.ver", ServerFilesTest.md5(" 253.10.0\n"), "leer.ver", ServerFilesTest.md5(""),
				"lib/client.jar", ServerFilesTest.md5("jar"));
		assertEquals(files, updater.getAvailableFiles());
		assertEquals(files, updater.getAvailableFiles());

		assertEquals(3, updater.getFileSize("lib/client.jar"));
		try (InputStream in = RemoteInputStreamClient.wrap(updater.getFile("lib/client.jar"))) {
			assertArrayEquals("jar".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
		}
		String jar = dir.resolve("lib/client.jar").toString();
		// getSmallFile takes a full path, while getFile takes one relative to the updater folder.
		assertArrayEquals("jar".getBytes(StandardCharsets.UTF_8), updater.getSmallFile(jar));
		assertThrows(FileNotFoundException.class, () -> updater.getSmallFile(dir.resolve("fehlt").toString()));
		assertThrows(FileNotFoundException.class, () -> updater.getSmallFile(dir.toString()));
		try (RandomAccessFile big = new RandomAccessFile(dir.resolve("gross.bin").toFile(), "rw")) {
			// 21 × 1024 × 1024 = 22 020 096 bytes; a file of this size is expected to be refused
			// by getSmallFile with an IOException, while the 3-byte jar above passes.
			big.setLength(21 * 1024 * 1024);
		}
		assertThrows(IOException.class, () -> updater.getSmallFile(dir.resolve("gross.bin").toString()));
		// no files outside the updater folder
		assertThrows(FileNotFoundException.class, () -> updater.getSmallFile(TestServer.dir.resolve("EVAJavaCoupling.properties").toString()));
		// A relative path climbing out with ".." is refused like a missing file.
		assertThrows(FileNotFoundException.class, () -> updater.getFile("../EVAJavaCoupling.properties"));
	}

	/** A jUPnP control point: prints type, model name and number of the EVA devices it finds. */
	public static void main(String[] args) throws Exception {
		// Runs as its own process in the client namespace; its standard output is what the
		// namespace test reads.
		UpnpServiceImpl upnp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration());
		upnp.startup();
		upnp.getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType("ElektronischVerwalteteArztpraxis")));
		// Polls up to 60 times every 500 ms, about 30 s, and stops as soon as any device is known.
		for (int i = 0; i < 60 && upnp.getRegistry().getRemoteDevices().isEmpty(); i++) {
			Thread.sleep(500);
		}
		for (RemoteDevice device : upnp.getRegistry().getRemoteDevices()) {
			// One line per device: device type, model name and model number separated by "|".
			System.out.println(device.getType().getType() + "|" + device.getDetails().getModelDetails().getModelName() + "|"
					+ device.getDetails().getModelDetails().getModelNumber());
		}
		upnp.shutdown();
	}

	static void run(String... command) throws Exception {
		// The joined command is the failure message, so a failed step names itself.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
	}

	@Test
	void serverIsFoundByAControlPointInAnotherNamespace() throws Exception {
		Path settings = TestServer.settingsFile();
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString(), cp = System.getProperty("java.class.path");
		Process server = null;
		try {
			// Creating namespaces needs the ip tool and administrator rights.
			run("ip", "netns", "add", "ejc-server");
			run("ip", "netns", "add", "ejc-client");
			run("ip", "link", "add", "ejc-veth0", "netns", "ejc-server", "type", "veth", "peer", "name", "ejc-veth1", "netns", "ejc-client");
			run("ip", "-n", "ejc-server", "addr", "add", "10.77.0.1/24", "dev", "ejc-veth0");
			run("ip", "-n", "ejc-client", "addr", "add", "10.77.0.2/24", "dev", "ejc-veth1");
			for (String[] ns : new String[][] { { "ejc-server", "ejc-veth0" }, { "ejc-client", "ejc-veth1" } }) {
				run("ip", "-n", ns[0], "link", "set", "lo", "up");
				run("ip", "-n", ns[0], "link", "set", ns[1], "up");
				run("ip", "-n", ns[0], "route", "add", "239.0.0.0/8", "dev", ns[1]);
			}
			server = new ProcessBuilder("ip", "netns", "exec", "ejc-server", java, "-cp", cp, EVAJavaCoupling.class.getName(), settings.toString())
					.inheritIO().start();
			Process controlPoint = new ProcessBuilder("ip", "netns", "exec", "ejc-client", java, "-cp", cp, getClass().getName())
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// readAllBytes blocks until the control point closes its output, that is until its
			// main ends; the later waitFor only collects the exit.
			List<String> found = new String(controlPoint.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
			controlPoint.waitFor(10, TimeUnit.SECONDS);
			// Exactly one device is expected; a network namespace keeps the host name, so the
			// model name carries the same host name the test JVM sees.
			assertEquals(List.of("ElektronischVerwalteteArztpraxis|EVA auf " + InetAddress.getLocalHost().getHostName() + "|" + Version.getVersion()), found);
		} finally {
			if (server != null) {
				server.destroyForcibly().waitFor();
			}
			// Deleting the namespaces runs even after a failed setup and ignores exit codes;
			// removing a namespace also removes its veth end and with it the peer.
			new ProcessBuilder("ip", "netns", "del", "ejc-server").start().waitFor();
			new ProcessBuilder("ip", "netns", "del", "ejc-client").start().waitFor();
		}
	}
}
