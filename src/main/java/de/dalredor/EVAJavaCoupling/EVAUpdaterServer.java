/*
 * Serves update files from a source directory to remote clients over RMI, exported on the given
 * port. Clients can read a version file, stream a file, ask for a file's size or fetch a small
 * file whole. They can also get a map from relative path to MD5 checksum for the whole tree. Each
 * method that takes a client path checks it with fileInSourceDirectory first. Checksums are cached
 * across calls by relative path together with the file's modification time, and the scan holds the
 * lastChecksums lock while it reads and updates both caches.
 */
package de.dalredor.EVAJavaCoupling;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamServer;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

import de.dalredor.EVAJavaCouplingInterface.EVAUpdaterServerInterface;
import de.dalredor.EVAJavaCouplingInterface.UpdaterHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.logging.Logger;

public class EVAUpdaterServer extends UnicastRemoteObject implements EVAUpdaterServerInterface {
	/**
	 * Marked transient so these fields are excluded when the remote object is serialized.
	 */
	private transient final File sourceDirectory;
	private transient final Logger logger;
	/**
	 * Checksum cache keyed by relative path; an entry is reused only while the file's modification
	 * time matches lastTimestamps.
	 */
	private final HashMap<String, String> lastChecksums = new HashMap<String, String>();
	private final HashMap<String, Long> lastTimestamps = new HashMap<String, Long>();
	
	public EVAUpdaterServer(Logger logger, String sourceDirectory, int port) throws RemoteException {
		super(port);
		this.sourceDirectory = new File(sourceDirectory);
		this.logger = logger;
	}
	
	@Override
	@Deprecated
	public String getEVAClientVersion() throws IOException, RemoteException {
		return this.getEVAClientVersion("evaclient.ver");
	}

	@Override
	public String getEVAClientVersion(String versionFilename) throws IOException, RemoteException {
		FileReader fr = null;
		// Names such as "../x" resolve outside the source directory and are rejected before the
		// file is opened.
		File versionFile = fileInSourceDirectory(new File(sourceDirectory + "/" + versionFilename));
		try {
			fr = new FileReader(versionFile);
			// At most 1024 characters are taken from a single read. For "1.2\n", read returns 4,
			// the rest stays '\0', and trim, which also strips '\0', gives "1.2".
			char[] chars = new char[1024];
			if (fr.read(chars) > 0) {
				return new String(chars).trim();
			} else {
				throw new IOException("Empty " + versionFile);
			}
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException ex) {}
			}
		}
	}

	@Override
	public RemoteInputStream getFile(String relativePathToFile) throws RemoteException, FileNotFoundException, IOException {
		RemoteInputStreamServer is = null;
		try {
			is = new SimpleRemoteInputStream(new BufferedInputStream(new FileInputStream(fileInSourceDirectory(new File(sourceDirectory + "/" + relativePathToFile)))));
			// After export the remote client owns the stream; setting is to null keeps the finally
			// block from closing it, while a failing export leaves it to be closed there.
			RemoteInputStream result = is.export();
			is = null;

			return result;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}
	
	@Override
	public long getFileSize(String relativePathToFile) throws RemoteException, FileNotFoundException {
		return fileInSourceDirectory(new File(sourceDirectory + "/" + relativePathToFile)).length();
	}

	/**
	 * Gibt die Datei zurück, wenn sie im Quellverzeichnis liegt.
	 *
	 * @throws FileNotFoundException wenn der Pfad aus dem Quellverzeichnis herausführt
	 */
	private File fileInSourceDirectory(File file) throws FileNotFoundException {
		// normalize removes ".." segments, and Path.startsWith compares whole name elements, so
		// "/src2/a" does not count as inside "/src".
		if (!file.toPath().toAbsolutePath().normalize().startsWith(sourceDirectory.toPath().toAbsolutePath().normalize())) {
			throw new FileNotFoundException("Die Datei " + file.getAbsolutePath() + " liegt nicht im Verzeichnis " + sourceDirectory.getAbsolutePath());
		}
		return file;
	}
	
	@Override
	public HashMap<String, String> getAvailableFiles() throws RemoteException {
		HashMap<String, String> files = new HashMap<String, String>();
		// One 1 MiB buffer is reused for hashing every file in this scan.
		byte[] buffer = new byte[1048576];
		long before = System.currentTimeMillis();
		// Concurrent RMI calls run on separate threads; this lock keeps them from updating the two
		// cache maps at the same time.
		synchronized (lastChecksums) {
			this.recursivelyInsertFilesFromDirectory(files, buffer, sourceDirectory, sourceDirectory);
		}
		if (System.currentTimeMillis() - before > 2000) {
			logger.warning("Die Berechnung der MD5-Prüfsummen dauerte " + (System.currentTimeMillis() - before) + " ms");
		}

		return files;
	}
	
	private void recursivelyInsertFilesFromDirectory(HashMap<String, String> files, byte[] buffer, File sourceDirectory, File initialSourceDirectory) {
		if (sourceDirectory.isDirectory()) {
			File[] fileList = sourceDirectory.listFiles();
			if (fileList == null) return;

			for (File f : fileList) {
				if (f.isDirectory()) {
					// A directory named "log" is skipped at any depth, together with everything
					// below it.
					if (!f.getName().equals("log")) {
						this.recursivelyInsertFilesFromDirectory(files, buffer, f, initialSourceDirectory);
					}
				} else if (f.isFile()) {
					// Example: source "C:\src" and file "C:\src\bin\a.jar" give "\bin\a.jar", then
					// "/bin/a.jar", then "bin/a.jar".
					String filename = f.getAbsolutePath().startsWith(initialSourceDirectory.getAbsolutePath()) ?
							f.getAbsolutePath().substring(initialSourceDirectory.getAbsolutePath().length()) :
							f.getAbsolutePath();
					filename = filename.replace('\\', '/');
					if (filename.startsWith("/")) filename = filename.substring(1);
					if (filename.endsWith(".log") || filename.endsWith(".lck")) continue;
					
					boolean recalculate = true;
					// lastTimestamps.get returns a Long that is unboxed for ==, so the
					// modification times are compared as numbers.
					if (lastChecksums.containsKey(filename) && lastTimestamps.containsKey(filename) && lastTimestamps.get(filename) == f.lastModified()) {
						recalculate = false;
						files.put(filename, lastChecksums.get(filename));
					} 
					if (recalculate) {
						try {
							// If hashing throws, the file is left out of the result and its cache
							// entries stay as they were.
							final String md5sum = UpdaterHelper.calculateMD5(logger, buffer, f);
							this.lastChecksums.put(filename, md5sum);
							this.lastTimestamps.put(filename, f.lastModified());
							if (!filename.endsWith(".log") && !filename.endsWith(".lck")) {
								// Log- und Lock-Dateien werden nicht distribuiert.
								files.put(filename, md5sum);
							}
						} catch (FileNotFoundException ex) {
							this.logger.warning(ex.getMessage());
						} catch (NoSuchAlgorithmException | IOException ex) {
							this.logger.warning(ex.getMessage());
						}
					}
				} else {
					this.logger.warning("Cannot distribute \"abnormal\" file: " + f.getAbsolutePath());
				}
			}
		}
	}

	@Override
	public byte[] getSmallFile(String path) throws RemoteException, FileNotFoundException, IOException {
		// The path is used as given and only then checked against the source directory, not
		// prefixed with it.
		File file = fileInSourceDirectory(new File(path));
		if (!file.exists()) {
			throw new FileNotFoundException("Die Datei " + file.getAbsolutePath() + " existiert nicht");
		}
		if (!file.isFile()) {
			throw new FileNotFoundException("Die Datei " + file.getAbsolutePath() + " ist keine normale Datei");
		}
		if (!file.canRead()) {
			throw new IOException("Die Datei " + file.getAbsolutePath() + " kann nicht gelesen werden");
		}
		// Larger files are refused here and have to be fetched through getFile.
		if (file.length() > 20971530) {
			throw new IOException("Die Datei " + file.getAbsolutePath() + " ist größer als 20 MiB und wird nicht übertragen");
		}
		
		BufferedInputStream bis = null;
		byte[] data = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			int numBytes = bis.available();
			ByteBuffer byteBuffer = ByteBuffer.allocate(numBytes);
			bis.read(byteBuffer.array(), 0, numBytes);
			data = byteBuffer.array();
		} finally {
			if (bis != null) {
				bis.close();
			}
		}

		return data;
	}
}
