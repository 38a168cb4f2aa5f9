/*
 * Tests the KVC proxy client against a KvcProxyStub with canned answers, and the SSLHelper
 * factories for key stores, trust managers, key managers and SSL contexts. Key material is made
 * once with keytool into a temporary folder shared by all tests: a self-signed server key pair,
 * its exported certificate and a trust store holding that certificate. The SSL test then carries a
 * real TLS handshake between an in-process HTTPS server and a client built from the helpers, and
 * the last test checks that bad input yields null or false rather than an exception.
 */
package de.dalredor.EVAJavaCouplingInterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.dalredor.EVAJavaCouplingInterface.exceptions.ProxyException;
import de.dalredor.EVAJavaCouplingInterface.kvcproxy.Environment;
import de.dalredor.EVAJavaCouplingInterface.kvcproxy.KVCProxyConnector;
import de.dalredor.EVAJavaCouplingInterface.kvcproxy.result.PingResult;
import de.dalredor.EVAJavaCouplingInterface.kvcproxy.result.SearchResult;
import de.dalredor.EVAJavaCouplingInterface.ssl.DummyHostnameVerifier;
import de.dalredor.EVAJavaCouplingInterface.ssl.SSLHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.KvcProxyStub;

class KvcProxyAndSslTest {
	static final Logger LOGGER = Logger.getLogger("test");
	/**
	 * Matches the -storepass given to keytool below, so every store made here opens with it.
	 */
	static final char[] PASSWORD = "geheim".toCharArray();
	static KvcProxyStub proxy;
	/**
	 * A static temporary folder lives for the whole class, so the files made in
	 * startProxyAndMakeKeys reach every test.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void startProxyAndMakeKeys() throws Exception {
		proxy = new KvcProxyStub();
		// Lines before ">>" are expected to be skipped; each {...} line becomes one map with the
		// "attr: " prefix removed from each value, and the trailing ERR line marks the size limit
		// instead of failing the search.
		proxy.answer("SEARCH mail=\\*@praxis\\.de", "HELLO KVC-Proxy\n>>\n{cn=cn: Dr. Roth, mail=mail: roth@praxis.de}\n{cn=cn: Abel, mail=mail: abel@praxis.de}\nERR: Sizelimit Exceeded");
		// ERR as the only reply line is expected to surface as a ProxyException carrying the text
		// after "ERR: ".
		proxy.answer("SEARCH cn=niemand", ">>\nERR: No such object");
		// No reply line at all after ">>" is expected to be refused too.
		proxy.answer("SEARCH leer", "HELLO\n>>");
		proxy.answer("SETENV R1", ">>\ntrue");
		// The line after OK names the environment; "R1" is expected to map to REFERENCE_SYSTEM_1.
		proxy.answer("STATUS", ">>\nOK\nR1: Referenzsystem 1");
		proxy.answer("PING roth", ">>\nkvc.example\n2.1.0");
		// In a ping reply the first line is the remote host and the second the server version; an
		// ERR in the version slot makes the ping false.
		proxy.answer("PING weg", ">>\nkvc.example\nERR: nicht erreichbar");
		run("keytool", "-genkeypair", "-alias", "ejc", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=ejc-test", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", dir.resolve("server.p12").toString(), "-storepass", "geheim");
		run("keytool", "-exportcert", "-alias", "ejc", "-keystore", dir.resolve("server.p12").toString(), "-storepass", "geheim",
				"-file", dir.resolve("server.cer").toString());
		// The trust store holds only this certificate, so each trust manager built from it lists
		// CN=ejc-test as its first accepted issuer.
		run("keytool", "-importcert", "-noprompt", "-alias", "ejc", "-file", dir.resolve("server.cer").toString(),
				"-storetype", "PKCS12", "-keystore", dir.resolve("trust.p12").toString(), "-storepass", "geheim");
	}

	static void run(String... command) throws Exception {
		// keytool must be on the PATH; a non-zero exit fails the setup.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	void proxyAnswersReachTheCaller() throws Exception {
		KVCProxyConnector connector = new KVCProxyConnector("127.0.0.1", LOGGER);
		connector.connect();
		// The filter carries surrounding blanks while the canned answer is keyed without them.
		SearchResult search = connector.search(" mail=*@praxis.de ");
		assertEquals(List.of(Map.of("cn", "Dr. Roth", "mail", "roth@praxis.de"), Map.of("cn", "Abel", "mail", "abel@praxis.de")), search.getValue());
		assertTrue(search.isSizeLimitExceeded());
		assertTrue(connector.setenv("R1").getValue());
		assertEquals(Environment.REFERENCE_SYSTEM_1, connector.status().getValue());
		PingResult ping = connector.ping("roth");
		assertTrue(ping.getValue());
		assertEquals("kvc.example", ping.getRemoteHost());
		assertEquals("2.1.0", ping.getServerVersion());
		assertFalse(connector.ping("weg").getValue());

		// After disconnect the same connector can connect again and keep working.
		connector.disconnect();
		assertFalse(connector.isConnected());
		connector.connect();
		assertTrue(connector.setenv("R1").getValue());
		connector.disconnect();
	}

	@Test
	void proxyErrorsAreProxyExceptions() throws Exception {
		KVCProxyConnector connector = new KVCProxyConnector("127.0.0.1", LOGGER);
		connector.connect();
		// The failure is expected when the result of this search is read.
		ProxyException error = assertThrows(ProxyException.class, () -> connector.search("cn=niemand").getValue());
		assertEquals("No such object", error.getMessage());
		assertThrows(ProxyException.class, () -> connector.search("leer"));
		// R9 has no canned answer; the test expects a ProxyException wrapping the underlying
		// error.
		ProxyException unknown = assertThrows(ProxyException.class, () -> connector.setenv("R9"));
		assertEquals("unbekannter Befehl", unknown.getCause().getMessage());
		connector.disconnect();
	}

	@Test
	void sslContextFromTheHelpersCarriesATlsHandshake() throws Exception {
		Path store = dir.resolve("neu.p12");
		// createKeyStore makes an empty PKCS12 store, so it loads with the same password and has
		// no entries.
		assertTrue(SSLHelper.createKeyStore(store.toString(), PASSWORD, LOGGER));
		KeyStore created = KeyStore.getInstance("pkcs12");
		try (InputStream in = Files.newInputStream(store)) {
			created.load(in, PASSWORD);
		}
		assertEquals(0, created.size());
		// Calling it again on the existing path with another password still succeeds.
		assertTrue(SSLHelper.createKeyStore(store.toString(), "anders".toCharArray(), LOGGER));

		String trust = dir.resolve("trust.p12").toString(), cert = dir.resolve("server.cer").toString(), keys = dir.resolve("server.p12").toString();
		KeyStore trustStore = KeyStore.getInstance("pkcs12");
		try (InputStream in = new FileInputStream(trust)) {
			trustStore.load(in, PASSWORD);
		}
		// Two streams, because each stream-based call consumes the one it is given.
		try (InputStream certStream = new FileInputStream(cert); InputStream certStream2 = new FileInputStream(cert)) {
			// Eight ways to the same trust manager: store file with password, certificate file,
			// open stream and loaded KeyStore, each with and without an explicit "PKIX" algorithm.
			for (X509TrustManager trustManager : new X509TrustManager[] { SSLHelper.getX509TrustManager(trust, PASSWORD, LOGGER),
					SSLHelper.getX509TrustManager(trust, PASSWORD, "PKIX", LOGGER), SSLHelper.getX509TrustManager(cert, LOGGER),
					SSLHelper.getX509TrustManager(cert, "PKIX", LOGGER), SSLHelper.getX509TrustManager(certStream, LOGGER),
					SSLHelper.getX509TrustManager(certStream2, "PKIX", LOGGER), SSLHelper.getX509TrustManager(trustStore, LOGGER),
					SSLHelper.getX509TrustManager(trustStore, "PKIX", LOGGER) }) {
				assertEquals("CN=ejc-test", trustManager.getAcceptedIssuers()[0].getSubjectX500Principal().getName());
			}
		}
		byte[] keyData = Files.readAllBytes(Path.of(keys));
		for (KeyManager keyManager : new KeyManager[] { SSLHelper.getKeyManager(keyData, PASSWORD, LOGGER),
				SSLHelper.getKeyManager(keyData, PASSWORD, "SunX509", LOGGER), SSLHelper.getKeyManager(keys, PASSWORD, "SunX509", LOGGER) }) {
			assertNotNull(keyManager);
		}

		// The server side needs only a key manager and the client side only a trust manager; the
		// other argument is null.
		SSLContext serverContext = SSLHelper.getSSLContext(SSLHelper.getKeyManager(keys, PASSWORD, LOGGER), null, LOGGER);
		SSLContext clientContext = SSLHelper.getSSLContext(null, SSLHelper.getX509TrustManager(cert, LOGGER), LOGGER);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/", exchange -> {
			// The length 2 matches the two bytes of "ok" written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
			// The client context trusts only the exported certificate, so a completed request
			// shows the server presents the key made by keytool.
			connection.setSSLSocketFactory(clientContext.getSocketFactory());
			connection.setHostnameVerifier(new DummyHostnameVerifier());
			assertEquals("ok", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("CN=ejc-test", ((java.security.cert.X509Certificate) connection.getServerCertificates()[0]).getSubjectX500Principal().getName());
			// the verifier accepts only the names the certificate carries
			try (SSLSocket socket = (SSLSocket) clientContext.getSocketFactory().createSocket("127.0.0.1", server.getAddress().getPort())) {
				// The explicit handshake yields the SSLSession that the verifier is checked
				// against.
				socket.startHandshake();
				assertTrue(new DummyHostnameVerifier().verify("127.0.0.1", socket.getSession()));
				assertFalse(new DummyHostnameVerifier().verify("localhost", socket.getSession()));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	void wrongPasswordsAndMissingFilesGiveNull() {
		String keys = dir.resolve("server.p12").toString(), missing = dir.resolve("fehlt.p12").toString();
		char[] wrong = "falsch".toCharArray();
		// The password-protected key store opened with a wrong password.
		assertNull(SSLHelper.getX509TrustManager(keys, wrong, LOGGER));
		assertNull(SSLHelper.getX509TrustManager(missing, PASSWORD, LOGGER));
		// An unknown algorithm name yields null as well.
		assertNull(SSLHelper.getX509TrustManager(keys, PASSWORD, "GIBTSNICHT", LOGGER));
		assertNull(SSLHelper.getX509TrustManager(missing, LOGGER));
		assertNull(SSLHelper.getKeyManager(keys, wrong, LOGGER));
		assertNull(SSLHelper.getKeyManager(missing, PASSWORD, LOGGER));
		// Bytes that are no PKCS12 store give null instead of an exception.
		assertNull(SSLHelper.getKeyManager("kein p12".getBytes(StandardCharsets.UTF_8), PASSWORD, LOGGER));
		// The missing parent folder is not created, so the store cannot be written.
		assertFalse(SSLHelper.createKeyStore(dir.resolve("fehlt/neu.p12").toString(), PASSWORD, LOGGER));
	}
}
