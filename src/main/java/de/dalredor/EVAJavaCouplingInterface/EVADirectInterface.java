package de.dalredor.EVAJavaCouplingInterface;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteOutputStream;

import de.dalredor.EVAJavaCouplingInterface.ServerEvents.ServerEvent;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Diese Schnittstelle beschreibt den direkten Client für EVA. <br>
 * <br>
 * Über diesen Client können unter anderem die folgenden Services in Anspruch genommen werden:
 * <ul>
 * <li>Befehl ausführen</li>
 * <li>Nachrichten und Kommandos an Clients senden</li>
 * <li>Dateizugriff auf dem Server</li>
 * </ul>
 * 
 */
public interface EVADirectInterface extends Remote {
  /**
   * Fordert zur Beendigung der Verbindung auf.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * @throws MumpsExecuteException
   *           Wenn Shutdown des Servers während des Ausführens fehlschlägt
   */
  void shutdown() throws RemoteException, MumpsExecuteException;

  /**
   * Gibt das nächste für den Client gespeicherte Event zurück.
   * 
   * @param clientID
   *          ClientID unter der das Programm angemeldet ist
   * 
   * @return ServerEvent
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  ServerEvent waitForNextServerEvent(String clientID) throws RemoteException;

  /**
   * Diese Methode registriert den Client.
   * 
   * @param clientID
   *          Die ClientID unter der das Programm angemeldet ist.
   * 
   * @return Details des Clients
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  String register(String clientID) throws RemoteException;

  /**
   * Diese Methode deregistriert den Client.
   * 
   * @param clientID
   *          Die ClientID unter der das Programm angemeldet ist.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  void unregister(String clientID) throws RemoteException;

  /**
   * Pingt die Verbindung an.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  void ping() throws RemoteException;

  /**
   * Diese Methode führt einen Befehl aus.
   * 
   * @param clientID
   *          Die ClientID unter der das Programm angemeldet ist.
   * 
   * @param operatingSystem
   *          Betriebssystemcode
   * 
   * @param command
   *          Kommando
   * 
   * @return Ausgabe
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * @throws MumpsExecuteException
   *           Methode konnte nicht ausgeführt werden
   */
  String executeCommand(String clientID, String operatingSystem, String command) throws RemoteException,
      MumpsExecuteException;

  /**
   * Diese Methode führt einen Befehl ohne String-Übersetzung aus.
   * 
   * @param clientID
   *          Die ClientID unter der das Programm angemeldet ist.
   * 
   * @param operatingSystem
   *          Betriebssystemcode
   * 
   * @param command
   *          Kommando
   * 
   * @return Ausgabe
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * @throws MumpsExecuteException
   *           Methode konnte nicht ausgeführt werden
   */
  String executeCommandWithoutStringTranslation(String clientID, String operatingSystem, String command)
      throws RemoteException,
      MumpsExecuteException;

  /**
   * Sendet ein Kommando an den Client.
   * 
   * @param clientID
   *          Die ClientID unter der das Programm angemeldet ist.
   * 
   * @param command
   *          Kommando
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  void sendCommandToListener(String clientID, String command) throws RemoteException;

  /**
   * Sendet eine Nachricht an den Client.
   * 
   * @param clientID
   *          Die ClientID unter der das Programm angemeldet ist.
   * 
   * @param message
   *          Nachricht
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  void sendMessageToListener(String clientID, String message) throws RemoteException;

  /**
   * Diese Methode gibt die Anzahl der verfügbaren Prozessoren auf dem Server zurück.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * 
   * @return Anzahl Prozessoren
   */
  int getAvailableProcessors() throws RemoteException;

  /**
   * Diese Methode gibt den gesamten physikalischen Arbeitsspeicher zurück.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * 
   * @return Gesamter physikalischer Arbeitsspeicher
   */
  long getTotalPhysicalMemorySize() throws RemoteException;

  /**
   * Diese Methode gibt die Betriebssystemversion des Servers zurück.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * 
   * @return Betriebssystemversion
   */
  String getOperatingSystemVersion() throws RemoteException;

  /**
   * Diese Methode gibt den auf dem Server freien Speicher zurück.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * 
   * @return Freier Speicher
   */
  long getFreeSpaceOnServer() throws RemoteException;

  /**
   * Diese Methode gibt den gesamten Speicher auf dem Server zurück.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * 
   * @return Gesamter Speicher
   */
  long getTotalSpaceOnServer() throws RemoteException;

  /**
   * Diese Methode gibt den Pfad zum EVAext-Ordner auf dem Server zurück.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * 
   * @return Pfad
   */
  String getPathToEvaextOnServer() throws RemoteException;

  /**
   * Diese Methode gibt den Pfad zum EVAint-Ordner auf dem Server zurück.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * 
   * @return Pfad
   */
  String getPathToEvaintOnServer() throws RemoteException;

  /**
   * Diese Methode gibt den Pfad zum EVAarc-Ordner auf dem Server zurück.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * 
   * @return Pfad
   */
  String getPathToEvaarcOnServer() throws RemoteException;

  /**
   * Diese Methode gibt IP-Adressen zurück.
   * 
   * @throws ServerNotActiveException
   * @throws UnknownHostException
   * @throws RemoteException
   * 
   * @return IP-Adressen
   */
  InetAddress[] getMyIP() throws ServerNotActiveException, UnknownHostException, RemoteException;

  /**
   * Gibt die Byte-Daten einer Datei auf dem Server komplett zurück.
   * 
   * @param fileName
   *          Dateiname
   * 
   * @return Byte-Daten der Datei
   * 
   * @throws FileNotFoundException
   *           Datei ist nicht vorhanden
   * @throws IOException
   *           Dateifehler
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  byte[] getSmallFileFromServer(String fileName) throws RemoteException, FileNotFoundException, IOException;

  /**
   * Speichert die Byte-Daten einer Datei auf dem Server komplett.
   * 
   * @param fileName
   *          Dateiname
   * @param data
   *          Byte-Daten der Datei
   * @param overwrite
   *          Überschreiben der Datei: true, sonst false
   * 
   * @throws IOException
   *           Dateifehler
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  void putSmallFileToServer(String fileName, byte[] data, boolean overwrite) throws RemoteException, IOException;

  /**
   * Löscht eine Datei mit dem angegebenen Namen auf dem Server.
   * 
   * @param fileName
   *          Dateiname
   * 
   * @throws IOException
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  void deleteFileOnServer(String fileName) throws RemoteException, IOException;

  /**
   * Überprüft die Verfügbarkeit einer Datei mit dem angegebenen Namen auf dem Server.
   * 
   * @param fileName
   *          Dateiname
   * 
   * @return TRUE, wenn die Datei existiert, sonst FALSE.
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  boolean existsFileOnServer(String fileName) throws RemoteException;

  /**
   * Ermittle das Datum, an dem die Datei zum letzten Mal geändert wurde.
   * 
   * @param fileName
   *          Dateiname
   * 
   * @return Datum, an dem die Datei zum letzten Mal geändert wurde.
   * 
   * @throws IOException
   *           Dateifehler
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  long getFileLastModifiedOnServer(String fileName) throws RemoteException, IOException;

  /**
   * Gibt den RemoteOutputStream einer Datei zurück.
   * 
   * @param fileName
   *          Dateiname
   * 
   * @param append
   *          Bytes werden am Ende der Datei angehangen
   * 
   * @return RemoteOutputStream
   * 
   * @throws FileNotFoundException
   *           Datei ist nicht vorhanden
   * @throws IOException
   *           Dateifehler
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  RemoteOutputStream getFileOutputStream(String fileName, boolean append)
      throws RemoteException, FileNotFoundException, IOException;

  /**
   * Gibt den RemoteInputStream einer Datei zurück.
   * 
   * @param fileName
   *          Dateiname
   * @param compress
   *          Datei komprimiert?
   * 
   * @return RemoteInputStream der Datei
   * 
   * @throws FileNotFoundException
   *           Datei ist nicht vorhanden
   * @throws IOException
   *           Dateifehler
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  RemoteInputStream getFileInputStream(String fileName, boolean compress)
      throws RemoteException, FileNotFoundException, IOException;

  /**
   * Dieser Befehl gibt den RemoteInputStream eines Eintrages in einem ZipFile zurück.
   * 
   * @param fileName
   *          Dateiname des Archives
   * @param entryName
   *          Eintrag, der geöffnet werden soll
   * @param compress
   *          Datei komprimiert?
   * @param handle
   *          Handle auf die ZIP-Datei
   * 
   * @return InputStream des Eintrags
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   * @throws FileNotFoundException
   *           Datei ist nicht vorhanden
   * @throws IOException
   *           Dateifehler
   * 
   */
  RemoteInputStream getZipFileInputStream(String fileName, String entryName, boolean compress, long handle)
      throws RemoteException,
      FileNotFoundException,
      IOException;

  /**
   * Diese Methode schließt eine ZIP-Datei auf dem Server.
   * 
   * @param handle
   *          Handle auf die ZIP-Datei
   * 
   * @return Ergebnis des Schließens
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  boolean closeZipFile(long handle) throws RemoteException;

  /**
   * Es wird die unkomprimierte Größe des Entries im Archiv zurückgegeben.
   * 
   * @param fileName
   *          Dateiname
   * 
   * @param entryName
   *          Entryname
   * 
   * @return Größe in Bytes
   * 
   * @throws IOException
   *           Dateifehler
   * @throws IllegalStateException
   */
  long getZipEntrySize(String fileName, String entryName) throws RemoteException, IOException, IllegalStateException;

  /**
   * Es wird die komprimierte Größe des Entries im Archiv zurückgegeben.
   * 
   * @param fileName
   *          Dateiname
   * 
   * @param entryName
   *          Entryname
   * 
   * @return Größe in Bytes
   * 
   * @throws IOException
   *           Dateifehler
   * @throws IllegalStateException
   */
  long getZipEntryCompressedSize(String fileName, String entryName)
      throws RemoteException, IOException,
      IllegalStateException;

  /**
   * Gibt die Entrynamen des Archives als ArrayList<String> zurück.
   * 
   * @param fileName
   *          Dateiname
   * 
   * @return ArrayList<String>
   * 
   * @throws IOException
   *           Dateifehler
   * @throws IllegalStateException
   */
  ArrayList<String> getZipEntryNames(String fileName) throws RemoteException, IOException, IllegalStateException;

  /**
   * Diese Methode gibt die Dateigröße in Bytes einer Datei zurück.
   * 
   * @param fileName
   *          Dateiname
   * @return Dateigröße in Bytes
   * @throws FileNotFoundException
   *           Datei ist nicht vorhanden
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  long getFileSize(String fileName) throws RemoteException, FileNotFoundException;

  /**
   * Diese Methode gibt den Inhalt des übergebenen Verzeichnisses als HashMap zurück.
   * 
   * @param pathName
   *          Verzeichnisname
   * @return HashMap mit dem Inhalt des Verzeichnisses
   * @throws FileNotFoundException
   *           Verzeichnis ist nicht vorhanden
   * 
   * @throws RemoteException
   *           RMI - Zugriff nicht möglich
   */
  HashMap<String, String> getFileMap(String pathName) throws RemoteException, FileNotFoundException;

}
