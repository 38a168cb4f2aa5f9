/*
 * Collects the outcome of one connection attempt: every Throwable passed to addException is
 * appended in order to a list created once and never replaced, next to the local address and the
 * remote stub, which stay null until set.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.net.InetAddress;
import java.rmi.Remote;
import java.util.LinkedList;

/**
 * Klasse zum Abspeichern der Daten eines Verbindungsversuchs zu EVA.
 * 
 * 
 */
public class ConnectionResult {
  private final LinkedList<Throwable> exceptions = new LinkedList<>();

  private InetAddress localAddress;

  private Remote connection;

  public LinkedList<Throwable> getExceptions() {
    // Returns the live list, not a copy, so changes made by callers show up here.
    return exceptions;
  }

  public void addException(Throwable exception) {
    this.exceptions.add(exception);
  }

  public InetAddress getLocalAddress() {
    return localAddress;
  }

  public void setLocalAddress(InetAddress localAddress) {
    this.localAddress = localAddress;
  }

  public Remote getConnection() {
    return connection;
  }

  public void setConnection(Remote connection) {
    this.connection = connection;
  }

}
