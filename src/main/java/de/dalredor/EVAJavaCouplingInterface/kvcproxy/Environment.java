/*
 * Names three directory environments and derives their connection settings from host, base DN and
 * path fields. Lookup goes by the short identifier, because toString returns a German display
 * name. get builds a JNDI environment for LDAPS, and getRestURL builds HTTPS REST addresses on the
 * same host.
 */
package de.dalredor.EVAJavaCouplingInterface.kvcproxy;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * KVCConnect-Client-Proxy Umgebungen
 */
public enum Environment {

    PRODUCTIVE_SYSTEM("P", "kvlink1.kv-safenet.de", "ou=users,dc=kv-safenet,dc=de", "kvcserver") {

        @Override
        public String toString() {
            return "Produktivsystem";
        }

    },
    REFERENCE_SYSTEM_1("R1", "kvc-1.kvtg.kbv.de", "ou=users,dc=kv-safenet,dc=de", "kvconnect") {

        @Override
        public String toString() {
            return "Referenzsystem 1";
        }

    },
    REFERENCE_SYSTEM_2("R2", "kvc-2.kvtg.kbv.de", "ou=users,dc=kv-safenet,dc=de", "kvconnect") {

        @Override
        public String toString() {
            return "Referenzsystem 2";
        }

    };
    /**
     * Custom key that carries the identifier inside the JNDI table; the two timeout keys are Sun
     * LDAP provider properties, read in milliseconds.
     */
    public static final String IDENTIFIER = "de.dalredor.kvcproxy.environment.identifier";
    public static final String CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
    public static final String READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";
    private final String identifier;
    private final String domain;
    private final String baseDN;
    private final String subDir;

    /**
     * Case-insensitive match on the identifier, e.g. "r2" yields REFERENCE_SYSTEM_2; unknown input
     * or null gives null, so callers must check.
     */
    public static Environment resolve(String identifier) {
        for (Environment env : Environment.values()) {
            if (env.identifier.equalsIgnoreCase(identifier)) {
                return env;
            }
        }
        return null;
    }

    private Environment(String identifier, String domain, String baseDN, String subDir) {
        this.identifier = identifier;
        this.domain = domain;
        this.baseDN = baseDN;
        this.subDir = subDir;
    }

    public Hashtable<String, String> get() {
        Hashtable<String, String> environment = new Hashtable<>(4);
        environment.put(IDENTIFIER, identifier);
        environment.put(CONNECT_TIMEOUT, "5000");
        environment.put(READ_TIMEOUT, "5000");
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, "ldaps://" + domain + ":636/" + baseDN);
        environment.put(Context.SECURITY_PROTOCOL, "ssl");
        return environment;
    }

    public String getRestURL(String service) {
        return "https://" + domain + ":443/" + subDir + "/rest" + service;
    }

    public String getIdentifier() {
        return identifier;
    }
}
