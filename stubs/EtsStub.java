/*
 * Stand-in for the KV-Connect mail server and the eTerminservice behind it. The mail server is GreenMail
 * (SMTPS on 127.0.0.1:8465, POP3S on 127.0.0.1:8995, the ports ETerminservice uses) with one KV-Connect user;
 * a small responder answers each eTS request (header X-KVC-Dienstkennung: eTS;...) with a reply mail to the
 * sender: X-KVC-Dienstkennung: eTS;..., In-Reply-To: the request's Message-ID, and the attachments it was given.
 * It computes nothing of the service's own.
 *
 * Start: java -cp <test classpath> stubs/EtsStub.java <user> <password as sent: PIN length, PIN, password> <answer file>...
 */
package stubs;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EtsStub implements AutoCloseable {

	private final GreenMail greenMail;
	private final GreenMailUser user;
	private final Thread responder;
	/** The attachments of the next replies; none: requests stay unanswered. */
	public final List<byte[]> answers = new CopyOnWriteArrayList<>();
	/** true: a reply is one plain text body (the first attachment's text), not a multipart. */
	public volatile boolean plainText;
	/** The eTS requests received so far. */
	public final List<MimeMessage> requests = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		EtsStub stub = new EtsStub(args[0], args[1]);
		for (int i = 2; i < args.length; i++) {
			stub.answers.add(Files.readAllBytes(Path.of(args[i])));
		}
		System.out.println("KV-Connect-Stand-in auf 127.0.0.1:8465 (SMTPS) und 8995 (POP3S)");
		Thread.currentThread().join();
	}

	public EtsStub(String login, String password) {
		greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(8465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
				new ServerSetup(8995, "127.0.0.1", ServerSetup.PROTOCOL_POP3S) });
		greenMail.start();
		user = greenMail.setUser(login + "@kv-safenet.de", login, password);
		responder = new Thread(this::respond, "EtsStub");
		responder.setDaemon(true);
		responder.start();
	}

	private void respond() {
		Set<String> handled = new HashSet<>();
		while (!Thread.currentThread().isInterrupted()) {
			for (MimeMessage request : greenMail.getReceivedMessages()) {
				try {
					String service = request.getHeader("X-KVC-Dienstkennung", null);
					if (service == null || !service.startsWith("eTS;") || request.getHeader("In-Reply-To") != null
							|| !handled.add(request.getMessageID())) {
						continue;
					}
					requests.add(request);
					if (!answers.isEmpty()) {
						user.deliver(reply(request));
					}
				} catch (MessagingException e) {
					System.err.println("EtsStub: " + e);
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private MimeMessage reply(MimeMessage request) throws MessagingException {
		MimeMessage reply = new MimeMessage(Session.getInstance(new Properties()));
		reply.setFrom(new InternetAddress("eTerminservice@kv-safenet.de"));
		reply.setRecipients(Message.RecipientType.TO, request.getFrom());
		reply.setSentDate(new Date());
		reply.setSubject("eTS-Antwort");
		reply.setHeader("X-KVC-Dienstkennung", "eTS;Antwort;V2.0");
		reply.setHeader("In-Reply-To", request.getMessageID());
		MimeMultipart multipart = new MimeMultipart();
		List<byte[]> attachments = new ArrayList<>(answers);
		for (int i = 0; i < attachments.size(); i++) {
			MimeBodyPart part = new MimeBodyPart();
			part.setContent(new String(attachments.get(i), java.nio.charset.StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
			part.setFileName("antwort" + i + ".xml");
			multipart.addBodyPart(part);
		}
		if (plainText) {
			reply.setText(new String(attachments.get(0), java.nio.charset.StandardCharsets.UTF_8));
		} else {
			reply.setContent(multipart);
		}
		reply.saveChanges();
		reply.setHeader("In-Reply-To", request.getMessageID());
		return reply;
	}

	@Override
	public void close() {
		responder.interrupt();
		greenMail.stop();
	}
}
