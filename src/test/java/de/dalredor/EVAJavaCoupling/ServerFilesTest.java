/*
 * Exercises the file calls of the remote EVADIRECT object against the server that TestServer runs
 * in this JVM, with every file under TestServer.dir. Each test looks the object up afresh and
 * works on real files, so results are checked both through the remote calls and directly with
 * java.nio. Expected contents and MD5 values are built with the same UTF-8 and hex helpers the
 * server's answers are compared against.
 */
package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.healthmarketscience.rmiio.RemoteOutputStreamClient;

import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ServerFilesTest {

	/**
	 * UTF-8 keeps sizes predictable: "Neuer Brief" is 11 ASCII bytes, which is what getFileSize
	 * must report after the overwrite.
	 */
	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Lower-case hex of the MD5 digest of the UTF-8 bytes; getFileMap and the updater's file list
	 * are expected to use exactly this form for their values.
	 */
	static String md5(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes(s)));
	}

	@Test
	void filesAreWrittenReadStreamedAndListed() throws Exception {
		EVADirectInterface eva = TestServer.evaDirect();
		Path root = TestServer.dir.resolve("files");
		String path = root.resolve("a/b/brief.txt").toString();

		// Neither "files" nor "a/b" exists yet, so this call is expected to create the missing
		// folders.
		eva.putSmallFileToServer(path, bytes("Brief"), false);
		assertTrue(eva.existsFileOnServer(path));
		assertArrayEquals(bytes("Brief"), eva.getSmallFileFromServer(path));
		// The server shares this JVM's file system, so its timestamp must equal the one read
		// locally, in milliseconds.
		assertEquals(Files.getLastModifiedTime(Path.of(path)).toMillis(), eva.getFileLastModifiedOnServer(path));
		// With true an existing file may be replaced; the refusal for false is checked in
		// fileRefusalsReachTheClient.
		eva.putSmallFileToServer(path, bytes("Neuer Brief"), true);
		assertEquals(11, eva.getFileSize(path));

		for (boolean gzip : new boolean[] { false, true }) {
			String streamed = root.resolve("stream" + gzip + ".txt").toString();
			// The write stream is closed by try-with-resources before the read opens, so the file
			// is complete when read back; each file is read with the same gzip flag it was written
			// with.
			try (OutputStream out = RemoteOutputStreamClient.wrap(eva.getFileOutputStream(streamed, gzip))) {
				out.write(bytes("gestreamt " + gzip));
			}
			try (InputStream in = RemoteInputStreamClient.wrap(eva.getFileInputStream(streamed, gzip))) {
				assertArrayEquals(bytes("gestreamt " + gzip), in.readAllBytes());
			}
		}

		// These entries lie inside root but must not show up in the map: the log folder, a .log
		// file and a .lck file.
		Files.createDirectories(root.resolve("log"));
		Files.writeString(root.resolve("log/x.txt"), "x");
		Files.writeString(root.resolve("server.log"), "x");
		Files.writeString(root.resolve("db.lck"), "x");
		// Keys are paths relative to root with forward slashes; only the three files written above
		// are expected.
		Map<String, String> files = Map.of("a/b/brief.txt", md5("Neuer Brief"), "streamfalse.txt", md5("gestreamt false"),
				"streamtrue.txt", md5("gestreamt true"));
		assertEquals(files, eva.getFileMap(root.toString()));
		// The second call must give the same map as the first.
		assertEquals(files, eva.getFileMap(root.toString()));

		eva.deleteFileOnServer(path);
		assertFalse(eva.existsFileOnServer(path));
	}

	@Test
	void fileRefusalsReachTheClient() throws Exception {
		EVADirectInterface eva = TestServer.evaDirect();
		String missing = TestServer.dir.resolve("fehlt.txt").toString();
		String dir = TestServer.dir.toString();
		String existing = TestServer.dir.resolve("da.txt").toString();
		Files.writeString(Path.of(existing), "da");

		assertThrows(FileNotFoundException.class, () -> eva.getSmallFileFromServer(missing));
		// A folder is refused the same way as a missing file.
		assertThrows(FileNotFoundException.class, () -> eva.getSmallFileFromServer(dir));
		IOException e = assertThrows(IOException.class, () -> eva.putSmallFileToServer(existing, bytes("neu"), false));
		assertTrue(e.getMessage().contains("existiert bereits"));
		// The refused write must leave the old content untouched.
		assertEquals("da", Files.readString(Path.of(existing)));
		assertThrows(IOException.class, () -> eva.deleteFileOnServer(missing));
		assertThrows(IOException.class, () -> eva.getFileLastModifiedOnServer(missing));
		assertThrows(FileNotFoundException.class, () -> eva.getFileInputStream(missing, false));
		// getFileMap needs a folder; a regular file is refused.
		assertThrows(FileNotFoundException.class, () -> eva.getFileMap(existing));
	}

	@Test
	void zipEntriesAreListedAndStreamedUnderHandles() throws Exception {
		EVADirectInterface eva = TestServer.evaDirect();
		Path zip = TestServer.dir.resolve("archiv.zip");
		// 5000 zero bytes compress far below their size, which the compressed-size check relies
		// on.
		byte[] content = new byte[5000];
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("dok/befund.txt"));
			out.write(content);
			out.putNextEntry(new ZipEntry("bild.jpg"));
			out.write(bytes("jpg"));
		}
		String path = zip.toString();

		// Names come back in the order the entries were written.
		assertEquals(Arrays.asList("dok/befund.txt", "bild.jpg"), eva.getZipEntryNames(path));
		assertEquals(5000, eva.getZipEntrySize(path, "dok/befund.txt"));
		assertTrue(eva.getZipEntryCompressedSize(path, "dok/befund.txt") < 5000);
		// Handle 17 names the opened archive; it stays open after this stream ends, which is why a
		// second request under it fails and closeZipFile still finds it.
		try (InputStream in = RemoteInputStreamClient.wrap(eva.getZipFileInputStream(path, "dok/befund.txt", true, 17))) {
			assertArrayEquals(content, in.readAllBytes());
		}
		assertThrows(IllegalStateException.class, () -> eva.getZipFileInputStream(path, "bild.jpg", false, 17));
		assertTrue(eva.closeZipFile(17));
		// Once closed the handle is gone, so a second close returns false.
		assertFalse(eva.closeZipFile(17));
	}

	@Test
	void serverFactsComeFromTheServerAndItsSettings() throws Exception {
		EVADirectInterface eva = TestServer.evaDirect();
		assertEquals(TestServer.settings.getProperty("path.evaext"), eva.getPathToEvaextOnServer());
		assertEquals(TestServer.settings.getProperty("path.evaarc"), eva.getPathToEvaarcOnServer());
		// The server runs in this JVM, so the processor count must match.
		assertEquals(Runtime.getRuntime().availableProcessors(), eva.getAvailableProcessors());
		assertTrue(eva.getTotalPhysicalMemorySize() > 0);
		assertTrue(eva.getFreeSpaceOnServer() <= eva.getTotalSpaceOnServer());
		// The server's address list must include the loopback address.
		assertTrue(Arrays.asList(eva.getMyIP()).contains(InetAddress.getByName("127.0.0.1")));
	}
}
