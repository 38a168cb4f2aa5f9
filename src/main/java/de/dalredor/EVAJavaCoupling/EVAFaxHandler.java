/*
 * Handles one fax print connection on its own thread. It first draws a new fax number from the
 * database, then receives the PostScript and converts it to a PDF/A file named after that number.
 * The job name is matched against a letter pattern or an evafax pattern to build a nine-field
 * record, which is sent Base64-encoded to the chosen listeners. Sent PDFs are recorded in a static
 * map shared by all handlers. Each finishing handler deletes entries older than 12 hours, so old
 * files are removed only when a later fax arrives.
 */
package de.dalredor.EVAJavaCoupling;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class EVAFaxHandler extends Thread {

    private final static Logger logger = EVAJavaCoupling.getLogger();

    private final static String faxUCI = "EVA";
    private static final List<String> GS_ARGUMENTS_PDFA = Arrays.asList("-sDEVICE=pdfwrite", "-dPDFA=1", "-dPDFACompatibilityPolicy=1", "-sColorConversionStrategy=RGB", "-sProcessColorModel=DeviceRGB");
    /**
     * Groups: 1 one capital letter, 2 six-digit patient number, 3 six digits used as the letter
     * date, 4 three-digit letter number, 6 optional trailing digits for the referring doctor.
     */
    private final static Pattern brPattern = Pattern.compile(".*BR_([A-Z])_(\\d{6})_(\\d{6})_(\\d{3})(_)?((\\d+))?.*");
    /**
     * Groups: 1 Base64 receiver, 2 digits, 3 one of EV plus a capital letter, DEV or HOT, 4
     * digits.
     */
    private final static Pattern patientIDPattern = Pattern.compile(".*evafax-([A-Za-z0-9\\/+=]+)-(\\d+)-(EV[A-Z]|DEV|HOT)-((\\d+)).*");
    /**
     * Finds a backslash followed by one to three digits, the octal escapes handled in
     * getUserFromPSFile.
     */
    private final static Pattern usernameEscapePattern = Pattern.compile("\\\\\\d{1,3}");

    private final Socket socket;
    private final String hostIP;
    private final int jobNum;
    private final EVAJavaCoupling ejc;

    /**
     * Shared by all handler threads and guarded by synchronizing on the map itself, both when
     * adding and during cleanup.
     */
    private static final HashMap<Instant, File> filesMap = new HashMap<>();

    public EVAFaxHandler(Socket socket, String hostIP, int jobNum, EVAJavaCoupling ejc) {
        this.socket = socket;
        this.hostIP = hostIP;
        this.jobNum = jobNum;
        this.ejc = ejc;
    }

    @Override
    public void run() {
        logger.log(Level.FINE, "Faxauftrag von {0} eingegangen", hostIP);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        Date now = Calendar.getInstance().getTime();
        String fileID = dateFormat.format(now) + "_" + jobNum;
        String psFileName = fileID + ".PS";
        File psFile = new File(ejc.getTempDir()+"/"+psFileName);

        String evaFaxID;
        try {
            // The fax number is drawn before anything is received. Without a database connection
            // the job is dropped and the socket closed; deleteFiles skips the PostScript file if
            // it does not exist yet.
            evaFaxID = ejc.getSingleWrapper().execCommand(faxUCI, "W $$GETFAXCOUNTER^EVAFAXE", 5000);
        } catch (MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "Es besteht keine Verbindung zur Datenbank; Fax konnte nicht angelegt werden", ex);
            deleteFiles(psFile);
            closeSocket();
            return;
        }
        String pdfFileName = "Fax_" + evaFaxID + ".pdf";
        File pdfFile = new File(ejc.getEvaFaxDir()+"/"+pdfFileName);

        Path evaFaxDir = Paths.get(ejc.getEvaFaxDir());
        // createDirectories also creates missing parent directories.
        if(!Files.exists(evaFaxDir) || !Files.isDirectory(evaFaxDir)) {
            try {
                Files.createDirectories(evaFaxDir);
                logger.log(Level.FINE, "Verzeichnis \"{0}\" erstellt", evaFaxDir.toAbsolutePath());
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Fax-Verzeichnis \""+evaFaxDir.toAbsolutePath()+"\" konnte nicht erstellt werden", ex);
                deleteFiles(psFile);
                closeSocket();
                return;
            }
        }

        String head;
        boolean messageSent = false;
        // psToXXX both receives and converts; a non-null result is the job name used for matching
        // below.
        if ((head = GhostscriptHelper.psToXXX(socket, psFile, pdfFile, GS_ARGUMENTS_PDFA, true, ejc)) != null) {
            logger.log(Level.FINE, "Name des EVA-Fax-Druckauftrags: " + head);

            // Nothing more is read from the client, so the connection is released before the
            // slower database lookups.
            closeSocket();
            
            // The user must be read before the PostScript file is deleted on the next line.
            String user = getUserFromPSFile(psFile);

            deleteFiles(psFile);

            Matcher brMatcher = brPattern.matcher(head);
            Matcher patientIDMatcher = patientIDPattern.matcher(head);
            // Default receiver pattern; only the evafax branch replaces it.
            String natReceiver = "EVAClient-.*";
            String[] data;
            if (brMatcher.matches()) {
                String uci;
                // "T" maps to HOT, "V" to DEV, and any other letter X to "EVX".
                switch(brMatcher.group(1)) {
                    case "T": uci = "HOT"; break;
                    case "V": uci = "DEV"; break;
                    default: uci = "EV"+brMatcher.group(1); break;
                }
                String patientNumber = brMatcher.group(2);
                // A two-digit prefix below 80 gets "20", otherwise "19": "123456" becomes
                // "20123456", "851231" becomes "19851231".
                String letterDate = (Integer.parseInt(brMatcher.group(3).substring(0, 2)) < 80 ? "20" : "19") + brMatcher.group(3);
                String letterNumber = brMatcher.group(4);
                // Group 6 is null when the name has no trailing digits, so an empty string selects
                // the lookup by letter instead of by ID.
                String überweisenderArztID = Optional.ofNullable(brMatcher.group(6)).orElse("");

                String überweisenderArzt = "";
                String faxNumber = "";
                try {
                    logger.log(Level.FINE, "Überweisender Arzt ID: " + überweisenderArztID);
                    // The reply is expected as "name$&faxnumber". Without that separator, or on a
                    // database error, both fields stay empty and the fax is still announced.
                    String mumpsString = MumpsHelper.stringEVA2Java(ejc.getSingleWrapper().execCommand(faxUCI,
                            !überweisenderArztID.isEmpty()
                                    ? MumpsHelper.buildMumpsCall("W $$getUAData^EVAFAXE", uci, überweisenderArztID)
                                    : MumpsHelper.buildMumpsCall("W $$GETUEBERWEISENDERARZT^EVAFAXE", uci, "BR", patientNumber, letterDate, letterNumber), 5000));
                    if (mumpsString != null) {
                        String[] splitted = mumpsString.split("\\$&", 2);
                        if (splitted.length == 2) {
                            überweisenderArzt = splitted[0].trim();
                            faxNumber = splitted[1].trim();
                        }
                    }
                } catch (MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "Überweisender Arzt konnte nicht ermittelt werden", ex);
                }

                // Record layout: host IP, user, evafax number or "*", fax number, UCI, patient
                // number, referring doctor, its fax number, PDF path.
                data = new String[]{hostIP, user, "*", evaFaxID, uci, patientNumber, überweisenderArzt, faxNumber, pdfFile.getAbsolutePath()};
            } else if (patientIDMatcher.matches()) {
                try {
                    // If the value is not valid Base64, the default receiver pattern is kept and
                    // only a warning is logged.
                    natReceiver = new String(Base64.getDecoder().decode(patientIDMatcher.group(1).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException ex) {
                    logger.log(Level.WARNING, "NAT-Empfänger ist nicht valide Base64-formatiert: " + patientIDMatcher.group(1), ex);
                }
		data = new String[]{hostIP, user, patientIDMatcher.group(2), evaFaxID, patientIDMatcher.group(3), patientIDMatcher.group(4), "", "", pdfFile.getAbsolutePath()};
            } else {
                // Fallback when neither pattern matches: UCI "EVA" and patient number "0".
                data = new String[]{hostIP, user, "*", evaFaxID, "EVA", "0", "", "", pdfFile.getAbsolutePath()};
            }

            logger.log(Level.FINE, "Ermittelte Faxdaten: Arbeitsplatz-IP = \"" + hostIP + "\"; Benutzername = \"" + user + "\"; EVA-Fax-ID = \""
                    + evaFaxID + "\"; UCI = \"" + data[4] + "\"; Patientennummer = \"" + data[5] + "\"; UA = \"" + data[6] + "\"; UA-Faxnummer = \"" + data[7] + "\"; Dateipfad: \"" + pdfFile.getAbsolutePath() + "\"");

            // Each field is Base64-encoded so that a ";" or a space inside a value cannot break
            // the joined record.
            for (int i = 0; i < data.length; ++i) {
		data[i] = new String(Base64.getEncoder().encode(data[i].getBytes(StandardCharsets.UTF_8)),StandardCharsets.UTF_8);
	    }
            
            try {
                // EVA-Fax-Benachrichtigung
                ejc.getEvaDirect().sendCommandToListener(natReceiver, natReceiver.split("-", 2)[0].toUpperCase() + " EVAFAX " + String.join(";", data));
                messageSent = true;
                // Only PDFs that were announced are tracked for the 12-hour cleanup; unsent ones
                // are deleted right below.
                synchronized(filesMap) {
                    filesMap.put(Instant.now(), pdfFile);
                }
            } catch (RemoteException ex) {
                logger.log(Level.SEVERE, "EVA-Fax: Die EVA-Clients konnten nicht kontaktiert werden", ex);
            }
        } else {
            closeSocket();
            logger.log(Level.SEVERE, "EVA-Fax: Konvertierung von \"{0}\" -> \"{1}\" fehlgeschlagen, lösche Datei...", new Object[]{psFile.getAbsolutePath(), pdfFile.getAbsolutePath()});
        }

        // Repeated here so the PostScript file is also removed after a failed conversion;
        // already-deleted files are skipped.
        deleteFiles(psFile);
        if(!messageSent) deleteFiles(pdfFile);
        
        // Cleanup is triggered only by finishing fax jobs.
        deleteUnclaimedFiles();
    }

    /**
     * Walks the keys with an explicit iterator so expired entries can be removed during traversal.
     * Each expired entry leaves the map even when deletion fails; such files are marked for
     * deletion on JVM exit. Unlike deleteFiles, this ignores debug mode.
     */
    private void deleteUnclaimedFiles() {
        synchronized (filesMap) {
            for (Iterator<Instant> it = filesMap.keySet().iterator(); it.hasNext();) {
                Instant instant = it.next();
                if (instant.isBefore(Instant.now().minus(12, ChronoUnit.HOURS))) {
                    if (filesMap.get(instant).delete()) {
                        logger.log(Level.FINE, "EVA-Fax: Datei wurde 12h nicht abgeholt und daher gelöscht: " + filesMap.get(instant));
                    } else {
                        logger.log(Level.FINE, "EVA-Fax: Datei konnte nicht gelöscht werden: " + filesMap.get(instant));
                        filesMap.get(instant).deleteOnExit();
                    }
                    it.remove();
                }
            }
        }
    }

    /**
     * Reads the file as Cp1252 and returns the value of the first "%%For: " line
     * (case-insensitive) within the first 50 lines. It returns "*" when that value is empty, when
     * no such line is found, or when the file is missing or unreadable.
     */
    public static String getUserFromPSFile(File psFile) {
        Path path = Paths.get(psFile.getAbsolutePath());
        if (Files.exists(path)) {
            try (BufferedReader br = Files.newBufferedReader(path, Charset.forName("Cp1252"))) {
                int row = 0;
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    line = line.trim();
                    if (line.toLowerCase().startsWith("%%for: ")) {
                        String username = line.substring(7).trim();

                        //Username could contain octal representation with single backslash
                        if (username.startsWith("(") && username.endsWith(")")) {
                            boolean matched = false;
                            Matcher matcher = usernameEscapePattern.matcher(username);
                            while (matcher.find()) {
                                String hexValue = Integer.toHexString(Integer.parseInt(matcher.group().substring(1), 8));
                                while (hexValue.length() < 4) {
                                    hexValue = "0" + hexValue;
                                }
                                username = username.replace(matcher.group(), StringEscapeUtils.unescapeJava("\\u" + hexValue));
                                matched = true;
                            }
                            // The surrounding parentheses are stripped only if at least one escape
                            // was replaced; "(Anna)" is returned with them.
                            if (matched) {
                                username = username.substring(1, username.length() - 1);
                            }
                        }
                        return username.isEmpty() ? "*" : username;
                    }
                    if (++row == 50) {
                        logger.warning("Benutzername steht nicht innerhalb der ersten 50 Zeilen: " + psFile.getAbsolutePath());
                        return "*";
                    }
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Metadaten der PS-Datei \"" + psFile.getAbsolutePath() + "\" konnten nicht ausgelesen werden", ex);
            }
        } else {
            logger.log(Level.WARNING, "PS-Datei \"{0}\" existiert nicht -> Metadaten können nicht ausgelesen werden", psFile.getAbsolutePath());
        }

        return "*";
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ex) {
            // A failed close is only logged at FINE and does not stop the job.
            logger.log(Level.FINE, "EVA-Fax: Verbindung zu " + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + " konnte nicht odnungsgemäß beendet werden", ex);
        }
    }

    /**
     * Löscht die übergebenen Dateien, außer im Debug-Modus.
     *
     * @param files zu löschende Dateien
     */
    private void deleteFiles(File... files) {
        if (!ejc.isDebugMode()) {
            for (File file : files) {
                logger.log(Level.FINE, "EVA-Fax: Lösche Datei: " + file.getAbsolutePath());
                // A file that cannot be deleted now is marked for deletion on JVM exit rather than
                // retried.
                if (file.exists()) {
                    if (!file.delete()) {
                        logger.log(Level.WARNING, "EVA-Fax: Die Datei \"" + file.getAbsolutePath() + "\" konnte nicht gelöscht werden, vermerke Löschung vor...");
                        file.deleteOnExit();
                    }
                }
            }
        }
    }

}
