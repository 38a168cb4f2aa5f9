/*
 * Collects twelve LDAP attribute names as string constants, covering name, address, mail,
 * organisational and number fields of a directory entry.
 */
package de.dalredor.EVAJavaCouplingInterface.kvcproxy;

public final class LDAPAttribute {
    
    public static final String VORNAME = "givenname";
    public static final String NACHNAME = "sn";
    public static final String STRASSE = "street";
    public static final String PLZ = "postalcode";
    public static final String ORT = "l";
    public static final String KVCONNECT_ADRESSE = "mail";
    public static final String ORGANISATIONSEINHEIT = "ou";
    public static final String FACHGRUPPE = "fachgruppe";
    public static final String BSNR = "bsnr";
    public static final String LANR = "lanr";
    public static final String ISARZT = "isArzt";
    public static final String DIENSTKENNUNG = "Dienstkennung";
    
    /**
     * Builds a new array of all twelve constants on each call, so a caller may change its copy
     * without affecting others; a constant added above must also be listed here.
     */
    public static String[] getAll() {
        return new String[] { 
            LDAPAttribute.VORNAME,
            LDAPAttribute.NACHNAME,
            LDAPAttribute.STRASSE,
            LDAPAttribute.PLZ,
            LDAPAttribute.ORT,
            LDAPAttribute.KVCONNECT_ADRESSE,
            LDAPAttribute.ORGANISATIONSEINHEIT,
            LDAPAttribute.FACHGRUPPE,
            LDAPAttribute.BSNR,
            LDAPAttribute.LANR,
            LDAPAttribute.ISARZT,
            LDAPAttribute.DIENSTKENNUNG
        };
    }
    
}
