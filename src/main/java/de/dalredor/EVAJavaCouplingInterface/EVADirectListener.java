package de.dalredor.EVAJavaCouplingInterface;

/**
 * Listener für funktionale Client-Verbindung.
 */
public interface EVADirectListener {

  /**
   * Zeige Nachricht an.
   * 
   * @param message
   *          Nachricht
   */
  public void showMessage(String message);

  /**
   * Informiere über das Herunterfahren des Servers.
   */
  public void informAboutShutdown();

  /**
   * Sende Befehl an den Client.
   * 
   * @param command
   *          Befehl
   */
  public void sendCommand(String command);

}
