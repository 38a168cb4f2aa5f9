package de.dalredor.EVAJavaCoupling;

import org.fourthline.cling.binding.annotations.UpnpService;
import org.fourthline.cling.binding.annotations.UpnpServiceId;
import org.fourthline.cling.binding.annotations.UpnpServiceType;

@UpnpService(
		serviceId = @UpnpServiceId("ElektronischVerwalteteArztpraxis"), 
		serviceType = @UpnpServiceType("ElektronischVerwalteteArztpraxis"))
public class EVAService {
}
