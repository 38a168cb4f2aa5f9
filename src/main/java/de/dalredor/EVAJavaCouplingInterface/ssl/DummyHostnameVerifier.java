package de.dalredor.EVAJavaCouplingInterface.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Dummy Hostname-Verifier, akzeptiert jeden Hostnamen
 */
public class DummyHostnameVerifier implements HostnameVerifier {
	 @Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
