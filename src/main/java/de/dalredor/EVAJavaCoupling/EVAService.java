/*
 * Empty UPnP service class whose annotations give it a service ID and type; it declares no actions
 * or state variables.
 */
package de.dalredor.EVAJavaCoupling;

import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;

@UpnpService(
		serviceId = @UpnpServiceId("ElektronischVerwalteteArztpraxis"), 
		serviceType = @UpnpServiceType("ElektronischVerwalteteArztpraxis"))
public class EVAService {
}
