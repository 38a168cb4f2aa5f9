/*
 * A daemon thread that listens on one port and hands each accepted connection, with a running job
 * number, to a new handler thread picked by the server name. After a socket error it waits a
 * second and binds the port again. shutdown, called from another thread, sets the flag and closes
 * the socket, which ends the blocking accept and the loop.
 */
package de.dalredor.EVAJavaCoupling;

import static de.dalredor.EVAJavaCoupling.EVAJavaCoupling.getLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;

/**
 * Nimmt Verbindungen auf einem Port an, startet je nach Servername den passenden Handler und ermöglicht das Herunterfahren
 *
 */
public class PrintServer extends Thread {

    private final String name;
    private final int port;
    private final EVAJavaCoupling ejc;
    /**
     * Volatile so that shutdown on another thread sees the socket that the listener thread opened
     * last.
     */
    private volatile ServerSocket serverSocket;
    private volatile boolean isShuttingDown;

    public PrintServer(int port, String name, EVAJavaCoupling ejc) {
	this.setDaemon(true);
	this.setName(name);
	this.port = port;
	this.name = name;
	this.ejc = ejc;
    }

    @Override
    public void run() {
	// Counts connections across every rebind of the port, so the first job is 1.
	int jobNum = 0;

	while(!isShuttingDown) {
	    try {
		serverSocket = new ServerSocket(port);
		if(isShuttingDown) {
		    break; // shutdown() kam vor dem neuen Socket
		}
		while(true) {
		    Socket socket = serverSocket.accept();
		    String hostIP = socket.getInetAddress().getHostAddress();
		    ++jobNum;

		    getLogger().log(Level.FINE, name + ": Eingehende Verbindung von " + hostIP + ", Job: " + jobNum);

		    switch (name) {
			case "EVA-FaxServer":
			    new EVAFaxHandler(socket, hostIP, jobNum, ejc).start();
			    break;
			case "EVAcFaxServer":
			    new EVAcFaxHandler(socket, hostIP, jobNum, ejc).start();
			    break;
			case "EVAeAbrServer":
			    new EVAeAbrHandler(socket, hostIP, jobNum, ejc).start();
			    break;
			case "ePAServer":
				new EPAHandler(socket, hostIP, jobNum, ejc).start();
				break;
			case "EVAMailServer":
				new EVAMailHandler(socket, hostIP, jobNum, ejc).start();
				break;
		    }
		}
	    } catch(UnknownHostException uhe) {
		if(!isShuttingDown) {
		    getLogger().log(Level.SEVERE, "Fehler beim Starten von " + name + " " + uhe.getMessage(), uhe);
		    try {
			Thread.sleep(1000);
		    } catch(InterruptedException ex) {}
		}
	    } catch(IOException ioe) {
		// A socket closed by shutdown makes accept throw here; the set flag skips logging and the
		// pause, and the outer loop ends.
		if(!isShuttingDown) {
		    getLogger().log(Level.SEVERE, "Fehler beim Starten von " + name + " " + ioe.getMessage(), ioe);
		    try {
			Thread.sleep(1000);
		    } catch(InterruptedException ex) {}
		}
	    } finally {
		// Closes the socket on every exit from the try, so that the next pass can bind the port
		// again.
		if(serverSocket != null) {
		    try {
			serverSocket.close();
		    } catch(IOException ex) {
			getLogger().log(Level.SEVERE, "Fehler beim Beenden von " + name + " " + ex.getMessage(), ex);
		    }
		}
	    }
	}
    }

    public void shutdown() {
	// Set before closing, so the listener thread sees it once accept fails.
	isShuttingDown = true;

	if(serverSocket != null) {
	    try {
		serverSocket.close();
	    } catch(IOException ex) {
		getLogger().log(Level.SEVERE, "Fehler beim Beenden von " + name + " " + ex.getMessage(), ex);
	    }
	}
    }
}
