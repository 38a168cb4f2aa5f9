package de.dalredor.EVAJavaCouplingInterface.evaarchiv;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Dieses Objekt enthält alle Informationen zu einem Dokument.
 *
 */
public final class Document {

    // <editor-fold defaultstate="collapsed" desc="Variablen etc.">
    /**
     * enum, stellt die Drehung für eine Dokumentenseite dar
     */
    public static enum ROTATION {_0, _90, _180, _270};

    /**
     * Beschreibung darf nur DESCRIPTION_MAX_LEN Zeichen lang sein
     */
    public static final int DESCRIPTION_MAX_LEN = 5000;

    /**
     * Erstellt ein Document-Objekt aus einem String, der von der
     * Datenbank übergeben wurde.
     * String Format:
     * dbIndex^uci^patnumber^userDbIndex^docTypeDbIndex^docDate^senderDbIndex
     * ^timestamp^archiveFile^pages^sha1sum^description^
     * entryName1&lt;pages1&gt;entryName2&lt;pages2(...)^
     * pageNumber1&lt;rotation1&gt;pageNumber2&lt;rotation2(...)^
     * acronym^medicalAttendant^readTimestamp^readAcronym
     * @param dbReturnString String, mit Begrenzungszeichen ^, &gt; und &lt;. Bei null
     * bleiben die Standardwerte erhalten.
     */
    public Document(String dbReturnString) {
        // Both rotation maps exist even for null input, so the rotation methods can use them
        // without a check.
        pageRotations = new TreeMap<>();
        pageRotationsBackup = new TreeMap<>();
        // With null input every field keeps the default given at its declaration.
        if (dbReturnString == null) return;
        // String.split drops trailing empty strings, so a shortened line leaves the later fields
        // at their declared defaults, and any field past index 17 is ignored. These positions must
        // stay in step with the append order in toString, or a saved document reads back shifted.
        String[] split = dbReturnString.split("\\^");

        for (int index = 0; index < split.length; index++) {
            String ds = split[index];
            if (index == 0) {
                try {
                    // A non-numeric or empty index becomes -1, the same as the default.
                    this.dbIndex = Integer.parseInt(ds);
                } catch (NumberFormatException ex) {
                    dbIndex = -1;
                }
            } else if (index == 1) {
                this.uci = ds;
            } else if (index == 2) {
                this.patNumber = ds;
            } else if (index == 3) {
                try {
                    // An unparsable user index falls back to 0, while the other indexes fall back
                    // to -1.
                    this.userDbIndex = Integer.parseInt(ds);
                } catch (NumberFormatException ex) {
                    userDbIndex = 0;
                }
            } else if (index == 4) {
                try {
                    this.docTypeDbIndex = Integer.parseInt(ds);
                } catch (NumberFormatException ex) {
                    docTypeDbIndex = -1;
                }
            } else if (index == 5) {
                this.docDate = ds;
            } else if (index == 6) {
                try {
                    this.senderDbIndex = Integer.parseInt(ds);
                } catch (NumberFormatException ex) {
                    senderDbIndex = -1;
                }
            } else if (index == 7) {
                this.timestamp = ds;
            } else if (index == 8) {
                this.archiveFile = ds;
            } else if (index == 9) {
                try {
                    this.pages = Integer.parseInt(ds);
                } catch (NumberFormatException ex) {
                    pages = 0;
                }
            } else if (index == 10) {
                this.sha1sum = ds;
            } else if (index == 11) {
                // The description is taken as read, without the ^ removal and the length cut done
                // by setDescription.
                this.description = ds;
            } else if (index == 12) {
                // splitte Eintragsreihenfolge und Seitenzahlen dieser Einträge
                entrys = new ArrayList<>();
                // Example: "Befund<3>Bild<2" yields two entries, Befund with 3 pages and Bild with
                // 2.
                String[] splitEntrys = ds.split("\\>");
                for (String splitEntry : splitEntrys) {
                    // A pair that does not split into exactly two parts is dropped. "Bild<" gives
                    // one part and is dropped, while "<2" keeps an entry with an empty name.
                    String[] split2 = splitEntry.split("\\<");
                    // Eintrag mit zwei Elementen wird verwendet
                    if (split2.length == 2) {
                        String eName = split2[0];
                        Integer ePages = null;
                        try {
                            // A non-numeric page count still keeps the entry, with null pages.
                            // entrysToString later leaves such entries out, and setPageRotation
                            // counts no pages for them.
                            ePages = Integer.parseInt(split2[1]);
                        } catch (NumberFormatException ex) {
                        }
                        entrys.add(new DocumentEntry(eName, ePages));
                    }
                }
            } else if (index == 13) {
                // splitte die Seitendrehungen
                String[] splitRotations = ds.split("\\>");
                for (String splitRotation : splitRotations) {
                    String[] split2 = splitRotation.split("\\<");
                    // Eintrag mit zwei Elementen wird verwendet
                    if (split2.length == 2) {
                        Integer page = null;
                        ROTATION rotation = null;
                        // Rotation names must match the enum constants exactly, e.g. "3<_90".
                        // NumberFormatException is itself an IllegalArgumentException, so a bad
                        // page or a bad rotation drops only that one pair.
                        try {
                            page = Integer.parseInt(split2[0]);
                            rotation = ROTATION.valueOf(split2[1]);
                            // Each pair goes into both maps, so a freshly read document reports no
                            // rotation change.
                            pageRotations.put(page, rotation);
                            pageRotationsBackup.put(page, rotation);
                        } catch (NumberFormatException ex) {
                        } catch (IllegalArgumentException ex) {
                        }
                    }
                }
            } else if (index == 14) {
                this.acronym = ds;
            } else if (index == 15) {
                this.medicalAttendant = ds;
            } else if (index == 16) {
                this.readTimestamp = ds;
            } else if (index == 17) {
                this.readAcronym = ds;
            }
        }
    }

    /**
     * Standard-Konstruktor
     * @param dbIndex Index des Dokumentes in der Datenbank
     * @param uci UCI des Dokumentes in der Datenbank
     * @param patNumber Patientennummer des zugeordneten Patients, oder 0
     * @param userDbIndex Index des Usereintrags in der Datenbank
     * @param docTypeDbIndex Index des Dokumenttyps
     * @param docDate Dokumentendatum
     * @param senderDbIndex Index des Absenders
     * @param timestamp Timestamp der Erstellung
     * @param archiveFile Archivdatei, in der das Dokument liegt
     * @param pages Anzahl der Seiten
     * @param sha1sum sha1-Summe der gepackten Dateidaten des Dokuments
     * @param description Beschreibung des Dokuments, max. 5000 Zeichen
     * @param entrys Liste mit Einträgen des Dokuments
     * @param acronym AK des Users
     * @param medicalAttendant AK des User, der für dieses Document medizinisch zuständig ist
     * @param readTimestamp Zeitstempel des letzten Lesens des Dokuments. kann ''
     * sein, falls nie gelesen
     * @param readAcronym AK des letzten Lesers des Dokuments. kann '' sein, falls
     * nie gelesen
     */
    public Document(Integer dbIndex, String uci, String patNumber, Integer userDbIndex, 
            Integer docTypeDbIndex, String docDate, Integer senderDbIndex, String timestamp,
            String archiveFile, Integer pages, String sha1sum, String description,
            List<DocumentEntry> entrys, String acronym, String medicalAttendant,
            String readTimestamp, String readAcronym) {
        this.dbIndex = dbIndex;
        this.uci = uci;
        this.patNumber = patNumber;
        this.userDbIndex = userDbIndex;
        this.docTypeDbIndex = docTypeDbIndex;
        this.docDate = docDate;
        this.senderDbIndex = senderDbIndex;
        this.timestamp = timestamp;
        this.archiveFile = archiveFile;
        this.pages = pages;
        this.sha1sum = sha1sum;
        // Going through setDescription removes ^ and caps the length here, unlike the string
        // constructor.
        setDescription(description);
        // The list is kept by reference, so later changes by the caller show up in this document.
        this.entrys = entrys;
        // With this constructor the rotations always start empty, and the backup matches them.
        pageRotations = new TreeMap<>();
        pageRotationsBackup = new TreeMap<>();
        this.acronym = acronym;
        this.medicalAttendant = medicalAttendant;
        this.readTimestamp = readTimestamp;
        this.readAcronym = readAcronym;
    }

    /**
     * index in der Datenbank
     */
    private Integer dbIndex = -1;

    /**
     * UCI in der Datenbank
     */
    private String uci = "EVA";

    /**
     * Patientennummer
     */
    private String patNumber = "0";

    /**
     * User-Dbindex
     */
    private Integer userDbIndex = 0;

    /**
     * Dbindex des Dokumenttyps
     */
    private Integer docTypeDbIndex = -1;

    /**
     * Dokumentendatum als String im Format(YYYY-MM-DD)
     */
    private String docDate = "";

    /**
     * Dbindex des Absenders
     */
    private Integer senderDbIndex = -1;

    /**
     * Zeitstempel in der Datenbank
     */
    private String timestamp = "";

    /**
     * Archivdatei, in der sich das Dokument befindet
     */
    private String archiveFile = "";

    /**
     * Seitenzahl des Dokuments
     */
    private Integer pages = 0;

    /**
     * SHA1-Summe: das Dokument besteht aus gepackten Files, die die SHA1-Summe
     * enspricht dieser Summe
     */
    private String sha1sum = "";

    /**
     * Beschreibung des Dokuments
     */
    private String description = "";

    /**
     * Liste der dem Dokument zugewiesenen Registern
     */
    private List<DocumentEntry> entrys;

    /**
     * Liste der anzuzeigenden Seiten
     */
    private List<Integer> selectedPages;

    /**
     * Drehung der Dokumentenseiten, Integer = Seitenzahl
     */
    private TreeMap<Integer, ROTATION> pageRotations;

    /**
     * Sicherung der ursprünglichen pageRotations, um Änderungen erkennen zu können
     */
    private TreeMap<Integer, ROTATION> pageRotationsBackup;

    /**
     * Acronym
     */
    private String acronym = "";

    /**
     * AK des medizinisch Verantwortlichen
     */
    private String medicalAttendant = "";

    /**
     * letzte Lesezeitpunkt des Dokuments. Kann '' sein.
     */
    private String readTimestamp = "";

    /**
     * AK des letzten Lesers
     */
    private String readAcronym = "";
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Getter und Setter">
    /**
     * gibt den DBIndex des Dokuments zurück
     * @return DB-Index
     */
    public Integer getDBIndex() { return dbIndex; }

    /**
     * setzt den DB-Index des Dokuments
     * @param dbIndex DB-Index
     */
    public void setDBIndex(Integer dbIndex) { this.dbIndex = dbIndex; }

    /**
     * gibt die UCI des Dokuments zurück
     * @return UCI
     */
    public String getUCI() { return uci; }

    /**
     * setzt die UCI des Dokuments
     * @param uci UCI
     */
    public void setUCI(String uci) { this.uci = uci; }

    /**
     * gibt die Patientennummer zurück
     * @return Patientennummer
     */
    public String getPatNumber() { return patNumber; }

    /**
     * setzt die Patientennummer
     * @param patNumber Patientennummer
     */
    public void setPatNumber(String patNumber) { this.patNumber = patNumber; }

    /**
     * gibt den Dokumenttyp-DBIndex zurück, oder -1
     * @return Dokumenttyp-DBIndex, oder -1, wenn nicht gesetzt
     */
    public Integer getDocTypeDbIndex() { return docTypeDbIndex; }

    /**
     * setzt den Dokumenttyp-DBIndex
     * @param docTypeDbIndex Dokumenttyp-DBIndex
     */
    public void setDocTypeDbIndex(Integer docTypeDbIndex) { this.docTypeDbIndex = docTypeDbIndex; }

    /**
     * gibt das Dokumentendatum im Format YYYY-MM-DD zurück
     * @return Datum des Dokuments im Format YYYY-MM-DD
     */
    public String getDocDate() { return docDate; }

    /**
     * setzt das Datum des Dokuments im Format YYYY-MM-DD
     * @param docDate Datum im Format YYYY-MM-DD
     */
    public void setDocDate(String docDate) { this.docDate = docDate; }

    /**
     * gibt den User-DBIndex zurück
     * @return User-DBIndex
     */
    public Integer getUserDbIndex() { return userDbIndex; }

    /**
     * gibt den Sender-DBIndex zurück, oder -1
     * @return Sender-DBIndex, oder -1, wenn nicht gesetzt
     */
    public Integer getSenderDbIndex() { return senderDbIndex; }

    /**
     * setzt den Sender-DBIndex
     * @param senderDbIndex -DBIndex des Senders
     */
    public void setSenderDbIndex(Integer senderDbIndex) { this.senderDbIndex = senderDbIndex; }

    /**
     * gibt den Zeitstempel der Anlage des Dokuments zurück
     * @return Zeitstempel der Anlage des Dokuments
     */
    public String getTimestamp() { return timestamp; }

    /**
     * gibt den Namen der Datei zurück, in dem[ <b>PASS</b> | <b>SAVE</b> ] das
     * Dokumente in der Archivdatenbank liegt.<br>
     * Beispiel:
     * <pre>
     * D_C3A_1_1_33.dat
     * AUz_233_83K_0.dat
     * ...
     * </pre>
     * @return Name der Datei, in dem[ <b>PASS</b> | <b>SAVE</b> ] das Dokument liegt
     */
    public String getArchiveFile() { return archiveFile; }

    /**
     * setzt den Namen der Datei, in der das Dokument liegt
     * @param archiveFile Name im Format D_C3A_4db05a_1_34.dat
     */
    public void setArchiveFile(String archiveFile) { this.archiveFile = archiveFile; }

    /**
     * gibt die Anzahl an Seiten zurück
     * @return Anzahl der Seiten
     */
    public Integer getPages() { return pages; }

    /**
     * setzt die Anzahl an Seiten
     * @param pages Anzahl der Seiten
     */
    public void setPages(Integer pages) { this.pages = pages; }

    /**
     * gibt die SHA1-Summe zurück. Das Dokument besteht aus gepackten Dateien,
     * die die SHA1-Summe beschreibt.
     * @return SHA1-Summe der gepackten Dokumenten-Dateien
     */
    public String getSha1sum() { return sha1sum; }

    /**
     * gibt die Dokumentenbeschreibung zurück
     * @return Dokumentenbeschreibung
     */
    public String getDescription() { return description; }

    /**
     * setzt die Beschreibung, entfernt ^ und kürzt die Beschreibung auf
     * {@link #DESCRIPTION_MAX_LEN} Zeichen
     * @param description Beschreibung
     */
    public final void setDescription(String description) {
        // null is stored unchanged.
        if (description != null) {
            // ^ separates the fields in toString, so a ^ left in the description would shift every
            // following field when the string is read back.
            description = description.replace("^", "");
            // The cut applies after ^ is removed. Example: 5003 characters containing four ^ leave
            // 4999 and are not cut.
            if (description.length() > DESCRIPTION_MAX_LEN) {
                description = description.substring(0, DESCRIPTION_MAX_LEN);
            }
        }
        this.description = description;
    }

    /**
     * gibt den AK des Users zurück
     * @return AK des Users
     */
    public String getAcronym() { return acronym; }

    /**
     * setzt das Acronym des Benutzers
     * @param acronym AK des Benutzers
     */
    public void setAcronym(String acronym) { this.acronym = acronym; }

    /**
     * gibt den AK des medizinisch Verantwortlichen zurück
     * @return AK des medizinisch Verantwortlichen
     */
    public String getMedicalAttendant() { return medicalAttendant; }

    /**
     * setzt das Acronym des medizinisch Verantwortlichen
     * @param medicalAttendant AK des medizinisch Verantwortlichen
     */
    public void setMedicalAttendant(String medicalAttendant) {
        this.medicalAttendant = medicalAttendant;
    }

    /**
     * gibt den Zeitpunkt des letzten Lesens des Dokumentes zurück
     * @return Zeitpunkt des letzten Lesens, darf '' sein
     */
    public String getReadTimestamp() { return readTimestamp; }

    /**
     * setzt den Zeitpunkt des letzten Lesens des Dokuments
     * @param readTimestamp Zeitpunkt des letzten Lesens
     */
    public void setReadTimestamp(String readTimestamp) { this.readTimestamp = readTimestamp; }

    /**
     * gibt den AK des letzten Lesers zurück
     * @return AK des letzten Lesers, darf '' sein
     */
    public String getReadAcronym() { return readAcronym;}

    /**
     * setzt den AK des letzten Lesers
     * @param readAcronym AK des letzten Lesers
     */
    public void setReadAcronym(String readAcronym) { this.readAcronym = readAcronym; }

    /**
     * gibt die Liste der Einträge zurück
     * @return Liste der Einträge
     */
    public List<DocumentEntry> getEntrys() { return entrys; }

    /**
     * setzt die Liste der Einträge
     * @param entrys Liste der Einträge
     */
    public void setEntrys(List<DocumentEntry> entrys) { this.entrys = entrys; }

    /**
     * erstellt einen String aus den Einträgen
     * @return String der Einträge(String-Format entryName1&lt;pages1&gt;entryName2&lt;pages2(...) )
     */
    public String entrysToString() {
        // A null or empty list gives an empty field.
        if (entrys == null || entrys.size() < 1) return "";

        StringBuilder sb = new StringBuilder();
        for (DocumentEntry entry : entrys) {
            // Entries lacking a name or a page count are left out, and > goes only between written
            // entries. Example: A(2), B(null), C(1) gives "A<2>C<1".
            if (entry.getName() == null || entry.getPages() == null)
                continue;
            if (sb.length() > 0) sb.append(">");
            sb.append(entry.getName());
            sb.append("<");
            sb.append(entry.getPages().toString());
        }
        return sb.toString();
    }

    /**
     * bestimmt die Drehung einer Seite des Dokuments. Die Drehung wird auch
     * für die entsprechende Seite des zugehörigen Eintrags gesetzt.
     * @param page Seitenzahl, die gedreht werden sollen
     * @param rotation Drehwinkel der Seite(<b>Document.ROTATION</b>)
     */
    public void setPageRotation(int page, ROTATION rotation) {
        // rotation must not be null, since it is dereferenced below. _0 is stored as a missing
        // key, so the map only ever gets real rotations from this method.
        if (pageRotations == null) pageRotations = new TreeMap<>();
        if (rotation.equals(ROTATION._0))
            pageRotations.remove(page);
        else
            pageRotations.put(page, rotation);

        // Seitendrehung auch in Einträgen speichern
        if (entrys == null) return;
        // absolutePage counts document pages through the entries in list order, and entries
        // without a page count add no pages. Example: with entries of 3 and 2 pages, document page
        // 4 is page 1 of the second entry.
        int absolutePage = 0;
        for (DocumentEntry entry : entrys) {
            Integer entry_pages = entry.getPages();
            if (entry_pages == null) continue;

            for (int mpage = 1; mpage <= entry_pages; mpage++) {
                absolutePage++;
                if (page == absolutePage){
                    if (rotation.equals(ROTATION._0))
                        entry.getPageRotations().remove(mpage);
                    else
                        entry.getPageRotations().put(mpage , rotation);
                    // Stop at the match; the check below then ends the entry loop as well. A page
                    // beyond the sum of all entry pages changes the document map but no entry.
                    break;
                }
            }
            if (page == absolutePage) break;
        }
    }

    /**
     * gibt die Drehung der Seitenzahl zurück.
     * @param page Seite, deren Drehung geholt werden soll
     * @return Drehung der Seite, <b>ROTATION._0</b> wenn keine Drehung bestimmt ist
     */
    public ROTATION getPageRotation(Integer page) {
        // A page without an entry counts as unrotated.
        if (pageRotations == null || pageRotations.get(page) == null)
            return ROTATION._0;
        else
            return pageRotations.get(page);
    }

    /**
     * gibt zurück, ob die Seitendrehung des Dokuments geändert wurde
     * @return true, wenn PageRotations nicht mehr den Daten derBackup-Sicherung
     * entsprechen
     */
    public boolean pageRotationsHasChanged(){
        // Compares map contents. Turning a page back to its original rotation makes this false
        // again.
        return !pageRotations.equals(pageRotationsBackup);
    }

    /**
     * setzt die Sicherung von PageRotations auf den aktuellen Stand
     */
    public void resetPageRotationsBackup() {
        // A copy, so later rotation changes do not alter the reference state.
        pageRotationsBackup = new TreeMap<>(pageRotations);
    }

    /**
     * gibt die Map der gedrehten Seiten zurück
     * @return Map der gedrehten Seiten
     */
    public TreeMap<Integer, ROTATION> getPageRotations() { return pageRotations; }

    /**
     * setzt die Map der gedrehten Seiten
     * @param pageRotations Map der gedrehten Seiten
     */
    public void setPageRotations(TreeMap<Integer, ROTATION> pageRotations) {
        // The backup is left as it was, so pageRotationsHasChanged compares the new map with the
        // previous reference state.
        this.pageRotations = pageRotations;
    }

    /**
     * erstellt einen String aus den Seitendrehungen
     * @return String der Seitendrehungen(String-Format PageNumber1&lt;rotation1&gt;PageNumber2&lt;rotation2(...) )
     */
    public String pageRotationsToString() {
        if (pageRotations == null || pageRotations.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();

        // TreeMap yields pages in ascending order, e.g. "2<_90>5<_180". The enum names are written
        // so the string constructor can read them back with valueOf.
        for (Map.Entry<Integer, ROTATION> pageRot : pageRotations.entrySet()) {
            ROTATION rotation = pageRot.getValue();
            // Unrotated pages are omitted, which matches the _0 default of getPageRotation.
            if (rotation == null || rotation.equals(ROTATION._0)) continue;

            if (sb.length() > 0) sb.append(">");
            sb.append(pageRot.getKey().toString());
            sb.append("<");
            sb.append(rotation.toString());
        }
        
        return sb.toString();
    }

    /**
     * gibt die anzudruckenden Seiten zurück
     * @return Liste der anzudruckenden Seiten
     */
    public List<Integer> getSelectedPages() {
        // Created on first use and returned live, so callers fill it directly. It takes no part in
        // toString, equals or hashCode.
        if (selectedPages == null) selectedPages = new LinkedList<>();
        return selectedPages;
    }

    // </editor-fold>

    /**
     * erstellt einen String, mit dem das Dokument in der Datenbank
     * aktualisiert werden kann. Der Aufbau entspricht dem Format, das der
     * Konstruktor {@link #Document(java.lang.String)} einliest.
     * @return String mit Daten, um Document in der Datenbank zu speichern
     */
    @Override
    public String toString() {
        // Begrenzungszeichen: ^
        StringBuilder sb = new StringBuilder();
        // The append order must match the indexes read by the string constructor. Null fields come
        // out as the text "null".
        sb.append(dbIndex);
        sb.append("^");
        sb.append(uci);
        sb.append("^");
        sb.append(patNumber);
        sb.append("^");
        sb.append(userDbIndex);
        sb.append("^");
        sb.append(docTypeDbIndex);
        sb.append("^");
        sb.append(docDate);
        sb.append("^");
        sb.append(senderDbIndex);
        sb.append("^");
        sb.append(timestamp);
        sb.append("^");
        sb.append(archiveFile);
        sb.append("^");
        sb.append(pages);
        sb.append("^");
        sb.append(sha1sum);
        sb.append("^");
        sb.append(description);
        sb.append("^");
        sb.append(entrysToString());
        sb.append("^");
        sb.append(pageRotationsToString());
        sb.append("^");
        // Anführungszeichen im Acronym für MUMPS maskieren
        sb.append(MumpsHelper.escapeQuotationMarks(acronym));
        sb.append("^");
        sb.append(medicalAttendant);
        sb.append("^");
        sb.append(readTimestamp);
        sb.append("^");
        sb.append(readAcronym);
        return sb.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (!o.getClass().equals(getClass())) return false;
        Document d = (Document) o;
        // selectedPages and pageRotationsBackup do not count. Two documents differing only in
        // unsaved rotations differ through pageRotations.
        return dbIndex.equals(d.dbIndex) && 
               uci.equals(d.uci) &&
               patNumber.equals(d.patNumber) &&
               userDbIndex.equals(d.userDbIndex) &&
               docTypeDbIndex.equals(d.docTypeDbIndex) &&
               docDate.equals(d.docDate) &&
               senderDbIndex.equals(d.senderDbIndex) &&
               timestamp.equals(d.timestamp) &&
               archiveFile.equals(d.archiveFile) &&
               pages.equals(d.pages) &&
               sha1sum.equals(d.sha1sum) &&
               Objects.equals(description, d.description) &&
               (entrys == null ? d.entrys == null : entrys.equals(d.entrys)) &&
               (pageRotations == null ? d.pageRotations == null : pageRotations.equals(d.pageRotations)) &&
               acronym.equals(d.acronym) &&
               medicalAttendant.equals(d.medicalAttendant) &&
               readTimestamp.equals(d.readTimestamp) &&
               readAcronym.equals(d.readAcronym);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal documents hash alike. Overflow in the
        // multiplication simply wraps.
        int hash = 17;
        int multi = 59;
        hash = hash * multi + (dbIndex == null ? 0 : dbIndex.hashCode());
        hash = hash * multi + (uci == null ? 0 : uci.hashCode());
        hash = hash * multi + (patNumber == null ? 0 : patNumber.hashCode());
        hash = hash * multi + (userDbIndex == null ? 0 : userDbIndex.hashCode());
        hash = hash * multi + (docTypeDbIndex == null ? 0 : docTypeDbIndex.hashCode());
        hash = hash * multi + (docDate == null ? 0 : docDate.hashCode());
        hash = hash * multi + (senderDbIndex == null ? 0 : senderDbIndex.hashCode());
        hash = hash * multi + (timestamp == null ? 0 : timestamp.hashCode());
        hash = hash * multi + (archiveFile == null ? 0 : archiveFile.hashCode());
        hash = hash * multi + (pages == null ? 0 : pages.hashCode());
        hash = hash * multi + (sha1sum == null ? 0 : sha1sum.hashCode());
        hash = hash * multi + (description == null ? 0 : description.hashCode());
        hash = hash * multi + (entrys == null ? 0 : entrys.hashCode());
        hash = hash * multi + (pageRotations == null ? 0 : pageRotations.hashCode());
        hash = hash * multi + (acronym == null ? 0 : acronym.hashCode());
        hash = hash * multi + (medicalAttendant == null ? 0 : medicalAttendant.hashCode());
        hash = hash * multi + (readTimestamp == null ? 0 : readTimestamp.hashCode());
        hash = hash * multi + (readAcronym == null ? 0 : readAcronym.hashCode());
        return hash;
    }

}
