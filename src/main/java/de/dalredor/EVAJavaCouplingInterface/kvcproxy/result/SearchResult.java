/*
 * Turns the data lines of a search reply into one attribute map per entry. The first getValue call
 * parses and caches; ERR: lines add no entry but can set the size-limit flag. Callers receive an
 * unmodifiable view.
 */
package de.dalredor.EVAJavaCouplingInterface.kvcproxy.result;

import de.dalredor.EVAJavaCouplingInterface.exceptions.ProxyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchResult extends Result {

    /**
     * A line such as {sn=sn: Doe, l=l: X} loses its braces, SPLIT1 cuts at a comma and space
     * followed by a word and "=", and SPLIT2 cuts at "=word:" plus spaces, so "sn=sn: Doe" becomes
     * key sn, value Doe.
     */
    private static final String SEARCH_RESULT_REPLACE = "(^\\{)|(\\}$)";
    private static final String SEARCH_RESULT_SPLIT1 = ",[\\s]{1}(?=[a-zA-Z0-9]+=)";
    private static final String SEARCH_RESULT_SPLIT2 = "=[a-zA-Z0-9]+:[\\s]*";

    private List<Map<String, String>> searchResults;
    private Boolean sizeLimitExceeded = false;

    public SearchResult(String[] readLines, Logger logger) throws ProxyException {
        super(readLines, logger);
        checkForError(0);
    }

    public List<Map<String, String>> getValue() throws ProxyException {
        if (null != getError()) {
            throw getError();
        } else if (null == searchResults) {
            searchResults = new ArrayList<>();
            String[] lines = get();
            for (String l : lines) {
                l = l.replaceAll(SearchResult.SEARCH_RESULT_REPLACE, "");
                if (l.isEmpty()) {
                    continue;
                }
                if (l.startsWith("ERR:")) {
                    // A later ERR: line overwrites the flag, so the last error line decides it.
                    sizeLimitExceeded = l.contains("Sizelimit Exceeded");
                } else {
                    Map<String, String> listEntry = new HashMap<>();
                    String[] attributeSplit = l.split(SearchResult.SEARCH_RESULT_SPLIT1);
                    for (String att : attributeSplit) {
                        try {
                            String[] kvPair = att.split(SearchResult.SEARCH_RESULT_SPLIT2);
                            // A piece without that separator yields one element; it is logged and
                            // skipped instead of failing the whole entry.
                            listEntry.put(kvPair[0], kvPair[1]);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            log(Level.WARNING, "Attribut konnte nicht extrahiert werden: " + att, e);
                        }
                    }
                    searchResults.add(listEntry);
                }
            }
        }
        return Collections.unmodifiableList(searchResults);
    }

    /**
     * Returns -1 instead of throwing when the reply holds a stored error.
     */
    public int getSize() {
        try {
            return getValue().size();
        } catch (ProxyException e) {
            return -1;
        }
    }

    /**
     * If getValue throws, the flag keeps its initial false.
     */
    public boolean isSizeLimitExceeded() {
        getSize(); // das Ergebnis wird erst beim ersten Zugriff ausgewertet
        return sizeLimitExceeded;
    }
}
