/*
 * Announces the program on the local network as a UPnP device carrying one service built from the
 * EVAService annotations. run starts a jUPnP service stack and registers the device built by
 * createDevice, so it can be handed to a thread. shutdown stops that stack and clears the
 * reference, so a later run starts afresh. The library's own logger is attached to the caller's
 * logger, and its level is switched between WARNING and SEVERE around startup and shutdown.
 */
package de.dalredor.EVAJavaCoupling;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.LocalServiceBindingException;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.RegistrationException;

public class EVAUPNPServer implements Runnable {
	
	private final Logger logger;
	/**
	 * Logger of the jUPnP library; it forwards to the given logger only when one was supplied.
	 */
	private final Logger upnpLogger;
	private UpnpServiceImpl upnpService;

	public EVAUPNPServer(Logger logger) {
		this.logger = logger;
		this.upnpLogger = Logger.getLogger("org.jupnp");
		if(this.logger != null) {
			upnpLogger.setParent(this.logger);
			upnpLogger.setLevel(Level.WARNING);
		}
	}

	private LocalDevice createDevice() throws ValidationException, LocalServiceBindingException, IOException{
		
		// Fallback used in the device and model names when the host name cannot be resolved.
		String hostname = "Unbekannt";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			if(this.logger != null) {
				this.logger.log(Level.WARNING, "Der eigene Hostname konnte nicht ermittelt werden", e.getLocalizedMessage());
			}
		}
		
		// The library derives the unique device name from this salt and the local system.
		DeviceIdentity identity = new DeviceIdentity(UDN.uniqueSystemIdentifier("ElektronischVerwalteteArztpraxis"));
		
		DeviceType type = new UDADeviceType("ElektronischVerwalteteArztpraxis");
		
		ManufacturerDetails manufacturer = new ManufacturerDetails("ExampleVendor","https://www.vendor.example/");
		
		ModelDetails model = new ModelDetails(
				"EVA auf "+hostname, 
				"PVS", 
				Version.getVersion(),
				"https://www.vendor.example/praxissoftware/");
		
		DeviceDetails details = new DeviceDetails(
				"EVA auf "+ hostname, 
				manufacturer, 
				model);
		
		LocalService<EVAService>service = new AnnotationLocalServiceBinder ().read(EVAService.class);
		// Without a manager, the bound service could not create EVAService instances to answer
		// requests.
		service.setManager(new DefaultServiceManager<EVAService>(service, EVAService.class));
		return new LocalDevice(identity, type, details, service);
	}

	@Override
	public void run() {
		try {
			upnpService = new UpnpServiceImpl(
					new DefaultUpnpServiceConfiguration());
			upnpService.startup();
			
			upnpService.getRegistry().addDevice(createDevice());
			
			if(upnpLogger != null) {
				// Library warnings are shown only during startup; once the device is registered,
				// only severe messages pass.
				upnpLogger.setLevel(Level.SEVERE);
			}
			
		} catch (RegistrationException | LocalServiceBindingException | ValidationException | IOException e) {
			if(this.logger != null) {
				this.logger.log(Level.SEVERE, "Error starting UPNP-Service:"+e.getMessage(),e);	
			}			
		}
	}
	
	public void shutdown() {
		if(upnpService != null) {
			if(upnpLogger != null) {
				// Warnings are shown again while the stack stops.
				upnpLogger.setLevel(Level.WARNING);
			}
			upnpService.shutdown();
			// Cleared so that a second shutdown does nothing.
			upnpService = null;
		}
	}
}
