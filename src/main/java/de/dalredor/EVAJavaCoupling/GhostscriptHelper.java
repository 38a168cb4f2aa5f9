package de.dalredor.EVAJavaCoupling;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Nimmt PostScript-Druckaufträge von einem Socket entgegen und konvertiert sie mit Ghostscript.
 */
public class GhostscriptHelper {

	private static final long GS_TIMEOUT_SECONDS = 120;

	/**
	 * Lädt den Druckauftrag herunter und konvertiert ihn.
	 *
	 * @param socket      Verbindung, über die der Druckauftrag kommt
	 * @param ps          Datei, in der der PostScript-Druckauftrag abgelegt wird
	 * @param out         Zieldatei der Konvertierung
	 * @param gsArgs      Ghostscript-Argumente des Handlers
	 * @param closeSocket <code>true</code>: die Verbindung wird geschlossen, sobald der Druckauftrag empfangen
	 *                    ist (die ePA- und Mail-Handler schließen sie nicht selbst); <code>false</code>: der
	 *                    Aufrufer schließt sie (cFax)
	 * @param ejc         EVAJavaCoupling
	 * @return Titel des Druckauftrags (<code>%%Title:</code>, leer wenn keiner angegeben ist) oder
	 *         <code>null</code>, wenn der Empfang oder die Konvertierung fehlgeschlagen ist
	 */
	public static String psToXXX(Socket socket, File ps, File out, List<String> gsArgs, boolean closeSocket, EVAJavaCoupling ejc) {
		String title = downloadFile(socket, ps, out, gsArgs, closeSocket, ejc);
		return title != null && convertDownloadedPsToXXX(ps, out, title, gsArgs, closeSocket, ejc) ? title : null;
	}

	/**
	 * Speichert den Druckauftrag in <code>ps</code>; Argumente wie bei
	 * {@link #psToXXX(Socket, File, File, List, boolean, EVAJavaCoupling)}.
	 *
	 * @return Titel des Druckauftrags oder <code>null</code>, wenn der Empfang fehlgeschlagen ist
	 */
	public static String downloadFile(Socket socket, File ps, File out, List<String> gsArgs, boolean closeSocket, EVAJavaCoupling ejc) {
		try {
			// nicht mit try-with-resources: das Schließen des Streams schlösse auch den Socket
			Files.copy(socket.getInputStream(), ps.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			EVAJavaCoupling.getLogger().log(Level.SEVERE, "Druckauftrag konnte nicht empfangen werden: " + ps.getAbsolutePath(), e);
			return null;
		} finally {
			if (closeSocket) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		try (BufferedReader br = Files.newBufferedReader(ps.toPath(), StandardCharsets.ISO_8859_1)) {
			for (String line = br.readLine(); line != null && !line.startsWith("%%EndComments"); line = br.readLine()) {
				if (line.startsWith("%%Title:")) {
					String title = line.substring("%%Title:".length()).trim();
					return title.startsWith("(") && title.endsWith(")") ? title.substring(1, title.length() - 1) : title;
				}
			}
			EVAJavaCoupling.getLogger().log(Level.WARNING, "Druckauftrag ohne Titel: " + ps.getAbsolutePath());
			return "";
		} catch (IOException e) {
			EVAJavaCoupling.getLogger().log(Level.SEVERE, "Druckauftrag konnte nicht gelesen werden: " + ps.getAbsolutePath(), e);
			return null;
		}
	}

	/**
	 * Konvertiert einen heruntergeladenen Druckauftrag mit Ghostscript; <code>closeSocket</code> wird wie von
	 * {@link #psToXXX(Socket, File, File, List, boolean, EVAJavaCoupling)} übergeben und betrifft nur den Empfang.
	 *
	 * @return <code>true</code>, wenn Ghostscript <code>out</code> geschrieben hat
	 */
	public static boolean convertDownloadedPsToXXX(File ps, File out, String title, List<String> gsArgs, boolean closeSocket, EVAJavaCoupling ejc) {
		List<String> arguments = new ArrayList<>(gsArgs);
		arguments.add("-sOutputFile=" + out.getAbsolutePath());
		arguments.add(ps.getAbsolutePath());

		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Integer> result = executor.submit(new GhostscriptExecuter(arguments, ejc));
		try {
			return result.get(GS_TIMEOUT_SECONDS, TimeUnit.SECONDS) == 0 && out.length() > 0;
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			result.cancel(true);
			EVAJavaCoupling.getLogger().log(Level.SEVERE, "Ghostscript-Konvertierung von \"" + title + "\" fehlgeschlagen: " + e, e);
			return false;
		} finally {
			executor.shutdown();
		}
	}

	public static String getGhostscriptExecutable(EVAJavaCoupling ejc) {
		return ejc.getSetting("ghostscript", "gs");
	}
}
