/*
 * Speaks a line-based text protocol with a proxy over one TCP socket on a fixed port. connect must
 * come first, because query reads the socket field directly. Each command sends a Command name
 * plus a trimmed argument and passes the reply lines to the matching Result subclass. Any failure,
 * including parse errors thrown by result constructors, reaches the caller as a ProxyException
 * naming the command.
 */
package de.dalredor.EVAJavaCouplingInterface.kvcproxy;

import de.dalredor.EVAJavaCouplingInterface.exceptions.ProxyException;
import de.dalredor.EVAJavaCouplingInterface.kvcproxy.result.BooleanResult;
import de.dalredor.EVAJavaCouplingInterface.kvcproxy.result.PingResult;
import de.dalredor.EVAJavaCouplingInterface.kvcproxy.result.SearchResult;
import de.dalredor.EVAJavaCouplingInterface.kvcproxy.result.StatusResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class KVCProxyConnector {

    private final static int PORT = 23026;
    private final InetSocketAddress address;
    /**
     * Null until the first connect; after a disconnect, the next connect replaces it with a new
     * Socket.
     */
    private Socket socket;
    private final Logger logger;

    public KVCProxyConnector(String host, Logger logger) {
        this.logger = logger;
        address = new InetSocketAddress(host, KVCProxyConnector.PORT);
    }

    /**
     * Does nothing while connected; otherwise it opens a fresh socket with a five-second connect
     * timeout, so repeated calls are allowed.
     */
    public void connect() throws IOException {
        if (!isConnected()) {
            socket = new Socket();
            socket.connect(address, 5000);
        }
    }

    /**
     * Socket.isConnected stays true after close, so isClosed must also be checked for reconnecting
     * to work.
     */
    public boolean isConnected() {
        if (null == socket) {
            return false;
        } else {
            return socket.isConnected() && !socket.isClosed();
        }
    }

    public void disconnect() throws IOException {
        if (isConnected()) {
            socket.close();
        }
    }

    /**
     * An input of " abc " sends "SEARCH abc"; the catch wraps every exception, including
     * ProxyException from SearchResult parsing.
     */
    public SearchResult search(String query) throws ProxyException {
        String command = Command.SEARCH + " " + query.trim();
        try {
            return new SearchResult(query(command), logger);
        } catch (Exception e) {
            throw new ProxyException("Fehler beim Ausführen von " + command, e);
        }
    }

    public BooleanResult setenv(String identifier) throws ProxyException {
        String command = Command.SETENV + " " + identifier.trim();
        try {
            return new BooleanResult(query(command), logger);
        } catch (Exception e) {
            throw new ProxyException("Fehler beim Ausführen von " + command, e);
        }
    }

    public StatusResult status() throws ProxyException {
        String command = Command.STATUS.toString();
        try {
            return new StatusResult(query(command), logger);
        } catch (Exception e) {
            throw new ProxyException("Fehler beim Ausführen von " + command, e);
        }
    }

    public PingResult ping(String identifier) throws ProxyException {
        String command = Command.PING + " " + identifier.trim();
        try {
            return new PingResult(query(command), logger);
        } catch (Exception e) {
            throw new ProxyException("Fehler beim Ausführen von " + command, e);
        }
    }

    /**
     * Sends the command through an auto-flushing writer, then reads until the first empty line,
     * which is kept as the last element, or until end of stream. That blank line lets it return
     * without waiting for the socket to close.
     */
    private String[] query(String cmd) throws IOException {
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader in =
                new BufferedReader(
                new InputStreamReader(
                socket.getInputStream()));
        out.println(cmd);
        List<String> readLines = new ArrayList<>();
        String l;
        while ((l = in.readLine()) != null) {
            readLines.add(l);
            if (l.isEmpty()) {
                break;
            }
        }
        return readLines.toArray(new String[readLines.size()]);
    }
}
