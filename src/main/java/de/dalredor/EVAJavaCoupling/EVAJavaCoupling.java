package de.dalredor.EVAJavaCoupling;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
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

	private static final Logger logger = Logger.getLogger("de.dalredor.EVAJavaCoupling");

	private final Properties settings;
	private MSMWrapper singleWrapper;
	private Registry registry;
	private EVADirectImplementation evaDirect;
	private final List<PrintServer> printServers = new ArrayList<>();
	private EVAUpdaterServer updaterServer;
	private EVAUPNPServer upnpServer;
	private MVZVerwaltungsListener mvzVerwaltungsListener;

	/**
	 * Startet den Server mit der Einstellungsdatei <code>EVAJavaCoupling.properties</code> im
	 * Arbeitsverzeichnis oder der in <code>args[0]</code> angegebenen Datei.
	 *
	 * @param args optional der Pfad zur Einstellungsdatei
	 */
	public static void main(String[] args) {
		final String settingsFile = args.length > 0 ? args[0] : "EVAJavaCoupling.properties";
		final Properties settings = new Properties();
		try (InputStream is = new FileInputStream(settingsFile)) {
			settings.load(is);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Die Einstellungsdatei " + settingsFile + " konnte nicht gelesen werden", e);
			System.exit(1);
		}

		try {
			new EVAJavaCoupling(settings).start();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "EVAJavaCoupling konnte nicht gestartet werden: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	public static Logger getLogger() {
		return logger;
	}

	public EVAJavaCoupling(Properties settings) {
		this.settings = settings;
	}

	private void start() throws IOException {
		logger.setUseParentHandlers(false);
		new File("log").mkdirs();
		final Handler fileHandler = new FileHandler("log/EVAJavaCoupling%g.log", 10485760, 5, true);
		fileHandler.setFormatter(new LogfileFormatter());
		final Handler consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(new LogfileFormatter());
		logger.addHandler(fileHandler);
		logger.addHandler(consoleHandler);
		if (isDebugMode()) {
			logger.setLevel(Level.FINE);
			fileHandler.setLevel(Level.FINE);
			consoleHandler.setLevel(Level.FINE);
		}
		logger.info("EVAJavaCoupling " + Version.getVersion() + " (" + Version.getImplementationVersion() + ") wird gestartet");

		singleWrapper = new MSMWrapper(logger, settings.getProperty("tcpcon.host", "localhost"),
				Integer.parseInt(settings.getProperty("tcpcon.port")),
				Integer.parseInt(settings.getProperty("tcpcon.maxConnections", "-1")),
				Boolean.parseBoolean(settings.getProperty("tcpcon.loadBalancing")));

		registry = LocateRegistry.createRegistry(EVAConnector.PORT_RMI);
		evaDirect = new EVADirectImplementation(this, logger, EVAConnector.PORT_RMI);
		registry.rebind("EVADIRECT", evaDirect);
		updaterServer = new EVAUpdaterServer(logger, settings.getProperty("updater.dir"), EVAConnector.PORT_RMI);
		registry.rebind("EVAUPDATER", updaterServer);
		logger.info("EVADIRECT und EVAUPDATER sind auf Port " + EVAConnector.PORT_RMI + " bereit");

		upnpServer = new EVAUPNPServer(logger);
		new Thread(upnpServer, "EVAUPNPServer").start();

		if (MVZVerwaltungsListener.isMEDIMVZ(logger)) {
			mvzVerwaltungsListener = new MVZVerwaltungsListener(Integer.parseInt(settings.getProperty("mvz.port")), "MVZVerwaltungsListener", this);
			mvzVerwaltungsListener.start();
		}

		final String[][] printServerPorts = { { "port.fax", "EVA-FaxServer" }, { "port.cfax", "EVAcFaxServer" },
				{ "port.eabr", "EVAeAbrServer" }, { "port.epa", "ePAServer" }, { "port.mail", "EVAMailServer" } };
		for (String[] printServerPort : printServerPorts) {
			if (settings.getProperty(printServerPort[0]) != null) {
				final PrintServer printServer = new PrintServer(Integer.parseInt(settings.getProperty(printServerPort[0])), printServerPort[1], this);
				printServers.add(printServer);
				printServer.start();
			}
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
		if (mvzVerwaltungsListener != null) {
			mvzVerwaltungsListener.shutdown();
		}
		evaDirect.closeAllZipFiles();
		try {
			registry.unbind("EVADIRECT");
			registry.unbind("EVAUPDATER");
			UnicastRemoteObject.unexportObject(evaDirect, true);
			UnicastRemoteObject.unexportObject(updaterServer, true);
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (NotBoundException | IOException e) {
			logger.log(Level.WARNING, "RMI konnte nicht beendet werden: " + e.getMessage(), e);
		}
		try {
			singleWrapper.stopWrapper();
		} catch (MumpsExecuteException e) {
			logger.log(Level.WARNING, "Die Verbindungen zu TCPCON konnten nicht beendet werden", e);
		}
		System.exit(0);
	}

	String getSetting(String key, String defaultValue) {
		return settings.getProperty(key, defaultValue);
	}

	public MSMWrapper getSingleWrapper() {
		return singleWrapper;
	}

	public EVADirectImplementation getEvaDirect() {
		return evaDirect;
	}

	public String getLocalPathToEvaext() {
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
		return Boolean.parseBoolean(settings.getProperty("debug"));
	}
}
