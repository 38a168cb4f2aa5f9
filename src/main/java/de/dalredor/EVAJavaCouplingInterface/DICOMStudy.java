/*
 * Loads the metadata of one DICOM study from a Globals tree and starts an external viewer for it.
 * The constructor reads each value through getValue, which first looks under subscripts prefixed
 * with the archive date's day and second, then falls back to the plain subscripts. Text values are
 * stored as read, while dates and counts are parsed; a missing, blank or unparseable value leaves
 * its field at the initial null or 0. After construction only receiveDateTime and pnr can change.
 * showViewer builds a command line from the stored CALL and PARAM strings and fills in this
 * study's identifiers.
 */
package de.dalredor.EVAJavaCouplingInterface;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Diese Klasse realisiert den Zugriff auf ein DICOM-Bildset.
 * 
 * 
 */
public class DICOMStudy {
  /**
   * Each object has its own SimpleDateFormat instances, which parse in the default time zone. They
   * are lenient by default, so an out-of-range month or day rolls over instead of failing.
   */
  private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");

  /**
   * A time-only pattern yields a Date on the epoch day, carrying just the parsed time of day.
   */
  private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

  private SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

  private String studyInstanceUID = null;

  private String sourceAET = null;

  private String destinationAET = null;

  private Date birthDate = null;

  private String patientName = null;

  private String patientSex = null;

  private String patientID = null;

  private Date studyDate = null;

  private String studyDescription = null;

  private String modality = null;

  private String manufacturerModelName = null;

  private String manufacturer = null;

  private String institutionName = null;

  private String institutionAddress = null;

  private String accessionNumber = null;

  private Date studyTime = null;

  /**
   * Stays 0 when PNR is missing, blank or not a long; setPnr can overwrite it later.
   */
  private long pnr = 0;

  private int pictures = 0;

  private int series = 0;

  private long totalSizeInBytes = 0;

  /**
   * TODO: Was ist RL?
   */
  private String rl = null;

  private Logger logger;

  /**
   * Set from RECEIVEDATETIME in the constructor and replaceable through setReceiveDateTime.
   */
  private Date receiveDateTime = null;

  private Date archivedInEVADate;

  /**
   * Diese Methode ermittelt einen Wert (und berücksichtigt dabei die Datumswerte).
   * 
   * @param archivedInEVADate
   *          Archivierungsdatum
   * @return Wert
   */
  private static String getValue(Globals globals, Date archivedInEVADate, String... indizes) {
    // With a date, the subscripts ("PATIENT", "NAME") become a four-element array: day, second,
    // "PATIENT", "NAME". The day and second come from MumpsHelper's horolog conversion of the
    // archive date. Without a date, the given array is used as is.
    String[] myIndizes = indizes;
    if (archivedInEVADate != null) {
      myIndizes = new String[indizes.length + 2];

      // Tag einsetzen
      myIndizes[0] = Integer.toString(MumpsHelper.getHorologDay(MumpsHelper.getHorolog(archivedInEVADate)));

      // Sekunde einsetzen
      myIndizes[1] = Integer.toString(MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(archivedInEVADate)));

      // Indizes einsetzen
      for (int i = 0; i < indizes.length; i++) {
        myIndizes[i + 2] = indizes[i];
      }
    }

    // Wert besorgen
    String retVal = globals.getValueFromSubindizes(myIndizes);

    // Bei Fehlschlagen => OHNE Datum nochmal suchen
    if (retVal == null) {
      // If the dated lookup returns null, a second lookup uses the undated subscripts, so values
      // stored without a date prefix are still found. If both return null, null is returned.
      retVal = globals.getValueFromSubindizes(indizes);
    }

    return retVal;
  }

  /**
   * Konstruktor.
   * 
   * @param studyInstanceUID
   *          DICOM-Studie
   * 
   * @param archivedInEVADate
   *          Datum, zu dem die Studie in EVA archiviert wurde
   */
  public DICOMStudy(Globals globals, String studyInstanceUID, Date archivedInEVADate, Logger logger) {
    // Logger setzen
    this.logger = logger;

    // Studie lesen
    this.studyInstanceUID = studyInstanceUID;

    // Datum lesen
    this.archivedInEVADate = archivedInEVADate;

    // BIRTHDATE lesen
    String myValue = getValue(globals, archivedInEVADate, "PATIENT", "BIRTHDATE");
    // Each value below is taken only when it is non-null and not blank after trim, but the stored
    // string itself is not trimmed. A parse failure is logged at WARNING, leaves the field at its
    // default, and the constructor goes on to the next value.
    if (myValue != null && !myValue.trim().isEmpty()) {
      try {
        // With the pattern yyyyMMdd, eight digits parse to midnight of that day. parse also
        // accepts a valid prefix and ignores any trailing characters.
        birthDate = sdfDate.parse(myValue);
      } catch (ParseException e) {
        this.logger.log(Level.WARNING, "Fehler beim Auslesen des Geburtsdatums von Studie " + this.studyInstanceUID, e);
      }
    }

    // NAME lesen
    myValue = getValue(globals, archivedInEVADate, "PATIENT", "NAME");
    if (myValue != null && !myValue.trim().isEmpty()) {
      patientName = myValue;
    }

    // SEX lesen
    myValue = getValue(globals, archivedInEVADate, "PATIENT", "SEX");
    if (myValue != null && !myValue.trim().isEmpty()) {
      patientSex = myValue;
    }

    // ID lesen
    myValue = getValue(globals, archivedInEVADate, "PATIENT", "ID");
    if (myValue != null && !myValue.trim().isEmpty()) {
      patientID = myValue;
    }

    // ACCESSION_NUMBER lesen
    myValue = getValue(globals, archivedInEVADate, "STUDY", "ACCESSION_NUMBER");
    if (myValue != null && !myValue.trim().isEmpty()) {
      accessionNumber = myValue;
    }

    // STUDY->DATE lesen
    myValue = getValue(globals, archivedInEVADate, "STUDY", "DATE");
    if (myValue != null && !myValue.trim().isEmpty()) {
      try {
        studyDate = sdfDate.parse(myValue);
      } catch (ParseException e) {
        this.logger.log(Level.WARNING, "Fehler beim Auslesen des Geburtsdatums von Studie " + this.studyInstanceUID, e);
      }
    }

    // RECEIVEDATETIME lesen
    myValue = getValue(globals, archivedInEVADate, "STUDY", "RECEIVEDATETIME");
    if (myValue != null && !myValue.trim().isEmpty()) {
      try {
        // Needs the date and the time separated by one space, as yyyyMMdd HH:mm:ss. A date-only
        // value fails to parse and leaves receiveDateTime null.
        receiveDateTime = sdfDateTime.parse(myValue);
      } catch (ParseException e) {
        this.logger.log(Level.WARNING, "Fehler beim Auslesen des Geburtsdatums von Studie " + this.studyInstanceUID, e);
      }
    }

    // STUDY->DATE lesen
    myValue = getValue(globals, archivedInEVADate, "STUDY", "DATE");
    if (myValue != null && !myValue.trim().isEmpty()) {
      try {
        studyDate = sdfDate.parse(myValue);
      } catch (ParseException e) {
        this.logger.log(Level.WARNING, "Fehler beim Auslesen des Geburtsdatums von Studie " + this.studyInstanceUID, e);
      }
    }

    // STUDY->TIME lesen
    myValue = getValue(globals, archivedInEVADate, "STUDY", "TIME");
    if (myValue != null && !myValue.trim().isEmpty()) {
      try {
        // Needs colon-separated hours, minutes and seconds; the resulting Date carries no study
        // day, which is held separately in studyDate.
        studyTime = sdfTime.parse(myValue);
      } catch (ParseException e) {
        this.logger.log(Level.WARNING, "Fehler beim Auslesen des Geburtsdatums von Studie " + this.studyInstanceUID, e);
      }
    }

    // STUDY->DESCRIPTION lesen
    myValue = getValue(globals, archivedInEVADate, "STUDY", "DESCRIPTION");
    if (myValue != null && !myValue.trim().isEmpty()) {
      studyDescription = myValue;
    }

    // MODALITY lesen
    myValue = getValue(globals, archivedInEVADate, "MODALITY");
    // MODALITY, MANUFACTURER, SOURCE_AET, DESTINATION_AET, SIZEINBYTES, PNR and RL are each read
    // from a single subscript, with no group subscript in front.
    if (myValue != null && !myValue.trim().isEmpty()) {
      modality = myValue;
    }

    // MANUFACTURER lesen
    myValue = getValue(globals, archivedInEVADate, "MANUFACTURER");
    if (myValue != null && !myValue.trim().isEmpty()) {
      manufacturer = myValue;
    }

    // MANUFACTURER->MODELNAME lesen
    myValue = getValue(globals, archivedInEVADate, "MANUFACTURER", "MODELNAME");
    if (myValue != null && !myValue.trim().isEmpty()) {
      manufacturerModelName = myValue;
    }

    // INSTITUTION->NAME lesen
    myValue = getValue(globals, archivedInEVADate, "INSTITUTION", "NAME");
    if (myValue != null && !myValue.trim().isEmpty()) {
      institutionName = myValue;
    }

    // INSTITUTION->ADDRESS lesen
    myValue = getValue(globals, archivedInEVADate, "INSTITUTION", "ADDRESS");
    if (myValue != null && !myValue.trim().isEmpty()) {
      institutionAddress = myValue;
    }

    // SOURCE_AET lesen
    myValue = getValue(globals, archivedInEVADate, "SOURCE_AET");
    if (myValue != null && !myValue.trim().isEmpty()) {
      sourceAET = myValue;
    }

    // DESTINATION_AET lesen
    myValue = getValue(globals, archivedInEVADate, "DESTINATION_AET");
    if (myValue != null && !myValue.trim().isEmpty()) {
      destinationAET = myValue;
    }

    // PICTURES lesen
    myValue = getValue(globals, archivedInEVADate, "QUANTITY", "PICTURES");
    if (myValue != null && !myValue.trim().isEmpty()) {
      try {
        // Counts stay 0 when absent. A non-numeric or out-of-int-range value throws
        // NumberFormatException, which is logged and leaves 0.
        pictures = Integer.parseInt(myValue);
      } catch (NumberFormatException e) {
        this.logger.log(Level.WARNING, "Fehler beim Einlesen der Bilderanzahl von Studie " + this.studyInstanceUID, e);
      }
    }

    // SERIES lesen
    myValue = getValue(globals, archivedInEVADate, "QUANTITY", "SERIES");
    if (myValue != null && !myValue.trim().isEmpty()) {
      try {
        series = Integer.parseInt(myValue);
      } catch (NumberFormatException e) {
        this.logger.log(Level.WARNING, "Fehler beim Einlesen der Serienanzahl von Studie " + this.studyInstanceUID, e);
      }
    }

    // SIZEINBYTES lesen
    myValue = getValue(globals, archivedInEVADate, "SIZEINBYTES");
    if (myValue != null && !myValue.trim().isEmpty()) {
      try {
        // Parsed as a long, so sizes above Integer.MAX_VALUE bytes still fit.
        totalSizeInBytes = Long.parseLong(myValue);
      } catch (NumberFormatException e) {
        this.logger.log(Level.WARNING, "Fehler beim Einlesen der Dateigröße von Studie " + this.studyInstanceUID, e);
      }
    }

    // PNR lesen
    myValue = getValue(globals, archivedInEVADate, "PNR");
    if (myValue != null && !myValue.trim().isEmpty()) {
      try {
        pnr = Long.parseLong(myValue);
      } catch (NumberFormatException e) {
        this.logger.log(Level.WARNING, "Fehler beim Einlesen der PNR von Studie " + this.studyInstanceUID, e);
      }
    }

    // RL lesen
    myValue = getValue(globals, archivedInEVADate, "RL");
    if (myValue != null && !myValue.trim().isEmpty()) {
      rl = myValue;
    }
  }

  /**
   * @return the studyInstanceUID.
   */
  public String getStudyInstanceUID() {
    return studyInstanceUID;
  }

  /**
   * @return sourceAET.
   */
  public String getSourceAET() {
    return sourceAET;
  }

  /**
   * @return destinationAET.
   */
  public String getDestinationAET() {
    return destinationAET;
  }

  /**
   * @return birthDate.
   */
  public Date getBirthDate() {
    return birthDate;
  }

  /**
   * @return patientName.
   */
  public String getPatientName() {
    return patientName;
  }

  /**
   * @return patientSex.
   */
  public String getPatientSex() {
    return patientSex;
  }

  /**
   * @return patientID.
   */
  public String getPatientID() {
    return patientID;
  }

  /**
   * @return studyDate.
   */
  public Date getStudyDate() {
    return studyDate;
  }

  /**
   * @return studyDescription.
   */
  public String getStudyDescription() {
    return studyDescription;
  }

  /**
   * @return modality.
   */
  public String getModality() {
    return modality;
  }

  /**
   * @return manufacturerModelName.
   */
  public String getManufacturerModelName() {
    return manufacturerModelName;
  }

  /**
   * @return manufacturer.
   */
  public String getManufacturer() {
    return manufacturer;
  }

  /**
   * @return institutionName.
   */
  public String getInstitutionName() {
    return institutionName;
  }

  /**
   * @return institutionAddress.
   */
  public String getInstitutionAddress() {
    return institutionAddress;
  }

  /**
   * @return accessionNumber.
   */
  public String getAccessionNumber() {
    return accessionNumber;
  }

  /**
   * @return studyTime.
   */
  public Date getStudyTime() {
    return studyTime;
  }

  /**
   * @return pnr.
   */
  public long getPnr() {
    return pnr;
  }

  /**
   * @return pictures.
   */
  public int getPictures() {
    return pictures;
  }

  /**
   * @return series.
   */
  public int getSeries() {
    return series;
  }

  /**
   * @return totalSizeInBytes.
   */
  public long getTotalSizeInBytes() {
    return totalSizeInBytes;
  }

  /**
   * @return Vorname des Patienten.
   */
  public String getVorname() {
    if (patientName != null) {
      // The name is split at each '^' and the second part is the given name. "FAMILY^GIVEN" yields
      // "GIVEN", while "FAMILY" and "FAMILY^" yield null, because split drops trailing empty parts
      // and leaves one part.
      String[] nameParts = patientName.split("\\^");
      if (nameParts.length >= 2) {
        return nameParts[1];
      }
    }
    return null;
  }

  /**
   * @return Nachname des Patienten.
   */
  public String getNachname() {
    if (patientName != null) {
      // Returns the first part. A name that starts with '^', such as "^GIVEN", yields an empty
      // string rather than null.
      String[] nameParts = patientName.split("\\^");
      if (nameParts.length >= 1) {
        return nameParts[0];
      }
    }
    return null;
  }

  /**
   * Setze das Empfangsdatum.
   * 
   * @param receiveDateTime
   *          Empfangsdatum
   */
  public void setReceiveDateTime(Date receiveDateTime) {
    this.receiveDateTime = receiveDateTime;
  }

  /**
   * @return receiveDateTime.
   */
  public Date getReceiveDateTime() {
    return receiveDateTime;
  }

  @Override
  public String toString() {
    // Returns null when no description was stored.
    return studyDescription;
  }

  /**
   * Ermittle das Datum, zu dem die Studie in EVA archiviert wurde.
   * 
   * @return Datum
   */
  public Date getArchivedInEVADate() {
    return archivedInEVADate;
  }

  /**
   * Setze PNR in der Studie.
   * 
   * @param patientID
   *          PNR
   */
  public void setPnr(long patientID) {
    // Only overwrites the field; nothing is written back to the Globals.
    this.pnr = patientID;
  }

  /**
   * Ermittle RL.
   * 
   * @return RL
   */
  public String getRl() {
    return rl;
  }

  /**
   * Starte den DICOM-Viewer für die Studie.
   * 
   * @param connector
   *          EVAConnector, der die Verbindung hergestellt hat
   * @param uci
   *          UCI
   * @param eio
   *          Vorgang
   * 
   * @return Prozess des Viewers
   * 
   * @throws MumpsExecuteException
   *           Falls der Aufruf nicht ausgeführt werden konnte
   * @throws IOException
   *           Falls ein IO-Fehler aufgetreten ist
   */
  public Process showViewer(EVAConnector connector, String uci, int eio) throws MumpsExecuteException, IOException {
    // Hole Call
    Globals viewerCallGlobals = connector.getGlobals(uci, "PRM", 1, "DEVVT", Integer.toString(eio), "STUDYVIEWER");
    // The viewer program and its arguments come from the CALL and PARAM subscripts of the
    // STUDYVIEWER node fetched for this uci and eio. Each 'Ö' in CALL is turned into a backslash
    // before the call is split.
    String call = viewerCallGlobals.getValueFromSubindizes("CALL");
    if (call != null) {
      call = call.replace('Ö', '\\');
    }
    String params = viewerCallGlobals.getValueFromSubindizes("PARAM");

    // Prüfe, ob Daten für den Aufruf hinterlegt sind
    if (call == null || call.trim().isEmpty()) {
      // A missing or whitespace-only CALL stops here before any process starts. Passing this check
      // guarantees the call has at least one token.
      throw new MumpsExecuteException("Es wurde kein Programm für den DICOM-Viewer-Aufruf definiert!");
    }

    // Parameter füllen
    if (params == null) {
      // A missing PARAM adds no arguments.
      params = "";
    }
    StringTokenizer callTokenizer = new StringTokenizer(call);
    StringTokenizer paramTokenizer = new StringTokenizer(params);
    int callCount = callTokenizer.countTokens();
    // Both strings are split at whitespace. CALL "viewer -x" with PARAM "$STUDYID $PATID" gives a
    // four-slot array: "viewer", "-x", then the study UID and the patient ID.
    String[] cmdarray = new String[callCount + paramTokenizer.countTokens()];
    for (int i = 0; i < callCount; i++) {
      cmdarray[i] = callTokenizer.nextToken();
    }
    for (int i = callCount; i < cmdarray.length; i++) {
      // Placeholders are filled per token after splitting, so a substituted value that contains
      // spaces stays a single argument.
      cmdarray[i] = fillParams(paramTokenizer.nextToken());
    }
    // This whole-string substitution is used only for the log line below. The process is started
    // from cmdarray, which exec runs directly without a shell.
    params = fillParams(params);

    this.logger.log(Level.FINE, "Starting viewer for Study " + studyInstanceUID + ": " + call + " " + params);

    // Programmaufruf starten
    return Runtime.getRuntime().exec(cmdarray);
  }

  private String fillParams(String text) {
    // Replaces every occurrence of $STUDYID with the trimmed UID, and of $PATID and $ACCESSIONNR
    // with their values. A placeholder whose field is null stays in the text unchanged.
    if (studyInstanceUID != null) {
      text = text.replace("$STUDYID", studyInstanceUID.trim());
    }
    if (patientID != null) {
      text = text.replace("$PATID", patientID);
    }
    if (accessionNumber != null) {
      text = text.replace("$ACCESSIONNR", accessionNumber);
    }
    return text;
  }
}
