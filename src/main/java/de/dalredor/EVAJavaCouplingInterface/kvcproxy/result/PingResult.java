/*
 * Parses a ping reply whose first data line is the remote host and whose second is the server
 * version; both are read lazily and cached.
 */
package de.dalredor.EVAJavaCouplingInterface.kvcproxy.result;

import de.dalredor.EVAJavaCouplingInterface.exceptions.ProxyException;

import java.util.logging.Logger;

public class PingResult extends Result {

    private String remoteHost;
    private String serverVersion;

    public PingResult(String[] readLines, Logger logger) throws ProxyException {
        super(readLines, logger);
        // Only the version line is checked for an error marker; fewer than two data lines also
        // store an error.
        checkForError(1);
    }

    /**
     * True only when the version can be read without a stored error.
     */
    public boolean getValue() {
        try {
            getServerVersion();
            return true;
        } catch (ProxyException e) {
            return false;
        }
    }

    public String getRemoteHost() {
        if (null == remoteHost) {
            remoteHost = get()[0];
        }
        return remoteHost;
    }

    public String getServerVersion() throws ProxyException {
        if (null != getError()) {
            throw getError();
        } else if (null == serverVersion) {
            serverVersion = get()[1];
        }
        return serverVersion;
    }
}
