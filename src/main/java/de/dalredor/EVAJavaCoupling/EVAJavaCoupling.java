/*
 * Reads a properties file and starts the server in a fixed order. First come logging to rotating
 * files and the console, the MSMWrapper to TCPCON, an RMI registry, the UPnP thread, the command
 * port, an optional MVZ listener and one PrintServer for each configured port; only then are
 * EVADIRECT and EVAUPDATER bound. The command port reads one line per connection, admits only
 * local senders or the tcpcon host, and answers ANONYMIZEPAL, GETCODE or GETAPPOINTMENTS. shutdown
 * stops these services, unbinds and unexports the RMI objects, closes the TCPCON connections and
 * exits. The other services get this instance and read settings and shared objects through its
 * getters.
 */
package de.dalredor.EVAJavaCoupling;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hauptklasse des EVAJavaCoupling-Servers: liest die Einstellungen, verbindet sich über TCPCON mit der
 * MSM-Datenbank und stellt den Clients EVADIRECT über RMI bereit.
 */
public class EVAJavaCoupling {

	/** Befehle, die EVA über den Befehlsport schickt (eine Zeile, durch Leerzeichen getrennt) */
	public static final String COMMAND_ANONYMIZEPAL = "ANONYMIZEPAL";
	/**
	 * GETCODE is accepted only with exactly three arguments, so four space-separated parts.
	 */
	public static final String COMMAND_GETCODE = "GETCODE";
	/**
	 * GETAPPOINTMENTS is accepted only with exactly two arguments, so three parts.
	 */
	public static final String COMMAND_GETAPPOINTMENTS = "GETAPPOINTMENTS";

	/**
	 * Handlers are attached in start; until then, for example in main's settings error, records go
	 * through the parent handlers.
	 */
	private static final Logger logger = Logger.getLogger("de.dalredor.EVAJavaCoupling");

	/**
	 * Read on every getter call; nothing is copied out of it.
	 */
	private final Properties settings;
	private MSMWrapper singleWrapper;
	private Registry registry;
	private EVADirectImplementation evaDirect;
	private final List<PrintServer> printServers = new ArrayList<>();
	private EVAUpdaterServer updaterServer;
	private EVAUPNPServer upnpServer;
	private MVZVerwaltungsListener mvzVerwaltungsListener;
	/**
	 * One thread, so anonymization jobs run one after another in the order the command port
	 * submits them.
	 */
	private final ExecutorService palAnonymizationScheduler = Executors.newSingleThreadExecutor();
	/**
	 * Closing this socket in shutdown is what ends the accept loop in acceptCommands.
	 */
	private ServerSocket commandServerSocket;

	/**
	 * Startet den Server mit der Einstellungsdatei <code>EVAJavaCoupling.properties</code> im
	 * Arbeitsverzeichnis oder der in <code>args[0]</code> angegebenen Datei.
	 *
	 * @param args optional der Pfad zur Einstellungsdatei
	 */
	public static void main(String[] args) {
		// Without an argument the file is resolved against the working directory.
		final String settingsFile = args.length > 0 ? args[0] : "EVAJavaCoupling.properties";
		final Properties settings = new Properties();
		// A missing or unreadable file ends the process with exit code 1 before any service
		// starts.
		try (InputStream is = new FileInputStream(settingsFile)) {
			settings.load(is);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Die Einstellungsdatei " + settingsFile + " konnte nicht gelesen werden", e);
			System.exit(1);
		}

		try {
			// An IOException from start, such as an unwritable log file or a port in use, also
			// exits with code 1.
			new EVAJavaCoupling(settings).start();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "EVAJavaCoupling konnte nicht gestartet werden: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	/**
	 * Lets helpers without an EVAJavaCoupling instance, such as GhostscriptHelper, log through the
	 * same handlers.
	 */
	public static Logger getLogger() {
		return logger;
	}

	public EVAJavaCoupling(Properties settings) {
		this.settings = settings;
	}

	private void start() throws IOException {
		// A ConsoleHandler is added below, so keeping the parent handlers would print each console
		// record twice.
		logger.setUseParentHandlers(false);
		// FileHandler does not create missing directories; an existing log directory is fine.
		new File("log").mkdirs();
		// %g is the generation: at most 5 files of 10485760 bytes (10 MiB) each, and the last true
		// appends to the current file on restart.
		final Handler fileHandler = new FileHandler("log/EVAJavaCoupling%g.log", 10485760, 5, true);
		fileHandler.setFormatter(new LogfileFormatter());
		final Handler consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(new LogfileFormatter());
		logger.addHandler(fileHandler);
		logger.addHandler(consoleHandler);
		// Logger and ConsoleHandler filter at INFO by default, so FINE records need the level
		// lowered on the logger and on both handlers.
		if (isDebugMode()) {
			logger.setLevel(Level.FINE);
			fileHandler.setLevel(Level.FINE);
			consoleHandler.setLevel(Level.FINE);
		}
		logger.info("EVAJavaCoupling " + Version.getVersion() + " (" + Version.getImplementationVersion() + ") wird gestartet");

		// tcpcon.port, like command.port and mvz.port below, has no default; a missing key makes
		// Integer.parseInt throw NumberFormatException. A missing loadBalancing parses as false,
		// and maxConnections defaults to -1.
		singleWrapper = new MSMWrapper(logger, settings.getProperty("tcpcon.host", "localhost"),
				Integer.parseInt(settings.getProperty("tcpcon.port")),
				Integer.parseInt(settings.getProperty("tcpcon.maxConnections", "-1")),
				Boolean.parseBoolean(settings.getProperty("tcpcon.loadBalancing")));

		// RemoteException is an IOException, so an occupied RMI port ends up in main's exit 1.
		registry = LocateRegistry.createRegistry(EVAConnector.PORT_RMI);
		evaDirect = new EVADirectImplementation(this, logger, EVAConnector.PORT_RMI);
		updaterServer = new EVAUpdaterServer(logger, settings.getProperty("updater.dir"), EVAConnector.PORT_RMI);

		upnpServer = new EVAUPNPServer(logger);
		new Thread(upnpServer, "EVAUPNPServer").start();

		// The socket exists before the accept thread starts, so acceptCommands never sees null.
		commandServerSocket = new ServerSocket(Integer.parseInt(settings.getProperty("command.port")));
		new Thread(this::acceptCommands, "EJC-Befehlsport").start();

		// The listener is created only in this case, which is why shutdown checks it for null.
		if (MVZVerwaltungsListener.isMEDIMVZ(logger)) {
			mvzVerwaltungsListener = new MVZVerwaltungsListener(Integer.parseInt(settings.getProperty("mvz.port")), "MVZVerwaltungsListener", this);
			mvzVerwaltungsListener.start();
		}

		// Each pair is a settings key holding a port and a server name; only keys present start a
		// server. With only port.fax set, exactly one "EVA-FaxServer" runs.
		final String[][] printServerPorts = { { "port.fax", "EVA-FaxServer" }, { "port.cfax", "EVAcFaxServer" },
				{ "port.eabr", "EVAeAbrServer" }, { "port.epa", "ePAServer" }, { "port.mail", "EVAMailServer" } };
		for (String[] printServerPort : printServerPorts) {
			if (settings.getProperty(printServerPort[0]) != null) {
				final PrintServer printServer = new PrintServer(Integer.parseInt(settings.getProperty(printServerPort[0])), printServerPort[1], this);
				printServers.add(printServer);
				printServer.start();
			}
		}

		// Erst wenn alles läuft, finden die Clients EVADIRECT und EVAUPDATER
		registry.rebind("EVADIRECT", evaDirect);
		registry.rebind("EVAUPDATER", updaterServer);
		logger.info("EVADIRECT und EVAUPDATER sind auf Port " + EVAConnector.PORT_RMI + " bereit");
	}

	private void acceptCommands() {
		// The loop ends only after shutdown closes the socket; accept then throws, and the
		// isClosed check keeps that expected exception out of the log.
		while (!commandServerSocket.isClosed()) {
			try {
				final Socket socket = commandServerSocket.accept();
				// One thread per connection, so a slow eTerminservice answer does not block
				// further accepts.
				new Thread(() -> answerCommand(socket), "EJC-Befehl").start();
			} catch (IOException e) {
				if (!commandServerSocket.isClosed()) {
					logger.log(Level.WARNING, "Befehlsport: " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Liest eine Zeile <code>Befehl Argumente...</code>, beantwortet sie und schließt die Verbindung.
	 * Befehle werden nur von EVAs M-Seite angenommen, also vom MSM-Server (<code>tcpcon.host</code>) oder von diesem Rechner.
	 */
	private void answerCommand(Socket socket) {
		// The socket is a resource too, so the connection is closed on every path, including the
		// rejected-sender return.
		try (socket; BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))) {
			final InetAddress sender = socket.getInetAddress();
			// A sender passes if it is loopback, an address of one of this machine's interfaces,
			// or any address tcpcon.host resolves to. With the default "localhost" only local
			// senders pass.
			if (!sender.isLoopbackAddress() && NetworkInterface.getByInetAddress(sender) == null
					&& !Arrays.asList(InetAddress.getAllByName(settings.getProperty("tcpcon.host", "localhost"))).contains(sender)) {
				logger.warning("Befehlsport: Verbindung von " + sender.getHostAddress() + " abgewiesen");
				return;
			}
			final String line = reader.readLine();
			// A connection closed before sending a line gives one empty part, which is answered as
			// an unknown command. Double spaces produce empty parts and change the argument count.
			final String[] parts = line == null ? new String[] { "" } : line.split(" ");
			final String answer;
			if (parts[0].equals(COMMAND_ANONYMIZEPAL)) {
				// The answer "0" only confirms the job was queued; anonymizePAL receives the whole
				// line later on the scheduler thread, and no argument count is checked here.
				palAnonymizationScheduler.execute(() -> PALAnonymization.anonymizePAL(this, line));
				answer = "0";
			} else if (parts[0].equals(COMMAND_GETCODE) && parts.length == 4) {
				answer = ETerminservice.getCode(this, logger, parts[1], parts[2], parts[3]);
			} else if (parts[0].equals(COMMAND_GETAPPOINTMENTS) && parts.length == 3) {
				answer = ETerminservice.getAppointments(this, logger, parts[1], parts[2]);
			} else {
				logger.warning("Unbekannter Befehl am Befehlsport: " + line);
				// Also reached by GETCODE or GETAPPOINTMENTS with the wrong number of arguments.
				answer = "-1 Unbekannter Befehl";
			}
			// CRLF-terminated and encoded in ISO-8859-1, the same charset used for reading.
			socket.getOutputStream().write((answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			logger.log(Level.WARNING, "Befehlsport: " + e.getMessage(), e);
		}
	}

	/**
	 * Beendet alle Dienste und den Prozess.
	 */
	public void shutdown() {
		logger.info("EVAJavaCoupling wird beendet");
		for (PrintServer printServer : printServers) {
			printServer.shutdown();
		}
		upnpServer.shutdown();
		palAnonymizationScheduler.shutdown();
		try {
			commandServerSocket.close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Befehlsport konnte nicht geschlossen werden", e);
		}
		if (mvzVerwaltungsListener != null) {
			mvzVerwaltungsListener.shutdown();
		}
		// Runs while evaDirect is still exported, before the RMI teardown below.
		evaDirect.closeAllZipFiles();
		try {
			// If either name is unbound, the NotBoundException skips the remaining unexports;
			// shutdown still goes on to stop TCPCON.
			registry.unbind("EVADIRECT");
			registry.unbind("EVAUPDATER");
			UnicastRemoteObject.unexportObject(evaDirect, true);
			UnicastRemoteObject.unexportObject(updaterServer, true);
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (NotBoundException | IOException e) {
			logger.log(Level.WARNING, "RMI konnte nicht beendet werden: " + e.getMessage(), e);
		}
		try {
			// Stopped last, after every service that could still send commands through it.
			singleWrapper.stopWrapper();
		} catch (MumpsExecuteException e) {
			logger.log(Level.WARNING, "Die Verbindungen zu TCPCON konnten nicht beendet werden", e);
		}
		// Exits with 0 even if one of the steps above logged a failure.
		System.exit(0);
	}

	/**
	 * Package-private; GhostscriptHelper uses it with the default "gs".
	 */
	String getSetting(String key, String defaultValue) {
		return settings.getProperty(key, defaultValue);
	}

	public ExecutorService getPalAnonymizationScheduler() {
		return palAnonymizationScheduler;
	}

	public MSMWrapper getSingleWrapper() {
		return singleWrapper;
	}

	public EVADirectImplementation getEvaDirect() {
		return evaDirect;
	}

	public String getLocalPathToEvaext() {
		// This getter and the path getters below return null when the key is missing.
		return settings.getProperty("path.evaext");
	}

	public String getLocalPathToEvaint() {
		return settings.getProperty("path.evaint");
	}

	public String getLocalPathToEvaarc() {
		return settings.getProperty("path.evaarc");
	}

	public String getTempDir() {
		return settings.getProperty("path.temp");
	}

	public String getEvaFaxDir() {
		return settings.getProperty("path.evafax");
	}

	public String getEvaMailDir() {
		return settings.getProperty("path.evamail");
	}

	public String getEpaDir() {
		return settings.getProperty("path.epa");
	}

	public String getEAbrDir() {
		return settings.getProperty("path.eabr");
	}

	public boolean isDebugMode() {
		// True only for "true" in any letter case; a missing key gives false.
		return Boolean.parseBoolean(settings.getProperty("debug"));
	}
}
