/*
 * Lists the proxy commands; KVCProxyConnector sends a constant's name as the first word of a
 * request line.
 */
package de.dalredor.EVAJavaCouplingInterface.kvcproxy;

/**
 * KVCConnect-Client-Proxy Befehle
 */
public enum Command {

    NULL
    ,SEARCH
    ,PING
    ,STATUS
    ,SETENV
    ,USER_CERTIFICATE_VALID_TO
    ,SSD;
    public final static Command[] COMMANDS = Command.values();

    /**
     * Matches constant names case-insensitively; unknown text or null falls back to NULL instead
     * of throwing.
     */
    public static Command resolve(String cmd) {
        for (Command c : COMMANDS) {
            if (c.toString().equalsIgnoreCase(cmd)) {
                return c;
            }
        }
        return NULL;
    }
}
