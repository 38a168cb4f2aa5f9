/*
 * Reads the proxy's current environment from the second data line of a status reply, after
 * checking both of the first two lines for errors.
 */
package de.dalredor.EVAJavaCouplingInterface.kvcproxy.result;

import de.dalredor.EVAJavaCouplingInterface.exceptions.ProxyException;
import de.dalredor.EVAJavaCouplingInterface.kvcproxy.Environment;

import java.util.logging.Logger;

public class StatusResult extends Result {

    private String identifier;

    public StatusResult(String[] readLines, Logger logger) throws ProxyException {
        super(readLines, logger);
        checkForError(0);
        checkForError(1);
    }

    public Environment getValue() throws ProxyException {
        if (null != getError()) {
            throw getError();
        } else if (null == identifier) {
            // Takes the text before the first colon, e.g. "R1:..." gives R1, which resolve maps to
            // REFERENCE_SYSTEM_1; an unknown identifier yields null.
            String l = get()[1];
            identifier = l.substring(0, l.indexOf(":"));
        }
        return Environment.resolve(identifier);
    }
}
