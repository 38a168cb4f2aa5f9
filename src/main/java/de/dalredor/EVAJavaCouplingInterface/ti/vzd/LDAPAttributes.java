/*
 * Maps field names to the LDAP attribute IDs used in directory searches. getScope lists the
 * attributes each search returns: 14 of the 15 constants, leaving out LANGNAME.
 */
package de.dalredor.EVAJavaCouplingInterface.ti.vzd;

public final class LDAPAttributes {
    public final static String DISPLAYNAME = "displayName";
    public final static String ORGANISATIONSNAME = "organization";
    public final static String STRASSE_HAUSNUMMER = "streetAddress";
    public final static String POSTLEITZAHL = "postalCode";
    public final static String ORT = "localityName";
    public final static String BUNDESLAND = "stateOrProvinceName";
    public final static String DOMAIN_ID = "domainID";
    public final static String FACHGEBIETE = "specialization";
    public final static String KIM_ADRESSEN = "mail";
    public final static String TELEMATIK_ID = "telematikID";
    public final static String VOLLSTAENDIGER_NAME = "cn";
    public final static String NACHNAME = "sn";
    public final static String TITEL = "title";
    public final static String VORNAME = "givenName";
    public final static String LANGNAME = "otherName";

    /**
     * Builds a new array on every call, so a caller can change its copy without affecting later
     * callers. The order here is the order the IDs are handed to the search controls.
     */
    public static String[] getScope() {
        return new String[]{
                DISPLAYNAME,
                VOLLSTAENDIGER_NAME,
                NACHNAME,
                VORNAME,
                TITEL,
                ORGANISATIONSNAME,
                STRASSE_HAUSNUMMER,
                POSTLEITZAHL,
                ORT,
                BUNDESLAND,
                DOMAIN_ID,
                TELEMATIK_ID,
                FACHGEBIETE,
                KIM_ADRESSEN,
        };
    }
}
