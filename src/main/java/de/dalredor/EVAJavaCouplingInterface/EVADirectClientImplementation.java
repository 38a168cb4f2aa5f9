package de.dalredor.EVAJavaCouplingInterface;

import de.dalredor.EVAJavaCouplingInterface.ServerEvents.CommandServerEvent;
import de.dalredor.EVAJavaCouplingInterface.ServerEvents.MessageServerEvent;
import de.dalredor.EVAJavaCouplingInterface.ServerEvents.PingServerEvent;
import de.dalredor.EVAJavaCouplingInterface.ServerEvents.ServerEvent;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands server events to the registered listeners through one daemon polling thread.
 */
public class EVADirectClientImplementation {
  /**
   * Wurde der Client gepingt, so steht dieses Flag auf TRUE.
   */
  private boolean wasPinged = false;

  /**
   * Thread für das Abholen der Events vom Server.
   */
  private transient Thread natThread;

  /**
   * Liste der Listener.
   */
  private final transient CopyOnWriteArrayList<EVADirectListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * EVAJavaConnector.
   */
  private final transient EVAConnector connector;

  /**
   * Initialisiere Client-Seite der NAT-Funktionalität.
   * 
   * @param connector
   *          EVAConnector
   */
  public EVADirectClientImplementation(EVAConnector connector) {
    super();
    this.connector = connector;
  }

  /**
   * Diese Methode soll ausgeführt werden, wenn die Verbindung beendet werden soll.
   */
  public void shutdown() {
    // Thread auslesen und danach auf null setzen
    Thread oldThread = natThread;
    // The field is cleared before the interrupt, so registerAsNATListener can store its new thread
    // and only one poller runs at a time.
    natThread = null;

    // Thread interrupten
    if (oldThread != null) {
      oldThread.interrupt();
    }
  }

  /**
   * Diese Funktion startet einen Thread, der auf die Events des EVASever wartet
   * 
   * @param clientID
   *          ClientID unter der das Programm angemeldet ist
   */
  public void registerAsNATListener(String clientID) {
    // Eventuell bereits existierende Verbindung schließen
    shutdown();

    // Thread erzeugen
    natThread = new Thread(() -> {
      Logger logger = connector.getLogger();
      String name = Thread.currentThread().getName() + "(" + Thread.currentThread().getId() + ")@" + clientID;

      // Created inside the thread and used only by it, so SimpleDateFormat is never shared.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
      EVADirectInterface myEVADirect;
      ServerEvent serverEvent;

      // Startmeldung ausgeben
      logger.log(Level.INFO, name + " wurde gestartet");

      // Loop, bis der Thread unterbrochen wird oder die Verbindung fehlt
      while (!Thread.currentThread().isInterrupted()) {
        // getEVADirect is fetched on every pass, so a connection restored by reviveLostConnection
        // is picked up; null ends the loop.
        try {
          // Hole EVADirect direkt jedes Mal neu
          myEVADirect = connector.getEVADirect();

          // Wenn Verbindung nicht vorhanden, dann loggen und beenden
          if (myEVADirect != null) {
            // Logging
            logger.log(Level.FINE, name + " wartet auf das nächste Event vom Server");

            // Prüfe, welches Event als nächstes vom Server zurückgegeben wird
            serverEvent = myEVADirect.waitForNextServerEvent(clientID);

            // Bearbeite nur, wenn ein Event zurückgegeben wurde
            if (serverEvent != null) {
              // A null event is skipped and the loop waits again.
              String logString;
              if (serverEvent instanceof CommandServerEvent) {
                String command = ((CommandServerEvent) serverEvent).getCommand();
                sendCommand(command);
                logString = "das Kommando " + command;
              } else if (serverEvent instanceof MessageServerEvent) {
                String message = ((MessageServerEvent) serverEvent).getMessage();
                showMessage(message);
                logString = "die Nachricht " + message;
              } else if (serverEvent instanceof PingServerEvent) {
                // Pings are only logged; wasPinged is not changed here.
                logString = "einen Ping";
              } else {
                logString = "(unbekannt)";
              }

              // Empfang mitschreiben
              if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, name + " hat " + logString + " mit Zeitstempel "
                    + simpleDateFormat.format(serverEvent.getCreationTime()) + " empfangen");
              }
            }
          } else {
            logger.log(Level.INFO, name + ": EVADirect ist nicht verbunden");

            // Loop verlassen
            break;
          }
        } catch (RemoteException e) {
          // Log-Eintrag
          logger.log(Level.WARNING, name + ": Fehler beim Abfragen der Events vom Server", e);

          // Wiederherstellungsversuch
          try {
            // Revives the connection with argument 30; on success the loop resumes, on failure the
            // thread ends.
            connector.reviveLostConnection(30);
          } catch (RemoteException e2) {
            logger.log(Level.SEVERE, name + ": Verbindung zu EVAJavaCoupling kann nicht wiederhergestellt werden", e2);

            // Loop verlassen
            break;
          }
        }
      }

      // Log-Eintrag
      logger.log(Level.INFO, name + " wird beendet");
    }, "NATListener");
    // A daemon thread does not keep the JVM alive.
    natThread.setDaemon(true);
    natThread.start();
  }

  /**
   * Diese Funktion unterbricht den Thread des NAT-Listeners.
   */
  public void unregisterNATListener() {
    // Unlike shutdown, the reference is kept; the loop sees the interrupt before its next wait.
    if (natThread != null) {
      natThread.interrupt();
    }
  }

  /**
   * Füge State-Listener hinzu, die bei Änderungen informiert werden wollen.
   * 
   * @param listener
   *          Listener
   */
  public void addListener(final EVADirectListener listener) {
    // CopyOnWriteArrayList lets listeners change while the NAT thread iterates over a snapshot.
    listeners.add(listener);
  }

  /**
   * Entferne State-Listener, die nicht mehr bei Änderungen informiert werden wollen.
   * 
   * @param listener
   *          Listener
   */
  public void removeListener(final EVADirectListener listener) {
    listeners.remove(listener);
  }

  /**
   * Zeige Nachricht an alle Listener.
   * 
   * @param message
   *          Nachricht
   */
  public void showMessage(final String message) {
    // An unchecked listener exception skips the remaining listeners and, on the NAT thread, ends
    // that thread, since only RemoteException is caught there.
    for (EVADirectListener l : listeners) {
      l.showMessage(message);
    }
  }

  /**
   * Informiere über das Herunterfahren des Servers.
   */
  public void informAboutShutdown() {
    for (EVADirectListener l : listeners) {
      l.informAboutShutdown();
    }
  }

  /**
   * Sende Befehl an alle Listener.
   */
  public void sendCommand(final String command) {
    for (EVADirectListener l : listeners) {
      l.sendCommand(command);
    }
  }

  /**
   * Wurde der Client gepingt?
   * 
   * @return TRUE, wenn ja
   */
  public boolean isWasPinged() {
    return wasPinged;
  }

  /**
   * Setze, ob der Client gepingt wurde.
   * 
   * @param ping
   *          TRUE, wenn gepingt
   */
  public void setWasPinged(boolean ping) {
    this.wasPinged = ping;
  }
}
