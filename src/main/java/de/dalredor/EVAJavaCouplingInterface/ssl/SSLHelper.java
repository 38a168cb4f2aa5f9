package de.dalredor.EVAJavaCouplingInterface.ssl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Hilfsklasse für die SSL-Konfiguration
 */
public class SSLHelper {

	/**
	 * Keystore erstellen, sofern noch nicht vorhanden, mit default KeystoreProvider
	 * @param keyStoreFileName Dateiname Keystore
	 * @param keyStorePassphrase Passphrase Keystore
	 * @param logger Logger (optional)
	 * @return <code>true</code>, falls Keystore-Datei vor oder nach dem Aufruf existiert, <code>false</code> bei Fehler beim Anlegen
	 */
	public static boolean createKeyStore(String keyStoreFileName, char[] keyStorePassphrase, Logger logger) {
		try {
			// Only existence as a regular file is checked. An existing file is neither opened nor
			// validated, so true says nothing about its content or passphrase.
			if (!new File(keyStoreFileName).isFile()) {
				KeyStore kstore = KeyStore.getInstance("pkcs12");
				// Loading from null creates an empty store. store() throws on a keystore that was
				// never loaded.
				kstore.load(null, keyStorePassphrase);
				try (FileOutputStream fos = new FileOutputStream(keyStoreFileName)) {
					// The same passphrase is needed later to read this file with getKeyManager or
					// getX509TrustManager.
					kstore.store(fos, keyStorePassphrase);
				}
				if (logger != null) logger.log(Level.INFO, "Der leerer Schlüsselspeicher " + keyStoreFileName + " wurde erstellt");
			}
			return true;
		} catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
			if (logger != null) logger.log(Level.WARNING, "Der Schlüsselspeicher " + keyStoreFileName + " konnte nicht erstellt werden", e);
		}
		return false;
	}

	/**
	 * X.509-Trustmanager auf Basis des default TrustManagerFactory-Providers holen
	 * @param trustStoreFileName Dateiname des Truststores
	 * @param trustStorePassword Passwort für Truststore
	 * @param logger Logger (optional)
	 * @return X.509-TrustManager, null bei Fehler
	 */
	public static X509TrustManager getX509TrustManager(String trustStoreFileName, char[] trustStorePassword, Logger logger) {
		try {
			// The file must be PKCS12 whatever its name. A wrong password or format ends in null
			// with the error logged.
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try (FileInputStream fis = new FileInputStream(trustStoreFileName)) {
				keyStore.load(fis, trustStorePassword);
				// The file stream is closed on return, after the keystore has been fully loaded.
				return getX509TrustManager(keyStore, logger);
			}
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if (logger != null) logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			return null;
		}
	}

	/**
	 * X.509-Trustmanager des angegebenen Providers holen
	 * @param trustStoreFileName Dateiname des Truststores
	 * @param trustStorePassword Passwort für Truststore
	 * @param algorithm Name des Algorithmus für den TrustManagerFactory-Provider
	 * @param logger Logger (optional)
	 * @return X.509-TrustManager, null bei Fehler
	 */
	public static X509TrustManager getX509TrustManager(String trustStoreFileName, char[] trustStorePassword, String algorithm, Logger logger) {
		try {
			// Same as the variant without algorithm. An unknown algorithm name gives
			// NoSuchAlgorithmException and null.
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try (FileInputStream fis = new FileInputStream(trustStoreFileName)) {
				keyStore.load(fis, trustStorePassword);
				return getX509TrustManager(keyStore, algorithm, logger);
			}
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if (logger != null) logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			return null;
		}
	}

	/**
	 * X.509-Trustmanager mit default TrustManagerFactory-Provider und angegebenem Zertifikat holen
	 * @param certFileName Dateiname des Zertifikats (DER-codiert)
	 * @param logger Logger (optional)
	 * @return X.509-TrustManager, null bei Fehler
	 */
	public static X509TrustManager getX509TrustManager(String certFileName, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			// load(null) creates an empty store, because setCertificateEntry fails on an
			// uninitialized one.
			keyStore.load(null);
			try (FileInputStream fis = new FileInputStream(certFileName)) {
				// The result trusts exactly one certificate under the empty alias.
				// generateCertificate reads only the first certificate from the file.
				keyStore.setCertificateEntry("", CertificateFactory.getInstance("X.509").generateCertificate(fis));
				return getX509TrustManager(keyStore, logger);
			}
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if (logger != null) logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			return null;
		}
	}

	/**
	 * X.509-Trustmanager des angegebenen Providers und Zertifikat holen
	 * @param certFileName Dateiname des Zertifikats (DER-codiert)
	 * @param algorithm Name des Algorithmus für den TrustManagerFactory-Provider
	 * @param logger Logger (optional)
	 * @return X.509-TrustManager, null bei Fehler
	 */
	public static X509TrustManager getX509TrustManager(String certFileName, String algorithm, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			// Same empty store and single trusted certificate as the variant without algorithm.
			keyStore.load(null);
			try (FileInputStream fis = new FileInputStream(certFileName)) {
				keyStore.setCertificateEntry("", CertificateFactory.getInstance("X.509").generateCertificate(fis));
				return getX509TrustManager(keyStore, algorithm, logger);
			}
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if (logger != null) logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			return null;
		}
	}

	/**
	 * X.509-Trustmanager mit default TrustManagerFactory-Provider und angegebenem Zertifikat holen
	 * @param certDataInputStream Input stream, aus dem beim Holen das Zertifikat (DER-codiert) gelesen wird 
	 * @param logger Logger (optional)
	 * @return X.509-TrustManager, null bei Fehler
	 */
	public static X509TrustManager getX509TrustManager(InputStream certDataInputStream, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(null);
			// The stream is read but not closed here, so closing it stays with the caller.
			keyStore.setCertificateEntry("", CertificateFactory.getInstance("X.509").generateCertificate(certDataInputStream));
			return getX509TrustManager(keyStore, logger);
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if (logger != null) logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			return null;
		}
	}

	/**
	 * X.509-Trustmanager des angegebenen Providers und Zertifikat holen
	 * @param certDataInputStream Input stream, aus dem beim Holen das Zertifikat (DER-codiert) gelesen wird 
	 * @param algorithm Name des Algorithmus für den TrustManagerFactory-Provider
	 * @param logger Logger (optional)
	 * @return X.509-TrustManager, null bei Fehler
	 */
	public static X509TrustManager getX509TrustManager(InputStream certDataInputStream, String algorithm, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(null);
			// The stream is not closed here either, and the store holds just this one certificate.
			keyStore.setCertificateEntry("", CertificateFactory.getInstance("X.509").generateCertificate(certDataInputStream));
			return getX509TrustManager(keyStore, algorithm, logger);
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			if (logger != null) logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
			return null;
		}
	}

	/**
	 * X509-Trustmanager mit default TrustManagerFactory-Provider und angegebenem Keystore holen
	 * @param keyStore Schlüsselspeicher
	 * @param logger Logger (optional)
	 * @return X.509-TrustManager, null bei Fehler
	 */
	public static X509TrustManager getX509TrustManager(KeyStore keyStore, Logger logger) {
		try {
			// Only the first manager the factory builds is used.
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// With a null keyStore the factory falls back to its default trust source instead of
			// failing.
			trustManagerFactory.init(keyStore);
			TrustManager []trustManagers = trustManagerFactory.getTrustManagers();
			// An empty result or a first manager that is not X.509 counts as failure and yields
			// null, not an exception.
			if (trustManagers.length < 1 || !(trustManagers[0] instanceof X509TrustManager)) {
				if (logger != null) logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung (Trustmanager)");
				return null;
			}
			X509TrustManager trustManager = (X509TrustManager)trustManagers[0];
			// The count is the number of trusted certificates. For example, the single-certificate
			// variants log 1.
			if (logger != null) logger.log(Level.INFO, "X509-Trustmanager initialisiert, Anzahl Zertifikate: " + trustManager.getAcceptedIssuers().length);
			return trustManager;
		} catch (KeyStoreException | NoSuchAlgorithmException e) {
			if (logger != null) logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
		}
		return null;
	}

	/**
	 * X.509-Trustmanager des angegebenen Providers und Keystore holen
	 * @param keyStore Schlüsselspeicher
	 * @param algorithm Name des Algorithmus für den TrustManagerFactory-Provider
	 * @param logger Logger (optional)
	 * @return X.509-TrustManager, null bei Fehler
	 */
	public static X509TrustManager getX509TrustManager(KeyStore keyStore, String algorithm, Logger logger) {
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
			// A keystore without certificate entries still initializes, and the result then trusts
			// nothing.
			trustManagerFactory.init(keyStore);
			TrustManager []trustManagers = trustManagerFactory.getTrustManagers();
			if (trustManagers.length < 1 || !(trustManagers[0] instanceof X509TrustManager)) {
				if (logger != null) logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung (Trustmanager)");
				return null;
			}
			X509TrustManager trustManager = (X509TrustManager)trustManagers[0];
			if (logger != null) logger.log(Level.INFO, "X509-Trustmanager initialisiert, Anzahl Zertifikate: " + trustManager.getAcceptedIssuers().length);
			return trustManager;
		} catch (KeyStoreException | NoSuchAlgorithmException e) {
			if (logger != null) logger.log(Level.SEVERE, "Fehler bei der SSL-Initialisierung", e);
		}
		return null;
	}

	/**
	 * Key-Manager mit default KeyManagerFactory-Provider des Keystores aus Datei holen
	 * @param keyStoreFileName Dateiname des PKCS12-Key-Stores 
	 * @param keyStorePassword Passwort für Key-Store
	 * @param logger Logger (optional)
	 * @return Key-Manager, null bei Fehler
	 */
	public static KeyManager getKeyManager(String keyStoreFileName, char[] keyStorePassword, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try (FileInputStream fis = new FileInputStream(keyStoreFileName)) {
				// The file is closed before the factory starts, because the factory needs only the
				// loaded KeyStore.
				keyStore.load(fis, keyStorePassword);
			}
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The store passphrase must also unlock the private keys. Entries protected by another
			// password raise UnrecoverableKeyException and give null.
			keyManagerFactory.init(keyStore, keyStorePassword);
			KeyManager []keyManagers = keyManagerFactory.getKeyManagers();
			// Unlike the trust manager variants, failures here are logged as WARNING. Null means
			// no client key is available.
			if (keyManagers.length < 1) {
				if (logger != null) logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung (Keymanager)");
			} else {
				if (logger != null) logger.log(Level.INFO, "Keymanager initialisiert");
				// Only the first key manager is passed on, and any further ones are dropped.
				return keyManagers[0];
			}
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
			if (logger != null) logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung", e);
		}
		return null;
	}

	/**
	 * Key-Manager des angegebenen Providers und Keystores aus Datei holen
	 * @param keyStoreFileName Dateiname des PKCS12-Key-Stores 
	 * @param keyStorePassword Passwort für Key-Store
	 * @param algorithm Name für KeyManagerFactory-Provider
	 * @param logger Logger (optional)
	 * @return Key-Manager, null bei Fehler
	 */
	public static KeyManager getKeyManager(String keyStoreFileName, char[] keyStorePassword, String algorithm, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			try (FileInputStream fis = new FileInputStream(keyStoreFileName)) {
				keyStore.load(fis, keyStorePassword);
			}
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
			// As in the other variants, the key entries must share the store passphrase.
			keyManagerFactory.init(keyStore, keyStorePassword);
			KeyManager []keyManagers = keyManagerFactory.getKeyManagers();
			if (keyManagers.length < 1) {
				if (logger != null) logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung (Keymanager)");
			} else {
				if (logger != null) logger.log(Level.INFO, "Keymanager initialisiert");
				return keyManagers[0];
			}
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
			if (logger != null) logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung", e);
		}
		return null;
	}

	/**
	 * Key-Manager mit default KeyManagerFactory-Provider des PKCS12-Keystores aus Byte-Array holen
	 * @param keyStoreData PKCS12-Key-Store 
	 * @param keyStorePassword Passwort für Key-Store
	 * @param logger Logger (optional)
	 * @return Key-Manager, null bei Fehler
	 */
	public static KeyManager getKeyManager(byte[] keyStoreData, char[] keyStorePassword, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			// The array is read in full from memory, so no file handle is involved and none needs
			// closing.
			keyStore.load(new ByteArrayInputStream(keyStoreData), keyStorePassword);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, keyStorePassword);
			KeyManager []keyManagers = keyManagerFactory.getKeyManagers();
			if (keyManagers.length < 1) {
				if (logger != null) logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung (Keymanager)");
			} else {
				if (logger != null) logger.log(Level.INFO, "Keymanager initialisiert");
				return keyManagers[0];
			}
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
			if (logger != null) logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung", e);
		}
		return null;
	}

	/**
	 * Key-Manager des angegebenen Providers und Keystores aus Byte-Array holen
	 * @param keyStoreData PKCS12-Key-Store 
	 * @param keyStorePassword Passwort für Key-Store
	 * @param algorithm Name für KeyManagerFactory-Provider
	 * @param logger Logger (optional)
	 * @return Key-Manager, null bei Fehler
	 */
	public static KeyManager getKeyManager(byte[] keyStoreData, char[] keyStorePassword, String algorithm, Logger logger) {
		try {
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			// Same as the variant with the default algorithm. An unknown algorithm name gives
			// NoSuchAlgorithmException and null.
			keyStore.load(new ByteArrayInputStream(keyStoreData), keyStorePassword);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
			keyManagerFactory.init(keyStore, keyStorePassword);
			KeyManager []keyManagers = keyManagerFactory.getKeyManagers();
			if (keyManagers.length < 1) {
				if (logger != null) logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung (Keymanager)");
			} else {
				if (logger != null) logger.log(Level.INFO, "Keymanager initialisiert");
				return keyManagers[0];
			}
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
			if (logger != null) logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung", e);
		}
		return null;
	}

	/**
	 * SSL-Kontext mit Hilfe des Key-Managers und TrustManagers holen
	 * @param keyManager Key-Manager
	 * @param x509TrustManager X509-TrustManager
	 * @param logger Logger (optional)
	 * @return HTTPS-Kontext, null bei Fehler
	 */
	public static SSLContext getSSLContext(KeyManager keyManager, X509TrustManager x509TrustManager, Logger logger) {
		try {
			// "TLS" leaves the choice of protocol version to the provider and the peer.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// A null key manager means no client certificate is sent. A null trust manager makes
			// the context use the provider's default trust managers. The null random source
			// selects the default SecureRandom.
			sslContext.init(
				keyManager == null ? null : new KeyManager[] { keyManager },
				x509TrustManager == null ? null : new TrustManager[] { x509TrustManager },
				null
			);
			// The context is returned initialized and can be used directly for socket factories or
			// engines.
			return sslContext;
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			if (logger != null) logger.log(Level.WARNING, "Fehler bei der SSL-Initialisierung", e);
		}
		return null;
	}

}
