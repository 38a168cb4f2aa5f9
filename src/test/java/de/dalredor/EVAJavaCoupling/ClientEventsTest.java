/*
 * Checks that events sent through the server reach only clients whose registered ID matches the
 * target regex, that disconnecting removes one NATListener thread, and that SDUPDATE and UAUPDATE
 * commands drop cached patient and referring-doctor objects. Delivery is asynchronous, so each
 * step waits with fixed sleeps before asserting.
 */
package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalredor.EVAJavaCoupling.TestServer.Recorder;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClientEventsTest {

	/**
	 * Threads are counted by name, and the tests compare before and after, because connectors from
	 * other tests may keep their own NATListener threads.
	 */
	static long natThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("NATListener")).count();
	}

	@Test
	void eventsReachOnlyMatchingClients() throws Exception {
		EVAConnector praxis = TestServer.connector(), kasse = TestServer.connector(), sender = TestServer.connector();
		Recorder praxisEvents = TestServer.listen(praxis, "EVAClient"), kasseEvents = TestServer.listen(kasse, "Kasse");
		Thread.sleep(1000);

		// The regex matches the ID registered under "EVAClient" but not the one under "Kasse", so
		// only praxisEvents records the command and the message.
		sender.sendCommandToListener("EVAClient-.*", "OPEN 42");
		sender.sendMessageToListener("EVAClient-.*", "Hallo");
		// "[" is not a valid regex; the assertions show nothing is delivered and no exception
		// reaches the sender.
		sender.sendMessageToListener("[", "ungültig");
		Thread.sleep(1000);
		assertEquals(List.of("CMD OPEN 42", "MSG Hallo"), praxisEvents.received);
		assertTrue(kasseEvents.received.isEmpty());

		long threads = natThreads();
		praxis.disconnect();
		Thread.sleep(1000);
		assertEquals(threads - 1, natThreads());
		sender.sendCommandToListener(".*", "OPEN 43");
		Thread.sleep(500);
		// Still two events: after disconnect nothing more reaches praxis's recorder, while kasse
		// now matches ".*".
		assertEquals(2, praxisEvents.received.size());
		assertEquals(List.of("CMD OPEN 43"), kasseEvents.received);
	}

	@Test
	void updateCommandsDropCachedPatientAndReferringDoctor() throws Exception {
		EVAConnector client = TestServer.connector();
		TestServer.listen(client, "EVAClient");
		Thread.sleep(1000);
		EVAPatient patient = client.getEVAPatient("EVA", 7);
		// assertSame shows that the second call is served from the client's cache.
		assertSame(patient, client.getEVAPatient("EVA", 7));
		Object arzt = client.getEVAUeberweisenderArzt("EVA", 3);

		client.sendCommandToListener(client.getClientID(), "SDUPDATE EVA 7");
		client.sendCommandToListener(client.getClientID(), "UAUPDATE EVA 3");
		Thread.sleep(1000);
		// A new object proves the cached entry was dropped and reloaded after the update command.
		assertNotSame(patient, client.getEVAPatient("EVA", 7));
		assertNotSame(arzt, client.getEVAUeberweisenderArzt("EVA", 3));
	}
}
