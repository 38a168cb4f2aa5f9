/*
 * Handles one print connection on its own thread. It receives PostScript into the temp directory
 * and has GhostscriptHelper turn it into a PDF/A file in the ePA directory. Progress goes to every
 * listener matching "EVAClient.*" as PRINTJOB START, then DATA or FAILED, all carrying the same
 * process-wide job number. Each command names its sender by a Base64 identifier, taken from the
 * job name or else from the PostScript user and the peer address.
 */
package de.dalredor.EVAJavaCoupling;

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

public class EPAHandler extends Thread {

    private static final List<String> GS_ARGUMENTS_PDFA = Arrays.asList("-sDEVICE=pdfwrite", "-dPDFA=1", "-dPDFACompatibilityPolicy=1", "-sColorConversionStrategy=RGB", "-sProcessColorModel=DeviceRGB");
    
    /**
     * Shared by all handler threads and starts at 0, so job numbers are unique for the life of the
     * process.
     */
    private static final AtomicInteger printJobIDCounter = new AtomicInteger();
    
    private final Socket socket;
    private final String hostIP;
    private final int jobNum;
    private final EVAJavaCoupling ejc;
    private final Logger logger;

    public EPAHandler(Socket socket, String hostIP, int jobNum, EVAJavaCoupling ejc) {
        this.socket = socket;
        this.hostIP = hostIP;
        this.jobNum = jobNum;
        this.ejc = ejc;
        this.logger = EVAJavaCoupling.getLogger();
    }

    @Override
    public void run() {
        logger.log(Level.FINE, "ePA-Druckauftrag von " + hostIP + " eingegangen");
        int printJobID = printJobIDCounter.getAndIncrement();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        Date now = Calendar.getInstance().getTime();
        // The timestamp has second precision, so two jobs arriving in the same second are kept
        // apart only by jobNum; jobNum 7 gives "<timestamp>_7".
        String fileID = dateFormat.format(now) + "_" + jobNum;
        String psFileName = fileID + ".PS";
        Path psFile = Paths.get(ejc.getTempDir() + File.separator +  psFileName);
        // psFileName always ends in ".PS", so the PDF gets the same base name with ".pdf".
        Path pdfFile = Paths.get(ejc.getEpaDir() + File.separator + psFileName.replaceAll("\\.PS$", ".pdf"));
        
        // createDirectory creates only the last level. If that fails, the socket is closed and the
        // thread ends without sending any PRINTJOB command.
        if (!Files.exists(pdfFile.getParent())) {
            try {
                Files.createDirectory(pdfFile.getParent());
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "ePA-Verzeichnis konnte nicht angelegt werden: " + pdfFile.getParent().toAbsolutePath(), ex);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                return;
            }
        }

        // A null result counts as failure; both files are removed and no command is sent.
        String head = GhostscriptHelper.downloadFile(socket, psFile.toFile(), pdfFile.toFile(), GS_ARGUMENTS_PDFA, true, ejc);
        if (head == null) {
            String userName = EVAMailHandler.getUserNameFromPostScriptFile(psFile);
            logger.log(Level.SEVERE, "GhostScript-Konvertierung fehlgeschlagen" + ((userName != null && !userName.isEmpty()) ? "(Benutzer/in: " + userName + ")" : "") + ": " + psFile.toAbsolutePath() + " -> "
                    + pdfFile.toAbsolutePath());
            EVAMailHandler.deletePaths(ejc, psFile, pdfFile);
            return;
        }
        // Adds ".pdf" unless the name already ends with it in any case: "letter" becomes
        // "letter.pdf", "Scan.PDF" is kept.
        String fileName = head + (head.toLowerCase().endsWith(".pdf") ? "" : ".pdf");

        String identifier;
        // "eva-123-4-x.pdf" is split with limit 3 into "eva", "123" and "4-x.pdf", so the
        // identifier is "123". Other names give "user@peerIP", with "*" when no user is found.
        if (fileName.matches("eva-\\d+-\\d+-.+")) {
            identifier = fileName.split("-", 3)[1];
        } else {
            String userName = EVAMailHandler.getUserNameFromPostScriptFile(psFile);
            identifier = (userName != null ? userName : "*") + "@" + socket.getInetAddress().getHostAddress();
        }
        // Base64 keeps spaces out of the identifier, which would otherwise break the
        // space-separated command.
        identifier = Base64.getEncoder().encodeToString(identifier.getBytes(StandardCharsets.UTF_8));

        try {
            // START is sent before conversion. A failed send is only logged and processing
            // continues.
            ejc.getEvaDirect().sendCommandToListener("EVAClient.*", "EVACLIENT EPA3 " + identifier + " PRINTJOB START " + printJobID);
        } catch (RemoteException ex) {
            logger.log(Level.WARNING, "PRINTJOB-Befehl fehlgeschlagen", ex);
        }

        // Conversion runs after START, so a failure here must be reported as FAILED with the same
        // job number.
        if (GhostscriptHelper.convertDownloadedPsToXXX(psFile.toFile(), pdfFile.toFile(), head, GS_ARGUMENTS_PDFA, true, ejc) == false) {
            logger.log(Level.SEVERE, "Konvertierung der PostScript-Datei fehlgeschlagen: " + psFile.toAbsolutePath());
            try {
                ejc.getEvaDirect().sendCommandToListener("EVAClient.*", "EVACLIENT EPA3 " + identifier + " PRINTJOB FAILED " + printJobID);
            } catch (RemoteException ex) {
                logger.log(Level.SEVERE, "ePA-Command konnte nicht abgesetzt werden", ex);
            }
            EVAMailHandler.deletePaths(ejc, psFile, pdfFile);
            return;
        }

        // Only the PostScript file is removed on success; the PDF stays for the clients.
        EVAMailHandler.deletePaths(ejc, psFile);

        // Path and name are Base64-encoded so spaces in either cannot split the command fields.
        String fileNameBase64 = new String(Base64.getEncoder().encode(fileName.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        String filePathBase64 = new String(Base64.getEncoder().encode(pdfFile.toAbsolutePath().toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        try {
            ejc.getEvaDirect().sendCommandToListener("EVAClient.*", "EVACLIENT EPA3 " + identifier + " PRINTJOB DATA " + printJobID + " " + filePathBase64 + " " + fileNameBase64);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, "ePA-Command konnte nicht abgesetzt werden", ex);
        }
    }
}
