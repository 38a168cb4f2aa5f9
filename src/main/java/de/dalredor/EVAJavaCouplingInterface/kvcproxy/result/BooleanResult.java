/*
 * Parses a reply whose first data line is a boolean; parsing waits for the first getValue call and
 * the result is cached.
 */
package de.dalredor.EVAJavaCouplingInterface.kvcproxy.result;

import de.dalredor.EVAJavaCouplingInterface.exceptions.ProxyException;

import java.util.logging.Logger;

public class BooleanResult extends Result {

    private Boolean value;

    public BooleanResult(String[] readLines, Logger logger) throws ProxyException {
        super(readLines, logger);
        checkForError(0);
    }

    public boolean getValue() throws ProxyException {
        if (null != getError()) {
            throw getError();
        } else if (null == value) {
            // Boolean.valueOf gives true only for "true" in any case; any other text, such as "1"
            // or "yes", gives false.
            value = Boolean.valueOf(get()[0]);
        }
        return value;
    }
}
