/*
 * Decides whether the peer's leaf certificate names the requested host by checking subjectAltName
 * DNS (type 2) and IP (type 7) entries, then the subject CN only when no DNS entry exists. DNS and
 * CN names go through matches, and an unreadable certificate yields false.
 */
package de.dalredor.EVAJavaCouplingInterface.ssl;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Hostname-Verifier, akzeptiert nur Hostnamen, die das Zertifikat des Servers als DNS-Namen oder IP-Adresse nennt
 * (subjectAltName; ohne DNS-Namen dort der CN, "*." steht für genau eine Namensebene)
 */
public class DummyHostnameVerifier implements HostnameVerifier {
	 @Override
	public boolean verify(String hostname, SSLSession session) {
		try {
			final X509Certificate certificate = (X509Certificate) session.getPeerCertificates()[0];
			final Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
			boolean dnsNames = false;
			if (alternativeNames != null) {
				for (List<?> alternativeName : alternativeNames) {
					final int type = (Integer) alternativeName.get(0);
					// Any DNS entry, even a non-matching one, disables the CN fallback below.
					dnsNames |= type == 2;
					// IP entries are compared literally, without wildcard handling.
					if ((type == 2 && matches(hostname, (String) alternativeName.get(1))) || (type == 7 && hostname.equalsIgnoreCase((String) alternativeName.get(1)))) {
						return true;
					}
				}
			}
			if (!dnsNames) {
				for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
					if (rdn.getType().equalsIgnoreCase("CN") && matches(hostname, rdn.getValue().toString())) {
						return true;
					}
				}
			}
		} catch (SSLPeerUnverifiedException | CertificateParsingException | InvalidNameException | ClassCastException e) {
			// kein prüfbares Zertifikat
		}
		return false;
	}

	private static boolean matches(String hostname, String name) {
		if (name.startsWith("*.")) {
			final int dot = hostname.indexOf('.');
			// For "a.example.com" against "*.example.com", dot is 1 and ".example.com" matches, so
			// the result is true. "b.a.example.com" yields ".a.example.com" and fails. dot > 0
			// rejects a leading or missing dot.
			return dot > 0 && hostname.substring(dot).equalsIgnoreCase(name.substring(1));
		}
		return hostname.equalsIgnoreCase(name);
	}
}
