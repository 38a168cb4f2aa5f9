package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.TreeMap;

/**
 * TreeMap, die Auswahlmöglichkeiten enthält, die je nach Klinik/Abteilung
 * unterschiedlich sind. die <b>reload</b>-Funktionen der Map-Klassen rufen direkt
 * auf Server-Ebene die Daten ab, lokal gespeicherte Daten werden ignoriert.<br>
 * Der Schlüssel ist jeweils DBIndex des Eintrags, der Value ein erstelltes Objekt
 * zur weiteren Verarbeitung.
 */
public class SenderMap {
    /**
     * Referenz auf die TreeMap, manuelles erstellen und löschen wird nicht unterstützt
     */
    private final TreeMap<Integer, Sender> senderMap;

    /**
     * Verbindung zum asynchronen Verbindungsserver
     */
    private final EVAConnector evaConnector;

    /**
     * UCI für alle Änderungen in der Datenbank
     */
    private final String uci;

    /**
     * Standard-Konstruktor
     * @param evaConnector Verbindungsobjekt zum asynchronen Verbindungsserver
     * @param uci UCI für Änderungen in der Datenbank
     */
    public SenderMap(EVAConnector evaConnector, String uci) {
        // The map instance is created once and only refilled, so references from getMap stay valid
        // across reload.
        this.evaConnector = evaConnector;
        this.uci = uci;
        senderMap = new TreeMap<>();
    }

    // <editor-fold defaultstate="collapsed" desc="Getter etc.">
    /**
     * gibt die TreeMap zurück, enthält je nach Anwendung unterschiedliche
     * Einträge
     * @return TreeMap, unterschiedliche Typen je nach Anwendung
     */
    public TreeMap<Integer, Sender> getMap() { return senderMap; }

    // </editor-fold>

    /**
     * lädt alle Einträge neu und speichert diese in der TreeMap
     * @param getDeleted auf True setzen, um gelöschte Einträge auch zu erhalten
     * @param getKilled auf True setzen, um ersetzte Einträge auch zu erhalten
     * @throws RemoteException Verberindungsfehler mit dem asynchronen Lightserver
     * @throws MumpsExecuteException Fehler bei der Kommando-Ausführung in MUMPS
     */
    public void reload(boolean getDeleted, boolean getKilled) 
            throws RemoteException, MumpsExecuteException {

        String cmd = "N (SOCK) D VAR^ARCHIV01 S PRM=\"*\" D GET^ARCHIV06 K (SOCK)";
        String out = evaConnector.executeCommand(uci, cmd);

        // The map is cleared before the response is checked, so after a failure it is left empty,
        // without even the -1 entry.
        senderMap.clear();
        // A response starting with 2 counts as a failure.
        if (out == null || out.startsWith("2"))
            throw new MumpsExecuteException("Keine Antwort der Datenbank");

        // Standardeintrag für Dokumente ohne Absender
        senderMap.put(-1, new Sender(-1, "Ohne Absender", false, false));

        String line;
        // A read error ends the loop and keeps the senders read so far.
        try (BufferedReader reader = new BufferedReader(new StringReader(out));) {
            while ((line = reader.readLine()) != null) {
                // Only lines beginning with "1 " or "0 " carry a sender. The two-character prefix
                // is cut off, and a line holding only the prefix is skipped.
                if (line.length() <= 2 || (!line.startsWith("1 ") && !line.startsWith("0 ")))
                    continue;

                Sender sender = new Sender(line.substring(2));
                if (!getDeleted && sender.isDeleted())
                    continue; // keine gelöschten Einträge anzeigen

                if (!getKilled && sender.isKilled())
                    continue; // keine ersetzten Einträge anzeigen

                // A sender from the server with DBIndex -1 replaces the default entry that is put
                // in first.
                senderMap.put(sender.getDBIndex(), sender);
            }
        } catch (IOException ex) {
            // Lesefehler beenden das Laden ohne Fehlermeldung
        }

    }

}
