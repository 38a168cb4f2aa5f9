/*
 * Keeps one shared JNDI directory context, built from a static environment map, and searches
 * through it with fixed controls. initialize must succeed before any search, because search fails
 * while no context exists. The Globals overload turns the matching entries into a tree under
 * "K200". It keys each value by a four-digit result index, then the attribute ID, then a sub-index
 * for extra values, and puts the hit count or error text at the root. A failed search drops the
 * context, so the next initialize call builds it again.
 */
package de.dalredor.EVAJavaCouplingInterface.ti.vzd;

import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;

public class LDAPConnector {
    private static final String[] attributeScope = LDAPAttributes.getScope();

    /**
     * Subtree scope, no count limit (0), a 1000 ms time limit, only the scoped attributes, no
     * object return, and aliases are not dereferenced.
     */
    private static final SearchControls searchctrls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 1000, attributeScope, false, false);

    /**
     * Shared by every initialize call and changed only inside it, so settings from an earlier call
     * remain unless they are removed.
     */
    private static final Hashtable<String, String> environment = new Hashtable<>();

    /**
     * Volatile so that isInitialized and search, which take no lock, see a context published by
     * the synchronized initialize.
     */
    private static volatile DirContext dirContext;

    static {
        System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true"); // disable Hostname Verification
        environment.put("com.sun.jndi.ldap.connect.timeout", "10000"); // 10 Sekunden in ms
        environment.put("com.sun.jndi.ldap.read.timeout", "10000");
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Anonymous bind: no principal or credentials are sent.
        environment.put(Context.SECURITY_AUTHENTICATION, "none");
    }

    public static void resetDirContext() {
        // The field is cleared before close, so readers never pick up a context that is being
        // closed. Errors from close are ignored.
        final DirContext oldContext = LDAPConnector.dirContext;
        LDAPConnector.dirContext = null;
        if (oldContext != null) {
            try {
                oldContext.close();
            } catch (NamingException ignored) {
            }
        }
    }

    public static boolean isInitialized() {
        return LDAPConnector.dirContext != null;
    }

    /**
     * Does nothing if a context already exists, so new arguments only take effect after
     * resetDirContext. If InitialDirContext fails, the error is logged and the field stays null,
     * so isInitialized reports false and the caller can call again.
     */
    public static synchronized void initialize(final Logger logger, final String tiConnectorIp, String port, final byte[] keyStoreData, char[] keyStorePassword, final byte[] serverCertificateData) {
        if (LDAPConnector.dirContext == null) {

            if (tiConnectorIp == null || tiConnectorIp.isEmpty()) {
                throw new IllegalArgumentException("Keine Konnektor-IP-Adresse angegeben (LDAP-Proxy)");
            }
            if (port == null || port.isEmpty()) {
                // A missing port falls back to 636 and so takes the ldaps branch.
                port = "636";
            }
            // Any port ending in 389, for example "389" or "3389", uses plain ldap, and no
            // certificates are checked.
            if (port.endsWith("389")) {
                environment.put(Context.PROVIDER_URL, "ldap://" + tiConnectorIp + ":" + port + "/");
                // Clears the SSL settings a previous ldaps initialisation left in the shared
                // environment.
                environment.remove(Context.SECURITY_PROTOCOL);
                environment.remove("java.naming.ldap.factory.socket");
            } else {
                environment.put(Context.PROVIDER_URL, "ldaps://" + tiConnectorIp + ":" + port + "/");
                environment.put(Context.SECURITY_PROTOCOL, "ssl");
                environment.put("java.naming.ldap.factory.socket", "de.dalredor.EVAJavaCouplingInterface.ti.vzd.LDAPSSLSocketFactory");

                if (keyStoreData == null || keyStoreData.length < 1) {
                    throw new IllegalArgumentException("Das Client-Zertifikat für den Zugriff auf den Konnektor fehlt (eva.p12)");
                }
                if (serverCertificateData == null || serverCertificateData.length < 1) {
                    throw new IllegalArgumentException("Das Konnektor-Zertifikat für den Zugriff auf den Konnektor fehlt (konnektor.cer)");
                }

                // Runs before the context is created below, because that is when the connection
                // opens through the configured socket factory.
                LDAPSSLSocketFactory.initSSLContext(logger, keyStoreData, keyStorePassword, serverCertificateData);
            }

            try {
                LDAPConnector.dirContext = new InitialDirContext(environment);
            } catch (NamingException e) {
                logger.log(Level.WARNING, "TI-VZD: Fehler bei der Initialisierung der LDAP-Verbindung: " + e.getMessage(), e);
            }
        }
    }

    @SuppressWarnings("unused")
    public static Globals search(final Logger logger, final String tiConnectorIp, final String ldapsPort, final String searchFilter, final String k200RandomSubscript) {
        return search(logger, searchFilter, k200RandomSubscript);
    }

    /**
     * resultCode starts as "". It becomes the entry count on success, or the trimmed error message
     * cut to 254 characters on failure. Attributes with no values are skipped, and every value is
     * cut to at most 254 characters.
     */
    public static Globals search(final Logger logger, String searchFilter, String k200RandomSubscript) {
        final Globals searchResults = new Globals("K200", k200RandomSubscript);
        final Global resultCode = new Global();
        resultCode.setValue("");

        NamingEnumeration<SearchResult> results = null;
        try {
            results = LDAPConnector.search(logger, searchFilter);
            int resultIndex = 0;

            while (results.hasMore()) {
                // Numbering starts at 1, so the first entry is "0001". A count above 9999 gives
                // five digits.
                final String formattedResultIndex = String.format("%04d", ++resultIndex);

                final Attributes resultAttributes = results.next().getAttributes();
                final NamingEnumeration<String> attributeIds = resultAttributes.getIDs();

                while (attributeIds.hasMore()) {
                    final String attributeId = attributeIds.next();
                    final Attribute resultAttribute = resultAttributes.get(attributeId);

                    if (resultAttribute.size() > 1) {
                        int subResultIndex = 0;
                        final NamingEnumeration<?> e = resultAttribute.getAll();

                        while (e.hasMore()) {
                            // Example: three mail values on entry 0002 are stored under (0002,
                            // mail), (0002, mail, 1) and (0002, mail, 2).
                            final String value = StringUtils.substring(e.next().toString(), 0, 254);

                            if (subResultIndex > 0) {
                                searchResults.addGlobal(formattedResultIndex, attributeId, String.valueOf(subResultIndex)).setValue(value);
                            } else {
                                searchResults.addGlobal(formattedResultIndex, attributeId).setValue(value);
                            }

                            ++subResultIndex;
                        }
                    } else if (resultAttribute.size() == 1) {
                        final String value = StringUtils.substring(resultAttribute.get().toString(), 0, 254);
                        searchResults.addGlobal(formattedResultIndex, attributeId).setValue(value);
                    }
                }
            }

            resultCode.setValue(String.valueOf(resultIndex));
        } catch (NamingException | IllegalArgumentException e) {
            logger.log(Level.INFO, "TI-VZD: Fehler bei der Suche: " + e.getMessage(), e);
            resultCode.setValue(StringUtils.substring(StringUtils.trimToEmpty(e.getMessage()), 0, 254));
            // Drops the shared context so that a later initialize opens a new connection.
            LDAPConnector.resetDirContext();
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (NamingException ignored) {
                }
            }
        }

        // Set at the root after the try block, so a count and an error both end up in the same
        // place.
        searchResults.getGlobalMap().setValue(resultCode);
        return searchResults;
    }

    public static NamingEnumeration<SearchResult> search(final Logger logger, final String searchFilter) throws NamingException {
        // Read once into a local so a concurrent reset between the null check and the search call
        // cannot cause a NullPointerException.
        final DirContext context = LDAPConnector.dirContext;
        if (context == null) {
            throw new NamingException("Die LDAP-Verbindung ist nicht initialisiert");
        } else {
            logger.log(Level.FINE, String.format("TI-VZD LDAP-Suchfilter: '%s'", searchFilter));
            // The empty name searches from the base given in the provider URL, using the class's
            // shared controls.
            return context.search("", searchFilter, searchctrls);
        }
    }
}
