/*
 * Keeps a growing pool of MSMConnection objects to one host and port and runs M commands on
 * whichever one is free. Each call claims a connection via lock() while holding the pool's
 * monitor. If none is free and the limit allows, it opens a new one. It then runs the command
 * outside the monitor and unlocks in finally. Connections that raise IOException are dropped from
 * the pool and the call retries until its timeout, while MumpsExecuteException from the command
 * goes straight to the caller. Shutdown closes idle connections first and later any that are still
 * busy.
 */
package de.dalredor.EVAJavaCoupling;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSMWrapper implements MumpsWrapper {
  final private ArrayList<MSMConnection> connections;
  private final String host;
  private final int port;
  private final Logger logger;
  /**
   * Time of the last failed connect, or 0 after a success; while the pool is not empty, another
   * connect is attempted only 10 s after a failure.
   */
  private long lastFailedConnectionTest = 0;
  /**
   * Upper bound on pool size; a negative value means no limit.
   */
  private final int maxThreads;
  private final boolean msmConnectionLoadBalancing;

  public MSMWrapper(Logger logger, String host, int port, int max, boolean msmConnectionLoadBalancing) {
    this.connections = new ArrayList<MSMConnection>(50);
    this.host = host;
    this.port = port;
    this.logger = logger;
    this.maxThreads = max;
    this.msmConnectionLoadBalancing = msmConnectionLoadBalancing;
  }

  @Override
  public String execCommand(String uci, String command, int timeout) throws MumpsExecuteException {
    // Timeout in ms, counted from here across all retries; 0 means 15000.
    long startTime = System.currentTimeMillis();

    if (timeout == 0) {
      timeout = 15000;
    }

    while (true) {
      MSMConnection usedConnection = null;
      synchronized (connections) {
        // Irgendeine bestehende Verbindung aufmachen (Performance egal)...
        // Diese wird immer dann benutzt, wenn kein Lastverteiler gewählt ist.
        if (!msmConnectionLoadBalancing) {
          for (MSMConnection connection : connections) {
            if (connection.lock()) {
              usedConnection = connection;
              break;
            }
          }
        }
        // ... oder per Zufall Verbindung herausgreifen (IMMER VON ALLEN!)
        // diese wird nur dann benutzt, wenn der Lastverteiler gewählt ist.
        else {
          // Makes size random picks with repetition, so a free connection may not be hit even when
          // one exists, in which case the code below may open another; with an empty pool no pick
          // is made.
          int size = connections.size();
          for (int i = 0; i < size; i++) {
            int randomIndex = ThreadLocalRandom.current().nextInt(size);
            if (randomIndex < size) {
              MSMConnection connection = connections.get(randomIndex);
              if (connection.lock()) {
                usedConnection = connection;
                break;
              }
            }
          }
        }

        // Wenn noch keine passende Verbindung offen -> weitere öffnen, wenn noch Potential dafür
        if (usedConnection == null && (maxThreads < 0 || connections.size() < maxThreads)
            && (lastFailedConnectionTest + 10000 < System.currentTimeMillis() || connections.isEmpty()))
        // Nicht ständig neue Verbindungen erzeugen, wenn der Fork auf dem Server schon ausgelastet ist
        {
          // Connecting happens inside the monitor, so other callers wait for it. Example: with
          // maxThreads 4 and four busy connections, nothing is opened and the caller sleeps and
          // retries.
          try {
            usedConnection = new MSMConnection(logger, host, port);
            // Locked before being added, so no other thread can claim it once it is visible in the
            // pool.
            usedConnection.lock();
            connections.add(usedConnection);
            logger.info("New MSM-connection spawned on local port " + usedConnection.getLocalPort()
                + "; Current number of MSM-connections: " + connections.size());
            lastFailedConnectionTest = 0;
          } catch (MumpsExecuteException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
            // Blocks further connect attempts for 10 s unless the pool is empty, which always
            // permits another try.
            lastFailedConnectionTest = System.currentTimeMillis();
          }
        }
      }

      if (usedConnection != null) {
        try {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Using MSM-connection on local port " + usedConnection.getLocalPort());
          }
          // A MumpsExecuteException here propagates after finally unlocks, and the connection
          // stays pooled.
          return usedConnection.execCommand(uci, command);
        } catch (IOException e) {
          synchronized (connections) {
            // Verbindung nicht verwertbar -> kaputt -> raus damit
            connections.remove(usedConnection);
            logger.log(Level.INFO, "Removing unuseable MSM-connection on local port "
                + usedConnection.getLocalPort() + "; MSM-connections left: " + connections.size(), e);
            usedConnection.close();
          }
          // Checked only after a failure, so a single command that runs longer than the timeout is
          // not interrupted.
          if (startTime + timeout <= System.currentTimeMillis()) {
            throw new MumpsExecuteException("Cannot execute command, no useable MSM-connection available", e);
          }
          // Auf geht's zum nächsten Versuch
          try {
            Thread.sleep(100);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new MumpsExecuteException("Interrupted while waiting for a useable MSM-connection", ie);
          }
        } finally {
          // Runs on every exit, including return and exceptions, so a pooled connection is never
          // left claimed by this call.
          usedConnection.unlock();
        }
      } else {
        if (startTime + timeout <= System.currentTimeMillis()) {
          throw new MumpsExecuteException("Cannot execute command, no useable MSM-connection available");
        }
        try {
          // nextInt() can be negative, so the remainder ranges from -2 to 2 and the pause is 98 to
          // 102 ms, spreading out waiting threads.
          Thread.sleep(ThreadLocalRandom.current().nextInt() % 3 + 100);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw new MumpsExecuteException("Interrupted while waiting for a useable MSM-connection", ie);
        }
      }
    }
  }

  @Override
  public String execCommandAsRoutine(String uci, String routine, int timeout) throws MumpsExecuteException {
    // Each line runs as its own command, each with the full timeout and possibly on a different
    // connection; every output gets a trailing newline, so two lines give "a\nb\n".
    String[] commands = routine.split("\n");
    StringBuilder sb = new StringBuilder();
    for(String command: commands) {
      sb.append(this.execCommand(uci, command, timeout)+"\n");
    }
    return sb.toString();
  }

  @Override
  public void stopWrapper() throws MumpsExecuteException {
    closeActiveConnections();
  }

  @Override
  public void closeActiveConnections() {
    // Seconds to wait for busy connections to finish before closing them anyway.
    int timeout = 10;
    long startTime = System.currentTimeMillis();

    synchronized (connections) {
      // The pool's monitor is held throughout, so no connection can be added or taken from the
      // pool while it drains; claiming via lock() keeps running commands from being cut off before
      // the deadline.
      while (connections.size() > 0 && System.currentTimeMillis() <= startTime + (timeout * 1000)) {
        // alle nicht gelockten connections schließen und rausnehmen
        LinkedList<MSMConnection> clearedConnections = new LinkedList<>();
        for (MSMConnection connection : connections) {
          // A successful lock marks an idle connection, and it stays locked after close, so
          // nothing can claim it again.
          if (connection.lock()) {
            clearedConnections.add(connection);
          }
        }
        for (MSMConnection connection : clearedConnections) {
          connection.close();
          connections.remove(connection);
        }
      }
      // noch laufende Befehle werden abgebrochen
      for (MSMConnection connection : connections) {
        connection.close();
      }
      connections.clear();
    }
  }

}
