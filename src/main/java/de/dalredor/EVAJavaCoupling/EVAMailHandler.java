/*
 * Handles one PostScript print job received on a socket and turns it into a PDF/A file for EVA
 * mail clients, running on its own thread. Files get names built from the current time and the job
 * number. The PostScript goes to the temp directory and the PDF to the EVA mail directory.
 * Listeners matching "EVAClient.*" are told the job's progress through EVA direct commands. START
 * is sent after the download, then FAILED or DATA after the conversion. A static counter gives
 * each job a print job ID, and deletePaths removes the working files unless debug mode is on.
 */
package de.dalredor.EVAJavaCoupling;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts PostScript print jobs into PDF files for EVA mail.
 * 
 */
public class EVAMailHandler extends Thread {
    /**
     * Ghostscript options that produce PDF/A-1 output with RGB colour, passed to both the download
     * step and the conversion step.
     */
    private static final List<String> GS_ARGUMENTS_PDFA = Arrays.asList("-sDEVICE=pdfwrite", "-dPDFA=1",
            "-dPDFACompatibilityPolicy=1", "-sColorConversionStrategy=RGB", "-sProcessColorModel=DeviceRGB");

    /**
     * Shared by every handler thread; getAndIncrement hands out distinct IDs starting at 0, even
     * when jobs run at the same time.
     */
    private static final AtomicInteger printJobIDCounter = new AtomicInteger();

    private final Socket socket;
    private final String hostIP;
    private final int jobNum;
    private final EVAJavaCoupling ejc;
    private final Logger logger;

    /**
     * Constructor for an EVA mail print job.
     * 
     * @param socket socket of the print job
     * @param hostIP IP address of the software where the print job was started
     * @param jobNum job number
     * @param ejc EVAJavaCoupling instance (needed for attributes)
     */
    public EVAMailHandler(Socket socket, String hostIP, int jobNum, EVAJavaCoupling ejc) {
        this.socket = socket;
        this.hostIP = hostIP;
        this.jobNum = jobNum;
        this.ejc = ejc;
        this.logger = EVAJavaCoupling.getLogger();
    }

    @Override
    public void run() {
        logger.log(Level.FINE, "E-Mail-Druckauftrag von {0} eingegangen", hostIP);

        // print job ID
        int printJobID = EVAMailHandler.printJobIDCounter.getAndIncrement();

        // file path
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        Date now = Calendar.getInstance().getTime();
        String fileID = dateFormat.format(now) + "_" + this.jobNum;
        String psFileName = fileID + ".PS";
        Path psFile = Paths.get(this.ejc.getTempDir() + File.separator + psFileName);
        // psFileName always ends in ".PS", so the PDF is named "<fileID>.pdf" in the EVA mail
        // directory.
        Path pdfFile = Paths.get(this.ejc.getEvaMailDir() + File.separator + psFileName.replaceAll("\\.PS$", ".pdf"));

        // Verzeichnis ggf. erstellen
        if (!Files.exists(pdfFile.getParent())) {
            try {
                Files.createDirectory(pdfFile.getParent());
            } catch (IOException e) {
                this.logger.log(Level.SEVERE,
                        "EVA-Mail-Verzeichnis konnte nicht angelegt werden: " + pdfFile.getParent().toAbsolutePath(), e);
                // The socket is closed here because the job is abandoned before any data is read
                // from it.
                try {
                    this.socket.close();
                } catch (IOException ignored) {
                }
                return;
            }
        }

        // PS holen und im Temp-Verzeichnis speichern
        String head = GhostscriptHelper.downloadFile(this.socket, psFile.toFile(), pdfFile.toFile(),
                EVAMailHandler.GS_ARGUMENTS_PDFA, true, ejc);
        // A null head means the download or its Ghostscript step failed.
        if (head == null) {
            // The user name is read only to enrich the log message; it is null if the PostScript
            // file is missing or unreadable.
            String userName = getUserNameFromPostScriptFile(psFile);
            this.logger.log(Level.SEVERE, "GhostScript-Konvertierung fehlgeschlagen"
                    + ((userName != null && !userName.isEmpty()) ? ("(Benutzer/in: " + userName + ")") : "") + ": "
                    + psFile.toAbsolutePath() + " -> " + pdfFile.toAbsolutePath());
            deletePaths(this.ejc, psFile, pdfFile);
            return;
        }

        String fileName = head + ".pdf";

        // Benutzername filtern
        String identifier;
        // For example, "eva-12-3-report.pdf" matches; split("-", 3) gives ["eva", "12",
        // "3-report.pdf"], so the identifier is "12".
        if (fileName.matches("eva-\\d+-\\d+-.+")) {
            // Titelzeile im Format "eva-[..]-[..]-[..]",
            // das erste Zahlenfeld dient als Kennung
            identifier = fileName.split("-", 3)[1];
        } else {
            String userName = getUserNameFromPostScriptFile(psFile);
            // A null user name (read error) also becomes "*", giving "*@<peer address>"; a file
            // without "%%For: " already yields "*".
            identifier = ((userName != null) ? userName : "*") + "@" + this.socket.getInetAddress().getHostAddress();
        }
        // Base64 keeps spaces or other characters in the identifier from breaking the
        // space-separated listener command.
        identifier = Base64.getEncoder().encodeToString(identifier.getBytes(StandardCharsets.UTF_8));

        // A failed START notification is only logged; the conversion still runs.
        try {
            this.ejc.getEvaDirect().sendCommandToListener("EVAClient.*",
                    "EVACLIENT EVAMAIL " + identifier + " PRINTJOB START " + printJobID);
        } catch (RemoteException e) {
            this.logger.log(Level.WARNING, "PRINTJOB-Befehl fehlgeschlagen", e);
        }

        if (!GhostscriptHelper.convertDownloadedPsToXXX(psFile.toFile(), pdfFile.toFile(), head,
                EVAMailHandler.GS_ARGUMENTS_PDFA, true, ejc)) {
            this.logger.log(Level.SEVERE,
                    "Konvertierung der PostScript-Datei fehlgeschlagen: " + psFile.toAbsolutePath());
            try {
                this.ejc.getEvaDirect().sendCommandToListener("EVAClient.*",
                        "EVACLIENT EVAMAIL " + identifier + " PRINTJOB FAILED " + printJobID);
            } catch (RemoteException e) {
                this.logger.log(Level.SEVERE, "EVA-Mail-Command konnte nicht abgesetzt werden", e);
            }
            // Both files are removed after a failed conversion, so no partial PDF is announced or
            // left behind.
            deletePaths(this.ejc, psFile, pdfFile);
            return;
        }

        // Only the PostScript file is removed; the PDF stays in place because the DATA command
        // below points listeners at it.
        deletePaths(this.ejc, psFile);

        // parameter
        final String fileNameBase64 = new String(Base64.getEncoder().encode(fileName.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        // Path and name are Base64-encoded so that both fit as single space-free tokens in the
        // DATA command.
        final String filePathBase64 = new String(
                Base64.getEncoder().encode(pdfFile.toAbsolutePath().toString().getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);

        try {
            this.ejc.getEvaDirect()
                    .sendCommandToListener("EVAClient.*",
                            "EVACLIENT EVAMAIL " + identifier + " PRINTJOB DATA " + printJobID + " " + filePathBase64
                                    + " " + fileNameBase64);
        } catch (RemoteException e) {
            this.logger.log(Level.SEVERE, "EVA-Mail-Command konnte nicht abgesetzt werden", e);
        }
    }

    /**
     * Ermittelt den Wert von "%%For: [..]" in einer PostScript-Datei.
     * 
     * @param path Pfad zur PostScript-Datei
     * @return ermittelter Wert (Benutzername), "*" wenn keiner enthalten ist, oder
     *         {@code null} bei einem Verarbeitungsfehler
     */
    public static String getUserNameFromPostScriptFile(Path path) {
        if (Files.exists(path)) {
            // ISO-8859-1 maps every byte to a character, so reading cannot fail on byte sequences
            // that are not valid text.
            try (BufferedReader br = Files.newBufferedReader(path, StandardCharsets.ISO_8859_1)) {
                String line = br.readLine();
                while (line != null) {
                    // The first matching line wins; "%%For: abc" returns "abc", and a line "%%For:
                    // " returns an empty string.
                    if (line.startsWith("%%For: ")) {
                        return line.substring("%%For: ".length());
                    }
                    line = br.readLine();
                }
                EVAJavaCoupling.getLogger().log(Level.WARNING,
                        "PostScript-Datei enthält keinen Benutzernamen: " + path.toAbsolutePath());
                return "*";
            } catch (IOException e) {
                EVAJavaCoupling.getLogger().log(Level.SEVERE,
                        "PostScript-Datei konnte nicht gelesen werden: " + path.toAbsolutePath(), e);
                return null;
            }
        }
        EVAJavaCoupling.getLogger().log(Level.SEVERE,
                "PostScript-Datei nach 5s Wartezeit nicht vorhanden: " + path.toAbsolutePath());
        return null;
    }

    /**
     * Deletes each existing path and logs any path it cannot delete without stopping. In debug
     * mode nothing is deleted, so the files stay for inspection.
     */
    public static void deletePaths(EVAJavaCoupling ejc, Path... paths) {
        if (!ejc.isDebugMode()) {
            for (Path path : paths) {
                if (Files.exists(path)) {
                    try {
                        Files.delete(path);
                    } catch (IOException e) {
                        EVAJavaCoupling.getLogger().log(Level.WARNING,
                                "Datei konnte nicht gelöscht werden: " + path.toAbsolutePath(), e);
                    }
                }
            }
        }
    }
}
