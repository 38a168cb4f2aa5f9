/*
 * Exposes one RMI remote object that runs MUMPS commands in a given UCI, moves files and ZIP
 * entries between client and server, reports host figures, and delivers server events to clients
 * that long-poll. A client calls register to get an ID recorded in clientHosts, then calls
 * waitForNextServerEvent in a loop. That call blocks on a per-ID list in clientEventsLists, which
 * sendPing/Command/MessageToListener fill through sendEventToNATListeners. unregister drops the
 * ID, and so does the five-minute staleness check on event lists. When locks are nested, they are
 * taken in the order clientEventsLists, then an event list, then clientHosts. ZIP files opened for
 * streaming stay in openZipFileMap under a client-chosen ID until closeZipFile or
 * closeAllZipFiles. getFileMap caches MD5 sums per relative path and reuses a sum while the file's
 * modification time is unchanged.
 */
package de.dalredor.EVAJavaCoupling;

import com.healthmarketscience.rmiio.GZIPRemoteInputStream;
import com.healthmarketscience.rmiio.GZIPRemoteOutputStream;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamServer;
import com.healthmarketscience.rmiio.RemoteOutputStream;
import com.healthmarketscience.rmiio.RemoteOutputStreamServer;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;
import com.healthmarketscience.rmiio.SimpleRemoteOutputStream;
import com.sun.management.OperatingSystemMXBean;

import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.ServerEvents.CommandServerEvent;
import de.dalredor.EVAJavaCouplingInterface.ServerEvents.MessageServerEvent;
import de.dalredor.EVAJavaCouplingInterface.ServerEvents.PingServerEvent;
import de.dalredor.EVAJavaCouplingInterface.ServerEvents.ServerEvent;
import de.dalredor.EVAJavaCouplingInterface.UpdaterHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implementiert über RMI das Interface <link>EVADirectInterface</link>.
 */
@SuppressWarnings({"RedundantThrows", "WeakerAccess"})
public class EVADirectImplementation extends UnicastRemoteObject implements EVADirectInterface {

	// Marked transient because UnicastRemoteObject is Serializable; the logger, coupling and
	// helper objects are not part of any serialized state.
	private final transient Logger logger;

	private final transient EVAJavaCoupling evaJavaCoupling;

	/**
	 * Zuordnung von Client-ID zu Client-Host, der per {@link RemoteServer#getClientHost()}
	 * ermittelt wird. Beim Abmelden des Clients wird der Eintrag gelöscht.
	 */
	private final transient TreeMap<String, String> clientHosts = new TreeMap<>();

	/**
	 * Zufallsgenerator zur Erzeugung der eindeutigen Client-ID
	 */
	private final transient Random random = new Random(System.nanoTime());

	/**
	 * Offene NAT-Ping-, NAT-Command- und NAT-Message-Events je Client-ID.
	 * Beim Abmelden des Clients wird der Eintrag gelöscht.
	 */
	private final TreeMap<String, LinkedList<ServerEvent>> clientEventsLists = new TreeMap<String, LinkedList<ServerEvent>>();

	/**
	 * Arbeitsverzeichnis, dessen Dateisystem für die Abfrage des freien und
	 * gesamten Speicherplatzes verwendet wird.
	 */
	private final transient File userDir = new File(System.getProperty("user.dir", "log"));

	/**
	 * Liste der von {@link #getZipFileInputStream(String, String, boolean, long)} mit
	 * {@link ZipFile#ZipFile(String)} geöffneten ZIP-Dateien, which we need to
	 * close later by demand of the client using {@link #closeZipFile(long)}
	 */
	@SuppressWarnings("CanBeFinal")
	private final transient ConcurrentHashMap<Long, ZipFile> openZipFileMap = new ConcurrentHashMap<>();

	/**
	 * This {@link Map} contains for each file found by {@link #getFileMap(String)}
	 * the last calculated MD5Sum, so we don't need to recalculate each MD5Sum
	 * for unchanged files.
	 */
	private final HashMap<String, String> lastChecksums = new HashMap<>();

	/**
	 * This map keeps track of each timestamp as long as the checksum is valid.
	 */
	private final HashMap<String, Long> lastTimestamps = new HashMap<>();

	// Used with matches(), so the whole UCI must be exactly three ASCII letters: "ABC" passes,
	// while "AB1", "AB" and "ABCD" are rejected.
	private final Pattern uciPattern = Pattern.compile("[A-Za-z]{3}");

	/**
	 * Konstruktor
	 *
	 * @param evaJavaCoupling EVAJavaCoupling
	 * @param logger          Logger
	 * @param port            Server-Port
	 * @throws RemoteException RemoteException
	 */
	public EVADirectImplementation(EVAJavaCoupling evaJavaCoupling, Logger logger, int port) throws RemoteException {
		// Exporting happens in the superclass constructor, so this object can receive remote calls
		// on the given port as soon as it is constructed.
		super(port);
		this.evaJavaCoupling = evaJavaCoupling;
		this.logger = logger;
	}

	// Closes every ZIP file still registered by getZipFileInputStream and then empties the map. A
	// failed close is only logged, and the entry is still dropped by the final clear.
	public void closeAllZipFiles() {
		for (Map.Entry<Long, ZipFile> entry : openZipFileMap.entrySet()) {
			try {
				@SuppressWarnings("resource") final ZipFile zipFile = entry.getValue();
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						logger.warning("Die Zip-Datei " + zipFile.getName() + " konnte nicht geschlossen werden");
					}
				}
			} catch (IllegalStateException ise) {
				// wird ignoriert
			}
		}
		// Cleared after the loop; iterating a ConcurrentHashMap while other threads change it does
		// not throw, so entries added during the loop may also be removed here.
		openZipFileMap.clear();
	}

	@Override
	public void shutdown() throws RemoteException, MumpsExecuteException {
		logger.log(Level.INFO, "Remote-Shutdown eingeleitet");
		// The whole shutdown is delegated to the coupling object; this method only logs that it
		// was requested remotely.
		evaJavaCoupling.shutdown();
	}

	@Override
	public String executeCommand(String clientID, String uci, String command) throws RemoteException, MumpsExecuteException {
		// Checked before the Java-to-MUMPS translation, so a blank command fails with this message
		// instead of being translated first.
		if (command == null || command.trim().isEmpty()) {
			throw new MumpsExecuteException("Cannot execute empty command");
		}

		// Zuerst wird der Java-String in einen MUMPS-konformen String konvertiert
		command = MumpsHelper.stringJava2EVA(command);

		// The callee checks the UCI and repeats the empty check on the translated text.
		final String output = executeCommandWithoutStringTranslation(clientID, uci, command);

		// Danach wird die Ausgabe wieder zurück übersetzt
		return MumpsHelper.stringEVA2Java(output);
	}

	// Validates the UCI and the command, then runs the command on the single wrapper. Text
	// containing an inner line break is run as a routine, and anything else is run directly. The
	// output is returned without translation.
	@Override
	public String executeCommandWithoutStringTranslation(String clientID, String uci, String command) throws RemoteException, MumpsExecuteException {
		if (uci == null || uci.trim().isEmpty()) {
			throw new MumpsExecuteException("No UCI given (" + command + ")");
		}

		if (!uciPattern.matcher(uci).matches()) {
			throw new MumpsExecuteException("Invalid UCI " + uci + " given (" + command + ")");
		}

		if (command == null || command.trim().isEmpty()) {
			throw new MumpsExecuteException("Cannot execute empty command");
		}

		// nanoTime is read only when FINEST logging is on; otherwise before stays 0 and is never
		// used.
		final boolean isLoggable = logger.isLoggable(Level.FINEST);
		final long before;
		if (isLoggable) {
			before = System.nanoTime();
		} else {
			before = 0;
		}

		// If the command consists of more than one line, it is executed as a routine.
		final int indexOfNewline = command.indexOf('\n');
		// A newline at the very end does not make a routine. "W 1\nW 2" has its newline at index 3
		// of 7 and goes the routine way, while "W 1\n" has its newline as the last character and
		// is executed directly.
		if (indexOfNewline != -1 && indexOfNewline != command.length() - 1) {
			final String output = this.evaJavaCoupling.getSingleWrapper().execCommandAsRoutine(uci, command, 0);

			if (isLoggable) {
				logger.log(Level.FINEST, String.format("Executing as routine took %5d µs: %s",
						TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - before),
						command));
			}

			return output;
		} else {

			// Single-line commands are executed directly.
			final String output = this.evaJavaCoupling.getSingleWrapper().execCommand(uci, command, 0);

			if (isLoggable) {
				logger.log(Level.FINEST, String.format("Executing directly took %7d µs: %s",
						TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - before),
						command));
			}
			return output;
		}
	}

	// Builds a client ID from the prefix plus a random hex number and records the caller's host
	// under it. For example, nextInt returning 255 with prefix "abc" gives "abc-ff".
	@Override
	public String register(String prefix) throws RemoteException {
		logger.fine("Client verbindet sich ...");
		String clientHost = "unbekannt";
		try {
			// getClientHost is inherited from RemoteServer and throws ServerNotActiveException
			// when no remote call is in progress on this thread; the host then stays "unbekannt".
			clientHost = getClientHost();
		} catch (ServerNotActiveException e) {
			logger.log(Level.WARNING, "Client-IP konnte nicht ermittelt werden", e);
		}

		String clientID;
		// Generating, testing and inserting all happen under one lock, so two concurrent
		// registrations cannot both claim the same ID.
		synchronized (clientHosts) {
			do {
				// nextInt(Integer.MAX_VALUE) is never negative, so Math.abs leaves it unchanged
				// and the hex part has 1 to 8 digits.
				clientID = prefix + "-" + Integer.toHexString(Math.abs(random.nextInt(Integer.MAX_VALUE)));
			} while (clientHosts.containsKey(clientID));
			clientHosts.put(clientID, clientHost);
		}

		logger.info("Client verbunden: " + clientID + "@" + clientHost);
		return clientID;
	}

	@Override
	public void unregister(String clientID) throws RemoteException {
		String clientHost;
		synchronized (clientHosts) {
			clientHost = clientHosts.get(clientID);
			if (clientHost == null) {
				clientHost = "unbekannt";
			}
			logger.fine("Client trennt sich: " + clientID + "@" + clientHost);

			clientHosts.remove(clientID);
		}

		// A thread still blocked in waitForNextServerEvent holds its own reference to the removed
		// list. The added ping wakes it, and it returns that ping. A later wait by the same ID
		// starts with a fresh list.
		synchronized (clientEventsLists) {
			LinkedList<ServerEvent> events = clientEventsLists.remove(clientID);
			if (events != null) {
				logger.info("Client wird von NATListenerListe entfernt: " + clientID + "@" + clientHost);
				synchronized (events) {
					events.add(new PingServerEvent());
					events.notify();
				}
			}
		}

		logger.info("Client getrennt: " + clientID + "@" + clientHost);
	}

	// The regular expression is matched against whole client IDs; see sendEventToNATListeners.
	public void sendPingToListener(String listenerNameRegexp) throws RemoteException {
		sendEventToNATListeners(listenerNameRegexp, new PingServerEvent());
	}

	@Override
	public void sendCommandToListener(String listenerNameRegexp, String command) throws RemoteException {
		sendEventToNATListeners(listenerNameRegexp, new CommandServerEvent(command));
	}

	@Override
	public void sendMessageToListener(String listenerNameRegexp, String msg) throws RemoteException {
		sendEventToNATListeners(listenerNameRegexp, new MessageServerEvent(msg));
	}

	// Returns null for an ID that is not registered.
	public String getClientHost(String clientID) {
		synchronized (clientHosts) {
			return clientHosts.get(clientID);
		}
	}

	@Override
	public InetAddress[] getMyIP() throws ServerNotActiveException, UnknownHostException, RemoteException {
		// This is the caller's own host as the RMI layer sees it, resolved to all of its
		// addresses.
		String hostname = getClientHost();
		return InetAddress.getAllByName(hostname);
	}

	// Copies the IDs under the lock so the caller can iterate without holding it; because
	// clientHosts is a TreeMap, the list is sorted.
	public List<String> getClientIDs() {
		LinkedList<String> clientList = new LinkedList<>();
		synchronized (clientHosts) {
			for (String client : clientHosts.keySet()) {
				clientList.add(client);
			}
		}
		return clientList;
	}

	// Deliberately empty; a call that returns proves the server is reachable, and transport
	// failures reach the client as RemoteException.
	@Override
	public void ping() throws RemoteException {
	}

	// Returns the whole file as one byte array after checking, in this order, existence,
	// regular-file type, readability and size.
	@Override
	public byte[] getSmallFileFromServer(String path) throws RemoteException, FileNotFoundException, IOException {
		final File file = new File(path);

		logger.log(Level.FINE, "Lese die Datei " + file.getAbsolutePath() + " vom Server");

		if (!file.exists()) {
			throw new FileNotFoundException("Die Datei " + file.getAbsolutePath() + " existiert nicht");
		}
		if (!file.isFile()) {
			throw new FileNotFoundException("Die Datei " + file.getAbsolutePath() + " ist keine normale Datei");
		}
		if (!file.canRead()) {
			throw new IOException("Die Datei " + file.getAbsolutePath() + " kann nicht gelesen werden");
		}
		// 0x08000000 is 134,217,728 bytes, i.e. 128 MiB; a file of exactly that size is still
		// accepted.
		if (file.length() > 0x08000000L) {
			throw new IOException("Die Datei " + file.getAbsolutePath() + " ist größer als 128 MiB und wird nicht übertragen");
		}

		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
			// The array is sized by what available() reports for the freshly opened stream.
			int numBytes = bis.available();
			final byte[] data = new byte[numBytes];
			//noinspection ResultOfMethodCallIgnored
			bis.read(data, 0, numBytes);

			return data;
		}
	}

	// Writes data to path. An existing file is replaced only when override is true, and missing
	// parent directories are created first.
	@Override
	public void putSmallFileToServer(String path, byte[] data, boolean override) throws RemoteException, IOException {
		final File file = new File(path);

		logger.log(Level.FINE, "Schreibe die Datei " + file.getAbsolutePath() + " auf dem Server");

		if (file.exists() && !override) {
			throw new IOException("Die Datei " + file.getAbsolutePath() + " existiert bereits");
		}
		if (file.exists() && !file.canWrite()) {
			throw new IOException("Die Datei " + file.getAbsolutePath() + " kann nicht geschrieben werden");
		}

		// If the parent directory does not exist, all missing upper-level-directories are created
		// as well
		final File parentFile = file.getParentFile();
		// getParentFile is null for a bare relative name such as "a.txt"; such a file is written
		// relative to the working directory and no directory is created.
		if (parentFile != null && !parentFile.exists()) {
			if (!parentFile.mkdirs()) {
				throw new IOException("Das Verzeichnis " + parentFile.getAbsolutePath() + " kann nicht erstellt werden");
			}
		}

		// FileOutputStream truncates an existing file, so the old content is fully replaced by
		// data.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
			bos.write(data);
		}
	}

	// Deletes one file and throws if it is absent or cannot be deleted; File.delete also fails on
	// a non-empty directory.
	@Override
	public void deleteFileOnServer(String path) throws RemoteException, IOException {
		final File file = new File(path);

		logger.log(Level.FINE, "Lösche die Datei " + file.getAbsolutePath() + " auf dem Server");

		if (!file.exists()) {
			throw new IOException("Die Datei " + file.getAbsolutePath() + " ist nicht vorhanden");
		}
		if (!file.delete()) {
			throw new IOException("Die Datei " + file.getAbsolutePath() + " konnte nicht gelöscht werden");
		}
	}

	@Override
	public boolean existsFileOnServer(String path) throws RemoteException {
		final File file = new File(path);

		logger.log(Level.FINE, "Prüfe, ob die Datei " + file.getAbsolutePath() + " auf dem Server existiert");

		return file.exists();
	}

	// The result is File.lastModified, milliseconds since the epoch.
	@Override
	public long getFileLastModifiedOnServer(String path) throws RemoteException, IOException {
		final File file = new File(path);

		logger.log(Level.FINE, "Hole letzte Modifikation der Datei " + file.getAbsolutePath() + " auf dem Server");

		if (!file.exists()) {
			throw new IOException("Die Datei " + file.getAbsolutePath() + " ist nicht vorhanden");
		}

		return file.lastModified();
	}

	@Override
	public int getAvailableProcessors() throws RemoteException {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public long getTotalPhysicalMemorySize() throws RemoteException {
		// The cast to the com.sun.management subtype is what provides the physical memory size, in
		// bytes.
		return ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
	}

	@Override
	public String getOperatingSystemVersion() throws RemoteException {
		return System.getProperty("os.version", "");
	}

	// Measures the file system holding userDir, which is the working directory or, without
	// user.dir, the relative path "log".
	@Override
	public long getFreeSpaceOnServer() throws RemoteException {
		return userDir.getFreeSpace();
	}

	@Override
	public long getTotalSpaceOnServer() throws RemoteException {
		return userDir.getTotalSpace();
	}

	@Override
	public String getPathToEvaextOnServer() throws RemoteException {
		return evaJavaCoupling.getLocalPathToEvaext();
	}

	@Override
	public String getPathToEvaintOnServer() throws RemoteException {
		return evaJavaCoupling.getLocalPathToEvaint();
	}

	@Override
	public String getPathToEvaarcOnServer() throws RemoteException {
		return evaJavaCoupling.getLocalPathToEvaarc();
	}

	// Opens a server-side file for writing, creating or truncating it, and exports it as a remote
	// stream. With gzip the data is compressed during transfer.
	@Override
	public RemoteOutputStream getFileOutputStream(String path, boolean gzip) throws RemoteException, FileNotFoundException, IOException {
		RemoteOutputStreamServer server = null;
		try {
			if (gzip) {
				server = new GZIPRemoteOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
			} else {
				server = new SimpleRemoteOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
			}
			// After a successful export the local reference is set to null, so the finally block
			// closes the stream only when construction or export failed; otherwise the remote
			// stream owns the file.
			RemoteOutputStream result = server.export();
			server = null;
			return result;
		} finally {
			if (server != null) {
				server.close();
			}
		}
	}

	// Same export pattern as getFileOutputStream, reading the file instead; a missing path throws
	// FileNotFoundException from FileInputStream before anything is exported.
	@Override
	public RemoteInputStream getFileInputStream(String path, boolean gzip) throws RemoteException, FileNotFoundException, IOException {
		RemoteInputStreamServer server = null;
		try {
			if (gzip) {
				server = new GZIPRemoteInputStream(new BufferedInputStream(new FileInputStream(path)));
			} else {
				server = new SimpleRemoteInputStream(new BufferedInputStream(new FileInputStream(path)));
			}
			RemoteInputStream result = server.export();
			server = null;
			return result;
		} finally {
			if (server != null) {
				server.close();
			}
		}
	}

	/**
	 * This method returns an input stream for a single file to be read from a ZIP archive.
	 * <p>
	 * If {@code gzip == true}, then the data is compressed before sending.
	 * To access the original stream, the client has to decompress it again.
	 *
	 * @param path  Archiv
	 * @param entry Eintrag
	 * @param gzip  GZIP
	 * @param id    ID, unter der die geöffnete ZIP-Datei für {@link #closeZipFile(long)} gemerkt wird
	 * @return Remote-Input-Stream
	 * @throws FileNotFoundException FileNotFoundException
	 * @throws IOException           IOException
	 */
	@Override
	public RemoteInputStream getZipFileInputStream(String path, String entry, boolean gzip, final long id) throws RemoteException, FileNotFoundException, IOException, IllegalStateException {
		// IDs come from the client, and an ID that still has an open ZIP file is refused until
		// closeZipFile releases it.
		if (openZipFileMap.get(id) != null) {
			throw new IllegalStateException("Die Zip-File-ID " + id + " ist bereits vergeben");
		}

		RemoteInputStreamServer server = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(path);
			// getInputStream looks the entry up by name, so a ZipEntry built from the name is
			// enough here.
			ZipEntry zipEntry = new ZipEntry(entry);
			// The ZipFile must stay open while the client reads the entry stream; registering it
			// here lets closeZipFile or closeAllZipFiles close it later.
			openZipFileMap.put(id, zipFile);
			if (gzip) {
				server = new GZIPRemoteInputStream(new BufferedInputStream(zipFile.getInputStream(zipEntry)));
			} else {
				server = new SimpleRemoteInputStream(new BufferedInputStream(zipFile.getInputStream(zipEntry)));
			}
			RemoteInputStream result = server.export();

			server = null;

			return result;
		} finally {
			if (server != null) {
				server.close();
			}
		}
	}

	// Returns true only when a ZIP file was registered under id and closed. If close throws, the
	// entry stays in the map and false is returned.
	@Override
	public boolean closeZipFile(final long id) throws RemoteException {
		final ZipFile zipFile = openZipFileMap.get(id);
		if (zipFile != null) {
			try {
				zipFile.close();
				openZipFileMap.remove(id);
				return true;
			} catch (IOException e) {
				logger.log(Level.WARNING, "Die Zip-Datei " + zipFile.getName() + " konnte nicht geschlossen werden", e);
			}
		}
		return false;
	}

	// Opens and closes the archive on every call; ZipEntry.getSize returns -1 when the size is
	// unknown.
	@Override
	public long getZipEntrySize(String path, String entry) throws RemoteException, IOException, IllegalStateException {
		try (ZipFile zip = new ZipFile(path)) {
			return getExistingZipEntry(zip, path, entry).getSize();
		}
	}

	@Override
	public long getZipEntryCompressedSize(String path, String entry) throws RemoteException, IOException, IllegalStateException {
		try (ZipFile zip = new ZipFile(path)) {
			return getExistingZipEntry(zip, path, entry).getCompressedSize();
		}
	}

	// Turns a missing entry into a FileNotFoundException that names both the entry and the
	// archive.
	private static ZipEntry getExistingZipEntry(ZipFile zip, String path, String entry) throws FileNotFoundException {
		final ZipEntry zipEntry = zip.getEntry(entry);
		if (zipEntry == null) {
			throw new FileNotFoundException("Der Eintrag " + entry + " existiert nicht in " + path);
		}
		return zipEntry;
	}

	// Returns the names of all entries in the order the archive lists them, directory entries
	// included.
	@Override
	public ArrayList<String> getZipEntryNames(String path) throws RemoteException, IOException, IllegalStateException {
		try (ZipFile zip = new ZipFile(path)) {
			ArrayList<String> entryNames = new ArrayList<String>();
			for (ZipEntry entry : Collections.list(zip.entries())) {
				entryNames.add(entry.getName());
			}
			return entryNames;
		}
	}

	// File.length returns 0 for a path that does not exist, so a missing file yields 0 rather than
	// an exception.
	@Override
	public long getFileSize(String path) throws RemoteException, FileNotFoundException {
		return new File(path).length();
	}

	// Maps each regular file below path to its MD5 sum. Keys are relative paths using forward
	// slashes without a leading slash. The lastChecksums lock also covers lastTimestamps, since
	// both are used only inside this call.
	@Override
	public HashMap<String, String> getFileMap(String path) throws RemoteException, FileNotFoundException {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			throw new FileNotFoundException(path);
		}

		final HashMap<String, String> files = new HashMap<>();
		// One 1 MiB buffer (1,048,576 bytes) is reused for every checksum in the walk.
		byte[] buffer = new byte[1048576]; // one MiB
		synchronized (lastChecksums) {
			recursivelyInsertFilesFromDirectory(files, buffer, dir, dir);
		}
		return files;
	}

	// Walks the tree depth-first and skips any directory named "log" at any depth. Relative names
	// are always computed against the first directory, which is passed unchanged through every
	// level.
	private void recursivelyInsertFilesFromDirectory(HashMap<String, String> files, byte[] buffer, File sourceDirectory, File initialSourceDirectory) {
		File[] fileList = sourceDirectory.listFiles();
		if (fileList == null) {
			// May occur if the directory cannot be read
			return;
		}
		for (File f : fileList) {
			if (f.isDirectory()) {
				// Skip files in directories named "log"
				if (!f.getName().equals("log")) {
					recursivelyInsertFilesFromDirectory(files, buffer, f, initialSourceDirectory);
				}
			} else if (f.isFile()) {
				// For root /data/app and file /data/app/lib/x.jar this yields "/lib/x.jar", and
				// the next steps turn it into "lib/x.jar"; on Windows the backslashes become
				// slashes first.
				String filename = f.getAbsolutePath().startsWith(initialSourceDirectory.getAbsolutePath())
						? f.getAbsolutePath().substring(initialSourceDirectory.getAbsolutePath().length())
						: f.getAbsolutePath();
				filename = filename.replace('\\', '/');
				if (filename.startsWith("/")) {
					filename = filename.substring(1);
				}
				// Log and lock files are filtered out before any checksum, so they are neither
				// hashed nor cached.
				if (filename.endsWith(".log") || filename.endsWith(".lck")) continue;

				// Check the last modified timestamp to avoid recalculating each MD5Sum
				if (lastChecksums.containsKey(filename) &&
						lastTimestamps.containsKey(filename) &&
						lastTimestamps.get(filename) == f.lastModified()) {
					files.put(filename, lastChecksums.get(filename));
				} else {
					try {
						final String md5sum = UpdaterHelper.calculateMD5(logger, buffer, f);

						// Keep track of the timestamp as long as the checksum is valid:
						lastChecksums.put(filename, md5sum);
						lastTimestamps.put(filename, f.lastModified());

						// Skip *.log and *.lck files:
						if (!filename.endsWith(".log") && !filename.endsWith(".lck")) {
							files.put(filename, md5sum);
						}

					} catch (FileNotFoundException e) {
						logger.warning(e.getMessage());
					} catch (NoSuchAlgorithmException | IOException e) {
						logger.warning(e.getMessage());
					}
				}
			} else {
				// Reached for entries that are neither directory nor regular file, for example a
				// broken symbolic link.
				logger.warning("Cannot distribute \"abnormal\" file: " + f.getAbsolutePath());
			}
		}
	}

	// Blocks until the client's queue holds an event and returns it. An unknown ID is registered
	// on the fly with the caller's host, and a queue is created for it on first use.
	@Override
	public ServerEvent waitForNextServerEvent(String clientID) throws RemoteException {
		String clientHost = "unbekannt";
		synchronized (clientHosts) {
			if (!clientHosts.containsKey(clientID)) {
				try {
					clientHost = getClientHost();
				} catch (ServerNotActiveException e) {
					logger.log(Level.WARNING, "Client-IP konnte nicht ermittelt werden", e);
				}
				clientHosts.put(clientID, clientHost);
			} else {
				clientHost = clientHosts.get(clientID);
			}
		}

		final LinkedList<ServerEvent> events;
		synchronized (clientEventsLists) {
			if (clientEventsLists.containsKey(clientID) && clientEventsLists.get(clientID) != null) {
				events = clientEventsLists.get(clientID);
			} else {
				events = new LinkedList<>();
				clientEventsLists.put(clientID, events);
			}
		}

		// wait(0) waits with no timeout. The loop re-checks the list after each wakeup, so a
		// spurious wakeup just waits again.
		do {
			synchronized (events) {
				if (!events.isEmpty()) {
					ServerEvent event = events.poll();
					if (event != null && logger.isLoggable(Level.FINE)) {
						String logString;
						if (event instanceof CommandServerEvent) {
							logString = "CMD-Event (" + ((CommandServerEvent) event).getCommand() + ")";
						} else if (event instanceof MessageServerEvent) {
							logString = "MSG-Event (" + ((MessageServerEvent) event).getMessage() + ")";
						} else if (event instanceof PingServerEvent) {
							logString = "PING-Event";
						} else {
							logString = "???-Event";
						}
						// A new SimpleDateFormat is created each time because instances of that
						// class are not safe to share between threads.
						logger.log(Level.FINE, logString + " an Client " + clientID + "@" + clientHost + " mit Zeitstempel " + new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(event.getCreationTime()));
					}
					return event;
				} else {
					try {
						logger.log(Level.FINE, "Client " + clientID + "@" + clientHost + " wartet auf das nächste Event");
						// wait releases the list's monitor, which lets senders add an event and
						// call notify on the same list.
						events.wait(0);
					} catch (InterruptedException e) {
						// An interrupted wait ends the call with null instead of an event.
						return null;
					}
				}
			}
		} while (true);
	}

	// Adds event to the queue of every client whose ID fully matches the expression. Only clients
	// that have polled at least once have a queue. An invalid expression is logged and the event
	// is dropped.
	private void sendEventToNATListeners(String listenerNameRegexp, ServerEvent event) {
		final Pattern pattern;
		try {
			pattern = Pattern.compile(listenerNameRegexp);
		} catch (PatternSyntaxException e) {
			logger.log(Level.WARNING, "Ungültige Syntax für den regulären Ausdruck " + listenerNameRegexp, e);
			return;
		}

		LinkedList<String> clientsForRemoval = new LinkedList<>();
		synchronized (clientEventsLists) {
			for (Map.Entry<String, LinkedList<ServerEvent>> entry : clientEventsLists.entrySet()) {
				String clientID = entry.getKey();

				// matches() needs the whole ID to match: "abc-.*" hits "abc-ff", but "abc" alone
				// does not.
				if (!pattern.matcher(clientID).matches()) {
					continue;
				}

				LinkedList<ServerEvent> events = entry.getValue();
				if (events != null) {
					synchronized (events) {
						// A queue holding an event older than five minutes marks its client as not
						// polling; that client gets no new event and is removed below.
						if (hasOldEvents(events)) {
							clientsForRemoval.add(entry.getKey());
						} else {
							events.add(event);
							events.notify();
						}
					}
				}
			}

			// Removal is done after the iteration because removing from a TreeMap while iterating
			// its entry set would throw ConcurrentModificationException.
			for (String clientID : clientsForRemoval) {
				LinkedList<ServerEvent> events = clientEventsLists.get(clientID);
				if (events != null) {
					synchronized (events) {
						clientEventsLists.remove(clientID);
						synchronized (clientHosts) {
							String clientHost = clientHosts.get(clientID);
							if (clientHost == null) {
								clientHost = "unbekannt";
							}
							clientHosts.remove(clientID);
							logger.log(Level.WARNING, "Der Client " + clientID + "@" + clientHost + " holt seit mind. 5 Min. keine Events ab, wird von NATListenerListe entfernt");
						}

						StringBuilder sb = new StringBuilder("Liste der offenen Events:\n");
						for (ServerEvent e : events) {
							if (e == null) {
								sb.append("null");
							} else {
								sb.append(new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date(e.getCreationTime()))).append(" ");
								if (e instanceof CommandServerEvent) {
									sb.append("CMD  ").append(((CommandServerEvent) e).getCommand());
								} else if (e instanceof MessageServerEvent) {
									sb.append("MSG  ").append(((MessageServerEvent) e).getMessage());
								} else if (e instanceof PingServerEvent) {
									sb.append("PING ");
								} else {
									sb.append("???  ");
								}
								sb.append("\n");
							}
						}
						logger.log(Level.INFO, sb.toString());
						// Wakes a thread still waiting on the removed list; that list still holds
						// its old events, so the waiter returns the oldest one.
						events.notify();
					}
				}
			}
		}
	}

	/**
	 * Prüft die Event-Queue auf Events, die vor mehr als 5 Minuten erzeugt worden sind.
	 *
	 * @param events Liste der Events des Clients
	 * @return <code>true</code>, wenn mindestens ein Event älter ist als 5 Minuten,
	 *         sonst <code>false</code>
	 */
	private boolean hasOldEvents(LinkedList<ServerEvent> events) {
		long minimalAgeAllowed = System.currentTimeMillis() - 300000L; // 300000 ms = 5 Minuten
		for (ServerEvent event : events) {
			if (event.getCreationTime() < minimalAgeAllowed) {
				return true;
			}
		}
		return false;
	}
}
