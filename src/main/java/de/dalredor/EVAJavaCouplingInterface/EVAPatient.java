package de.dalredor.EVAJavaCouplingInterface;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.Color;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ein Objekt der Klasse represetiert einen EVA-Patienten und erméglich den
 * bequemen und optimierten Zugriff auf alle wichtigen (und unwichtigen) Daten
 * des Patienten.
 *
 */
public class EVAPatient {

    /**
     * In diesem TreeMap wird für jeden Datensatz in ^SD zu jedem Feld aus ^SD
     * die Position des Wertes im String festgehalten.
     */
    private static final TreeMap<String, TreeMap<Integer, PatientDataFieldName>> dataFields = new TreeMap<>();
    /**
     * Reverse lookup from a field to its record index; addField keeps each field in exactly one
     * record. This map and dataFields must stay declared above the first static block, because
     * static initialisers run in textual order and addField uses both.
     */
    private static final TreeMap<PatientDataFieldName, String> dataFieldIndizes = new TreeMap<>();
    /**
     * 15 × 60 × 1000 = 900,000 ms; getDataField randomises the effective limit within its upper
     * half.
     */
    private static final long defaultMaximumLifetime = 15 * 60 * 1000; // 15 Minuten Cache Zeit default

    /**
     * Shared by all instances. java.util.Random may be used from several threads at once.
     */
    private static final Random random = new Random(System.nanoTime());

    /**
     * Pieces per nuclear case record: case number, doctor ID, DB and discharge, in that order.
     */
    private static final int NUCLEAR_DATA_SIZE = 4;

    private final EVAConnector connector;
    private final String uci;
    private final long patientID;
    /**
     * Verwaltet eine (fast) exakte Kopie aller EVA-Daten des Patienten Mit Hilfe der Methode
     * ::clear können alle Daten dieses Objektes gelöscht und neu von EVA
     * abgefragt werden.
     */
    private final TreeMap<PatientDataFieldName, String> data = new TreeMap<>();
    /**
     * Time of the last read per field; all fields of one record carry the same value.
     */
    private final TreeMap<PatientDataFieldName, Long> timestamp = new TreeMap<>();

    private final Logger logger;

    /**
     * Rebuilt by every isNuclearPatient call and guarded by the object's own monitor, not by data.
     */
    private final LinkedList<String[]> nuclearInfo = new LinkedList<>();

    static {
        addField("01", 1, PatientDataFieldName.NACHNAME);
        addField("01", 2, PatientDataFieldName.VORNAME);
        addField("01", 6, PatientDataFieldName.GEBURTSDATUM);
        addField("01", 4, PatientDataFieldName.STRASSE);
        addField("01", 5, PatientDataFieldName.ORT);
        addField("06", 1, PatientDataFieldName.GESCHLECHT);
        addField("06", 3, PatientDataFieldName.TELEFON);
        addField("06", 4, PatientDataFieldName.ARBEITGEBER);
        addField("06", 5, PatientDataFieldName.BERUF);
        addField("06", 6, PatientDataFieldName.MOBILTELEFON);
        addField("06", 7, PatientDataFieldName.SONSTIGESTELEFON);
        addField("012", 1, PatientDataFieldName.TITEL);
        addField("012", 2, PatientDataFieldName.NAMENSZUSATZ);
        addField("012", 3, PatientDataFieldName.LAND);
        addField("012", 4, PatientDataFieldName.WOHNORTPRINZIP);
        addField("012", 5, PatientDataFieldName.NAMENSVORSATZ);

        addField("1", 1, PatientDataFieldName.STATUS);
        addField("13", 1, PatientDataFieldName.KASSE);
        addField("141", 1, PatientDataFieldName.GEBORD);
        addField("", 1, PatientDataFieldName.LASTENTRY);
        addField("341,\"IAMPEL\"", 1, PatientDataFieldName.IMPFDOC);
        addField("345", 1, PatientDataFieldName.VERSTORBEN_AM);
        addField(",\"C\"", 1, PatientDataFieldName.CAVE);
        addField("97", 1, PatientDataFieldName.FAELLE);
        addField("971", 1, PatientDataFieldName.IST_HAUPTKARTE);
        addField("98", 1, PatientDataFieldName.NEBENKARTEN);
        addField("99", 1, PatientDataFieldName.HAUPTKARTE);
        addField("127", 1, PatientDataFieldName.BETREUER1);
        addField("127", 3, PatientDataFieldName.BETREUER1_FARBEN);
        addField("127", 5, PatientDataFieldName.BETREUER2);
        addField("127", 7, PatientDataFieldName.BETREUER2_FARBEN);
        addField("127", 9, PatientDataFieldName.BETREUER3);
        addField("127", 11, PatientDataFieldName.BETREUER3_FARBEN);
        addField("131", 1, PatientDataFieldName.SSN);
        addField("133", 1, PatientDataFieldName.HINWEIS);
        addField("143", 1, PatientDataFieldName.LT_MU_NU1);
        addField("144", 1, PatientDataFieldName.LT_MU_NU2);
        addField("151", 1, PatientDataFieldName.HAUSARZT);
        addField("171", 1, PatientDataFieldName.MARKIERUNG);
        addField("172", 1, PatientDataFieldName.PATIENTCLASS);
        addField("342", 1, PatientDataFieldName.MAILADDRESSE);
        addField("881", 1, PatientDataFieldName.NU_01_FALLNR);
        addField("881", 2, PatientDataFieldName.NU_01_FALLNR_ARZT_ID);
        addField("881", 3, PatientDataFieldName.NU_01_FALLNR_DB);
        addField("881", 4, PatientDataFieldName.NU_01_FALLNR_DISCHARGE);
        addField("882", 1, PatientDataFieldName.NU_02_FALLNR);
        addField("882", 2, PatientDataFieldName.NU_02_FALLNR_ARZT_ID);
        addField("882", 3, PatientDataFieldName.NU_02_FALLNR_DB);
        addField("882", 4, PatientDataFieldName.NU_02_FALLNR_DISCHARGE);
        addField("883", 1, PatientDataFieldName.NU_03_FALLNR);
        addField("883", 2, PatientDataFieldName.NU_03_FALLNR_ARZT_ID);
        addField("883", 3, PatientDataFieldName.NU_03_FALLNR_DB);
        addField("883", 4, PatientDataFieldName.NU_03_FALLNR_DISCHARGE);
        addField("884", 1, PatientDataFieldName.NU_04_FALLNR);
        addField("884", 2, PatientDataFieldName.NU_04_FALLNR_ARZT_ID);
        addField("884", 3, PatientDataFieldName.NU_04_FALLNR_DB);
        addField("884", 4, PatientDataFieldName.NU_04_FALLNR_DISCHARGE);
        addField("885", 1, PatientDataFieldName.NU_05_FALLNR);
        addField("885", 2, PatientDataFieldName.NU_05_FALLNR_ARZT_ID);
        addField("885", 3, PatientDataFieldName.NU_05_FALLNR_DB);
        addField("885", 4, PatientDataFieldName.NU_05_FALLNR_DISCHARGE);
        addField("886", 1, PatientDataFieldName.NU_06_FALLNR);
        addField("886", 2, PatientDataFieldName.NU_06_FALLNR_ARZT_ID);
        addField("886", 3, PatientDataFieldName.NU_06_FALLNR_DB);
        addField("886", 4, PatientDataFieldName.NU_06_FALLNR_DISCHARGE);

        // Makes class initialisation fail unless every enum constant except SCHEIN_LISTE has been
        // registered through addField. A new constant without a matching addField call therefore
        // stops the class from loading, rather than failing later on first access.
        for (PatientDataFieldName name : PatientDataFieldName.values()) {
            if ((! name.equals(PatientDataFieldName.SCHEIN_LISTE)) && (! dataFieldIndizes.containsKey(name))) {
                throw new RuntimeException("Vorsicht! PatientDataField " + name.name() + " wurde nicht korrekt hinzugefügt!");
            }
        }
    }

    /**
     * Every constant except SCHEIN_LISTE must be bound to a record and piece by addField in the
     * static block above; the check at its end enforces this.
     */
    public enum PatientDataFieldName {

        NACHNAME, VORNAME, STRASSE, ORT, GEBURTSDATUM, GESCHLECHT, TELEFON,
        ARBEITGEBER, BERUF, LT_MU_NU1, LT_MU_NU2, MOBILTELEFON, SONSTIGESTELEFON,
        MAILADDRESSE, TITEL, NAMENSZUSATZ, NAMENSVORSATZ, LAND, WOHNORTPRINZIP,
        SSN, FAELLE, HAUPTKARTE, NEBENKARTEN, HINWEIS, STATUS, KASSE, GEBORD, LASTENTRY, HAUSARZT,
        PATIENTCLASS, MARKIERUNG, IST_HAUPTKARTE, IMPFDOC, VERSTORBEN_AM, CAVE, BETREUER1,
        BETREUER1_FARBEN, BETREUER2, BETREUER2_FARBEN, BETREUER3, BETREUER3_FARBEN,
        NU_01_FALLNR, NU_01_FALLNR_ARZT_ID, NU_01_FALLNR_DB, NU_01_FALLNR_DISCHARGE,
        NU_02_FALLNR, NU_02_FALLNR_ARZT_ID, NU_02_FALLNR_DB, NU_02_FALLNR_DISCHARGE,
        NU_03_FALLNR, NU_03_FALLNR_ARZT_ID, NU_03_FALLNR_DB, NU_03_FALLNR_DISCHARGE,
        NU_04_FALLNR, NU_04_FALLNR_ARZT_ID, NU_04_FALLNR_DB, NU_04_FALLNR_DISCHARGE,
        NU_05_FALLNR, NU_05_FALLNR_ARZT_ID, NU_05_FALLNR_DB, NU_05_FALLNR_DISCHARGE,
        NU_06_FALLNR, NU_06_FALLNR_ARZT_ID, NU_06_FALLNR_DB, NU_06_FALLNR_DISCHARGE,
        SCHEIN_LISTE
    }
    /**
     * Assigned by the second static block below. Class initialisation completes it before any
     * instance can call prefetchImportantDataFields.
     */
    private static final PatientDataFieldName[] importantDataFieldNames;

    /**
     * Registers a field at a 1-based piece position within the record named by index. Several
     * fields may share one record, which is what lets a single read fill them all. A field
     * registered twice throws during class loading.
     */
    private static void addField(String index, int fieldNumber, PatientDataFieldName name) {
        if (!dataFields.containsKey(index)) {
            dataFields.put(index, new TreeMap<Integer, PatientDataFieldName>());
        }
        dataFields.get(index).put(fieldNumber, name);
        if (dataFieldIndizes.containsKey(name)) {
            throw new RuntimeException("Vorsicht! PatientDataField " + name.name() + " wurde doppelt hinzugefügt");
        }
        dataFieldIndizes.put(name, index);
    }

    /**
     * No remote access happens here, so whether the patient exists shows only on the first read.
     */
    public EVAPatient(EVAConnector connector, String uci, long patientID) {
        this.connector = connector;
        this.uci = uci;
        this.patientID = patientID;
        this.logger = connector.getLogger();
    }

    /**
     * Löscht alle bereits abgefragten Daten des Objektes. Daraufhin müssen
     * neue Daten von EVA angefordert werden.
     *
     */
    public void clear() {
        // Locks the same monitor as the readers, so a clear cannot interleave with a refresh. The
        // timestamps are kept, but they are unused until rewritten, since a missing value already
        // forces a read.
        synchronized (data) {
            this.data.clear();
        }
    }

    static {
        
        // These fields come from four records, "01", "012", "171" and "127". With nothing cached,
        // the prefetch therefore costs four reads of ^SD plus one for the Scheine list.
        importantDataFieldNames = new PatientDataFieldName[] {
            PatientDataFieldName.NACHNAME,
            PatientDataFieldName.TITEL,
            PatientDataFieldName.VORNAME,
            PatientDataFieldName.GEBURTSDATUM,
            PatientDataFieldName.MARKIERUNG,
            PatientDataFieldName.BETREUER1,
            PatientDataFieldName.BETREUER1_FARBEN,
            PatientDataFieldName.BETREUER2,
            PatientDataFieldName.BETREUER2_FARBEN,
            PatientDataFieldName.BETREUER3,
            PatientDataFieldName.BETREUER3_FARBEN,
        };
    }

    /**
     * Führt ein Ladevorgang aller wichtigen Daten in einem Rutsch durch.
     *
     * @throws RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public void prefetchImportantDataFields() throws RemoteException, MumpsExecuteException {
        // The whole prefetch holds the lock, so other threads wait for all of its remote reads to
        // finish.
        synchronized (data) {
            for (PatientDataFieldName pdfn : importantDataFieldNames) {
                getDataField(pdfn);
            }
            getScheine();
        }
    }

    /**
     * Führt ein Ladevorgang aller Daten des Objektes in einem Rutsch durch.
     * Zuvor bereits abgefragte Daten werden erneuert!
     *
     * @throws RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public void prefetchAll() throws RemoteException, MumpsExecuteException {
        synchronized (data) {
            // Reads each record once and ignores cache age, so every registered field is replaced.
            // The Scheine list is not part of this.
            for (String dataField : dataFields.keySet()) {
                this.retrieveData(dataField);
            }
        }
    }

    /**
     * Ließt für das übergebene Feld die aktuellen Daten aus EVA. Ist das Feld bereits geladene, so
     * wird das Feld nur neu abgefragt, wenn die vergangene Zeit seit dem letzten Zugriff über der
     * im Standard vorgesehenen Zeitspanne von 15 Minuten lag.
     *
     * @param name Das zu ladende Datenfeld
     * @return den Wert des angeforderten Datenfeldes
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getDataField(PatientDataFieldName name) throws RemoteException, MumpsExecuteException {
        return getDataField(name, defaultMaximumLifetime);
    }

    /**
     * Ließt für das übergebene Feld die aktuellen Daten aus EVA. Ist das Feld bereits geladene, so
     * wird das Feld nur neu abgefragt, wenn die vergangene Zeit seit dem letzten Zugriff über der
     * übergebenen Zeit liegt.
     *
     * @param name Das zu ladende Datenfeld
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return den Wert des angeforderten Datenfeldes
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getDataField(PatientDataFieldName name, long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        synchronized (data) {
            // A field counts as uncached when it has no entry or a null value. clear() empties
            // only data, so timestamps left behind are never consulted by this first test.
            if (!this.data.containsKey(name) || (this.data.get(name) == null)) {
                logger.log(Level.ALL, "No cached data for patient " + uci + " " + this.patientID + ", field " + name.name() + " available");
            } else {
                long currentTime = System.currentTimeMillis();
                long myMaximumAgeInMilliseconds = 0;
                /*
                Versuchen, alle Abfragen bei gleicher Maximum Age innerhalb eines Zeitbereiches zu verteilen.
                Dadurch sollten sich nachfolgende Aktionen tendenziell besser verteilen
                 */
                if (maximumAgeInMilliseconds > (60 * 1000)) {
                    // Spreads the expiry of entries that share one maximum age, so their refetches
                    // do not all fall due at the same moment. With the default of 900,000 ms the
                    // effective limit lies between 450,000 and 899,999 ms, that is from 7.5
                    // minutes to just under 15. At or below 60,000 ms the limit stays 0. An entry
                    // is then served from cache only when it was stored in the same millisecond,
                    // so in practice every call goes to EVA.
                    myMaximumAgeInMilliseconds = maximumAgeInMilliseconds / 2 + random.nextInt((int) (maximumAgeInMilliseconds / 2));
                }
                // A field without a timestamp counts as outdated. The test uses the randomised
                // limit, not maximumAgeInMilliseconds itself.
                if (!this.timestamp.containsKey(name) || (currentTime > this.timestamp.get(name) + myMaximumAgeInMilliseconds)) {
                    logger.log(Level.ALL, "Cached data for patient " + uci + " " + this.patientID + ", field " + name.name() + " is outdated");
                } else {
                    logger.log(Level.ALL, "Providing cached data for patient " + uci + " " + this.patientID + ", field " + name.name());
                    // Values are stored untrimmed and trimmed on every return, so callers never
                    // see blanks around a piece.
                    return this.data.get(name).trim();
                }
            }
            // SCHEIN_LISTE has no record index in dataFieldIndizes; it is loaded only by
            // getScheine.
            this.retrieveData(name);
            return this.data.get(name).trim();
        }
    }

    private void retrieveData(PatientDataFieldName name) throws RemoteException, MumpsExecuteException {
        retrieveData(dataFieldIndizes.get(name));
    }

    /**
     * Has no lock of its own. Every caller holds the monitor of data, which guards both the data
     * and timestamp maps.
     */
    private void retrieveData(String dataField) throws RemoteException, MumpsExecuteException {
        // The time is taken before the remote call, so the cache age of the fetched values counts
        // from the start of the request.
        long currentTime = System.currentTimeMillis();
        TreeMap<PatientDataFieldName, String> retrievedData = new TreeMap<>();
        // The record index is appended to the patient number after a decimal point. For patient
        // 123, index "06" reads ^SD(123.06) and index "012" reads ^SD(123.012). Because the
        // subscript is numeric, leading zeros in an index matter: "06" and "6" address different
        // nodes, and a trailing zero would vanish. The empty index gives ^SD(123.), the node of
        // the bare patient number. ",\"C\"" gives the two-level node ^SD(123.,"C"), and
        // "341,\"IAMPEL\"" gives ^SD(123.341,"IAMPEL"). $G yields an empty string for a missing
        // node, so every field of an absent record ends up as "".
        String cmd = "w $G(^SD(" + this.patientID + "." + dataField + "))";
        String retVal = connector.executeCommandWithoutStringTranslation(uci, cmd);
        retVal = MumpsHelper.stringEVA2Java(retVal);
        // Pieces are separated by the two-character sequence "$&", and the dollar sign is escaped
        // because split takes a regular expression. The split runs on the text after
        // stringEVA2Java, and the read itself is made without the connector's string translation.
        // Field numbers from addField are 1-based, so field 1 is retValArray[0].
        String[] retValArray = retVal.split("\\$&");
        for (Map.Entry<Integer, PatientDataFieldName> entry : dataFields.get(dataField).entrySet()) {
            // String.split drops trailing empty pieces, so a record whose last pieces are blank
            // comes back shorter than its highest field number. Fields beyond the array are set to
            // "" instead of raising an index error. Example: "A$&B" for record "127" gives
            // BETREUER1 = "A", and the fields at positions 3, 5, 7, 9 and 11 all become "".
            if (retValArray.length >= entry.getKey()) {
                retrievedData.put(entry.getValue(), retValArray[entry.getKey() - 1]);
            } else {
                retrievedData.put(entry.getValue(), "");
            }

        }
        // Every field registered for the record is written with the same timestamp, so one remote
        // read refreshes all of its sibling fields. Afterwards data holds a non-null value for
        // each of them, which getDataField relies on when it trims the result.
        for (Map.Entry<PatientDataFieldName, String> d : retrievedData.entrySet()) {
            this.data.put(d.getKey(), d.getValue());
            this.timestamp.put(d.getKey(), currentTime);
        }
    }

    /**
     * Liefert den Nachnamen des Patienten zurück
     *
     * @return der Nachname des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getNachname() throws RemoteException, MumpsExecuteException {
        return getNachname(defaultMaximumLifetime);
    }

    /**
     * Liefert den Nachnamen des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return der Nachname des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getNachname(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.NACHNAME, maximumAgeInMilliseconds);
    }

    /**
     * Liefert den Vornamen des Patienten zurück
     *
     * @return der Vorname des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getVorname() throws RemoteException, MumpsExecuteException {
        return getVorname(defaultMaximumLifetime);
    }

    /**
     * Liefert den Vornamen des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return der Vorname des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getVorname(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.VORNAME, maximumAgeInMilliseconds);
    }

    /**
     * Liefert die aktuelle Strasse in der der Patient wohnt.
     *
     * @return die Straße des Wohnortes
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getStrasse() throws RemoteException, MumpsExecuteException {
        return getStrasse(defaultMaximumLifetime);
    }

    /**
     * Liefert die aktuelle Strasse in der der Patient wohnt.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return die Straße des Wohnortes
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getStrasse(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.STRASSE, maximumAgeInMilliseconds);
    }

    /**
     * Liefert den Wohnort des Patienten zurück
     *
     * @return der Wohnort des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getOrt() throws RemoteException, MumpsExecuteException {
        return getOrt(defaultMaximumLifetime);
    }

    /**
     * Liefert den Wohnort des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return der Wohnort des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getOrt(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.ORT, maximumAgeInMilliseconds);
    }

    /**
     * Liefert das Geburtsdatum des Patienten zurück
     *
     * @return das Geburtsdatum des Patienten oder null, wenn kein Geburtsdatum
     * gesetzt ist
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public Date getGeburtsdatum() throws RemoteException, MumpsExecuteException {
        return getGeburtsdatum(defaultMaximumLifetime);
    }

    /**
     * Liefert das Geburtsdatum des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return das Geburtsdatum des Patienten oder null, wenn kein Geburtsdatum
     * gesetzt ist
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public Date getGeburtsdatum(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        String birthDateString = this.getDataField(PatientDataFieldName.GEBURTSDATUM, maximumAgeInMilliseconds);
        if ((birthDateString == null) || (birthDateString.trim().isEmpty())) {
            return null;
        } else {
            try {
                // A new SimpleDateFormat is created per call, since instances of that class must
                // not be shared between threads. Text not matching dd.MM.yyyy yields null after a
                // FINE log entry.
                return new SimpleDateFormat("dd.MM.yyyy").parse(birthDateString);
            } catch (ParseException e) {
                logger.log(Level.FINE, "Geburtsdatum von Patient " + uci + " " + this.patientID + " kann nicht ausgelesen werden");
                return null;
            }
        }
    }
    
    /**
     * Liefert das Geburtsdatum des Patienten als String zurück
     *
     * @return das Geburtsdatum des Patienten oder einen leeren String, wenn
     * kein Geburtsdatum gesetzt ist
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getGeburtsdatumAsString() throws RemoteException, MumpsExecuteException {
        return getGeburtsdatumAsString(defaultMaximumLifetime);
    }
    
    /**
     * Liefert das Geburtsdatum des Patienten als String zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return das Geburtsdatum des Patienten oder einen leeren String, wenn 
     * kein Geburtsdatum gesetzt ist.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getGeburtsdatumAsString(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.GEBURTSDATUM, maximumAgeInMilliseconds);
    }

    /**
     * Bestimmt das Alter des Patienten in vollen Jahren
     *
     * @return Alter in vollen Jahren
     */
    public int getAge() {
        int age = -1;
        try {
            // Returns -1 when no birth date is set, it cannot be parsed, or EVA cannot be reached.
            // The second getGeburtsdatum call is normally served from the cache filled by the
            // first. Period.between counts only completed years, so the day before a birthday
            // still gives the previous age.
            if (this.getGeburtsdatum() != null) {
                LocalDate today = LocalDate.now();
                LocalDate birthdayLocalDate = this.getGeburtsdatum().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                Period period = Period.between(birthdayLocalDate, today);
                age = period.getYears();
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(EVAPatient.class.getName()).log(Level.SEVERE, "Alter des Patienten konnte nicht berechnet werden.", ex);
        }
        return age;
    }

    /**
     * Liefert das Geschlecht des Patienten zurück
     *
     * @return das Geschlecht des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getGeschlecht() throws RemoteException, MumpsExecuteException {
        return getGeschlecht(defaultMaximumLifetime);
    }

    /**
     * Liefert das Geschlecht des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return das Geschlecht des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getGeschlecht(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.GESCHLECHT, maximumAgeInMilliseconds);
    }

    /**
     * Liefert die Telefonnummer des Patienten zurück
     *
     * @return die Telefonnummer des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getTelefonnummer() throws RemoteException, MumpsExecuteException {
        return getTelefonnummer(defaultMaximumLifetime);
    }

    /**
     * Liefert die Telefonnummer des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return die Telefonnummer des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getTelefonnummer(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.TELEFON, maximumAgeInMilliseconds);
    }

    /**
     * Liefert den Arbeitgeber des Patienten zurück
     *
     * @return der Arbeitgeber des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getArbeitgeber() throws RemoteException, MumpsExecuteException {
        return getArbeitgeber(defaultMaximumLifetime);
    }

    /**
     * Liefert den Arbeitgeber des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return der Arbeitgeber des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getArbeitgeber(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.ARBEITGEBER, maximumAgeInMilliseconds);
    }

    /**
     * Liefert den Beruf des Patienten zurück
     *
     * @return der Beruf des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getBeruf() throws RemoteException, MumpsExecuteException {
        return getBeruf(defaultMaximumLifetime);
    }

    /**
     * Liefert den Beruf des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return der Beruf des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getBeruf(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.BERUF, maximumAgeInMilliseconds);
    }

    /**
     * Liefert die MobilTelefonNummer zurück
     *
     * @return die MobilTelefonNummer des Patienten, wenn sie angegeben ist.
     * Andernfalls wird ein Leerstring zurückgegeben.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getMobiltelefonNummer() throws RemoteException, MumpsExecuteException {
        return getMobiltelefonNummer(defaultMaximumLifetime);
    }

    /**
     * Liefert die MobilTelefonNummer zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return die MobilTelefonNummer des Patienten, wenn sie angegeben ist.
     * Andernfalls wird ein Leerstring zurückgegeben.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getMobiltelefonNummer(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.MOBILTELEFON, maximumAgeInMilliseconds);
    }

    /**
     * Liefert die Sonstige Telefonnummer zurück
     *
     * @return die Sonstige Telefonnummer des Patienten, wenn sie angegeben ist.
     * Andernfalls wird ein Leerstring zurückgegeben.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getSonstigeTelefonNummer() throws RemoteException, MumpsExecuteException {
        return getSonstigeTelefonNummer(defaultMaximumLifetime);
    }

    /**
     * Liefert die Sonstige Telefonnummer zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return die Sonstige Telefonnummer des Patienten, wenn sie angegeben ist.
     * Andernfalls wird ein Leerstring zurückgegeben.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getSonstigeTelefonNummer(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.SONSTIGESTELEFON, maximumAgeInMilliseconds);
    }

    /**
     * Liefert die E-Mail Adresse des Patienten zurück
     *
     * @return die E-Mail Adresse des Patienten, wenn sie angegeben ist
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getEMailAdresse() throws RemoteException, MumpsExecuteException {
        return getEMailAdresse(defaultMaximumLifetime);
    }

    /**
     * Liefert die E-Mail Adresse des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return die E-Mail Adresse des Patienten, wenn sie angegeben ist
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getEMailAdresse(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.MAILADDRESSE, maximumAgeInMilliseconds);
    }

    /**
     * Liefert den Titel des Patienten zurück
     *
     * @return der Titel des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getTitel() throws RemoteException, MumpsExecuteException {
        return getTitel(defaultMaximumLifetime);
    }

    /**
     * Liefert den Titel des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return der Titel des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getTitel(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.TITEL, maximumAgeInMilliseconds);
    }

    /**
     * Liefert das Land in dem der Patient wohnt zurück
     *
     * @return das Land des Wohnortes des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getLand() throws RemoteException, MumpsExecuteException {
        return getLand(defaultMaximumLifetime);
    }

    /**
     * Liefert das Land in dem der Patient wohnt zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return das Land des Wohnortes des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getLand(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.LAND, maximumAgeInMilliseconds);
    }

    /**
     * Liefert das Wohnort-Prinzip
     *
     * @return das Wohnort-Prinzip
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getWohnortPrinzip() throws RemoteException, MumpsExecuteException {
        return getWohnortPrinzip(defaultMaximumLifetime);
    }

    /**
     * Liefert das Wohnort-Prinzip
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return das Wohnort-Prinzip
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getWohnortPrinzip(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.WOHNORTPRINZIP, maximumAgeInMilliseconds);
    }

    /**
     * Liefert den Namenszusatz des Patienten zurück
     *
     * @return der Namenszusatz des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getNamensZusatz() throws RemoteException, MumpsExecuteException {
        return getNamensZusatz(defaultMaximumLifetime);
    }

    /**
     * Liefert den Namenszusatz des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return der Namenszusatz des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getNamensZusatz(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.NAMENSZUSATZ, maximumAgeInMilliseconds);
    }

    /**
     * Liefert den Namensvorsatz des Patienten zurück
     *
     * @return der Namensvorsatz des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getNamensVorsatz() throws RemoteException, MumpsExecuteException {
        return getNamensVorsatz(defaultMaximumLifetime);
    }

    /**
     * Liefert den Namensvorsatz des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return der Namensvorsatz des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getNamensVorsatz(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.NAMENSVORSATZ, maximumAgeInMilliseconds);
    }

    /**
     * Liefert den Status des Patienten zurück
     *
     * @return der Status des Patienten als String
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getStatus() throws RemoteException, MumpsExecuteException {
        return getStatus(defaultMaximumLifetime);
    }

    /**
     * Liefert den Status des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return der Status des Patienten als String
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getStatus(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        String status = this.getDataField(PatientDataFieldName.STATUS, maximumAgeInMilliseconds);
        if (!status.isEmpty()) {
            // Only the first character counts. M, F and R map to the German words, any other
            // initial gives "", and an empty field stays "".
            switch (status.substring(0, 1)) {
                case "M":
                    status = "Mitglied";
                    break;
                case "F":
                    status = "Familie";
                    break;
                case "R":
                    status = "Rentner";
                    break;
                default:
                    status = "";
            }
        }
        return status;
    }

    /**
     * Liefert das Datum des letzten Eintrags, welches in Form von "dd.mm.yy"
     * zurück
     *
     * @return Das Datum des letzten Eintrags
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getLastEntry() throws RemoteException, MumpsExecuteException {
        return getLastEntry(defaultMaximumLifetime);
    }

    /**
     * Liefert das Datum des letzten Eintrags, welches in Form von "dd.mm.yy"
     * zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Das Datum des letzten Eintrags
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getLastEntry(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        String lastEntry = this.getDataField(PatientDataFieldName.LASTENTRY, maximumAgeInMilliseconds);
        String lastEntryDate = "";
        // The stored value is read as yymmdd and reordered to dd.mm.yy, so "aabbcc" becomes
        // "cc.bb.aa". Values of four characters or fewer give "".
        if (lastEntry.length() > 4) {
            lastEntryDate = lastEntry.substring(4) + "." + lastEntry.substring(2, 4) + "." + lastEntry.substring(0, 2);
        }
        return lastEntryDate;
    }

    /**
     * Liest den Tag der letzten Periode aus.
     *
     * @return Tag der letzten Periode
     * @throws exceptions.MumpsExecuteException
     */
    public String getTagDerLetztenPeriode() throws RemoteException, MumpsExecuteException {
        return getTagDerLetztenPeriode(defaultMaximumLifetime);
    }

    /**
     * Liefert die vom Benutzer vergebene Markierung des Patienten
     * zurück. Diese ist am im aktuellen EVA Installation nur durch die manuelle
     * Bearbeitung des Textes "<icons><I1>aktive Markierung</I1>..." im Schein zu erreichen. Dieses Feld
     * ist nicht immer gefüllt.
     *
     * @return eine Hexadezimale Zahl, welche die (absichtlich) nicht angegebene
     * Markierung enthält
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getMarkierung() throws RemoteException, MumpsExecuteException {
        return getMarkierung(defaultMaximumLifetime);
    }

    /**
     * Liefert die vom Benutzer vergebene Markierung des Patienten zurück. Diese
     * ist am im aktuellen EVA Installation nur durch die manuelle Bearbeitung
     * des Textes "<icons><I1>aktive Markierung</I1>..." im Schein zu erreichen.
     * Dieses Feld ist nicht immer gefüllt.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return eine Hexadezimale Zahl, welche die (absichtlich) nicht angegebene
     * Markierung enthält
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getMarkierung(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.MARKIERUNG, maximumAgeInMilliseconds);
    }

    /**
     * Liest den ersten Datensatz der Betreuer Daten aus. Diese sind die
     * Farbigen Namen unten in der blauen Leiste. Im Normalfall müssten dort 3
     * Namen stehen. Hier wird nur der erste Angezeigt, um die anderen muss man
     * sich mit <a href='getBetreuer2'>getBetreuer2</a> und <a
     * href='getBetreuer3'>getBetreuer3</a> kümmern.
     *
     * @return Liefert den 1. eingetragenen Betreuer, normalerweise den BDA.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getBetreuer() throws RemoteException, MumpsExecuteException {
        return getBetreuer(defaultMaximumLifetime);
    }

    /**
     * Liest den ersten Datensatz der Betreuer Daten aus. Diese sind die
     * Farbigen Namen unten in der blauen Leiste. Im Normalfall müssten dort 3
     * Namen stehen. Hier wird nur der erste Angezeigt, um die anderen muss man
     * sich mit <a href='getBetreuer2'>getBetreuer2</a> und <a
     * href='getBetreuer3'>getBetreuer3</a> kümmern.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Liefert den 1. eingetragenen Betreuer, normalerweise den BDA.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getBetreuer(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.BETREUER1, maximumAgeInMilliseconds);
    }

    /**
     * Liest die Farben des 1. Betreuers aus. Ein betreuer hat immer eine
     * Vorder- und eine Hintergrundfarbe.
     *
     * @return Farben des 1. Betreuers. 1. Eintrag: Hintergrundfarbe, 2.
     * Eintrag: Vordergrundfarbe
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public Color[] getBetreuerFarbe() throws RemoteException, MumpsExecuteException {
        return getBetreuerFarbe(defaultMaximumLifetime);
    }

    /**
     * Liest die Farben des 1. Betreuers aus. Ein betreuer hat immer eine
     * Vorder- und eine Hintergrundfarbe.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Farben des 1. Betreuers. 1. Eintrag: Hintergrundfarbe, 2.
     * Eintrag: Vordergrundfarbe
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public Color[] getBetreuerFarbe(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return MumpsHelper.getMumpsColors(this.getDataField(PatientDataFieldName.BETREUER1_FARBEN, maximumAgeInMilliseconds));
    }

    /**
     * Liest den Namen des Betreuers aus dem 2. Datensatz der Betreuer Daten
     * aus. Diese sind die Farbigen Namen unten in der blauen Leiste. Im
     * Normalfall müssten dort 3 Namen stehen. Hier wird nur der zweite
     * Angezeigt, um die Farben muss man sich mit <A
     * HREF='getBetreuer2Farbe'>getBetreuer2Farbe</A> kümmern.
     *
     * @return Liefert den 2. eingetragenen Betreuer, normalerweise der
     * Onkologe.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getBetreuer2() throws RemoteException, MumpsExecuteException {
        return getBetreuer2(defaultMaximumLifetime);
    }

    /**
     * Liest den Namen des Betreuers aus dem 2. Datensatz der Betreuer Daten
     * aus. Diese sind die Farbigen Namen unten in der blauen Leiste. Im
     * Normalfall müssten dort 3 Namen stehen. Hier wird nur der zweite
     * Angezeigt, um die Farben muss man sich mit <A
     * HREF='getBetreuer2Farbe'>getBetreuer2Farbe</A> kümmern.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Liefert den 2. eingetragenen Betreuer, normalerweise der
     * Onkologe.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getBetreuer2(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.BETREUER2, maximumAgeInMilliseconds);
    }

    /**
     * Liest die Farben des 2. Betreuers aus. Ein betreuer hat immer eine
     * Vorder- und eine Hintergrundfarbe.
     *
     * @return Farben des 2. Betreuers. 1. Eintrag: Hintergrundfarbe, 2.
     * Eintrag: Vordergrundfarbe
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public Color[] getBetreuer2Farbe() throws RemoteException, MumpsExecuteException {
        return getBetreuer2Farbe(defaultMaximumLifetime);
    }

    /**
     * Liest die Farben des 2. Betreuers aus. Ein betreuer hat immer eine
     * Vorder- und eine Hintergrundfarbe.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Farben des 2. Betreuers. 1. Eintrag: Hintergrundfarbe, 2.
     * Eintrag: Vordergrundfarbe
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public Color[] getBetreuer2Farbe(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return MumpsHelper.getMumpsColors(this.getDataField(PatientDataFieldName.BETREUER2_FARBEN, maximumAgeInMilliseconds));
    }

    /**
     * Liest den Namen des Betreuers aus dem 3. Datensatz der Betreuer Daten
     * aus. Diese sind die Farbigen Namen unten in der blauen Leiste. Im
     * Normalfall müssten dort 3 Namen stehen. Hier wird nur der Dritte
     * Angezeigt, um die Farben muss man sich mit <A
     * HREF='getBetreuer3Farbe'>getBetreuer3Farbe</A> kümmern.
     *
     * @return Liefert den 3. eingetragenen Betreuer, normalerweise der
     * Hausarzt.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getBetreuer3() throws RemoteException, MumpsExecuteException {
        return getBetreuer3(defaultMaximumLifetime);
    }

    /**
     * Liest den Namen des Betreuers aus dem 3. Datensatz der Betreuer Daten
     * aus. Diese sind die Farbigen Namen unten in der blauen Leiste. Im
     * Normalfall müssten dort 3 Namen stehen. Hier wird nur der Dritte
     * Angezeigt, um die Farben muss man sich mit <A
     * HREF='getBetreuer3Farbe'>getBetreuer3Farbe</A> kümmern.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Liefert den 3. eingetragenen Betreuer, normalerweise der
     * Hausarzt.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getBetreuer3(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.BETREUER3, maximumAgeInMilliseconds);
    }

    /**
     * Liest die Farben des 3. Betreuers aus. Ein betreuer hat immer eine
     * Vorder- und eine Hintergrundfarbe.
     *
     * @return Farben des 3. Betreuers. 1. Eintrag: Hintergrundfarbe, 2.
     * Eintrag: Vordergrundfarbe
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public Color[] getBetreuer3Farbe() throws RemoteException, MumpsExecuteException {
        return getBetreuer3Farbe(defaultMaximumLifetime);
    }

    /**
     * Liest die Farben des 3. Betreuers aus. Ein betreuer hat immer eine
     * Vorder- und eine Hintergrundfarbe.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Farben des 3. Betreuers. 1. Eintrag: Hintergrundfarbe, 2.
     * Eintrag: Vordergrundfarbe
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public Color[] getBetreuer3Farbe(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return MumpsHelper.getMumpsColors(this.getDataField(PatientDataFieldName.BETREUER3_FARBEN, maximumAgeInMilliseconds));
    }

    /**
     * Liefert die Nummer der Hauptkarte zurück, falls vorhanden. Ist ein
     * Patient bereits durch ^SDM ausgezeichnet, dann ist diese Methode quasi
     * Sinnlos.
     *
     * @return die Patienten-nummer der Hauptkarte
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getHauptkarte() throws RemoteException, MumpsExecuteException {
        return getHauptkarte(defaultMaximumLifetime);
    }

    /**
     * Liefert die Nummer der Hauptkarte zurück, falls vorhanden. Ist ein
     * Patient bereits durch ^SDM ausgezeichnet, dann ist diese Methode quasi
     * Sinnlos.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return die Patienten-nummer der Hauptkarte
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getHauptkarte(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.HAUPTKARTE, maximumAgeInMilliseconds);
    }

    /**
     * Liefert die Neben-Karten dieses Patienten zurück. Dabei werden die
     * Patienten-nummern auf die selbe weise vernezt, wie man es auch bei
     * anderen Feldern in EVA-SD kennt. Sollte es keine Nebenkarten geben, so
     * wird ein Leerstring zurückgegeben. Ist ein Patient bereits durch ^SDM
     * ausgezeichnet, dann ist diese Methode quasi Sinnlos.
     *
     * @return alle Nebenkarten als Patienten-Nummern
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getNebenkarten() throws RemoteException, MumpsExecuteException {
        return getNebenkarten(defaultMaximumLifetime);
    }

    /**
     * Liefert die Neben-Karten dieses Patienten zurück. Dabei werden die
     * Patienten-nummern auf die selbe weise vernezt, wie man es auch bei
     * anderen Feldern in EVA-SD kennt. Sollte es keine Nebenkarten geben, so
     * wird ein Leerstring zurückgegeben. Ist ein Patient bereits durch ^SDM
     * ausgezeichnet, dann ist diese Methode quasi Sinnlos.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return alle Nebenkarten als Patienten-Nummern
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getNebenkarten(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.NEBENKARTEN, maximumAgeInMilliseconds);
    }

    /**
     * Liefert wahr, wenn es sich um die Hauptkarte des Patienten handelt
     * zurück. Ist ein Patient bereits durch ^SDM ausgezeichnet, dann ist diese
     * Methode quasi Sinnlos.
     *
     * @return wahr, wenn es sich um die Hauptkarte des Patienten handelt
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public boolean isHauptkarte() throws RemoteException, MumpsExecuteException {
        return isHauptkarte(defaultMaximumLifetime);
    }

    /**
     * Liefert wahr, wenn es sich um die Hauptkarte des Patienten handelt
     * zurück. Ist ein Patient bereits durch ^SDM ausgezeichnet, dann ist diese
     * Methode quasi Sinnlos.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return wahr, wenn es sich um die Hauptkarte des Patienten handelt
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public boolean isHauptkarte(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        // Only the exact value "1" after trimming means true; an empty field gives false.
        return "1".equals(this.getDataField(PatientDataFieldName.IST_HAUPTKARTE, maximumAgeInMilliseconds));
    }

    /**
     * Liefert den Namen der Krankenkasse dieses Patienten zurück.
     * Setzt normalerweise voraus, dass die Kasse in EVA eine Nummer besitzt und 
     * diese auch hinterlegt ist. Sollte es sich
     * um einen Privat-Patienten handeln, so wird "Privat" als Krankenkasse 
     * angegeben. Der Name der Kasse wird nur ausgelesen, wenn im
     * Kassenfeld ein Wert steht, der nicht mit "PR" beginnt.
     *
     * @return den Namen der Krankenkasse
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getKasse() throws RemoteException, MumpsExecuteException {
        return getKasse(defaultMaximumLifetime);
    }

    /**
     * Liefert den Namen der Krankenkasse dieses Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data    
     * @return Den Namen der Krankenkasse dieses Patienten. Sollte es sich um
     * einen Privatpatienten handeln, so wird "Privat" geliefert.
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getKasse(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        String kasse = this.getDataField(PatientDataFieldName.KASSE, maximumAgeInMilliseconds);
        // A value starting with "PR" is reported as "Privat" without any lookup.
        if (kasse.startsWith("PR")) {
            return "Privat";
        }
        String kassenName = "";
        if (!kasse.isEmpty()) {
            // The name is the first "$&" piece of the ^KK record for the stored value. A missing
            // record gives "", as does an empty field.
            kassenName = connector.executeCommand(uci, "W $P($G(^KK(" + toMumpsSubscript(kasse) + ")),\"$&\",1)");
        }
        return kassenName;
    }

    /**
     * Wandelt einen Wert in einen MUMPS-Subscript um. Zahlen bleiben
     * unverändert, alle anderen Werte werden als String-Literal eingesetzt.
     *
     * @param value der einzusetzende Wert
     * @return der Wert als MUMPS-Ausdruck
     */
    private static String toMumpsSubscript(String value) {
        // Digits with an optional fractional part stay numeric subscripts. Everything else is
        // quoted, with embedded quotes doubled as MUMPS requires, so a quote inside the value
        // cannot end the string literal early. Example: 42 stays 42, AB becomes "AB", and A"B
        // becomes "A""B".
        if (value.matches("\\d+(\\.\\d+)?")) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Liest das GO aus. Das Feld liegt in ^SD(P.141).
     *
     * @return Go des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getGO() throws RemoteException, MumpsExecuteException {
        return getGO(defaultMaximumLifetime);
    }

    /**
     * Liest das GO aus. Das Feld liegt in ^SD(P.141).
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Go des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getGO(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.GEBORD, maximumAgeInMilliseconds);
    }

    /**
     * Liefert den Dokument-Code des Impfdocs dieses Patienten.
     *
     * @return Dokument-Code des Impfdocs
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getImpfdoc() throws RemoteException, MumpsExecuteException {
        return getImpfdoc(defaultMaximumLifetime);
    }

    /**
     * Liefert den Dokument-Code des Impfdocs dieses Patienten.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Dokument-Code des Impfdocs
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String getImpfdoc(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.IMPFDOC, maximumAgeInMilliseconds);
    }

    /**
     * Prüft, ob für den Patienten nuklearmedizinische Fälle hinterlegt sind,
     * und merkt sich deren Daten für {@link #getNuclearInfo()}.
     *
     * @return wahr, wenn mindestens ein nuklearmedizinischer Fall hinterlegt ist
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     *
     */
    public boolean isNuclearPatient() throws RemoteException, MumpsExecuteException {
        return isNuclearPatient(defaultMaximumLifetime);
    }

    /**
     * Prüft, ob für den Patienten nuklearmedizinische Fälle hinterlegt sind,
     * und merkt sich deren Daten für {@link #getNuclearInfo()}.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return wahr, wenn mindestens ein nuklearmedizinischer Fall hinterlegt ist
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     *
     */
    public synchronized boolean isNuclearPatient(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        // Cleared first so the list reflects only this call. A list obtained earlier from
        // getNuclearInfo is the same object and changes with it.
        nuclearInfo.clear();
        // One buffer is reused for all six slots, in the order case number, doctor ID, DB,
        // discharge. Slots 1 to 3 are written only when slot 0 is non-empty, and only then is the
        // buffer copied, so values from an earlier slot never reach the list.
        String[] info = new String[NUCLEAR_DATA_SIZE]; // Fallnummer, Arzt-ID, DB, Entlassung

        // Each of records 881 to 886 holds one case, and an empty case number skips the slot. The
        // three reads that follow are served from the record fetched here, unless
        // maximumAgeInMilliseconds is 60,000 ms or less; then each call reads the record again.
        info[0] = this.getDataField(PatientDataFieldName.NU_01_FALLNR, maximumAgeInMilliseconds);
        if (!info[0].isEmpty()) {
            info[1] = this.getDataField(PatientDataFieldName.NU_01_FALLNR_ARZT_ID, maximumAgeInMilliseconds);
            info[2] = this.getDataField(PatientDataFieldName.NU_01_FALLNR_DB, maximumAgeInMilliseconds);
            info[3] = this.getDataField(PatientDataFieldName.NU_01_FALLNR_DISCHARGE, maximumAgeInMilliseconds);
            // The copy is needed because info is overwritten for the next slot.
            nuclearInfo.add(Arrays.copyOf(info, NUCLEAR_DATA_SIZE));
        }
        info[0] = this.getDataField(PatientDataFieldName.NU_02_FALLNR, maximumAgeInMilliseconds);
        if (!info[0].isEmpty()) {
            info[1] = this.getDataField(PatientDataFieldName.NU_02_FALLNR_ARZT_ID, maximumAgeInMilliseconds);
            info[2] = this.getDataField(PatientDataFieldName.NU_02_FALLNR_DB, maximumAgeInMilliseconds);
            info[3] = this.getDataField(PatientDataFieldName.NU_02_FALLNR_DISCHARGE, maximumAgeInMilliseconds);
            nuclearInfo.add(Arrays.copyOf(info, NUCLEAR_DATA_SIZE));
        }
        info[0] = this.getDataField(PatientDataFieldName.NU_03_FALLNR, maximumAgeInMilliseconds);
        if (!info[0].isEmpty()) {
            info[1] = this.getDataField(PatientDataFieldName.NU_03_FALLNR_ARZT_ID, maximumAgeInMilliseconds);
            info[2] = this.getDataField(PatientDataFieldName.NU_03_FALLNR_DB, maximumAgeInMilliseconds);
            info[3] = this.getDataField(PatientDataFieldName.NU_03_FALLNR_DISCHARGE, maximumAgeInMilliseconds);
            nuclearInfo.add(Arrays.copyOf(info, NUCLEAR_DATA_SIZE));
        }
        info[0] = this.getDataField(PatientDataFieldName.NU_04_FALLNR, maximumAgeInMilliseconds);
        if (!info[0].isEmpty()) {
            info[1] = this.getDataField(PatientDataFieldName.NU_04_FALLNR_ARZT_ID, maximumAgeInMilliseconds);
            info[2] = this.getDataField(PatientDataFieldName.NU_04_FALLNR_DB, maximumAgeInMilliseconds);
            info[3] = this.getDataField(PatientDataFieldName.NU_04_FALLNR_DISCHARGE, maximumAgeInMilliseconds);
            nuclearInfo.add(Arrays.copyOf(info, NUCLEAR_DATA_SIZE));
        }
        info[0] = this.getDataField(PatientDataFieldName.NU_05_FALLNR, maximumAgeInMilliseconds);
        if (!info[0].isEmpty()) {
            info[1] = this.getDataField(PatientDataFieldName.NU_05_FALLNR_ARZT_ID, maximumAgeInMilliseconds);
            info[2] = this.getDataField(PatientDataFieldName.NU_05_FALLNR_DB, maximumAgeInMilliseconds);
            info[3] = this.getDataField(PatientDataFieldName.NU_05_FALLNR_DISCHARGE, maximumAgeInMilliseconds);
            nuclearInfo.add(Arrays.copyOf(info, NUCLEAR_DATA_SIZE));
        }
        info[0] = this.getDataField(PatientDataFieldName.NU_06_FALLNR, maximumAgeInMilliseconds);
        if (!info[0].isEmpty()) {
            info[1] = this.getDataField(PatientDataFieldName.NU_06_FALLNR_ARZT_ID, maximumAgeInMilliseconds);
            info[2] = this.getDataField(PatientDataFieldName.NU_06_FALLNR_DB, maximumAgeInMilliseconds);
            info[3] = this.getDataField(PatientDataFieldName.NU_06_FALLNR_DISCHARGE, maximumAgeInMilliseconds);
            nuclearInfo.add(Arrays.copyOf(info, NUCLEAR_DATA_SIZE));
        }

        return !nuclearInfo.isEmpty();
    }

    /**
     * Returns the live list, which is empty until isNuclearPatient has run. It is not
     * synchronized, so a concurrent isNuclearPatient can change it while it is being read.
     */
    public LinkedList<String[]> getNuclearInfo() {
        return nuclearInfo;
    }

    /**
     * Gibt einen Überweisenden Arzt nach Fachrichtung zurück. Die ID des
     * Arztes wird direkt im SD-Satz des Patienten im angegebenen Feld
     * hinterlegt.
     *
     * @param doctor gewünschte Fachrichtung des Überweisers (@see das
     * entsprechende Feld konstanten)
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return den Überweisenden Arzt für das angegebene Fach, wenn dieser
     * existiert. Wenn nicht existent, so null
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     * @throws java.lang.NumberFormatException
     */
    public EVAUeberweisenderArzt getDoctorByMedicalDiscipline(PatientDataFieldName doctor, long maximumAgeInMilliseconds)
            throws RemoteException, MumpsExecuteException, NumberFormatException {
        String doctorID = this.getDataField(doctor, maximumAgeInMilliseconds);
        // The field must hold a decimal doctor ID. An empty field gives null, and any other
        // non-numeric value throws NumberFormatException.
        return (!doctorID.isEmpty()) ? connector.getEVAUeberweisenderArzt(uci, Long.parseLong(doctorID)) : null;
    }

    /**
     * Gibt einen Überweisenden Arzt nach Fachrichtung zurück. Die ID des
     * Arztes wird direkt im SD-Satz des Patienten im angegebenen Feld
     * hinterlegt.
     *
     * @param doctor gewünschte Fachrichtung des Überweisers (@see das
     * entsprechende Feld konstanten)
     * @return den Überweisenden Arzt für das angegebene Fach, wenn dieser
     * existiert. Wenn nicht existent, so null
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     * @throws java.lang.NumberFormatException
     */
    public EVAUeberweisenderArzt getDoctorByMedicalDiscipline(PatientDataFieldName doctor)
            throws RemoteException, MumpsExecuteException, NumberFormatException {
        return getDoctorByMedicalDiscipline(doctor, defaultMaximumLifetime);
    }

    /**
     * Gibt den Überweisenden Arzt zur angegebenen ID zurück.
     *
     * @param doctorID Die ID des Überweisenden Arztes
     * @param maximumAgeInMilliseconds wird nicht ausgewertet
     * @return den Überweisenden Arzt zur angegebenen ID, bei leerer ID null
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     * @throws java.lang.NumberFormatException
     */
    public EVAUeberweisenderArzt getDoctorByID(String doctorID, long maximumAgeInMilliseconds)
            throws RemoteException, MumpsExecuteException, NumberFormatException {
        // maximumAgeInMilliseconds is not used; the ID is parsed exactly as passed.
        return (!doctorID.isEmpty()) ? connector.getEVAUeberweisenderArzt(uci, Long.parseLong(doctorID)) : null;
    }

    /**
     * Gibt den Überweisenden Arzt zur angegebenen ID zurück.
     *
     * @param doctorID Die ID des Überweisenden Arztes
     * @return den Überweisenden Arzt zur angegebenen ID, bei leerer ID null
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     * @throws java.lang.NumberFormatException
     */
    public EVAUeberweisenderArzt getDoctorByID(String doctorID)
            throws RemoteException, MumpsExecuteException, NumberFormatException {
        return getDoctorByID(doctorID, defaultMaximumLifetime);
    }

    /**
     * Gibt die Diagnosen des Patienten zurück, je Zeile ein Eintrag.
     *
     * @return Gespeicherte Diagnosen des Patienten
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     */
    public String[] getDiagnose() throws RemoteException, MumpsExecuteException {
        String cmd = "d ICD^UTIL1(" + this.patientID + ")";
        // The output is split into lines on CRLF. An empty output yields an array holding one
        // empty string, not an empty array.
        return connector.executeCommand(uci, cmd).split("\r\n");
    }

    /**
     * Liest den Tag der letzten Periode aus.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Tag der letzten Periode
     * @throws exceptions.MumpsExecuteException
     */
    public String getTagDerLetztenPeriode(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        String ltOderMU1 = this.getDataField(PatientDataFieldName.LT_MU_NU1, maximumAgeInMilliseconds);
        // Only values beginning with "MU " count, and those three characters are removed. NU1 is
        // checked first, so NU2 is used only when NU1 lacks the prefix. Without a match in either,
        // "" is returned.
        if ((ltOderMU1 != null) && (ltOderMU1.startsWith("MU "))) {
            return ltOderMU1.substring(3);
        }
        String ltOderMU2 = this.getDataField(PatientDataFieldName.LT_MU_NU2, maximumAgeInMilliseconds);
        if ((ltOderMU2 != null) && (ltOderMU2.startsWith("MU "))) {
            return ltOderMU2.substring(3);
        }
        return "";
    }

    /**
     * Liest den Tag der letzten Periode aus.
     *
     * @return Tag der letzten Periode
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     * @throws java.text.ParseException
     */
    public Date getTagDerLetztenPeriodeAsDate() throws RemoteException, MumpsExecuteException, ParseException {
        return getTagDerLetztenPeriodeAsDate(defaultMaximumLifetime);
    }

    /**
     * Liest den Tag der letzten Periode aus.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Tag der letzten Periode
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     * @throws java.text.ParseException
     */
    public Date getTagDerLetztenPeriodeAsDate(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException, ParseException {
        String tdlp = this.getTagDerLetztenPeriode(maximumAgeInMilliseconds);
        if ((tdlp == null) || (tdlp.trim().isEmpty())) {
            return null;
        }
        // The value is a dd.MM.yy date, optionally followed after a space by +N or -N days.
        // "dd.MM.yy +3" gives the parsed day plus 3 × 86,400,000 ms. A second part starting with
        // any other character is ignored. SimpleDateFormat resolves "yy" to a year within 80 years
        // before and 20 years after the current date.
        String parts[] = tdlp.split(" ");
        SimpleDateFormat sf = new SimpleDateFormat("dd.MM.yy");
        Date myDate = sf.parse(parts[0]);
        if (parts.length >= 2) {
            String summand = parts[1].substring(1);
            if (parts[1].startsWith("+")) {
                myDate.setTime(myDate.getTime() + (Long.parseLong(summand) * 1000 * 60 * 60 * 24));
            } else if (parts[1].startsWith("-")) {
                myDate.setTime(myDate.getTime() - (Long.parseLong(summand) * 1000 * 60 * 60 * 24));
            }
        }
        return myDate;
    }

    /**
     * Bestimmt die Schwangerschaftswoche, welche tagesabhängig angegeben wird.
     *
     * @param mumpsDate Welcher Tag?
     * @return SSW an einem bestimmten Datum
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     * @throws java.text.ParseException
     */
    public Double getSchwangerschaftswoche(final Integer mumpsDate) throws RemoteException, MumpsExecuteException, ParseException {
        Date myDate = this.getTagDerLetztenPeriodeAsDate();
        if (myDate != null) {
            // Gives fractional weeks between the last period and the given horolog day; 10 days
            // give 10/7 ≈ 1.43. The result is negative when the day lies before the period date,
            // and null when no period date is stored.
            double diff = (MumpsHelper.getCalendarFromHorolog(mumpsDate).getTime().getTime() - 1.0f * myDate.getTime()) / (1000 * 60 * 60 * 24 * 7.0f);
            return diff;
        }
        return null;
    }

    /**
     * Bestimmt die Schwangerschaftswoche, welche tagesabhängig angegeben wird.
     *
     * @param mumpsDate Welcher Tag?
     * @param angefangeneWoche sollen angefangene Wochen mit Tag "x" und ohne
     * Pluszeichen angegeben werden
     * @return SSW an einem bestimmten Datum
     * @throws java.rmi.RemoteException
     * @throws exceptions.MumpsExecuteException
     * @throws java.text.ParseException
     */
    public String getSchwangerschaftsWocheAsString(final Integer mumpsDate, boolean angefangeneWoche) throws RemoteException, MumpsExecuteException, ParseException {
        Date date = MumpsHelper.getCalendarFromHorolog(mumpsDate).getTime();
        Date tagDerLetztenPeriode = this.getTagDerLetztenPeriodeAsDate();
        if (tagDerLetztenPeriode != null) {
            // The difference is taken in whole hours and then rounded to days. A 23- or 25-hour
            // day around a clock change, including the offset left by the fixed 24-hour steps in
            // getTagDerLetztenPeriodeAsDate, therefore still counts as one day. Example: 45 days
            // give week 6, day 3.
            long diff = (date.getTime() - tagDerLetztenPeriode.getTime()) / (1000 * 60 * 60);
            diff = Math.round(diff / 24.0);
            long woche = diff / 7;
            long tag = diff % 7;
            // Counts the started week and expresses the day as the remainder to its end: 45 days
            // become week 7, day -4. An exact week is left unchanged.
            if (angefangeneWoche && tag != 0) {
                woche++;
                tag = tag - 7;
            }
            // The default mode gives "6 +3" for 45 days, and counting started weeks gives "7 -4".
            // An exact week gives "6 +0", or "6 -0" with angefangeneWoche. A negative week count
            // returns null.
            return (woche >= 0) ? (woche + " " + ((!angefangeneWoche) ? "+" : (tag == 0 ? "-" : "")) + tag) : null;
        }
        return null;
    }

    /**
     * Fordert das Patienten-Kennwort von EVA an.
     *
     * @return Das Patienten-Kennwort
     * @throws exceptions.MumpsExecuteException
     */
    public String getPassword() throws RemoteException, MumpsExecuteException {
        // The patient number is a long and enters as a numeric subscript, so no quoting is needed.
        return connector.executeCommand(uci, "W $G(^SDPW(" + this.patientID + "))");
    }

    /**
     * Liest die Scheine des Patienten.
     *
     * @return Scheine des Patienten als Liste
     * @throws exceptions.MumpsExecuteException
     */
    public String getScheine() throws RemoteException, MumpsExecuteException {
        return getScheine(defaultMaximumLifetime);
    }

    /**
     * Liest die Scheine des Patienten.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Scheine des Patienten als Liste
     * @throws exceptions.MumpsExecuteException
     */
    public String getScheine(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        synchronized (data) {
            PatientDataFieldName name = PatientDataFieldName.SCHEIN_LISTE;
            long currentTime = System.currentTimeMillis();
            // Applies the same cache rule as getDataField to the Scheine list, which is kept under
            // SCHEIN_LISTE, so clear() discards it too.
            if (!this.data.containsKey(name) || (this.data.get(name) == null)) {
                logger.log(Level.ALL, "No cached data for patient " + uci + " " + this.patientID + ", field " + name.name() + " available");
            } else {
                long myMaximumAgeInMilliseconds = 0;
                /*
                Versuchen, alle Abfragen bei gleicher Maximum Age innerhalb eines Zeitbereiches zu verteilen.
                Dadurch sollten sich nachfolgende Aktionen tendenziell besser verteilen
                 */
                if (maximumAgeInMilliseconds > (60 * 1000)) {
                    myMaximumAgeInMilliseconds = maximumAgeInMilliseconds / 2 + random.nextInt((int) (maximumAgeInMilliseconds / 2));
                }
                if (!this.timestamp.containsKey(name) || (currentTime > this.timestamp.get(name) + myMaximumAgeInMilliseconds)) {
                    logger.log(Level.ALL, "Cached data for patient " + uci + " " + this.patientID + ", field " + name.name() + " is outdated");
                } else {
                    logger.log(Level.ALL, "Providing cached data for patient " + uci + " " + this.patientID + ", field " + name.name());
                    return this.data.get(name);
                }
            }
            // Stored already trimmed, so the cached value can be returned as is.
            String d = connector.executeCommand(uci, "D SCHEINE^UTIL2(" + this.patientID + ")").trim();
            this.data.put(name, d);
            this.timestamp.put(name, currentTime);
            return d;
        }
    }

    /**
     * Gibt alle Fälle des Patienten aus.
     *
     * @return Alle Fälle des Patienten als Liste
     * @throws exceptions.MumpsExecuteException
     * @throws java.rmi.RemoteException
     */
    public List<EVAPatient> getFaelle() throws RemoteException, MumpsExecuteException, PatientNotExistentException {
        return getFaelle(defaultMaximumLifetime);
    }

    /**
     * Gibt alle Fälle des Patienten aus.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Alle Fälle des Patienten als Liste
     * @throws exceptions.MumpsExecuteException
     * @throws java.rmi.RemoteException
     */
    public List<EVAPatient> getFaelle(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException, PatientNotExistentException {
        String faelle = getDataField(PatientDataFieldName.FAELLE, maximumAgeInMilliseconds);
        LinkedList<EVAPatient> patients = new LinkedList<>();
        // The field is a comma-separated list of patient numbers, and blank entries are skipped. A
        // non-numeric or non-positive entry aborts the whole list with MumpsExecuteException. Each
        // valid entry costs one connector lookup.
        if ((faelle != null) && (!faelle.isEmpty())) {
            String array[] = faelle.split(",");
            for (String fall : array) {
                if (!fall.trim().isEmpty()) {
                    try {
                        long fallNr = Long.parseLong(fall);
                        if (fallNr <= 0) {
                            throw new MumpsExecuteException("Fall <= 0 nicht erlaubt, Patient " + this.patientID + " defekt");
                        } else {
                            patients.add(connector.getEVAPatient(uci, fallNr));
                        }
                    } catch (NumberFormatException e) {
                        throw new MumpsExecuteException("Fehler in ^SD(" + this.patientID + ".97)", e);
                    }
                }
            }
        }
        return patients;
    }

    
    /**
     * Gibt die Versicherungsnummer des Patienten zurück
     *
     * @return Versicherungsnummer
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public String getVersichertenNummer() throws RemoteException, MumpsExecuteException {
        return getVersichertenNummer(defaultMaximumLifetime);
    }

    
    /**
     * Gibt die Versicherungsnummer des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Versicherungsnummer
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public String getVersichertenNummer(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.SSN, maximumAgeInMilliseconds);
    }

    /**
     * Gibt den allgemeinen Hinweis zur Personenidentifikation zurück
     *
     * @return allgemeine Hinweis auf der 1. Seite des Papierscheines
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public String getHinweis() throws RemoteException, MumpsExecuteException {
        return getHinweis(defaultMaximumLifetime);
    }
    
    /**
     * Gibt den allgemeinen Hinweis zur Personenidentifikation zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return allgemeine Hinweis auf der 1. Seite des Papierscheines
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public String getHinweis(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.HINWEIS, maximumAgeInMilliseconds);
    }
    
    /**
     * Gibt den Namen des Hausarztes des Patienten zurück
     *
     * @return Name des Hausarztes oder leeren String, wenn nicht gesetzt
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public String getHausarzt() throws RemoteException, MumpsExecuteException {
        return getHausarzt(defaultMaximumLifetime);
    }
    
    /**
     * Gibt den Namen des Hausarztes des Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Name des Hausarztes oder leeren String, wenn nicht gesetzt
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public String getHausarzt(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.HAUSARZT, maximumAgeInMilliseconds);
    }
    
    /**
     * Gibt das Datum "Patient verstorben am" aus EVA zurück, ggf. in der
     * Zukunft.
     *
     * @return Sterbedatum oder null, wenn keines gesetzt oder lesbar ist
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public LocalDate getVerstorbenAm() throws RemoteException, MumpsExecuteException {
        return getVerstorbenAm(defaultMaximumLifetime);
    }
    
    /**
     * Gibt das Datum "Patient verstorben am" aus EVA zurück, ggf. in der
     * Zukunft.
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return Sterbedatum oder null, wenn keines gesetzt oder lesbar ist
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public LocalDate getVerstorbenAm(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        String dateOfDeath = this.getDataField(PatientDataFieldName.VERSTORBEN_AM, maximumAgeInMilliseconds);
        // 01.01.85
        // 012345678
        if ((dateOfDeath != null) && (dateOfDeath.length() == 8)) {
            // Only an exact eight-character value in dd.mm.yy form is parsed. A day or month out
            // of range makes LocalDate.of throw DateTimeException, and the method then returns
            // null.
            try {
                int yy = Integer.parseInt(dateOfDeath.substring(6));
                // Two-digit year pivot: below 80 is read as 20xx and everything else as 19xx, so
                // 79 gives 2079 and 80 gives 1980.
                int yyyy = ((yy < 80) ? 2000 : 1900) + yy;
                int mm = Integer.parseInt(dateOfDeath.substring(3, 5));
                int tt = Integer.parseInt(dateOfDeath.substring(0, 2));
                return LocalDate.of(yyyy, mm, tt);
            } catch (NumberFormatException | DateTimeException e) {
                logger.log(Level.FINE, "Das Datum 'Patient verstorben am' von PNR " + uci + " " + this.patientID + " kann nicht ausgewertet werden");
                return null;
            }
        } else {
            return null;
        }
    }
    
    /**
     * Liefert zurück, ob der Patient lt. Eintrag in ^SD(PNR.345) bereits
     * verstorben ist
     *
     * @return wahr, wenn der Patient bereits verstorben ist.
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public boolean isVerstorben() throws RemoteException, MumpsExecuteException {
        return isVerstorben(defaultMaximumLifetime);
    }
    
    /**
     * Liefert zurück, ob der Patient lt. Eintrag in ^SD(PNR.345) bereits
     * verstorben ist
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return wahr, wenn der Patient bereits verstorben ist.
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public boolean isVerstorben(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        LocalDate dateOfDeath = this.getVerstorbenAm(maximumAgeInMilliseconds);
        if (dateOfDeath != null) {
            // A death date of today already counts as deceased; a future date does not.
            return !dateOfDeath.isAfter(LocalDate.now());
        } else {
            return false;
        }
    }
    
    /**
     * Liefert die Allergien und andere wichtige Informationen des
     * Patienten zurück
     *
     * @return String, welcher alle wichtigen Informationen enthält, die aber nicht unbedingt an den Cave-Worten hängen
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public String getCave() throws RemoteException, MumpsExecuteException {
        return getCave(defaultMaximumLifetime);
    }
    
    /**
     * Liefert die Allergien und andere wichtige Informationen des
     * Patienten zurück
     *
     * @param maximumAgeInMilliseconds maximum tolerable age of cache data
     * @return String, welcher alle wichtigen Informationen enthält, die aber nicht unbedingt an den Cave-Worten hängen
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public String getCave(long maximumAgeInMilliseconds) throws RemoteException, MumpsExecuteException {
        return this.getDataField(PatientDataFieldName.CAVE, maximumAgeInMilliseconds);
    }
    
    /**
     * Liefert die Patientenummer
     *
     * @return Patientenummer
     */
    public long getPatientID() {
        return this.patientID;
    }
    
    /**
     * Liefert die Klinik-Identifizierung zurück, in welcher der Patient geführt
     * wird.
     *
     * @return Klinik-Identifizierung des Patienten
     */
    public String getUCI() {
        return this.uci;
    }
    
    /**
     * 
     * @return Allgemeines Ordinationssystem
     * @throws RemoteException
     * @throws MumpsExecuteException 
     */
    public String getOrdination() throws RemoteException, MumpsExecuteException {
        // All variables are NEWed so the command leaves nothing behind in the session. TAJ is used
        // as found: characters 1–4 are joined with a quarter computed from characters 5–6.
        // (m-1)\3+1 maps 01–03 to 1 and 04–06 to 2, so 05 gives 2. ORDPL wins over ORD when it is
        // not empty, and any result containing "Fehlt" becomes "fehlt". A result of the form
        // nn.nn. gets two digits appended: characters 3–4 of TAJ-1 when its second number exceeds
        // characters 5–6 of TAJ, otherwise characters 3–4 of TAJ.
        String cmd = "N ORD,ORDPL,PNR,OUT S PNR=\"" + this.patientID + "\" D ORD^XKOPF1($E(TAJ,1,4)_($E(TAJ,5,6)-1\\3+1)) S OUT=$S(ORDPL=\"\":ORD,1:ORDPL) S:OUT[\"Fehlt\" OUT=\"fehlt\" S:OUT?2N1\".\"2N1\".\" OUT=$S($E(OUT,4,5)>$E(TAJ,5,6):OUT_$E((TAJ-1),3,4),1:OUT_$E(TAJ,3,4)) W OUT";
        return connector.executeCommandWithoutStringTranslation(uci, cmd);
    }
    
    /**
     * @return letzte Eintragung mit Indikation
     * @throws RemoteException
     * @throws MumpsExecuteException
     */
    public String getLET() throws RemoteException, MumpsExecuteException {
        // Uses the same quarter key as getOrdination and reads the first "$&" piece of
        // ^SQ(key,PNR,"LET"). A six-digit value "aabbcc" is reordered to "cc.bb.aa". A result that
        // is then still not of the form nn.nn.nn becomes "fehlt" only when ^SD(PNR+.4) holds
        // exactly four digits; otherwise it is returned as read.
        String cmd = "N PNR,OUT S PNR=\"" + this.patientID + "\" S OUT=$P($G(^SQ($E(TAJ,1,4)_($E(TAJ,5,6)-1\\3+1),PNR,\"LET\")),\"$&\") S:OUT?6N OUT=$E(OUT,5,6)_\".\"_$E(OUT,3,4)_\".\"_$E(OUT,1,2) S:(OUT'?2N1\".\"2N1\".\"2N)&($G(^SD(PNR+.4))?4N) OUT=\"fehlt\" W OUT";
        return connector.executeCommandWithoutStringTranslation(uci, cmd);
    }

    /**
     * Gibt den Patienten in einem Textformat wieder
     *
     * @return Patient in Textformat
     */
    @Override
    public String toString() {
        try {
            // The three fields come from record "01", so this costs one read when nothing is
            // cached. On failure it falls back to Object.toString.
            return "Patient " + this.uci + " " + this.patientID + ": " + this.getNachname() + ", " + this.getVorname() + " *" + this.getGeburtsdatumAsString();
        } catch (RemoteException | MumpsExecuteException e) {
            return super.toString();
        }
    }
    
    public String getFullName() {
        try {
            String titel = this.getTitel();
            String namensZusatz = this.getNamensZusatz();
            String namensVorsatz = this.getNamensVorsatz();
            String nachname = this.getNachname();
            String vorname = this.getVorname();
            // Title, suffix and prefix are each followed by one space only when non-empty, then
            // "Nachname, Vorname" follows. With only a suffix "Z" set, the result is "Z Nachname,
            // Vorname". Returns "" when EVA cannot be reached.
            return titel + ((titel.isEmpty()) ? "" : " ")
                    + namensZusatz + ((namensZusatz.isEmpty()) ? "" : " ")
                    + namensVorsatz  + ((namensVorsatz.isEmpty()) ? "" : " ")
                    + nachname + ", " + vorname;
        } catch (RemoteException | MumpsExecuteException e) {
            return "";
        }
    }
}
