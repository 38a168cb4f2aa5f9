/*
 * Keeps a daemon thread connected as a client to a server whose host is read once from
 * /evaext/PROG/EJC/MEDI-MVZ.txt, retrying every 10 seconds while no connection can be made. Over
 * the socket it reads command lines, answers each recognised one with a single boolean byte, then
 * runs a handler that trades further text lines (ISO-8859-15) and boolean acknowledgements with
 * the server. The handlers import received global files, export global files with an MD5 checksum,
 * run single MUMPS commands and restore backups, all through executeMUMPSCommand. The run loop and
 * shutdown share the socket and the volatile stopCommand flag, so shutdown can end the thread from
 * outside.
 */
package de.dalredor.EVAJavaCoupling;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Verbindet sich als Client mit dem Server des MEDI MVZ-Verwaltungsprogramms, dessen Adresse in der MEDI-MVZ.txt steht,
 * nimmt dessen Befehle entgegen und beantwortet sie.
 * Der Verbindungsaufbau erfolgt über einen Socket im EVAJavaCoupling.
 */
public class MVZVerwaltungsListener extends Thread {

	/**
	 * Buffer size for readByteArray: 512 * 1024 = 524288 bytes per read.
	 */
	private static final int PACKAGE_SIZE = 512 * 1024;
	private final int port;
	private final String name;
	private final EVAJavaCoupling ejc;
	private Logger logger;
	/**
	 * Static, so every instance shares it and each constructor overwrites it; run ends at once
	 * while it is null.
	 */
	private static String masterIP = null;
	/**
	 * Replaced on every connection attempt; shutdown closes whichever socket is current, which
	 * makes a blocked readLine in run fail with an IOException.
	 */
	private Socket socket;

	/**
	 * Testet, ob die Datei "/evaext/PROG/EJC/MEDI-MVZ.txt" existiert.
	 * Diese Datei wird benötigt, damit der Listener-Thread starten kann.
	 * In der Datei muss sich mindestens eine nicht-leere Zeile befinden.
	 *
	 * @return true, falls die MEDI-MVZ.txt existiert, false, sonst
	 */
	public static boolean isMEDIMVZ(Logger logger) {
		try {
			// Only checks that the file exists; whether it holds a usable line is decided later by
			// readMasterIP.
			return Files.exists(Paths.get("/evaext/PROG/EJC/MEDI-MVZ.txt"));
		} catch (InvalidPathException ex) {
			logger.log(Level.WARNING, "InvalidPathException: \"/evaext/PROG/EJC/MEDI-MVZ.txt\"", ex);
			return false;
		}
	}

	/**
	 * Volatile so that the write from shutdown, usually made on another thread, is seen by the
	 * loops in run.
	 */
	private volatile boolean stopCommand = false;

	/**
	 * Konstruiert ein neues Objekt zum Halten der Verbindung und Entgegennehmen von Inputs.
	 *
	 * @param port: der Port des Servers, zu dem sich der Listener verbinden soll
	 * @param name: der Name des Listener-Threads
	 */
	public MVZVerwaltungsListener(int port, String name, EVAJavaCoupling ejc) {
		// As a daemon thread it does not keep the JVM alive.
		setDaemon(true);
		setName(name);
		this.port = port;
		this.name = name;
		this.ejc = ejc;
		this.logger = EVAJavaCoupling.getLogger();
		// Read only here, so edits to the file after construction take effect only for a new
		// listener.
		masterIP = readMasterIP();
		logger.log(Level.INFO, "Server des MVZ-VerwaltungsListeners: " + masterIP);
	}

	@Override
	public void run() {
		// Without a host the thread ends for good; there is no later retry of reading the file.
		if (masterIP == null) {
			return;
		}
		logger.log(Level.INFO, "Der Thread \"MVZVerwaltungsListener\" läuft nun...");
		while (!stopCommand) {
			boolean isConnected = false;
			try {
				socket = new Socket();
				// Connect timeout of 30000 ms; a failed attempt is logged and followed by the 10
				// second sleep below.
				socket.connect(new InetSocketAddress(masterIP, port), 30000);
				if (socket.isConnected()) {
					logger.log(Level.INFO, "Verbindung zum Server aufgebaut");
					isConnected = true;
				} else {
					logger.log(Level.INFO, "Der Server konnte erreicht werden, es konnte keine Verbindung aufgebaut werden");
					socket.close();
				}
			} catch (IOException ex) {
				logger.log(Level.INFO, "Der Server konnte nicht erreicht werden, es konnte keine Verbindung aufgebaut werden. Exception: " + ex.getMessage());
			}
			if (isConnected) {
				DataInputStream input;
				DataOutputStream output;
				BufferedReader br;
				PrintWriter pw;
				boolean masterClosedConnection;
				try {
					input = new DataInputStream(socket.getInputStream());
					output = new DataOutputStream(socket.getOutputStream());
					// Text lines go through br and pw, boolean answers go straight to output; pw
					// flushes on each println because autoflush is on.
					br = new BufferedReader(new InputStreamReader(input, Charset.forName("ISO-8859-15")));
					pw = new PrintWriter(new OutputStreamWriter(output, Charset.forName("ISO-8859-15")), true);
					masterClosedConnection = false;
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Die IO-Streams der Verbindung konnten nicht angesprochen werden");
					stopCommand = true;
					// Leaves the outer loop, so the thread ends instead of reconnecting.
					break;
				}
				while (!stopCommand && !masterClosedConnection) {
					String action;
					try {
						action = br.readLine();
						if (action != null) {
							// Unknown lines fall through without any answer; each known command is
							// first acknowledged with true, and its handler runs only if that
							// acknowledgement could be written.
							switch (action) {
								case "Master: Sende Globals-Datei":
									if (writeAnswer(output, true)) {
										receiveGlobals(input, br, output);
									}
									break;
								case "Master: Fordere Globals an":
									if (writeAnswer(output, true)) {
										sendGlobals(input, br, output, pw);
									}
									break;
								case "Master: Sende MUMPS-Command":
									if (writeAnswer(output, true)) {
										receiveMumpsCommand(input, br, output, pw);
									}
									break;
								case "Master: Stelle Backup her":
									if (writeAnswer(output, true)) {
										restoreBackup(input, br, output);
									}
									break;
								case "Master: Schließe Verbindung":
									if (writeAnswer(output, true)) {
										masterClosedConnection = true;
									}
									break;
								// Only acknowledges, so the server can check that the client still
								// responds.
								case "Master: Teste Verbindung":
									writeAnswer(output, true);
									break;
							}
						} else {
							// A null line means the server ended the stream; all streams and the
							// socket are closed and the inner loop stops.
							logger.log(Level.INFO, "Der Server hat die Verbindung abgebrochen");
							masterClosedConnection = true;
							pw.close();
							br.close();
							input.close();
							output.close();
							socket.close();
						}
					} catch (IOException ex) {
						// The flag is true here only when the end of stream was already seen and
						// one of the close calls threw, so that case is not logged again.
						if (!masterClosedConnection) {
							logger.log(Level.INFO, "Die Verbindung ist unterbrochen worden");
						}
						break;
					}
				}
				// Closes the socket after every session, whatever ended it, before the outer loop
				// tries to reconnect.
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			} else {
				try {
					// An interrupt from shutdown ends this wait early; the loop condition then
					// sees stopCommand.
					Thread.sleep(10000);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	/**
	 * Beendet den Listener: schließt den Socket und unterbricht den Thread.
	 */
	public void shutdown() {
		logger.log(Level.INFO, "Der MVZ-VerwaltungsListener wird beendet...");
		// Set before closing the socket so that the read failing in run already finds the stop
		// flag.
		stopCommand = true;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
				logger.log(Level.WARNING, "Socket konnte nicht geschlossen werden");
			}
		}
		// Wakes the thread from the 10 second sleep between connection attempts.
		this.interrupt();
		logger.log(Level.INFO, "Der MVZ-VerwaltungsListener wurde beendet");
	}

	/**
	 * Liest die Server-Adresse aus der MEDI-MVZ.txt aus.
	 * Verwendet wird die erste Zeile, die vor einem etwaigen "#" nicht leer ist.
	 * Etwaige Leerzeichen VOR und NACH der IP werden über {@code trim()} entfernt.
	 *
	 * @return Gibt NULL oder eine (potentielle) IP zurück
	 */
	private String readMasterIP() {
		Path path = Paths.get("/evaext/PROG/EJC/MEDI-MVZ.txt");
		if (!Files.exists(path)) {
			return null;
		}
		try (BufferedReader br = Files.newBufferedReader(path, Charset.forName("ISO-8859-15"))) {

			// Leere Zeilen und reine Kommentarzeilen werden übersprungen; gibt es keine gefüllte Zeile, wird NULL zurückgegeben
			String line;
			while ((line = br.readLine()) != null) {
				// Example: "  srv1  # note" splits into ["  srv1  ", " note"] and yields "srv1"; a
				// line "#" splits into an empty array, which the length check skips.
				String[] splitted = line.split("#");
				if (splitted.length > 0) {
					String content = splitted[0].trim();
					if (!content.isEmpty()) {
						return content;
					}
				}
			}
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Die Datei \"MEDI-MVZ.txt\" im EVAJavaCoupling-Workspace konnte nicht ausgelesen werden");
		}
		return null;
	}

	/**
	 * Protocol: reads "uci$&size" and acknowledges it, receives lines into a new temporary .glo
	 * file until an EndOfFile line, acknowledges receipt, reads the server's checksum and answers
	 * whether it equals the local MD5, imports via READGLOB^MVZVER98 and answers whether that
	 * returned "1". The temporary file is deleted on each path that reaches a delete.
	 */
	private void receiveGlobals(DataInputStream input, BufferedReader br, DataOutputStream output) {
		ConnectionObject dataStringConObj = readString(input, br, output);
		if (dataStringConObj.isSuccess()) {
			String dataString = (String) dataStringConObj.getValue();
			// Splits on the literal "$&" (both characters escaped for the regex); "ABC$&1200"
			// gives ["ABC", "1200"].
			String[] splitted = dataString.split("\\$\\&");
			if (splitted.length == 2) {
				String uci = splitted[0];
				int fileSize;
				try {
					// The size only gates the transfer: with zero or a negative value no lines are
					// read and the file stays empty.
					fileSize = Integer.parseInt(splitted[1]);
				} catch (NumberFormatException ex) {
					logger.log(Level.WARNING, "Der Data-String konnte nicht verarbeitet werden (NumberFormatException bei Argument 2 & 3): \"" + dataString + "\"", ex);
					return;
				}
				// System.nanoTime makes the name unique in practice; an existing file with that
				// name aborts the transfer rather than being overwritten.
				String filename = "/evaext/abasoft_MVZ-Verwaltung_" + System.nanoTime() + ".glo";
				File file = new File(filename);
				if (file.exists()) {
					logger.log(Level.WARNING, "Die Datei " + file.getAbsolutePath() + " existierte bereits");
					return;
				}
				try {
					file.createNewFile();
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Die Datei " + file.getAbsolutePath() + " konnte nicht erstellt werden", ex);
					return;
				}
				try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("ISO-8859-15")))) {
					// Die Datei wird zeilenweise bis zur Zeile "EndOfFile" empfangen
					String line;
					if (fileSize > 0 && br != null) {
						while ((line = br.readLine()) != null) {
							// startsWith, so any line beginning with "EndOfFile" ends the transfer
							// and is not written to the file.
							if (line.startsWith("EndOfFile")) {
								break;
							}
							bw.write(line);
							bw.newLine();
							bw.flush();
						}
					}
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Der Schreibzugriff auf die Datei " + file.getAbsolutePath() + " schlug fehl", ex);
					if (file.exists()) {
						deleteFile(file);
					}
					return;
				}
				if (writeAnswer(output, true)) { // true => Klappte
					logger.log(Level.INFO, "Die Datei wurde erfolgreich übertragen");
					String checksum;
					ConnectionObject checksumConObj = readString(input, br, output);
					if (checksumConObj.isSuccess()) {
						checksum = (String) checksumConObj.getValue();
						String ownChecksum = calculateChecksum(file);
						boolean sameChecksums = ownChecksum.equals(checksum);
						if (!writeAnswer(output, sameChecksums)) {
							logger.log(Level.WARNING, "Dem Server konnte nicht mitgeteilt werden, dass " + (sameChecksums ? "die Prüfsummen identisch sind" : "sich die Prüfsumen voneinander unterscheiden"));
							if (file.exists()) {
								deleteFile(file);
							}
							return;
						}
						boolean success = true;
						try {
							// The import counts as successful only if the command output is
							// exactly "1".
							if (!executeMUMPSCommand(uci, "W $$READGLOB^MVZVER98" + buildParams(filename)).equals("1")) {
								logger.log(Level.WARNING, "Die Datei " + filename + " konnte aufgrund fehlerhafter Inhalte nicht eingelesen werden");
								success = false;
							}
						} catch (MumpsExecuteException | RemoteException ex) {
							logger.log(Level.WARNING, "Globals-Datei konnte nicht eingelesen werden: " + filename, ex);
							success = false;
						}
						// If the result cannot be reported, the connection is treated as broken:
						// the file is removed and nothing more is read.
						if (!writeAnswer(output, success)) {
							logger.log(Level.WARNING, "Dem Server konnte nicht mitgeteilt werden, dass das Einlesen der Globals-Datei " + (success ? "erfolgreich war" : "fehlgeschlagen ist"));
							deleteFile(file);
							return;
						}
						if (success) {
							logger.log(Level.INFO, "Die Globals wurden eingelesen");
							if (file.exists()) {
								deleteFile(file);
							}
						} else {
							logger.log(Level.INFO, "Die Globals konnten nicht eingelesen werden.");
							if (file.exists()) {
								deleteFile(file);
							}
						}
					} else {
						logger.log(Level.WARNING, "Die Prüfsumme für die Global-Datei konnte nicht empfangen werden");
						if (file.exists()) {
							deleteFile(file);
						}
					}
				} else {
					deleteFile(file);
				}
			} else {
				logger.log(Level.WARNING, "Der Data-String konnte nicht verarbeitet werden (Argumente != 2): \"" + dataString + "\"");
			}
		} else {
			logger.log(Level.WARNING, "Der Data-String konnte nicht empfangen werden");
		}
	}

	/**
	 * Protocol: reads and acknowledges "uci$&[global1, global2]", builds the file through
	 * createGlobalFile, then sends every line of it, an "EndOfFile" line and finally a line with
	 * its MD5 checksum, and deletes the local file. If the file cannot be built, nothing follows
	 * the acknowledgement.
	 */
	private void sendGlobals(DataInputStream input, BufferedReader br, DataOutputStream output, PrintWriter pw) {
		ConnectionObject dataStringConObj = readString(input, br, output);
		if (dataStringConObj.isSuccess()) {
			String dataString = (String) dataStringConObj.getValue();
			String[] splitted = dataString.split("\\$\\&");
			if (splitted.length == 2) {
				String uci = splitted[0];
				String globalsToSend = splitted[1];
				// Turns a list printed as "[labplan, labinst]" into ["labplan", "labinst"]; names
				// are separated by comma plus space.
				String[] globalsToSendArray = globalsToSend.replace("[", "").replace("]", "").split(", ");
				File globalFile = createGlobalFile(uci, globalsToSendArray);
				if (globalFile == null) {
					return; // ohne Datei weder Dateiende noch Prüfsumme
				}
				try {
					if (globalFile != null && globalFile.exists()) {
						List<String> lst = Files.readAllLines(Paths.get(globalFile.getAbsolutePath()), Charset.forName("ISO-8859-15"));
						for (String s : lst) {
							pw.println(s);
						}
						pw.println("EndOfFile");
					}
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Die Datei konnte nicht gelesen werden, Exception: " + e.getMessage());
					return;
				}
				String checksum = calculateChecksum(globalFile);
				// The checksum is computed from the file on disk after its lines were sent, so the
				// server receives it last.
				if (checksum == null && globalFile != null) {
					logger.log(Level.WARNING, "Die Prüfsumme der Datei " + globalFile.getName() + " konnte nicht berechnet werden");
					deleteFile(globalFile);
					return;
				}
				pw.println(checksum);
				deleteFile(globalFile);
			} else {
				logger.log(Level.WARNING, "Der Data-String konnte nicht verarbeitet werden (Argumente != 2): \"" + dataString + "\"");
			}
		} else {
			logger.log(Level.WARNING, "Der Data-String konnte nicht empfangen werden");
		}
	}

	/**
	 * Kann (N)ULL zurückgeben, falls ein MUMPS-Befehl fehlschlägt oder die Globals-Datei
	 * ("/evaext/abasoft_MVZ-Verwaltung_" + System.nanoTime() + ".glo") nach der Erzeugung nicht vorhanden sein sollte.
	 *
	 * @param data: ARRAY der Globals in STRING-Form ("labplan", "labinst", ...)
	 * @return File oder (N)ULL
	 */
	private File createGlobalFile(String uci, String[] data) {
		// Runs RESETGLO, one PUSHGLOB per global name and SAVEGLOB with the target path in that
		// order; the command outputs are ignored and success is judged only by whether the file
		// exists afterwards.
		String filename = "/evaext/abasoft_MVZ-Verwaltung_" + System.nanoTime() + ".glo";
		File file = new File(filename);
		try {
			executeMUMPSCommand(uci, "D RESETGLO^MVZVER99");
			for (String global : data) {
				executeMUMPSCommand(uci, "D PUSHGLOB^MVZVER99" + buildParams(global));
			}
			executeMUMPSCommand(uci, "D SAVEGLOB^MVZVER99" + buildParams(filename));
			if (file.exists()) {
				return file;
			} else {
				logger.log(Level.WARNING, "Die Global-Datei " + filename + " konnte nicht erzeugt werden");
				deleteFile(file);
				return null;
			}
		} catch (MumpsExecuteException | RemoteException ex) {
			logger.log(Level.WARNING, "Die Global-Datei " + filename + " konnte nicht erzeugt werden", ex);
			deleteFile(file);
			return null;
		}
	}

	/**
	 * Always answers a well-formed request with exactly one line: the command output, or an empty
	 * line if the command threw.
	 */
	private void receiveMumpsCommand(DataInputStream input, BufferedReader br, DataOutputStream output, PrintWriter pw) {
		ConnectionObject dataStringConObj = readString(input, br, output);
		if (dataStringConObj.isSuccess()) {
			String dataString = (String) dataStringConObj.getValue();
			String[] splitted = dataString.split("\\$\\&");
			if (splitted.length == 2) {
				String uci = splitted[0];
				String mumpsCommand = splitted[1];
				String returnValue = "";
				try {
					returnValue = executeMUMPSCommand(uci, mumpsCommand);
				} catch (MumpsExecuteException | RemoteException ex) {
					logger.log(Level.SEVERE, "MUMPS Command konnte nicht ausgeführt werden", ex);
				}
				pw.println(returnValue);
				pw.flush();
			} else {
				logger.log(Level.WARNING, "Der Data-String konnte nicht verarbeitet werden (Argumente != 2): \"" + dataString + "\"");
			}
		} else {
			logger.log(Level.WARNING, "Der Data-String konnte nicht empfangen werden");
		}
	}

	private void restoreBackup(DataInputStream input, BufferedReader br, DataOutputStream output) {
		ConnectionObject dataStringConObj = readString(input, br, output);
		if (dataStringConObj.isSuccess()) {
			String dataString = (String) dataStringConObj.getValue();
			// Expects "uciBACKUPSPLITt1TIMESPLITt2..."; each time value gets its own
			// RESTBCKP^MVZVER12 call, a failing call is logged and the loop goes on, and no result
			// is sent back.
			String[] splitted = dataString.split("BACKUPSPLIT");
			if (splitted.length == 2) {
				String uci = splitted[0];
				String timeString = splitted[1];
				String[] timeSplit = timeString.split("TIMESPLIT");

				for (String time : timeSplit) {
					String command = "D RESTBCKP^MVZVER12" + buildParams(time);
					try {
						executeMUMPSCommand(uci, command);
					} catch (MumpsExecuteException | RemoteException ex) {
						logger.log(Level.SEVERE, ex.getMessage());
					}
				}
			} else {
				logger.log(Level.WARNING, "Der Data-String konnte nicht verarbeitet werden (Argumente != 2): \"" + dataString + "\"");
			}
		} else {
			logger.log(Level.WARNING, "Der Data-String konnte nicht empfangen werden");
		}
	}

	/**
	 * Reads a 4-byte big-endian int from input and acknowledges it; a failed read or
	 * acknowledgement yields a failed ConnectionObject.
	 */
	private ConnectionObject readInt(DataInputStream input, DataOutputStream output) {
		try {
			int number = input.readInt();
			if (writeAnswer(output, true)) {
				return new ConnectionObject(true, number);
			} else {
				return new ConnectionObject();
			}
		} catch (IOException ex) {
			return new ConnectionObject();
		}
	}

	/**
	 * Reads up to PACKAGE_SIZE bytes in one read call into a fresh buffer and acknowledges with
	 * true.
	 */
	private ConnectionObject readByteArray(DataInputStream input, DataOutputStream output) {
		try {
			byte[] bytes = new byte[PACKAGE_SIZE];
			input.read(bytes);
			if (writeAnswer(output, true)) {
				return new ConnectionObject(true, bytes);
			} else {
				return new ConnectionObject();
			}
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Connection Object konnte nicht erstellt werden. Exception: " + ex.getMessage());
			return new ConnectionObject();
		}
	}

	/**
	 * Reads one text line and answers true, or false when the stream ended; the result succeeds
	 * only if a line arrived and the answer could be written.
	 */
	private ConnectionObject readString(DataInputStream input, BufferedReader br, DataOutputStream output) {
		try {
			String string = br.readLine();
			if (writeAnswer(output, string != null) && string != null) { // true == Klappte
				return new ConnectionObject(true, string);
			} else {
				return new ConnectionObject();
			}
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Connection Object konnte nicht erzeugt werden. Exception: " + ex.getMessage());
			return new ConnectionObject();
		}
	}

	// true => Antwort konnte geschickt werden
	// false => Fehler
	private boolean writeAnswer(DataOutputStream output, boolean answer) {
		try {
			// Sends one byte, 1 for true and 0 for false; a false return from this method means
			// only that sending failed, not that answer was false.
			output.writeBoolean(answer);
			return true;
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Es konnte keine Antwort zum Server geschickt werden");
			return false;
		}
	}

	/**
	 * Tolerates null and already missing files; a failed delete is only logged.
	 */
	private void deleteFile(File file) {
		if (file != null && file.exists()) {
			if (!file.delete()) {
				logger.log(Level.WARNING, "Die Datei " + file.getAbsolutePath() + " konnte nicht gelöscht werden");
			}
		}
	}

	/**
	 * Returns the MD5 of the file's bytes as 32 lowercase hex characters, or null for a null or
	 * missing file or a read error.
	 */
	private String calculateChecksum(File file) {
		if (file != null && file.exists()) {
			try (FileInputStream inputStream = new FileInputStream(file)) {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] buffer = new byte[1024];
				int numRead;
				do {
					numRead = inputStream.read(buffer);
					if (numRead > 0) {
						digest.update(buffer, 0, numRead);
					}
				} while (numRead != -1);
				byte[] bytes = digest.digest();
				StringBuilder checksum = new StringBuilder();
				for (byte b : bytes) {
					// Adding 0x100 forces three hex digits and substring(1) drops the leading "1":
					// byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then "ff".
					checksum.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
				}
				return checksum.toString();
			} catch (NoSuchAlgorithmException ex) {
				logger.log(Level.WARNING, "Die Prüfsumme konnte nicht berechnet werden, da grundlegende Java-Bibliotheken fehlen");
			} catch (IOException ex) {
				logger.log(Level.WARNING, "Die Datei " + file.getAbsolutePath() + " konnte nicht gelesen werden");
			}
		}
		return null;
	}

	private String executeMUMPSCommand(String uci, String command) throws MumpsExecuteException, RemoteException {
		// Every MUMPS call in this class goes through this method, with null as first argument.
		return ejc.getEvaDirect().executeCommand(null, uci, command);
	}

	/**
	 * Umwandeln von Java-Daten-Typ in MUMPS-Daten-Typ und mit "(", ")" und "," bauen.
	 * (Das Komma nach dem letzten Parameter wird wieder aus der Zeichenkette entfernt!)
	 *
	 * @param params die Parameter, die in Anführungszeichen gesetzt werden
	 * @return <"(", Zeichenkette, ")">
	 */
	public static String buildParams(Object... params) {
		// Example: buildParams("a\"b") doubles the quote, builds ("a""b", and then drops the
		// trailing comma and appends ")", giving ("a""b").
		StringBuilder sb = new StringBuilder("(");
		for (Object param : params) {
			sb.append("\"").append(param.toString().replace("\"", "\"\"")).append("\",");
		}
		// With at least one parameter the last character is the comma after the final quoted
		// value, which is removed here.
		if (sb.charAt(sb.length() - 1) != ')') {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.append(")").toString();
	}

	/**
	 * Result of a read step: a success flag plus the value read; callers check isSuccess before
	 * casting getValue.
	 */
	private static class ConnectionObject {

		private final boolean success;
		private final Object value;

		public ConnectionObject(boolean success, Object value) {
			this.success = success;
			this.value = value;
		}

		/**
		 * Failure result; the value is an empty string rather than null.
		 */
		public ConnectionObject() {
			this.success = false;
			this.value = "";
		}

		public boolean isSuccess() {
			return success;
		}

		public Object getValue() {
			return value;
		}
	}
}
