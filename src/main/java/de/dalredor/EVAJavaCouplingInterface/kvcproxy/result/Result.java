/*
 * Base for proxy replies. The constructor skips an optional HELLO line, rejects a reply that
 * starts with ERR:, and keeps only the lines between a ">>" marker and the first empty line.
 * Subclasses mark error lines with checkForError, and their getters throw the stored error before
 * reading get.
 */
package de.dalredor.EVAJavaCouplingInterface.kvcproxy.result;

import de.dalredor.EVAJavaCouplingInterface.exceptions.ProxyException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Result {

    private String[] lines;
    private ProxyException error;
    private Logger logger;

    public Result(String[] readLines, Logger logger) throws ProxyException {
        this.logger = logger;
        try {
            int startIndex = 0;
            // A greeting line moves the place where the status or marker line is looked for.
            if (readLines[0].startsWith("HELLO")) {
                startIndex = 1;
            }
            String startLine = readLines[startIndex];
            if (startLine.startsWith("ERR:")) {
                throw new ProxyException(startLine.substring("ERR:".length(), startLine.length()).trim());
            }
            List<String> lnList = null;
            // Lines before ">>" are skipped; e.g. ["HELLO", ">>", "a", "b", ""] gives lines ["a",
            // "b"], while a reply with no ">>", or nothing after it, fails as empty.
            for (int i = startIndex; i < readLines.length; i++) {
                String l = readLines[i];
                if (l.isEmpty()) {
                    break;
                } else if (null != lnList) {
                    lnList.add(l);
                } else if (l.equals(">>")) {
                    lnList = new ArrayList<>();
                }
            }
            if (null != lnList && !lnList.isEmpty()) {
                lines = lnList.toArray(new String[lnList.size()]);
            } else {
                throw new ProxyException("Datensatz ist leer");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ProxyException("Ungültiger Datensatz", e);
        }
    }

    public String[] get() {
        if (null == lines) {
            lines = new String[0];
        }
        return lines;
    }

    /**
     * Stores the error instead of throwing it, so getters decide when to throw; a later call can
     * overwrite an error stored by an earlier one.
     */
    protected void checkForError(int idx) {
        try {
            String line = get()[idx];
            if (line.startsWith("ERR:")) {
                error = new ProxyException(line.substring("ERR:".length(), line.length()).trim());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            this.error = new ProxyException("Ungültiger Datensatz", e);
        }
    }

    protected ProxyException getError() {
        return error;
    }

    /**
     * A null level defaults to INFO, and a null logger drops the message.
     */
    protected void log(Level level, String msg, Throwable thrown) {
        if (null == level) {
            level = Level.INFO;
        }
        if (null != logger) {
            logger.log(level, msg, thrown);
        }
    }
}
