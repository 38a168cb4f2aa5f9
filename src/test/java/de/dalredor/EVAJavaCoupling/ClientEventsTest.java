package de.dalredor.EVAJavaCoupling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ClientEventsTest {

	static class Recorder implements EVADirectListener {
		final List<String> received = new CopyOnWriteArrayList<>();

		public void showMessage(String message) {
			received.add("MSG " + message);
		}

		public void informAboutShutdown() {
		}

		public void sendCommand(String command) {
			received.add("CMD " + command);
		}
	}

	static Recorder listen(EVAConnector connector, String prefix) throws Exception {
		Recorder recorder = new Recorder();
		connector.addListener(recorder);
		connector.register(prefix);
		return recorder;
	}

	static long natThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("NATListener")).count();
	}

	@Test
	void eventsReachOnlyMatchingClients() throws Exception {
		EVAConnector praxis = TestServer.connector(), kasse = TestServer.connector(), sender = TestServer.connector();
		Recorder praxisEvents = listen(praxis, "EVAClient"), kasseEvents = listen(kasse, "Kasse");
		Thread.sleep(1000);

		sender.sendCommandToListener("EVAClient-.*", "OPEN 42");
		sender.sendMessageToListener("EVAClient-.*", "Hallo");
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
		assertEquals(2, praxisEvents.received.size());
		assertEquals(List.of("CMD OPEN 43"), kasseEvents.received);
	}

	@Test
	void updateCommandsDropCachedPatientAndReferringDoctor() throws Exception {
		EVAConnector client = TestServer.connector();
		listen(client, "EVAClient");
		Thread.sleep(1000);
		EVAPatient patient = client.getEVAPatient("EVA", 7);
		assertSame(patient, client.getEVAPatient("EVA", 7));
		Object arzt = client.getEVAUeberweisenderArzt("EVA", 3);

		client.sendCommandToListener(client.getClientID(), "SDUPDATE EVA 7");
		client.sendCommandToListener(client.getClientID(), "UAUPDATE EVA 3");
		Thread.sleep(1000);
		assertNotSame(patient, client.getEVAPatient("EVA", 7));
		assertNotSame(arzt, client.getEVAUeberweisenderArzt("EVA", 3));
	}
}
