package de.dalredor.EVAJavaCouplingInterface;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.NotSupportedException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Stellt die Verbindung zum EVA Server her, kapselt die Schnittstelle und kann
 * jederzeit mittels {@link #connect(String)} zu einem anderen Server verbinden
 * 
 */
public class EVAConnector implements EVADirectListener {

	public static final int PORT_RMI = 21000;
	private final EVADirectClientImplementation evaClientImplementation = new EVADirectClientImplementation(this);
	private volatile EVADirectInterface evaDirect;
	private String clientID;
	private final Logger logger;
	private String hostname;
	private String registerPrefix;
	private static final String NOT_CONNECTED_MSG = "Keine Verbindung zum EVA Server";
	private static final int SOCKET_TIMEOUT = 5000;
	/**
	 * Two-level cache: UCI first, then ID. SoftReferences let the garbage collector reclaim
	 * entries under memory pressure, and the getters then create a fresh object. All access
	 * synchronises on the map itself.
	 */
	private final TreeMap<String, TreeMap<Long, SoftReference<EVAPatient>>> patients = new TreeMap<String, TreeMap<Long, SoftReference<EVAPatient>>>();
	private final TreeMap<String, TreeMap<Long, SoftReference<EVAUeberweisenderArzt>>> ueberweisendeAerzte = new TreeMap<String, TreeMap<Long, SoftReference<EVAUeberweisenderArzt>>>();

	/**
	 * Zuletzt ermittelte Serverzeit; dient auch der Synchronisation des
	 * serverTimeLastUpdateTimestamp-Members
	 * 
	 * @see #getServerTime()
	 * 
	 */
	private final Date serverTime = new Date();
	/**
	 * 0 means never fetched, so the first getServerTime always queries the server. Read and
	 * written only while holding the serverTime monitor.
	 */
	private volatile long serverTimeLastUpdateTimestamp = 0L;
	private static final ReentrantLock reconnectLock = new ReentrantLock();
	/**
	 * Must match the whole string: exactly three ASCII letters, upper or lower case.
	 */
	private final Pattern uciPattern = Pattern.compile("[A-Za-z]{3}");

	/**
	 * Konstruktor der Klasse
	 * 
	 * @param logger
	 *            Logger, der für geloggte Meldungen benutzt werden soll
	 */
	public EVAConnector(final Logger logger) {
		this.logger = logger;
		// The connector listens to its own client implementation, so SDUPDATE and UAUPDATE
		// commands from the server reach sendCommand and invalidate the caches.
		this.evaClientImplementation.addListener(this);
	}

	/**
	 * Connects on a separate thread so that the caller's wait for the whole attempt, including the
	 * RMI lookup, is bounded by about 6 s. Failures are collected in the returned ConnectionResult
	 * rather than thrown, and its connection stays null on failure.
	 */
	public static ConnectionResult doConnect(final String hostname, final int port, final String serviceName) {
		final ConnectionResult connectionResult = new ConnectionResult();
		final Thread connectThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Remote myConnection = null;
				InetAddress localAddress = null;
				Exception exception = null;
				Socket socket = null;
				try {
					// The plain socket only probes that the port answers within SOCKET_TIMEOUT and
					// records the local address used toward the server. It is closed in finally,
					// and Naming.lookup opens its own connection.
					socket = new Socket();
					socket.connect(new InetSocketAddress(hostname, port), SOCKET_TIMEOUT);
					localAddress = socket.getLocalAddress();
					myConnection = Naming.lookup("//" + hostname + ":" + port + "/" + serviceName);
				} catch (final IOException e) {
					exception = e;
				} catch (final NotBoundException e) {
					exception = e;
				} finally {
					synchronized (connectionResult) {
						if (exception != null) connectionResult.addException(exception);
						connectionResult.setConnection(myConnection);
						connectionResult.setLocalAddress(localAddress);
						connectionResult.notifyAll();
					}
					if (socket != null) try {
						socket.close();
					} catch (final IOException e) {
						// ignore
					}
				}
			}
		}, "ConnectThread-" + serviceName);
		// The worker thread needs this monitor to publish its result. Starting it while holding
		// the monitor means it cannot reach notifyAll before wait releases the monitor, so the
		// wakeup cannot be lost. The 6000 ms wait is longer than the 5000 ms socket timeout, so an
		// unreachable host normally reports its exception before the caller gives up.
		synchronized (connectionResult) {
			connectThread.start();
			try {
				if (connectionResult.getConnection() == null || connectionResult.getExceptions().isEmpty()) {
					connectionResult.wait(6000);
				}
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				// After the wait, a worker that is still running, for example one blocked in the
				// RMI lookup, is interrupted. The result is returned as it stands and may hold
				// neither a connection nor an exception. The worker can still fill it in later
				// under the same monitor.
				if (connectThread.isAlive()) connectThread.interrupt();
			}
		}
		return connectionResult;
	}

	/**
	 * 
	 * Versucht eine Verbindung zu einem EVA Server <tt>hostname</tt> herzustellen.
	 *
	 * @param hostname
	 *            Name des EVA Servers, der die Verbindung herstellen soll
	 * @throws RemoteException
	 *             Wenn die Verbindungsherstellung nicht erfolgreich war
	 */
	public void connect(final String hostname) throws RemoteException {

		// Caches loeschen, es kann sich um einen anderen Server handeln
		synchronized (this.patients) {
			// The caches are keyed only by UCI and ID, so entries from a previous server would
			// otherwise be served for the new one.
			this.patients.clear();
		}
		synchronized (this.ueberweisendeAerzte) {
			this.ueberweisendeAerzte.clear();
		}

		// The host is stored before the attempt, so reconnect can retry it even if this connect
		// fails.
		this.hostname = hostname;

		final ConnectionResult connectionResult = EVAConnector.doConnect(hostname, PORT_RMI, "EVADIRECT");
		this.evaDirect = (EVADirectInterface) connectionResult.getConnection();

		if (this.evaDirect == null) {

			final String errMsg = "Die Verbindung zum Java-Service " + hostname + ":" + PORT_RMI + "/EVADIRECT konnte nicht hergestellt werden";
			Throwable firstException = null;
			// Every collected exception is logged at FINE; only the first non-null one becomes the
			// cause.
			for (final Throwable e : connectionResult.getExceptions()) {
				if (e != null) {
					if (firstException == null) firstException = e;
					this.logger.log(Level.FINE, errMsg, e);
				}
			}
			if (firstException != null) {
				throw new RemoteException(errMsg, firstException);
			} else {
				throw new RemoteException(errMsg);
			}
		} else {
			// The stub is kept only if it answers. Any RemoteException from the ping or the info
			// queries resets evaDirect to null before it is rethrown.
			try {
				this.evaDirect.ping();
				this.logger.log(Level.INFO, "Der Server mit der Betriebssystemversion " + this.evaDirect.getOperatingSystemVersion() + " hat " + this.evaDirect.getAvailableProcessors()
						+ " CPU-Kerne und " + UnitFormatter.printFileSize(this.evaDirect.getTotalPhysicalMemorySize(), Locale.GERMAN) + " Arbeitsspeicher");
			} catch (final RemoteException e) {
				this.evaDirect = null;
				this.logger.log(Level.FINEST, "Abfrage der Information vom Server gescheitert", e);
				throw e;
			}
		}
	}

	/**
	 * 
	 * Wird bei {@link RemoteException}s aufgerufen, um eine Verbindung zu
	 * reanimieren
	 * 
	 * @param maxWaitTimeInSeconds
	 *            Wie lange maximal gewartet werden soll, bevor Exceptions
	 *            zurückzugeben sind
	 * @throws RemoteException
	 *             Wenn innerhalb des definierten Zeitintervalls
	 *             <tt>maxWaitTimeInSeconds</tt> keine Verbindung
	 *             wiederhergestellt werden konnte
	 */
	public void reviveLostConnection(final int maxWaitTimeInSeconds) throws RemoteException {

		// reconnectLock is static, so only one reconnect runs at a time across all EVAConnector
		// instances in the JVM. A caller that does not get the lock returns at once, without
		// waiting and without an exception, and must check evaDirect itself, as executeCommand
		// does.
		if (!EVAConnector.reconnectLock.tryLock()) {
			return; // Es laeuft schon ein reconnect
		}
		this.logger.log(Level.INFO, "Es wird versucht, die Verbindung zur EVA Datenbank wiederherzustellen");
		try {
			final long startTime = System.currentTimeMillis();
			boolean lastTry = false;
			boolean successful = false;
			while (!successful) {
				// The limit is checked before each attempt, so one more attempt always follows
				// once maxWaitTimeInSeconds has passed. Since connect can take about 6 s per try,
				// the total can exceed the limit by that much. Example: with 30, attempts repeat
				// about every 1 s plus connect time, and the first attempt that starts after 30 s
				// is the last.
				if ((System.currentTimeMillis() - startTime) > (maxWaitTimeInSeconds * 1000L)) {
					lastTry = true;
					this.logger.log(Level.INFO, "Verbindungswiederherstellung für maximal " + maxWaitTimeInSeconds + " Sekunden - letzter Versuch");
				}
				{
					Exception exception = null;
					try {
						reconnect();
						// Success also needs a client ID. reconnect only renews it when a register
						// prefix is stored, so a connector with no client ID and no stored prefix
						// keeps failing here until the limit.
						if (this.evaDirect == null || this.clientID == null) {
							throw new ConnectException("EVADirect ist nicht verbunden");
						}
						successful = true;
						this.logger.log(Level.FINE, "Die Verbindung war " + (System.currentTimeMillis() - startTime) + " ms unterbrochen");
						return;
					} catch (final ConnectException e) {
						exception = e;
					} catch (final RemoteException e) {
						exception = e;
					}
					if (lastTry) {
						// After the final failure the client ID is cleared, so later revivals also
						// succeed only if a register prefix is stored.
						this.clientID = null;
						this.logger.log(Level.SEVERE, "Verbindungswiederherstellung nach " + maxWaitTimeInSeconds + " Sekunden fehlgeschlagen", exception);
						if (exception instanceof RemoteException) {
							throw (RemoteException) exception;
						} else {
							throw new RemoteException("Verbindungswiederherstellung fehlgeschlagen", exception);
						}
					} else {
						this.logger.log(Level.WARNING, "Verbindungswiederherstellung fehlgeschlagen, erneuter Versuch in 1 Sekunde", exception);
						// An interrupt during the pause is swallowed and clears the thread's
						// interrupt status. The loop continues until success or the time limit.
						try {
							Thread.sleep(1000);
						} catch (final InterruptedException e) {
							// ignore
						}
					}
				}
			}
		} finally {
			EVAConnector.reconnectLock.unlock();
		}
	}

	/**
	 * A working stub is kept: if the ping succeeds, nothing is rebuilt and the caches stay.
	 * Otherwise it reconnects to the last requested host and, if register stored a prefix,
	 * registers again so the server can deliver messages to this client.
	 */
	private void reconnect() throws RemoteException {
		if (this.evaDirect != null) {
			try {
				this.evaDirect.ping();
				return; // Alles scheint in Ordnung!
			} catch (final RemoteException e2) {
				// Verbindung wird neu aufgebaut
			}
		}
		if (this.hostname != null) {
			this.logger.log(Level.INFO, "Versuche Verbindungswiederherstellung mit " + this.hostname);
			// connect throws when it fails, so the logging and re-registration below only run
			// after a successful connection.
			connect(this.hostname);
			if (this.evaDirect != null) {
				this.logger.log(Level.INFO, "Verbindung zu " + this.hostname + " ist wiederhergestellt");
				if (this.registerPrefix != null) {
					this.logger.log(Level.INFO, this.registerPrefix + " wird wieder angemeldet");
					register(this.registerPrefix);
					this.logger.log(Level.INFO, this.clientID + " ist wieder angemeldet");
				}
			}
		}
		// Reached only when the ping failed or there was no stub. The caches are dropped then even
		// if no host is known.
		synchronized (this.patients) {
			this.patients.clear();
		}
		synchronized (this.ueberweisendeAerzte) {
			this.ueberweisendeAerzte.clear();
		}
	}

	/**
	 * Liefert den Namen des Servers, mit dem zuletzt mittels
	 * {@link #connect(String)} eine Verbindung hergestellt werden sollte.
	 * 
	 * @return Hostname oder <tt>null</tt>, wenn noch keine Verbindung
	 *         angefordert wurde
	 */
	public String getServerHostname() {
		return this.hostname;
	}

	/**
	 * 
	 * Ein Client muss sich bei {@link EVADirectInterface} anmelden, damit er
	 * Nachrichten vom Server erhalten kann.
	 *
	 * @param prefix
	 *            Prefix f&uuml;r den Clientnamen
	 * @throws RemoteException
	 *             Wenn die Anmeldung nicht erfolgreich durchgeführt werden
	 *             konnte
	 */
	public void register(final String prefix) throws RemoteException {
		// The prefix is stored before the connection check, so reconnect registers with it later
		// even if this call fails because nothing is connected.
		this.registerPrefix = prefix;
		if (this.evaDirect != null) {
			this.logger.finer("Client (" + this.registerPrefix + " " + Version.getVersion() + ") wird angemeldet");
			this.clientID = this.evaDirect.register(prefix);
			// The NAT listener is bound to the ID the server just returned, so the ID has to be
			// obtained first.
			this.evaClientImplementation.registerAsNATListener(this.clientID);
			this.logger.finer("Client \"" + this.clientID + "\" wurde angemeldet");
		} else throw new RemoteException("EVADirect ist nicht verbunden");
	}

	/**
	 * 
	 * Liefert nach Durchf&uuml;hrung der {@link #register(String) register()}
	 * Methode die ID des Clients
	 * 
	 * @return Die ClientID
	 */
	public String getClientID() {
		return this.clientID;
	}

	/**
	 * Liefert für ein IP-v4-Subnetz die Netzmaske
	 * 
	 * @param netPrefix
	 *            Prefix des Netzes, für den die Netzmaske zu berechnen ist
	 * @return Netzmaske des übergebenen Haupt-Netz-Prefixes
	 * @throws UnknownHostException
	 */
	private static InetAddress getIPv4LocalNetMask(final int netPrefix) throws UnknownHostException {

		int shiftby = (1 << 31);
		for (int i = netPrefix - 1; i > 0; i--) {
			shiftby = (shiftby >> 1);
		}
		final String maskString = Integer.toString(shiftby >> 24 & 0xff) + "." + Integer.toString(shiftby >> 16 & 0xff) + "." + Integer.toString(shiftby >> 8 & 0xff) + "."
				+ Integer.toString(shiftby & 0xff);
		// The argument is a dotted numeric literal, so no name lookup takes place.
		return InetAddress.getByName(maskString);
	}

	/**
	 * 
	 * Ermittelt die IPv4-Adresse des Client-Rechners, die im selben Netz wie
	 * der Server liegt. Sub-Interfaces werden dabei ebenfalls durchsucht.
	 * 
	 * @param logger
	 *            Logger für die Meldungen
	 * @param networkInterface
	 *            {@link NetworkInterface} des Client-Rechners, dessen Adressen
	 *            gepr&uuml;ft werden
	 * @param serverAddress
	 *            Adresse des Servers
	 * @return Die erste passende IPv4-Adresse, sonst <tt>null</tt>
	 */
	public static String getMatchingAddress(final Logger logger, final NetworkInterface networkInterface, final InetAddress serverAddress) {
		// Only IPv4 addresses are considered. An address matches when it and the server address
		// are equal under that interface address's own netmask. The first match wins; the
		// interface's own addresses are checked before its sub-interfaces, which are searched
		// recursively. Returns null when nothing matches.
		String retVal = null;
		for (final InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
			final InetAddress inetAddress = interfaceAddress.getAddress();
			if (inetAddress.getAddress().length == 4) {
				try {
					final InetAddress netmask = EVAConnector.getIPv4LocalNetMask(interfaceAddress.getNetworkPrefixLength());
					if (netmask.getAddress().length == 4 && inetAddress.getAddress().length == 4 && serverAddress.getAddress().length == 4) {
						boolean matched = true;
						for (int i = 0; i <= 3; i++) {
							if ((serverAddress.getAddress()[i] & netmask.getAddress()[i]) != (inetAddress.getAddress()[i] & netmask.getAddress()[i])) {
								matched = false;
								break;
							}
						}
						if (matched) {
							logger.log(Level.FINER, "Gültige Client-IP gefunden: " + inetAddress.getHostAddress());
							if (retVal == null) {
								retVal = inetAddress.getHostAddress();
							}
						} else {
							logger.log(Level.FINER, "Folgende Client-IP ist für die Kommunikation mit dem Server ungeeignet:" + inetAddress.getHostAddress());
						}
					} else {
						logger.log(Level.SEVERE, "Unerwartete Länge einer IP-Adresse\n" + "netmask=" + netmask.getAddress().length + "\nlocal=" + netmask.getAddress().length + "\nserver="
								+ serverAddress.getAddress().length);
					}
				} catch (final UnknownHostException e) {
					logger.log(Level.SEVERE, "Fehler beim Berechnen der Netzmaske", e);
				}
			}
		}
		final Enumeration<NetworkInterface> interfaces = networkInterface.getSubInterfaces();
		while (interfaces.hasMoreElements()) {
			final NetworkInterface subInterface = interfaces.nextElement();
			final String newRetVal = EVAConnector.getMatchingAddress(logger, subInterface, serverAddress);
			if (retVal == null && newRetVal != null) retVal = newRetVal;
		}
		return retVal;
	}

	/**
	 * Wird benötigt, um das Logging an Implementierende Klassen weitergeben zu können
	 *
	 * @return Das Logging der Klasse
	 */
	public Logger getLogger() {
		return this.logger;
	}

	/**
	 * 
	 * Meldet vom Server ab. Diese Methode solle aufgerufen werden, wenn die
	 * Clientanwendung beendet wird.
	 *
	 * @throws RemoteException
	 *             Wenn die Abmeldung am EVA Server fehlschlägt
	 */
	public void disconnect() throws RemoteException {
		// Only a registered connector is disconnected; one that is connected but unregistered
		// keeps its stub. The fields are cleared before the remote unregister, so the connector
		// counts as disconnected even when unregister throws. hostname and registerPrefix are
		// kept, so a later executeCommand revives the connection and registers again.
		if (this.clientID != null) {
			final EVADirectInterface myEVADirect = this.evaDirect;
			final String myClientID = this.clientID;
			this.clientID = null;
			this.evaDirect = null;
			if (myEVADirect != null) {
				myEVADirect.unregister(myClientID);
				this.evaClientImplementation.unregisterNATListener();
			}
		}
	}

	public void addListener(final EVADirectListener listener) {
		if (this.evaClientImplementation != null) {
			this.evaClientImplementation.addListener(listener);
		} else {
			this.logger.log(Level.SEVERE, "Failed adding " + listener.getClass().getName() + " as EVADirectListener", new Exception());
		}
	}

	public void removeListener(final EVADirectListener listener) {
		if (this.evaClientImplementation != null) {
			this.evaClientImplementation.removeListener(listener);
		} else {
			this.logger.log(Level.FINE, "Failed removing " + listener.getClass().getName() + " as EVADirectListener", new Exception());
		}
	}

	/**
	 * Passwörter werden im EVA verschlüsselt abgespeichert.
	 *
	 * @param uci
	 * @param global
	 * @return
	 * @throws MumpsExecuteException
	 * @throws RemoteException
	 */
	public String getPassword(final String uci, final String global) throws MumpsExecuteException, RemoteException {
		// The global name goes into a MUMPS string literal unescaped, so it must not contain
		// quotation marks.
		return executeCommandWithoutStringTranslation(uci, "w $$PASSDEC^UTIL1($$GETVAL^UTIL1(\"" + global + "\"))");
	}

	public void setPassword(final String uci, final String global, final char[] password) throws MumpsExecuteException, RemoteException {
		executeCommandWithoutStringTranslation(uci, "d SETVAL^UTIL1(\"" + global + "\",$$PASSENC^UTIL1(\"" + MumpsHelper.escapeQuotationMarks(String.valueOf(password)) + "\"))");
	}

	/**
	 * Hilfsmethode für den Dokumentenserver um den Wert einer Globalen
	 * auslesen zu können
	 * 
	 * @param uci
	 * @param global
	 * @param stringTranslation
	 * @return
	 * @throws MumpsExecuteException
	 * @throws RemoteException
	 */
	public String getValue(final String uci, final String global, final boolean stringTranslation) throws MumpsExecuteException, RemoteException {
		if (stringTranslation) return executeCommand(uci, "w $$GETVAL^UTIL1(\"" + global + "\")");
		else return executeCommandWithoutStringTranslation(uci, "w $$GETVAL^UTIL1(\"" + global + "\")");
	}

	/**
	 * Hilfsmethode für den Dokumentenserver um eine Global setzen zu können
	 * 
	 * @param uci
	 * @param global
	 * @param value
	 * @param stringTranslation
	 * @throws MumpsExecuteException
	 * @throws RemoteException
	 */
	public void setValue(final String uci, final String global, String value, final boolean stringTranslation) throws MumpsExecuteException, RemoteException {
		// null is stored as an empty string; the value is escaped, but the global name is used as
		// given.
		if (value == null) value = "";
		value = MumpsHelper.escapeQuotationMarks(value);
		if (stringTranslation) executeCommand(uci, "d SETVAL^UTIL1(\"" + global + "\",\"" + value + "\")");
		else executeCommandWithoutStringTranslation(uci, "d SETVAL^UTIL1(\"" + global + "\",\"" + value + "\")");
	}

	/**
	 * Hilfsmethode für den Dokumentenserver um eine Global setzen zu können.
	 * Werte, die länger als 255 Zeichen sind, werden in Teilen zu je 255
	 * Zeichen auf nummerierte Unterknoten verteilt.
	 * 
	 * Die Global wird vor dem Setzen gelöscht.
	 * 
	 * @param uci
	 * @param globals
	 * @param value
	 * @param stringTranslation
	 * @throws MumpsExecuteException
	 * @throws RemoteException
	 */
	public void setValue(final String uci, final Globals globals, String value, final boolean stringTranslation) throws MumpsExecuteException, RemoteException {
		if (value == null) value = "";
		if (stringTranslation) value = MumpsHelper.stringJava2EVA(value);
		final Global helpGlobal = new Global();
		// Values shorter than 255 characters go entirely into the root node. Otherwise the root
		// takes the first 255 and the rest goes in 255-character pieces to subnodes "1", "2", and
		// so on. Example: 600 characters give root 255, "1" 255, "2" 90. Exactly 255 characters
		// fill the root and create no subnode. Translation happens before the split, so the pieces
		// count translated characters.
		if (value.length() < 255) helpGlobal.setValue(value);
		else {
			helpGlobal.setValue(value.substring(0, 255));
			value = value.substring(255);
			int index = 0;
			while (value.length() > 255) {
				globals.addGlobal(String.valueOf(++index)).setValue(value.substring(0, 255));
				value = value.substring(255);
			}
			if (value.length() > 0) globals.addGlobal(String.valueOf(++index)).setValue(value);
		}
		globals.getGlobalMap().setValue(helpGlobal);

		// The global is killed first so that subnodes left from an earlier, longer value do not
		// survive.
		killGlobal(uci, "^" + globals.getName(), globals.getIndizes());
		if (stringTranslation) executeCommand(uci, MumpsHelper.getCmdStringForSettingGlobals(globals, true));
		else executeCommandWithoutStringTranslation(uci, MumpsHelper.getCmdStringForSettingGlobals(globals, true));
	}

	/**
	 * 
	 * Führt ein EVA Mumpsbefehl aus.
	 *
	 * @param uci
	 *            UCI in dem der Befehl ausgeführt werden soll
	 * @param command
	 *            Auszuführendes Mumpskommando
	 * @return R&uuml;ckgabe des Mumpskommandos
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 *             Das Mumpskommando ist fehlgeschlagen
	 */
	public String executeCommand(final String uci, final String command) throws RemoteException, MumpsExecuteException {
		// The UCI must be exactly three ASCII letters. A null or blank UCI falls through to the
		// exception at the end of the method; any other mismatch fails here before any server
		// call.
		if (uci != null && !uci.trim().isEmpty()) {
			if (!this.uciPattern.matcher(uci).matches()) {

				throw new MumpsExecuteException("Ungültiges UCI " + uci + " angegeben (" + command + ")");
			}
			try {
				if (this.evaDirect == null) {
					this.logger.finest("Exec MUMPS-CMD in UCI " + uci + ": " + command);
					throw new ConnectException(NOT_CONNECTED_MSG);
				} else {
					final boolean isLoggable = this.logger.isLoggable(Level.FINEST);
					final long before = isLoggable ? System.nanoTime() : 0;
					final String retVal = this.evaDirect.executeCommand(this.clientID, uci, command);
					if (isLoggable) {
						// Nanoseconds are cut to whole microseconds and divided by 1000.0, giving
						// milliseconds with three decimals; for example, 1 234 567 ns is logged as
						// 1.234 ms. Timing is taken only when FINEST is enabled.
						this.logger.finest("Exec MUMPS-CMD in UCI " + uci + ": " + command + " (took " + TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - before) / 1000.0 + " ms)");
					}
					return retVal;
				}
			} catch (final RemoteException e) {
				this.logger.log(Level.WARNING, "Die Verbindung zur Datenbank ist getrennt", e);
				reviveLostConnection(30);
				if (this.evaDirect != null) {
					return this.evaDirect.executeCommand(this.clientID, uci, command);
				} else {
					throw new ConnectException(NOT_CONNECTED_MSG);
				}
			}
		}
		throw new MumpsExecuteException("Kein UCI angegeben (" + command + ")");
	}

	/**
	 * 
	 * Führt ein MUMPS Kommando in EVA aus, ohne dabei die zurückgelieferten
	 * Nachrichten zu übersetzen.
	 *
	 * @param uci
	 *            UCI in dem der Befehl ausgeführt werden soll
	 * @param command
	 *            Auszuführendes Mumpskommando
	 * @return Rückgabe des Mumpskommandos
	 * @throws RemoteException
	 *             Verbindungfehler
	 * @throws MumpsExecuteException
	 *             Das Mumpskommando ist fehlgeschlagen
	 */
	public String executeCommandWithoutStringTranslation(final String uci, final String command) throws RemoteException, MumpsExecuteException {
		// Same UCI check, revival and single retry as executeCommand; only the server method
		// differs, and its output is returned untranslated.
		if (uci != null && !uci.trim().isEmpty()) {
			if (!this.uciPattern.matcher(uci).matches()) {

				throw new MumpsExecuteException("Ungültiges UCI " + uci + " angegeben (" + command + ")");
			}
			try {
				if (this.evaDirect == null) {
					this.logger.finest("Exec MUMPS-CMD in UCI " + uci + ": " + command);
					throw new ConnectException(NOT_CONNECTED_MSG);
				} else {
					final boolean isLoggable = this.logger.isLoggable(Level.FINEST);
					final long before = isLoggable ? System.nanoTime() : 0;
					final String retVal = this.evaDirect.executeCommandWithoutStringTranslation(this.clientID, uci, command);
					if (isLoggable) {
						this.logger.finest("Exec MUMPS-CMD in UCI " + uci + ": " + command + " (took " + TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - before) / 1000.0 + " ms)");
					}
					return retVal;
				}
			} catch (final RemoteException e) {
				this.logger.log(Level.WARNING, "Die Verbindung zur Datenbank ist getrennt", e);
				reviveLostConnection(30);
				if (this.evaDirect != null) {
					return this.evaDirect.executeCommandWithoutStringTranslation(this.clientID, uci, command);
				} else {
					throw new ConnectException(NOT_CONNECTED_MSG);
				}
			}
		}
		throw new MumpsExecuteException("No UCI given (command: " + command + ")");
	}

	/**
	 * 
	 * Sendet ein Kommando an die registrierten Listener, deren Name auf den
	 * angegebenen regulären Ausdruck passt.
	 *
	 * @param listenerNameRegexp
	 *            Regulärer Ausdruck für die Namen der Listener
	 * @param command
	 *            Zu sendendes Kommando
	 * @throws RemoteException
	 *             Verbindungsfehler
	 */
	public void sendCommandToListener(final String listenerNameRegexp, final String command) throws RemoteException {
		this.logger.finest("Sending CMD \"" + command + "\" to Listener(s) \"" + listenerNameRegexp + "\"");
		if (this.evaDirect != null) {
			this.evaDirect.sendCommandToListener(listenerNameRegexp, command);
		} else {
			throw new ConnectException(NOT_CONNECTED_MSG);
		}
	}

	public void sendMessageToListener(final String listenerNameRegexp, final String msg) throws RemoteException {
		this.logger.finest("Sending MSG \"" + msg + "\" to Listener(s) \"" + listenerNameRegexp + "\"");
		if (this.evaDirect != null) {
			this.evaDirect.sendMessageToListener(listenerNameRegexp, msg);
		} else {
			throw new ConnectException(NOT_CONNECTED_MSG);
		}
	}

	/**
	 * 
	 * Liest alle Indizes und deren Inhalte einer in Mumps vorhandenen Globalen
	 * bis zur angegebenen Tiefe in ein zurückzugebendes Globals-Objekt ein.
	 *
	 * @param uci
	 * @param globalName
	 *            Name der Global ohne "^"
	 * @param depth
	 *            Tiefe der Suche (1 = nur first-level, 2= first-level +
	 *            second-level, usw.)
	 * @param indizes
	 *            Startwert für die Suche in dieser Global
	 * @return
	 * @throws RemoteException
	 * @throws MumpsExecuteException
	 */
	public Globals getGlobals(final String uci, final String globalName, final int depth, final String... indizes) throws RemoteException, MumpsExecuteException {
		final String encodedString = executeCommand(uci, MumpsHelper.getCmdStringForGettingGlobals(globalName, depth, indizes));
		final Globals globals = new Globals(globalName, indizes);
		MumpsHelper.decodeGlobalsString(encodedString, globals, this.logger);

		return globals;
	}

	/**
	 * 
	 * Setzt die Globalen des Globals-Objekts in die Datenbank
	 *
	 * @param uci
	 *            UCI innerhalb derer die Globals gesetzt bzw gelöscht werden
	 *            sollen
	 * @param globals
	 *            Globals-Objekt
	 * @throws RemoteException
	 * @throws MumpsExecuteException
	 */
	public void setGlobals(final String uci, final Globals globals) throws RemoteException, MumpsExecuteException {
		final String cmdString = MumpsHelper.getCmdStringForSettingGlobals(globals, false);
		// Skips the server call when the Globals produce no command.
		if (!cmdString.trim().isEmpty()) {
			executeCommand(uci, cmdString);
		}
	}

	/**
	 * 
	 * Überprüft ob ein Wert einer Global existiert.
	 *
	 * @param uci
	 *            UCI in der die global gesucht werden soll
	 * @param global
	 *            Globale die durchsucht werden soll
	 * @param indizes
	 *            evtl. zu durchsuchende Indizes, bei nichtvorhandensein dieses
	 *            Parameters wird nur die globale durchsucht
	 * @return true, wenn der Wert existiert, ansonsten false
	 * @throws RemoteException
	 * @throws MumpsExecuteException
	 */
	public boolean existsValue(final String uci, final String global, final String... indizes) throws RemoteException, MumpsExecuteException {
		final StringBuilder sb = new StringBuilder();
		sb.append("w $D(^" + global);
		if (indizes.length > 0) {
			sb.append("(");
			for (int i = 0; i < indizes.length; i++) {
				sb.append("\"" + MumpsHelper.escapeQuotationMarks(indizes[i]) + "\"");
				if (i < indizes.length - 1) {
					sb.append(',');
				}
			}
			sb.append(")");
		}
		sb.append(")\n");
		final String retVal = executeCommand(uci, sb.toString());
		// True for $D values 1 and 11, i.e. the node has a value of its own.
		if (retVal.endsWith("1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * gets a map of all Arbeitsplätze from caller uci with number as key and
	 * name as value
	 * 
	 * @param uci
	 * @return
	 * @throws RemoteException
	 * @throws MumpsExecuteException
	 */
	public TreeMap<Integer, String> getArbeitsplaetze(final String uci) throws RemoteException, MumpsExecuteException {
		// Writes one line "number name" for each DEVVT entry that has a non-empty value.
		final String cmd = "N x s x=\"\" f  s x=$O(^PRM(\"DEVVT\",x)) Q:x=\"\"  i $G(^PRM(\"DEVVT\",x))'=\"\" w x,\" \",$G(^PRM(\"DEVVT\",x,\"NAME\")),$C(13,10)";
		final String reply = executeCommand(uci, cmd);
		final String[] lines = reply.split("\r?\n");
		final List<String> alleArbeitsplaetze = new ArrayList<String>(Arrays.asList(lines));
		final TreeMap<Integer, String> meineArbeitsplaetze = new TreeMap<Integer, String>();
		for (final String ap : alleArbeitsplaetze) {
			final int indexOfBlank = ap.indexOf(' ');
			// A line without a blank is taken as the bare number and named "Bildschirm <number>".
			// Non-numeric keys, including the single empty line from an empty reply, are skipped;
			// a repeated number keeps the last name.
			final String nummer = indexOfBlank != -1 ? ap.substring(0, indexOfBlank) : ap;
			final String name = indexOfBlank != -1 ? ap.substring(indexOfBlank + 1) : "Bildschirm " + nummer;
			try {
				meineArbeitsplaetze.put(Integer.parseInt(nummer), name);
			} catch (final NumberFormatException e) {
				// ignore
			}
		}
		return meineArbeitsplaetze;
	}

	/**
	 * Liefert den Namen des Arbeitsplatzes mit der Nummer <tt>eio</tt>.
	 *
	 * @param uci
	 * @param eio
	 * @return Name des Arbeitsplatzes
	 * @throws RemoteException
	 *             Kommunikationsfehler
	 * @throws MumpsExecuteException
	 *             Fehler bei der Kommunikation mit dem Ev@-Server
	 */
	public String getArbeitsplatzName(final String uci, final int eio) throws RemoteException, MumpsExecuteException {
		return executeCommand(uci, "W $G(^PRM(\"DEVVT\"," + eio + ",\"NAME\"))");
	}

	/**
	 * 
	 * Überprüft ob eine Global bereits Subnodes besitzt, wenn ja gibt sie
	 * true zurück, sonst false.
	 * @param uci
	 *            UCI in der die Global gesucht werden soll
	 * @param global
	 *            Global die durchsucht werden soll
	 * @param indizes
	 *            Die Indizes, nach denen in der Global gesucht werden soll,
	 *            wenn nicht angegeben alle
	 * @return true, wenn die Global IDs besitzt, sonst false
	 * @throws RemoteException
	 * @throws MumpsExecuteException
	 */
	public boolean existSubnodes(final String uci, final String global, final String... indizes) throws RemoteException, MumpsExecuteException {
		final StringBuilder sb = new StringBuilder();
		sb.append("w $D(^" + global);
		if (indizes.length > 0) {
			sb.append("(");
			for (int i = 0; i < indizes.length; i++) {
				sb.append("\"" + MumpsHelper.escapeQuotationMarks(indizes[i]) + "\"");
				if (i < indizes.length - 1) {
					sb.append(',');
				}
			}
			sb.append(")");
		}
		sb.append(")\n");
		final String retVal = executeCommand(uci, sb.toString());
		try {
			// $D values 10 and 11 mean descendants exist; a reply that is not a number counts as
			// none.
			if (Integer.parseInt(retVal) < 10) return false;
			else return true;
		} catch (final NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Überprüft, ob ein Patient mit der ID <tt>patientID</tt> in der
	 * MUMPS Patientendatei <tt>^SD</tt> vorhanden ist
	 *
	 * @param uci
	 *            UCI, in dem der Befehl ausgeführt werden soll
	 * @param patientID
	 *            EVA-intern einmalige ID des Patienten
	 * @return <b>true</b>, wenn ein Patient vorhanden ist, sonst <b>false</b>
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 */
	public boolean existsPatient(final String uci, final long patientID) throws RemoteException, MumpsExecuteException {
		// The ID followed by ".01" forms one numeric subscript; for example, patient 4711 checks
		// ^SD(4711.01).
		return existsNode(uci, "^SD(" + patientID + ".01)");
	}

	/**
	 * 
	 * Überprüft ob eine Global oder nur ein Node existiert.
	 *
	 * @param uci
	 *            UCI in der das Global oder der Node gesucht werden soll.
	 * @param node
	 *            Global oder Node.
	 * @return true wenn existiert, false wenn nicht.
	 * @throws RemoteException
	 * @throws MumpsExecuteException
	 */
	public boolean existsNode(final String uci, final String node) throws RemoteException, MumpsExecuteException {
		final String retVal = executeCommand(uci, "w $D(" + node + ")");
		// Only replies of one or two characters are accepted ($D gives 0, 1, 10 or 11); anything
		// else is thrown with the reply as its message. Only 1 and 11 count as existing, so a node
		// with subnodes but no value of its own yields false.
		if (retVal == null || retVal.length() < 1 || retVal.length() > 2) throw new MumpsExecuteException(retVal);
		if (retVal.endsWith("0")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 
	 * Überprüft ob die durch den derzeitigen Indizes Wert definierte Node
	 * Subnodes besitzt. Ist dies der Fall wird true zurückgegeben, sonst false.
	 *
	 * @param uci
	 *            UCI in der der Node gesucht werden soll.
	 * @param node
	 *            Global oder Node.
	 * @return true wenn Subnodes vorhanden, false wenn nicht.
	 * @throws RemoteException
	 * @throws MumpsExecuteException
	 */
	public boolean existsSubnode(final String uci, final String node) throws RemoteException, MumpsExecuteException {
		final String retVal = executeCommand(uci, "w $D(" + node + ")");
		if (retVal == null || retVal.length() < 1 || retVal.length() > 2) throw new MumpsExecuteException(retVal);

		// True for 10 and 11, i.e. whenever the node has descendants.
		if (retVal.length() == 2 && retVal.startsWith("1")) {
			return true;
		}

		return false;
	}

	/**
	 * Liefert alle Stammdaten eines Patienten zurück. Bereits geladene
	 * Patienten werden aus dem Cache geliefert.
	 *
	 * @param uci
	 *            UCI, in dem der Patient gesucht wird
	 * @param patientID
	 *            EVA-interne PatientenID
	 * @return EVAPatient der das Patientenobjekt enthält
	 * @throws PatientNotExistentException
	 *             , wenn keine gültige Patienten-ID übergeben wurde
	 */
	public EVAPatient getEVAPatient(final String uci, final long patientID) throws PatientNotExistentException {
		// ID 0 means no patient is selected and is rejected before the cache is touched. The UCI
		// is used as a key exactly as given, and a TreeMap with natural ordering throws
		// NullPointerException for a null UCI. Lookups are case-sensitive, while sendCommand
		// invalidates under the upper-cased UCI, so it only drops entries cached under an
		// upper-case UCI.
		if (patientID == 0) throw new PatientNotExistentException("Kein Patient ausgewählt");
		synchronized (this.patients) {
			if (!this.patients.containsKey(uci)) this.patients.put(uci, new TreeMap<Long, SoftReference<EVAPatient>>());
			if (!this.patients.get(uci).containsKey(patientID)) {
				final EVAPatient patient = new EVAPatient(this, uci, patientID);
				this.patients.get(uci).put(patientID, new SoftReference<EVAPatient>(patient));
				return patient;
			} else {
				// A cleared SoftReference yields null; a new object is then created and cached in
				// its place.
				EVAPatient patient = this.patients.get(uci).get(patientID).get();
				if (patient == null) {
					this.logger.log(Level.FINEST, "Patient " + patientID + " (UCI " + uci + ") wurde vom Garbage-Collector aufgeräumt, wird neu angelegt");
					patient = new EVAPatient(this, uci, patientID);
					this.patients.get(uci).put(patientID, new SoftReference<EVAPatient>(patient));
				}
				return patient;
			}
		}
	}

	/**
	 * Same caching rules as getEVAPatient, but ID 0 is not rejected.
	 */
	public EVAUeberweisenderArzt getEVAUeberweisenderArzt(final String uci, final long id) {
		synchronized (this.ueberweisendeAerzte) {
			if (!this.ueberweisendeAerzte.containsKey(uci)) this.ueberweisendeAerzte.put(uci, new TreeMap<Long, SoftReference<EVAUeberweisenderArzt>>());
			if (!this.ueberweisendeAerzte.get(uci).containsKey(id)) {
				final EVAUeberweisenderArzt arzt = new EVAUeberweisenderArzt(this, uci, id);
				this.ueberweisendeAerzte.get(uci).put(id, new SoftReference<EVAUeberweisenderArzt>(arzt));
				return arzt;
			} else {
				EVAUeberweisenderArzt arzt = this.ueberweisendeAerzte.get(uci).get(id).get();
				if (arzt == null) {
					this.logger.log(Level.FINEST, "Überweisender Arzt " + id + " (UCI " + uci + ") wurde vom Garbage-Collector aufgeräumt, wird neu angelegt");
					arzt = new EVAUeberweisenderArzt(this, uci, id);
					this.ueberweisendeAerzte.get(uci).put(id, new SoftReference<EVAUeberweisenderArzt>(arzt));
				}
				return arzt;
			}
		}
	}

	/**
	 * Suchfunktion für ÜA-Stammdaten
	 *
	 * @param uci
	 * @param name
	 *            Suchtext für den Namen
	 * @param ort
	 *            Suchtext für den Ort
	 * @param onlyWithTel
	 *            Nur ÜAs mit TelNr suchen
	 * @param onlyWithFax
	 *            Nur ÜAs mit FaxNr suchen
	 * @param onlyWithKvc
	 *            Nur ÜAs mit KVC-Nr suchen
	 * @param onlyWithHzv
	 *            Nur ÜAs mit HZV-Nr suchen
	 * @return
	 * @throws RemoteException
	 *             Kommunikationsfehler
	 * @throws MumpsExecuteException
	 *             Fehler bei der Kommunikation mit dem Ev@-Server
	 */
	public ArrayList<EVAUeberweisenderArzt> searchEVAUeberweisenderArzt(final String uci, final String name, final String ort, final Boolean onlyWithTel, final Boolean onlyWithFax,
			final Boolean onlyWithKvc, final Boolean onlyWithHzv) throws RemoteException, MumpsExecuteException {
		return searchEVAUeberweisenderArzt(uci, name, ort, onlyWithTel, onlyWithFax, onlyWithKvc, onlyWithHzv, null);
	}

	public ArrayList<EVAUeberweisenderArzt> searchEVAUeberweisenderArzt(final String uci, final String name, final String ort, final Boolean onlyWithTel, final Boolean onlyWithFax,
			final Boolean onlyWithKvc, final Boolean onlyWithHzv, final Boolean onlyWithKIM) throws RemoteException, MumpsExecuteException {
		// A null Boolean is written as the text "null" inside the quotes. When onlyWithKIM is null
		// the seventh argument is left out entirely, which the shorter overload relies on. Name
		// and place are escaped.
		final String cmd = "D UASUCH^UTIL2(\"" + MumpsHelper.escapeQuotationMarks(name) + "\",\"" + MumpsHelper.escapeQuotationMarks(ort) + "\",\"" + onlyWithTel + "\",\"" + onlyWithFax + "\",\"" + onlyWithKvc + "\",\"" + onlyWithHzv + "\""
				+ (onlyWithKIM != null ? ",\"" + onlyWithKIM + "\"" : "") + ")";
		final String out = executeCommand(uci, cmd);
		String uaId;
		final ArrayList<EVAUeberweisenderArzt> uaList = new ArrayList<EVAUeberweisenderArzt>(100);
		final BufferedReader br = new BufferedReader(new StringReader(out));
		try {
			// Each non-blank line must be a numeric ID; any other line is logged and skipped.
			while ((uaId = br.readLine()) != null) {
				if (!uaId.trim().isEmpty()) {
					try {
						uaList.add(getEVAUeberweisenderArzt(uci, Long.parseLong(uaId)));
					} catch (final NumberFormatException e) {
						this.logger.log(Level.WARNING, "UA-Suche gab ungültige UA-ID \"" + uaId + "\" zurück", e);
					}
				}
			}
		} catch (final IOException e) {
			this.logger.log(Level.WARNING, "UA-Suche", e);
		} finally {
			try {
				br.close();
			} catch (final IOException e) {
				// ignore
			}
		}

		return uaList;
	}

	/**
	 * 
	 * Tr&auml;gt einen TG Eintrag zum angegebenen Patienten ein.
	 *
	 * @param uci
	 *            UCI innerhalb dessen der Eintrag gemacht wird
	 * @param patientID
	 *            betroffener Patient
	 * @param tg
	 *            Textgruppe
	 * @param date
	 *            DateObjekt mit Datum des Eintrags
	 * @param text
	 *            TG-Eintrag Text
	 * @param dokumentationsKuerzel
	 *            Dokumentationskuerzel
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 *             TG Text konnte nicht gesetzt werden
	 */

	public void addTGEntry(final String uci, final long patientID, final String tg, final Date date, final String text, final String dokumentationsKuerzel) throws RemoteException, MumpsExecuteException {
		// Calendar.getInstance uses the default time zone, so the date of the entry depends on it.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		addTGEntry(uci, patientID, tg, calendar, text, dokumentationsKuerzel, null, false);
	}

	/**
	 *
	 * Tr&auml;gt einen TG Eintrag zum angegebenen Patienten ein.
	 *
	 * @param uci
	 *            UCI innerhalb dessen der Eintrag gemacht wird
	 * @param patientID
	 *            betroffener Patient
	 * @param tg
	 *            Textgruppe
	 * @param date
	 *            Datum des Eintrags
	 * @param text
	 *            TG-Eintrag Text
	 * @param dokumentationsKuerzel
	 *            Dokumentationskuerzel
	 * @param reference
	 *            Referenzierter Briefvorgang
	 * @param referenceIsBold
	 *            Bold aufgrund Referenzierter Briefvorgang
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 *             TG Text konnte nicht gesetzt werden
	 */
	public void addTGEntry(final String uci, final long patientID, final String tg, final Calendar date, String text, String dokumentationsKuerzel, String reference,
			final boolean referenceIsBold) throws RemoteException, MumpsExecuteException {
		// tg goes into the command unescaped, so it must not contain quotation marks; text, Kürzel
		// and reference are escaped.
		if (tg == null || tg.trim().isEmpty()) throw new MumpsExecuteException("Text kann nicht in eine leere Textgruppe \"\" abgelegt werden");
		final DecimalFormat zweistellig = new DecimalFormat("00");
		// YYMMDD in the calendar's own time zone: the year is cut to its last two digits, and
		// Calendar.MONTH is zero-based, hence +1. Example: 5 March 2024 gives "240305". A year
		// with fewer than two digits makes substring throw.
		String year = Integer.toString(date.get(Calendar.YEAR));
		year = year.substring(year.length() - 2);
		final String dateAsYYMMDD = year + zweistellig.format(date.get(Calendar.MONTH) + 1) + zweistellig.format(date.get(Calendar.DAY_OF_MONTH));
		if (text == null) text = "";
		if (dokumentationsKuerzel == null) dokumentationsKuerzel = "";
		if (reference == null) reference = "";
		final String cmd = "N KAUS,TTA,TTG,TSAVE S KAUS=1,SCHLSDR=1,PNRSAV=" + patientID + ",TTA=" + dateAsYYMMDD + ",TTG=\"" + tg + "\",SCHLDOK=\""
				+ MumpsHelper.escapeQuotationMarks(dokumentationsKuerzel) + "\",TSAVE=\"" + MumpsHelper.escapeQuotationMarks(text) + "\",SCHLREF=\"" + MumpsHelper.escapeQuotationMarks(reference)
				+ "\",SCHLRBO=" + (referenceIsBold ? 1 : 0) + " D ^SCHLSAVE";
		executeCommand(uci, cmd);
	}

	/**
	 * Löscht einen TG-Eintrag und rückt die nachfolgenden Einträge auf
	 *
	 * @param uci
	 *            UCI innerhalb dessen der Eintrag gelöscht wird
	 * @param patientID
	 *            betroffener Patient
	 * @param tg
	 *            Textgruppe
	 * @param date
	 *            Datum des Eintrags
	 * @param entryNumber
	 *            Eintragsnummer
	 * @throws MumpsExecuteException
	 *             Eintrag konnte nicht gelöscht werden.
	 * @throws RemoteException
	 *             Verbindungsfehler
	 */
	public void removeTGEntry(final String uci, final int patientID, final String tg, final Calendar date, final int entryNumber) throws RemoteException, MumpsExecuteException {
		if (tg == null || tg.trim().isEmpty()) throw new MumpsExecuteException("Textgruppeneintrag kann nicht aus Textgruppe \"\" gelöscht werden!");

		final DecimalFormat zweistellig = new DecimalFormat("00");
		String year = Integer.toString(date.get(Calendar.YEAR));
		year = year.substring(year.length() - 2);
		final String dateAsYYMMDD = year + zweistellig.format(date.get(Calendar.MONTH) + 1) + zweistellig.format(date.get(Calendar.DAY_OF_MONTH));
		final String node = "^SD(" + patientID + ",\"" + tg + dateAsYYMMDD + "\")";
		String nodeWithEntry = "^SD(" + patientID + ",\"" + tg + dateAsYYMMDD + "\"," + entryNumber + ")";
		int entryNumbers = 1;

		// The node holds the entry count, and entries are numbered 1..count. If the node is
		// missing there is nothing to remove, and the method returns without error.
		if (existsNode(uci, node)) {
			try {
				entryNumbers = Integer.parseInt(executeCommand(uci, "w " + node));
				String output = executeCommand(uci, "k " + nodeWithEntry);
				// Any output from these commands is treated as a MUMPS error message.
				if (output.length() != 0) throw new MumpsExecuteException(output);

				// Each later entry moves down by one (merge into i-1, then kill i), so the
				// numbering keeps no gaps. Example: count 4, remove 2: entry 3 goes to 2, entry 4
				// goes to 3, and the count becomes 3.
				for (int i = entryNumber + 1; i <= entryNumbers; i++) {
					final String cmd = "M ^SD(" + patientID + ",\"" + tg + dateAsYYMMDD + "\"," + (i - 1) + ")=^SD(" + patientID + ",\"" + tg + dateAsYYMMDD + "\"," + i + ")";
					executeCommand(uci, cmd);
					nodeWithEntry = "^SD(" + patientID + ",\"" + tg + dateAsYYMMDD + "\"," + i + ")";
					output = executeCommand(uci, "k " + nodeWithEntry);
					if (output.length() != 0) throw new MumpsExecuteException(output);
				}
				// When the only entry is removed, the count node is killed instead of being set to
				// 0.
				if (entryNumbers > 1) {
					output = executeCommand(uci, "s " + node + "=\"" + (entryNumbers - 1) + "\"");
					if (output.length() != 0) throw new MumpsExecuteException(output);
				} else {
					output = executeCommand(uci, "k " + node);
					if (output.length() != 0) throw new MumpsExecuteException(output);
				}
				// Runs SETLE^ARCHIV09 for the patient and TG, in the UCI returned by $$UCI^OS(""),
				// after all the renumbering.
				output = executeCommand(uci, "d SETLE^ARCHIV09($$UCI^OS(\"\"),"+patientID+",\""+tg+"\")");
				if (output.length() != 0) throw new MumpsExecuteException(output);
			} catch (final NumberFormatException e) {
				this.logger.log(Level.SEVERE, "Fehler beim Entfernen eines TG-Eintrags", e);
			}
		}
	}

	/**
	 * 
	 * Ermittelt die aktuelle Uhrzeit ($H) vom EVA-Server als Zeichenkette
	 *
	 * @param uci
	 *            UCI in dem der Befehl ausgeführt werden soll
	 * @return Uhrzeit des EVA-Servers
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 */
	public String getHorolog(final String uci) throws RemoteException, MumpsExecuteException {
		return executeCommand(uci, "w $H");
	}

	/**
	 * 
	 * Führt auf dem EVA-Server ^KUBEZ aus und gibt den Wert der Variablen
	 * KUBEZ als Zeichenkette zurück.
	 *
	 * @param uci
	 *            UCI in dem der Befehl ausgeführt werden soll
	 * @return Inhalt von KUBEZ
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 */
	public String getKUBEZ(final String uci) throws RemoteException, MumpsExecuteException {
		return executeCommand(uci, "d ^KUBEZ w KUBEZ");
	}

	/**
	 * 
	 * Fragt die Suseversion der EVA Installation ab und gibt diese als
	 * Zeichenkette zurück
	 *
	 * @param uci
	 *            UCI in dem der Befehl ausgeführt werden soll
	 * @return SUSE-Version des Servers
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 */
	public String getServerSuseVersion(final String uci) throws RemoteException, MumpsExecuteException {
		return executeCommand(uci, "w $$SUSEVER^OS()");
	}

	public String getServerOperatingSystemVersion() throws RemoteException {
		if (this.evaDirect != null) return this.evaDirect.getOperatingSystemVersion();
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * 
	 * Holt vom EVA-Server die Online-Version und gibt diese als Zeichenkette
	 * zurück.
	 *
	 * @param uci
	 *            UCI in dem der Befehl ausgeführt werden soll
	 * @return aktuelle Version
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 */
	public String getVersionOnline(final String uci) throws RemoteException, MumpsExecuteException {
		return executeCommand(uci, "w $$ONLVERS^VERSIONL()");
	}

	/**
	 * 
	 * Ruft TG-Einträge von einem bestimmten Datum ab und gibt diese in einem
	 * Globals-Objekt zurück.
	 *
	 * @param uci
	 *            UCI in dem die Einträge gesucht werden
	 * @param patientID
	 *            Patientennummer
	 * @param tg
	 *            Textgruppe
	 * @param date
	 *            Datum
	 * @return Globals-Objekt mit allen gefundenen Einträgen
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 */
	public Globals getTGEntriesFromDate(final String uci, final int patientID, final String tg, final Calendar date) throws RemoteException, MumpsExecuteException {
		final DecimalFormat zweistellig = new DecimalFormat("00");
		String year = Integer.toString(date.get(Calendar.YEAR));
		year = year.substring(year.length() - 2);
		final String dateAsYYMMDD = year + zweistellig.format(date.get(Calendar.MONTH) + 1) + zweistellig.format(date.get(Calendar.DAY_OF_MONTH));
		final Globals globals = new Globals("SD", Integer.toString(patientID), tg + dateAsYYMMDD);
		String output = executeCommand(uci, "w $G(^SD(" + patientID + ",\"" + tg + "" + dateAsYYMMDD + "\"))");
		int numberOfEntries;
		try {
			// An empty counter means no entries; any other non-numeric value is reported as
			// MumpsExecuteException. Each entry costs one server call.
			if (output.length() > 0) numberOfEntries = Integer.parseInt(output);
			else numberOfEntries = 0;
		} catch (final NumberFormatException e) {
			throw new MumpsExecuteException("Invalid entry in ^SD(" + patientID + ",\"" + tg + "" + dateAsYYMMDD + "\"): " + output);
		}
		for (int i = 1; i <= numberOfEntries; i++) {
			output = executeCommand(uci, "w $G(^SD(" + patientID + ",\"" + tg + "" + dateAsYYMMDD + "\"," + i + "))");
			globals.addGlobal(Integer.toString(i)).setValue(output);
		}
		return globals;
	}

	/**
	 * Kopiert eine Global (die auch einen anderen Namen haben kann) mit dem
	 * Mumps M-Befehl in eine andere Global
	 *
	 * @param uci
	 * @param destination
	 *            Ziel-Global inkl. Indizes
	 * @param source
	 *            Quell-Global inkl. Indizes
	 * @throws RemoteException
	 *             Kommunikationsfehler
	 * @throws MumpsExecuteException
	 *             Fehler bei der Kommunikation mit dem Ev@-Server
	 */
	public void mergeGlobal(final String uci, final String destination, final String source) throws RemoteException, MumpsExecuteException {
		String command = "M " + destination.trim() + "=" + source.trim();
		// Only when both sides are subscripted and name the same global is the copy routed through
		// the local K1, so the source is read completely before the same global is written. Names
		// without subscripts always merge directly.
		if (source.indexOf('(') > 0 && destination.indexOf('(') > 0) {
			if (source.substring(0, source.indexOf('(')).equals(destination.substring(0, destination.indexOf('(')))) {
				// gleicher Globalname: Umweg über die lokale Variable K1
				command = "K K1 M K1=" + source + " M " + destination + "=K1 K K1";
			}
		}
		executeCommand(uci, command);
	}

	/**
	 * 
	 * Kill-Befehl direkt an die MUMPS Datenbank
	 *
	 * @param uci
	 *            UCI innerhalb dessen die Global gesucht werden soll
	 * @param global
	 *            Global, welche gekillt werden soll
	 * @param indizes
	 *            Indizes, welche gekillt werden sollen (müssen nicht
	 *            angegeben werden)
	 */
	public void killGlobal(final String uci, final String global, final String... indizes) throws RemoteException, MumpsExecuteException {
		StringBuilder sb = new StringBuilder();
		sb.append("K " + global);
		// Without indices the whole global is killed; indices are escaped and passed as quoted
		// strings.
		if (indizes.length > 0) {
			sb.append("(");
			for (int i = 0; i < indizes.length; i++) {
				if (i > 0) sb.append(",");
				sb.append("\"" + MumpsHelper.escapeQuotationMarks(indizes[i]) + "\"");
			}
			sb.append(")");
		}
		executeCommand(uci, sb.toString());
	}

	/**
	 * 
	 * Wird verwendet, um zu pr&uuml;fen, ob noch eine Verbindung zum Server besteht
	 * 
	 *
	 * @throws RemoteException
	 *             Verbindungsfehler
	 */
	public void ping() throws RemoteException {
		if (this.evaDirect != null) this.evaDirect.ping();
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * 
	 * Liefert die Schnittstelle, um auf dem EVADirect Server die Methoden
	 * aufrufen zu k&ouml;nnen.
	 *
	 * @return The EVADirectInterface on the Server
	 */
	public EVADirectInterface getEVADirect() {
		return this.evaDirect;
	}

	/**
	 * 
	 * Schreibt einen Doppelpfeil-Befehl in die Ausführungsliste
	 * <tt>^XBJ(evaRandomID,i,$H,subIndex)</tt>.
	 *
	 * @param uci
	 *            UCI innerhalb dessen der Befehl ausgeführt werden soll
	 * @param evaRandomID
	 *            EVA-Zufalls-ID
	 * @param subIndex
	 *            Unterentitäten für <tt>XBJ</tt>
	 * @param content
	 *            Zu setzender Wert für die ausgesuchte Unterentität
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 *             Setzen des Parameters in EVA schlug Fehl
	 */
	public void setXBJ(final String uci, final String evaRandomID, final String subIndex, final String content) throws RemoteException, MumpsExecuteException {
		if (evaRandomID == null || evaRandomID.trim().isEmpty()) throw new MumpsExecuteException("Kann XBJ-Befehl nicht setzen, da die evaRandomID nicht gesetzt ist");
		this.logger.log(Level.FINE, "Setze Doppelpfeil-Befehl in Ausführungs-Liste: ^XBJ(" + evaRandomID + ",...,...,\"" + subIndex + "\")=\"" + content + "\"");
		// The new second subscript is computed on the server in the same command: the last
		// existing subscript plus one, or 1 when there is none. evaRandomID, subIndex and content
		// are inserted unescaped.
		final String command = "S ^XBJ(" + evaRandomID + ",$O(^XBJ(" + evaRandomID + ",\"\"),-1)+1,$H,\"" + subIndex + "\")=\"" + content + "\"";
		executeCommand(uci, command);
	}

	/**
	 * Sendet eine Nachricht an einen EVA-Rechner (EIO) &uuml;ber SEND^MESS.
	 *
	 * @param uci
	 *            UCI innerhalb dessen der Befehl ausgef&uuml;hrt werden soll
	 * @param recipientEIO
	 *            Empf&auml;nger-EIO
	 * @param message
	 *            zu sendende Nachricht
	 * @param isCommand
	 *            Entscheidet ob es sich bei <tt>message</tt> um ein Mumps
	 *            Kommando handelt
	 * @param senderEIO
	 *            EIO Arbeitsplatz des EVA Rechners von dem die Nachricht
	 *            gesendet wurde
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 *             Nachricht konnte nicht gesendet werden
	 */
	public void sendMessage(final String uci, final int recipientEIO, String message, final boolean isCommand, final int senderEIO) throws RemoteException, MumpsExecuteException {
		// Escaping runs before the newline replacement, because otherwise the quotes inserted here
		// would be escaped too. Each "\n" closes the string literal, appends $C(10,13) and reopens
		// it, so a\nb becomes "a"_$C(10,13)_"b".
		message = MumpsHelper.escapeQuotationMarks(message).replace("\n", "\"_$C(10,13)_\"");
		// For a command, the same text is passed both as the message and as the command argument.
		final String cmd = isCommand ? message : "";
		final String command = "D ^XSET,SEND^MESS(" + recipientEIO + ",\"" + message + "\",\"" + cmd + "\"," + senderEIO + ",1)";
		executeCommand(uci, command);
	}

	/**
	 * 
	 * L&auml;dt eine Datei vom EVA Server herunter und gibt diese als Byte
	 * Array zur&uuml;ck
	 *
	 * @param path
	 *            Pfad und Dateiname auf dem Server
	 * @return Das Byte Array der angefragten Datei
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws FileNotFoundException
	 *             Datei existiert nicht
	 * @throws IOException
	 *             Lesefehler
	 */
	public byte[] getSmallFileFromServer(final String path) throws RemoteException, FileNotFoundException, IOException {
		if (this.evaDirect != null) return this.evaDirect.getSmallFileFromServer(path);
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * 
	 * Sendet eine Datei per Byte Array zum EVA Server
	 *
	 * @param path
	 *            Pfad und Dateiname auf dem Server
	 * @param data
	 *            Byte Array der Datei die gesendet werden soll
	 * @param override
	 *            true, wenn eine eventuell vorhandene Datei überschrieben werden
	 *            darf
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws IOException
	 *             Allgemeiner I/O Fehler
	 */
	public void putSmallFileToServer(final String path, final byte[] data, final boolean override) throws RemoteException, IOException {
		if (this.evaDirect != null) this.evaDirect.putSmallFileToServer(path, data, override);
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * Löscht eine Datei auf dem EVA-Server
	 *
	 * @param path
	 *            Pfad und Dateiname
	 * @throws RemoteException
	 * @throws IOException
	 */
	public void deleteFileOnServer(final String path) throws RemoteException, IOException {
		if (this.evaDirect != null) this.evaDirect.deleteFileOnServer(path);
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * Ermittelt, ob eine Datei auf dem EVA-Server existiert
	 *
	 * @param path
	 *            Pfad und Dateiname
	 * @return true, falls vorhanden, sonst false
	 * @throws RemoteException
	 *             Netzwerkfehler
	 */
	public boolean existsFileOnServer(final String path) throws RemoteException {
		if (this.evaDirect != null) return this.evaDirect.existsFileOnServer(path);
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * Ermittelt von einer Datei auf dem Ev@-Server den Zeitpunkt, zu dem sie
	 * zuletzt modifiziert wurde
	 *
	 * @param path
	 *            Pfad und Dateiname
	 * @return Zeitpunkt der letzten Modifikation
	 * @throws RemoteException
	 *             Netzwerkfehler
	 * @throws IOException
	 *             Dateizugriffsfehler
	 */
	public long getFileLastModifiedOnServer(final String path) throws RemoteException, IOException {
		if (this.evaDirect != null) return this.evaDirect.getFileLastModifiedOnServer(path);
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * 
	 * Liefert den Pfad zum evaext-Verzeichnis der EVA Installation
	 *
	 * @return Pfad zu evaext
	 * @throws RemoteException
	 *             Verbindungsfehler
	 */
	public String getPathToEvaextOnServer() throws RemoteException {
		if (this.evaDirect != null) return this.evaDirect.getPathToEvaextOnServer();
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * 
	 * Liefert den Pfad zum evaint-Verzeichnis der EVA Installation
	 *
	 * @return Pfad zu evaint
	 * @throws RemoteException
	 *             Verbindungsfehler
	 */
	public String getPathToEvaintOnServer() throws RemoteException {
		if (this.evaDirect != null) return this.evaDirect.getPathToEvaintOnServer();
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * 
	 * Liefert den Pfad zum evaarc-Verzeichnis der EVA Installation
	 *
	 * @return Pfad zu evaarc
	 * @throws RemoteException
	 *             Verbindungsfehler
	 */
	public String getPathToEvaarcOnServer() throws RemoteException {
		if (this.evaDirect != null) return this.evaDirect.getPathToEvaarcOnServer();
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * Liefert den EVAext-Wert für den Arbeitsplatz <tt>eio</tt>
	 *
	 * @param uci
	 *            UCI innerhalb dessen der Befehl ausgeführt werden soll
	 * @param eio
	 *            Nummer des Arbeitsplatzes
	 * @return EVAext des Arbeitsplatzes
	 * @throws MumpsExecuteException
	 *             Befehl konnte auf dem Server nicht ausgeführt werden
	 * @throws RemoteException
	 *             Verbindungsfehler
	 */
	public String getMyEvaext(String uci, final int eio) throws RemoteException, MumpsExecuteException {
		if (this.evaDirect != null) {
			// An empty UCI defaults to "EVA". Without string translation, special characters such
			// as ^ and " come back as stored.
			if (uci == null || uci.trim().isEmpty()) uci = "EVA";
			// Sonderzeichen (^ " ...) in EVAext müssen nicht decodiert werden
			return executeCommandWithoutStringTranslation(uci, "W $$GEVAEXT^UTIL2(" + eio + ")");
		} else {
			throw new RemoteException(NOT_CONNECTED_MSG);
		}
	}

	/**
	 * 
	 * Liefert die IP des RMI-Clients
	 *
	 * @return Oktettfolge der IP des Clients
	 * @throws UnknownHostException
	 * @throws RemoteException
	 * @throws ServerNotActiveException
	 */
	public InetAddress[] getMyIP() throws UnknownHostException, RemoteException, ServerNotActiveException {
		if (this.evaDirect != null) return this.evaDirect.getMyIP();
		else throw new RemoteException(NOT_CONNECTED_MSG);
	}

	/**
	 * Sucht nach der Nummer des Arbeitsplatzes (EIO), an dem der RMI-Client
	 * angemeldet ist
	 *
	 * @param answerback
	 *            Optionale Kennung, die an die IP angehängt wird
	 * @return EVA internal number (EIO) des zurückgelieferten Arbeitsplatzes
	 * @throws MumpsExecuteException
	 *             Befehl konnte auf dem Server nicht ausgeführt werden
	 * @throws RemoteException
	 *             Verbindungsfehler
	 */
	public int getMyEIO(String uci, final String answerback) throws UnknownHostException, RemoteException, ServerNotActiveException,
			MumpsExecuteException {
		if (uci == null || uci.trim().isEmpty()) uci = "EVA";
		for (final InetAddress ip : getMyIP()) { // für jede lokale IP
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ip.getAddress().length; i++) {
				if (i > 0) {
					sb.append(".");
				}
				// Java bytes are signed; masking gives the unsigned octet, so -64 becomes 192. An
				// IPv6 address produces 16 dot-separated groups the same way.
				final int octet = 0x000000FF & ip.getAddress()[i];
				sb.append("" + octet);
			}
			if (answerback != null && !answerback.trim().isEmpty()) {
				// The answerback follows the address after ";;".
				sb.append(";;" + answerback);
			}

			final String retVal = executeCommandWithoutStringTranslation(uci, "W $$EIOEJC^OS(\"" + sb.toString() + "\")");
			if (retVal == null || retVal.trim().isEmpty()) {
				// nothing to parse
			} else {
				try {
					// The first numeric reply wins. Empty or non-numeric replies move on to the
					// next address, and -1 means none matched.
					return Integer.parseInt(retVal);
				} catch (final NumberFormatException e) {
					this.logger.log(Level.WARNING, "EIO zu IP " + sb.toString() + " keine gültige Nummer");
				}
			}
		}
		return -1;
	}

	/**
	 * Ermittelt die EIOs der Arbeitsplätze, die mit einem MUMPS-Terminal
	 * assoziert sind und gerade angemeldet sind
	 * 
	 * @param uci
	 *            UCI, in dem der Befehl ausgeführt wird
	 * @return Menge von Paaren EIO, JOB-Nummer
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 *             Befehl konnte auf dem Server nicht ausgeführt werden
	 * @throws NotSupportedException
	 *             Die Funktion wird von der aktuellen Version der Ev@ nicht
	 *             unterstützt
	 */
	public Map<String, String> getOnlineEIOs(String uci) throws RemoteException, MumpsExecuteException, NotSupportedException {
		if (uci == null || uci.trim().isEmpty()) uci = "EVA";
		final String command = "N FELD,I D ONLLIST^OS S I=\"\" F  S I=$O(FELD(I)) Q:I=\"\"  W I,\"^\",$G(FELD(I)),$C(13,10)";
		final String output = executeCommand(uci, command);
		final Map<String, String> onlineEIOs = new HashMap<String, String>();
		// Each line is "EIO^JOB". Lines without exactly two parts are skipped, and because split
		// drops trailing empty strings, an EIO with an empty job number is left out as well.
		for (final String line : output.split("\r?\n")) {
			final String[] parts = line.split("\\^"); // EIO, JOB
			if (parts.length == 2) {
				onlineEIOs.put(parts[0], parts[1]);
			}
		}
		return onlineEIOs;
	}

	/**
	 * Ermittelt, welche Evas wir gerade "anpingen" könnten (also Bezeichner,
	 * die mit "EV" beginnen + "DEV" + "HOT" + "VOR")
	 * 
	 * @param uci
	 *            UCI, in dem der Befehl ausgeführt werden soll
	 * @return Liste der UCIs
	 * @throws RemoteException
	 *             Verbindungsfehler
	 * @throws MumpsExecuteException
	 *             Befehl konnte auf dem Server nicht ausgeführt werden
	 */
	public List<String> getUciList(String uci) throws RemoteException, MumpsExecuteException {
		if (uci == null || uci.trim().isEmpty()) uci = "EVA";
		final String command = "W $$UCILIST^OS()";
		final String output = executeCommand(uci, command);

		final List<String> uciList = new ArrayList<String>();
		// The list is separated by "-", and "EVA" passes the "EV" test. When nothing passes, "EVA"
		// is added, so the list is never empty.
		for (final String s : output.split("-")) {
			if (s.startsWith("EV") || s.equals("DEV") || s.equals("HOT") || s.equals("VOR")) {
				uciList.add(s);
			}
		}
		// Fallback, falls keine passende UCI geliefert wurde
		if(uciList.isEmpty())
			uciList.add("EVA");
		return uciList;
	}

	@Override
	protected void finalize() throws Throwable {
		// A RemoteException from disconnect is ignored here; the caches are cleared afterwards
		// either way.
		try {
			disconnect();
		} catch (final RemoteException e) {
			// ignore
		}
		synchronized (this.patients) {
			this.patients.clear();
		}
		synchronized (this.ueberweisendeAerzte) {
			this.ueberweisendeAerzte.clear();
		}
		super.finalize();
	}

	/**
	 * Provides the server time with few server roundtrips.
	 * 
	 * Calls within 60 s after the last query are answered without another roundtrip to the server; the elapsed time is added using
	 * {@link System#currentTimeMillis()}.
	 * 
	 * A new {@link Date} object is returned for every call, so receivers cannot modify the cached timestamp.
	 * 
	 * @return Current server time as {@link Date}
	 * @throws RemoteException
	 * @throws MumpsExecuteException
	 */
	public Date getServerTime() throws RemoteException, MumpsExecuteException {
		synchronized (this.serverTime) {
			final long currentTimestamp = System.currentTimeMillis();
			// The cached value is used only within 60 s of the last fetch and only if the local
			// clock has not gone backwards; otherwise the server is queried. Example: server time
			// 12:00:00 fetched, called 15 s later locally, returns 12:00:15 without a roundtrip.
			if (this.serverTimeLastUpdateTimestamp + 60000 >= currentTimestamp && currentTimestamp >= this.serverTimeLastUpdateTimestamp) {
				// Kein Server-Roundtrip nötig, da gecached.
				return new Date(this.serverTime.getTime() + (currentTimestamp - this.serverTimeLastUpdateTimestamp));
			} else {
				try {
					// Always queried in UCI "EVA". The timestamp is updated only after a
					// successful parse, so a failure leaves the cache expired and the next call
					// queries again.
					this.serverTime.setTime(MumpsHelper.getCalendarFromHorolog(getHorolog("EVA")).getTime().getTime());
					this.serverTimeLastUpdateTimestamp = currentTimestamp;
					return new Date(this.serverTime.getTime());
				} catch (final NumberFormatException e) {
					throw new MumpsExecuteException("Error parsing $H from EVA-Server", e);
				}
			}
		}
	}

	/**
	 * 
	 * Durchsucht die Patienten (CPS)
	 *
	 * @param uci
	 * @param nachname
	 *            Suchtext für den Nachnamen
	 * @param vorname
	 *            Suchtext für den Vornamen
	 * @param geburtsdatum
	 *            Suchtext für das Geburtsdatum
	 * @param geschlecht
	 *            Suchtext für das Geschlecht
	 * @param maximumCount
	 *            Maximale Anzahl der zu liefernden Patienten
	 * @return Liefert eine Liste mit den gefundenen Patienten zurück
	 * @throws RemoteException
	 *             Kommunikationsfehler
	 * @throws MumpsExecuteException
	 *             Fehler bei der Kommunikation mit dem Ev@-Server
	 */
	public ArrayList<EVAPatient> searchPatient(final String uci, final String nachname, final String vorname, final String geburtsdatum, final String geschlecht, final int maximumCount)
			throws RemoteException, MumpsExecuteException {
		final String out = executeCommand(uci, "D PSUCH^UTIL2(\"" + MumpsHelper.escapeQuotationMarks(nachname) + "\",\"" + MumpsHelper.escapeQuotationMarks(vorname) + "\",\""
				+ MumpsHelper.escapeQuotationMarks(geburtsdatum) + "\",\"" + MumpsHelper.escapeQuotationMarks(geschlecht) + "\"," + maximumCount + ")");
		final BufferedReader br = new BufferedReader(new StringReader(out));
		String patientId;
		// maximumCount is also the initial list capacity; a negative value makes the ArrayList
		// constructor throw IllegalArgumentException.
		final ArrayList<EVAPatient> myPatients = new ArrayList<EVAPatient>(maximumCount);
		try {
			while ((patientId = br.readLine()) != null) {
				if (!patientId.trim().isEmpty()) {
					try {
						// Results are built with new EVAPatient and bypass the cache, so they are
						// not shared with getEVAPatient and SDUPDATE does not affect them.
						myPatients.add(new EVAPatient(this, uci, Long.parseLong(patientId)));
					} catch (final NumberFormatException e) {
						this.logger.log(Level.WARNING, "Patientensuche gab ungültige Patienten-ID \"" + patientId + "\" zurück", e);
					}
				}
			}
		} catch (final IOException e) {
			this.logger.log(Level.WARNING, "Patientensuche", e);
		} finally {
			try {
				br.close();
			} catch (final IOException e) {
				// ignore
			}
		}

		return myPatients;
	}

	/**
	 * 
	 * Durchsucht die Patienten (CPS) nach einzelnen Ergebnissen mit ihren IDs
	 * 
	 * @param uci
	 * @param searchString
	 *            zu suchender Text
	 * @param maximumCount
	 *            Maximale Anzahl der zu liefernden Patienten
	 * @return Liefert eine Liste mit den gefundenen Patienten-IDs zurück
	 * @throws RemoteException
	 *             Kommunikationsfehler
	 * @throws MumpsExecuteException
	 *             Fehler bei der Kommunikation mit dem Ev@-Server
	 */
	public List<String> searchPatient(final String uci, String searchString, final int maximumCount) throws RemoteException, MumpsExecuteException {
		if (searchString == null) searchString = "";
		searchString = MumpsHelper.escapeQuotationMarks(searchString);
		// Reply lines are returned as they are, without checking that they are numeric.
		final String out = executeCommand(uci, "D PSUCH^UTIL4(\"" + searchString + "\"," + maximumCount + ")");
		final BufferedReader br = new BufferedReader(new StringReader(out));
		String patientId;
		final ArrayList<String> patientIdList = new ArrayList<String>(maximumCount);
		try {
			while ((patientId = br.readLine()) != null) {
				if (!patientId.trim().isEmpty()) {
					patientIdList.add(patientId);
				}
			}
		} catch (final IOException e) {
			this.logger.log(Level.WARNING, "Patientensuche", e);
		} finally {
			try {
				br.close();
			} catch (final IOException e) {
				// ignore
			}
		}

		return patientIdList;
	}

	/**
	 * Übergibt Leistungsdaten (HL7 FT1) an HL7FT1^UTIL1
	 * 
	 * @param uci
	 * @param patientID
	 *            PID des aktuellen Patienten
	 * @param caseNo
	 *            Fallnummer oder leer
	 * @param timestamp
	 *            H-Zeitpunkt der Dokumentation
	 * @param service
	 *            Leistungen (mit "^"-Trennern)
	 * @param icd
	 *            ICD-Kode(s), falls vorhanden; sonst ""
	 * @param docID
	 *            Dokumentations-ID in der Form "TG124711.1331"
	 * @param docName
	 *            Kurzbeschreibung oder Nachname, Vorname
	 * @throws RemoteException
	 *             Kommunikationsfehler
	 * @throws MumpsExecuteException
	 *             Fehler bei der Kommunikation mit dem Ev@-Server
	 */
	public void putFinanceTransactionData(final String uci, final String patientID, final String caseNo, final String timestamp,
			final String service, final String icd, final String docID, final String docName) throws RemoteException, MumpsExecuteException {
		// All seven values go into quoted arguments unescaped, so none of them may contain a
		// quotation mark.
		final String command = "D HL7FT1^UTIL1("
				+ "\"" + patientID + "\","
				+ "\"" + caseNo + "\","
				+ "\"" + timestamp + "\","
				+ "\"" + service + "\","
				+ "\"" + icd + "\","
				+ "\"" + docID + "\","
				+ "\"" + docName + "\")";
		executeCommand(uci, command);
	}

	@Override
	public void showMessage(final String message) {
		// irrelevant
	}

	@Override
	public void informAboutShutdown() {
		// irrelevant
	}

	@Override
	public void sendCommand(final String command) {
		// Use 'sendCommand' to transmit data synchronisation informations to connector implementations

		if (command.trim().toUpperCase().startsWith("SDUPDATE")) {
			final String[] parts = command.trim().split(" ");
			if (parts.length >= 3) {
				try {
					final String uci = parts[1];
					final Long patientID = Long.parseLong(parts[2]);

					synchronized (this.patients) {
						// Looked up under the upper-cased UCI; removing the entry makes the next
						// getEVAPatient build a fresh object.
						final TreeMap<Long, SoftReference<EVAPatient>> uciMap = this.patients.get(uci.toUpperCase());
						if (uciMap != null && uciMap.remove(patientID) != null) {
							this.logger.log(Level.FINER, "Patienten-Stammdaten zu Patient " + patientID + " (" + uci + ") wurden aktualisiert, Cache bereinigt.");
						} else {
							this.logger.log(Level.FINEST, "Patienten-Stammdaten zu Patient " + patientID + " (" + uci + ") wurden aktualisiert, sind nicht im Cache.");
						}
					}
				} catch (final NumberFormatException e) {
					this.logger.log(Level.WARNING, "Message not understood: " + command, e);
				}
			}
		} else if (command.trim().toUpperCase().startsWith("UAUPDATE")) {
			final String[] parts = command.trim().split(" ");
			if (parts.length >= 3) {
				try {
					final String uci = parts[1];
					final Long uaID = Long.parseLong(parts[2]);

					synchronized (this.ueberweisendeAerzte) {
						final TreeMap<Long, SoftReference<EVAUeberweisenderArzt>> uciMap = this.ueberweisendeAerzte.get(uci.toUpperCase());
						if (uciMap != null && uciMap.remove(uaID) != null) {
							this.logger.log(Level.FINER, "UA-Stammdaten zu UA " + uaID + " (" + uci + ") wurden aktualisiert, Cache bereinigt.");
						} else {
							this.logger.log(Level.FINEST, "UA-Stammdaten zu UA " + uaID + " (" + uci + ") wurden aktualisiert, sind nicht im Cache.");
						}
					}
				} catch (final NumberFormatException e) {
					this.logger.log(Level.WARNING, "Message not understood: " + command, e);
				}
			}
		}
	}

}
