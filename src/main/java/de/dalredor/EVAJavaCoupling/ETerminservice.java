/*
 * Sends a FHIR XML document as a mail attachment to a remote service over authenticated SSL SMTP.
 * It then polls a POP3 inbox for the reply that references the sent message and returns that
 * reply's attachment text. Both request methods follow the same sequence: read settings and
 * credentials through M commands on the coupling's direct connection, build the addresses, probe
 * both mail ports with testKvc, log in once through getKvcSession, build and send the message,
 * then poll. getMailProperties supplies the one Properties object that testKvc, getKvcSession and
 * the JavaMail session all read, and ClientAuthenticator builds the login secret from PIN and
 * password. Results come back as a two-character status code, or "00 " followed by the reply text;
 * kvclog records send and receive events on the M side without throwing.
 */
package de.dalredor.EVAJavaCoupling;

import com.sun.mail.smtp.SMTPMessage;

import de.dalredor.EVAJavaCouplingInterface.Base64;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Diese Klasse führt Anfragen an den eTerminservice aus: Ein Vermittlungscode-Anforderungsdokument oder ein
 * TSS-Abrechnungsinformation-Anforderungsdokument wird als FHIR-Strukturdatensatz per KV-Connect zum Service
 * geschickt und seine Antwort zurückgegeben.
 */
public class ETerminservice {

    /**
     * Fordert einen Vermittlungscode an: Sendet das übergebene BASE64-kodierte Dokument
     * (Bundle.entry.resource=Composition) an den Service und gibt die Antwort zurück.
     *
     * @param ejc                    Aktuelle Kopplung
     * @param logger                 Für Fehlerausgaben
     * @param uci                    UCI, für die die Anfrage durchgeführt werden soll
     * @param muster                 Nummer des Musters, das mit dem BASE64-String verbunden ist
     * @param base64EncodedMsgBundle Bundle.entry.resource=Composition, BASE64-kodiert
     * @return Statuscode, bei Erfolg "00 " gefolgt von der Antwort
     */
    protected static String getCode(EVAJavaCoupling ejc, Logger logger, String uci,
                                    String muster, String base64EncodedMsgBundle) {
        // The coupling may hold no direct M connection. Returning here, before any command runs,
        // means the rest of the method needs no null checks on evaDirect.
        EVADirectImplementation evaDirect = ejc.getEvaDirect();
        if (evaDirect == null) {
            return "99"; // Mumps-Server nicht verfügbar
        }
        // uci must be non-null. An empty value stops here because every later M command and every
        // kvclog call runs against it, and kvclog does nothing for an empty uci.
        if (uci.isEmpty()) {
            return "97"; // kein UCI für eTS angegeben
        }

        // Dienstkennung mit Versionsangabe
        String request = "Vermittlungscode-Anforderung-" + muster;
        // The identifier serves as both the X-KVC-Dienstkennung header and the subject. For muster
        // "a" it reads "eTS;Vermittlungscode-Anforderung-a;V2.0", and the attachment is named
        // "Vermittlungscode-Anforderung-a.xml".
        String xkvc = "eTS;" + request + ";V2.0";
        String evaVersion = "";
        String kubez = "";

        // zieladresse im Testbetrieb
        String testMailTo = "";

        // Kommunikationsparameter
        String server = null;
        // The four connection settings start as null and are checked for null or empty after the
        // reads. A missing parameter therefore gets its own code instead of failing later inside
        // JavaMail.
        String userName = null;
        String password = null;
        String pin = null;
        // This local time is only a placeholder until the $H read below replaces it. The final
        // value becomes the Date header and the millisecond stamp in the debug file names.
        Date sentDate = new Date();
        try {
            // The commands run in this order. The first MumpsExecuteException or RemoteException
            // skips all remaining reads and yields "98", whichever read failed.
            evaVersion = evaDirect.executeCommand(null, uci, "W $$CALL^VERSIO()").trim();
            // The trimmed result decides test mode. Only when it equals the fixed value compared
            // below may the recipient differ from the default local part.
            kubez = evaDirect.executeCommand(null, uci, "d ^KUBEZ w KUBEZ").trim();
            // nur im Testmodus darf die Zieladresse abweichen, falls in PRM("KVCONNECT","ETS","TO") eine Zieladresse steht
            if (kubez.equals("ABASTU")) {
                // In test mode, an empty configured target falls back to a fixed test local part.
                // testMailTo is thus non-empty exactly in test mode, which the recipient choice
                // further down relies on.
                testMailTo = evaDirect.executeCommand(null, uci,
                        "W $G(^PRM(\"KVCONNECT\",\"ETS\",\"TO\"))").trim();
                if (testMailTo.isEmpty()) {
                    testMailTo = "eTerminservice.test";
                }
            }
            // The M horolog value is converted by MumpsHelper to a Calendar. The message date
            // therefore follows the M server clock rather than the JVM clock.
            sentDate = MumpsHelper.getCalendarFromHorolog(evaDirect.executeCommand(null,
                    uci, "w $H").trim()).getTime();
            // Unlike the other reads, the mail host is read in the fixed namespace "EVA" instead
            // of in uci, so it is shared across namespaces.
            server = evaDirect.executeCommand(null, "EVA",
                    "W $G(^PRM(\"EVABOX\",\"IP\"))").trim();
            // The credentials are stored encoded and are decoded by the M function PASSDEC^UTIL1.
            // Each result is trimmed so that whitespace from the write does not reach the login.
            userName = evaDirect.executeCommand(null, uci,
                    "W $$PASSDEC^UTIL1($G(^PRM(\"KVCONNECT\",\"LOGIN\",\"USER\")))").trim();
            password = evaDirect.executeCommand(null, uci,
                    "W $$PASSDEC^UTIL1($G(^PRM(\"KVCONNECT\",\"LOGIN\",\"PASSWORD\")))").trim();
            pin = evaDirect.executeCommand(null, uci,
                    "W $$PASSDEC^UTIL1($G(^PRM(\"KVCONNECT\",\"LOGIN\",\"PIN\")))").trim();
        } catch (MumpsExecuteException | RemoteException e) {
            logger.log(Level.WARNING, "eTS:", e);
            return "98"; // Versionsparameter oder Kommunikationsparameter nicht lesbar
        }
        // leere Kommunikationsparameter?
        if (server == null || server.isEmpty()) {
            // The checks run in the order server, user, password, PIN, so only the first missing
            // setting is reported. For example, a missing server and a missing user together yield
            // "96".
            return "96"; // kein Mailserver definiert
        }
        if (userName == null || userName.isEmpty()) {
            return "80"; // kein Benutzername definiert
        }
        if (password == null || password.isEmpty()) {
            return "81"; // kein Passwort definiert
        }
        if (pin == null || pin.isEmpty()) {
            return "82"; // keine PIN definiert
        }

        InternetAddress mailFrom;
        InternetAddress mailTo;
        try {
            // The sender's local part is the decoded user name under a fixed mail domain. A user
            // name that the address parser rejects yields "70".
            mailFrom = new InternetAddress(userName.concat("@kv-safenet.de"));
        } catch (AddressException e) {
            logger.log(Level.WARNING, "eTS", e);
            return "70"; // Fehlerhaftes From: $G(^PRM("KVCONNECT","LOGIN","USER"))
        }

        try {
            // The recipient's local part is the default service name unless test mode filled
            // testMailTo. The domain is the same fixed one used for the sender.
            mailTo = new InternetAddress((testMailTo.isEmpty() ? "eTerminservice" : testMailTo).concat("@kv-safenet.de"));
        } catch (AddressException e) {
            logger.log(Level.WARNING, "eTS", e);
            return "71"; // Fehlerhaftes To: $G(^PRM("KVCONNECT","ETS","TO"))
        }

        // Verbindungstest
        Properties mailProperties = getMailProperties(server, userName);
        // A raw TCP probe of both ports (2 s each) fails faster than a JavaMail connect. It
        // separates an unreachable host ("60") from a rejected login ("61").
        if (!testKvc(logger, mailProperties)) {
            return "60"; // Verbindungstimeout
        }
        // Logging in once here checks the credentials before any message is built. The returned
        // session keeps the authenticator for the later transport and store connects.
        Session session = getKvcSession(logger, mailProperties, userName, password, pin);
        if (session == null) {
            return "61"; // Anmeldung bei KV-Connect fehlgeschlagen
        }
        // The coupling's debug mode switches JavaMail protocol tracing on for this session only.
        session.setDebug(ejc.isDebugMode());

        // SMTPMessage is used because it carries the MAIL FROM extension set below.
        SMTPMessage mimeMessageOut = new SMTPMessage(session);
        try {
            // updateHeaders runs during saveChanges and would otherwise pick a transfer encoding
            // from the content. Setting the header after super forces base64 for the attachment.
            MimeBodyPart mimeBodyPart = new MimeBodyPart() {
                @Override
                protected void updateHeaders() throws MessagingException {
                    super.updateHeaders();
                    // erzwinge Base64 in einem anhang statt quoted-printable
                    setHeader("Content-Transfer-Encoding", "base64");
                }
            };
            mimeBodyPart.setDisposition(Part.ATTACHMENT);
            mimeBodyPart.setFileName(request.concat(".xml"));
            // The input is base64-decoded to raw bytes here and re-encoded as base64 on the wire
            // by the forced header. The declared type is FHIR XML in UTF-8.
            mimeBodyPart.setDataHandler(new DataHandler(
                    new ByteArrayDataSource(Base64.decodeFast(base64EncodedMsgBundle),
                            "application/fhir+xml; charset=UTF-8")));
            // This text is appended to the SMTP MAIL FROM command. Together with
            // mail.smtp.allow8bitmime from getMailProperties, it declares an 8-bit body.
            mimeMessageOut.setMailExtension("BODY=8BITMIME");
            mimeMessageOut.setHeader("X-KVC-Dienstkennung", xkvc);
            mimeMessageOut.setHeader("X-KVC-Sendersystem", "EVA;V" + evaVersion);
            mimeMessageOut.setFrom(mailFrom);
            mimeMessageOut.setSentDate(sentDate);
            mimeMessageOut.setSubject(xkvc);
            mimeMessageOut.addRecipient(Message.RecipientType.TO, mailTo);
            mimeMessageOut.setContent(new MimeMultipart(mimeBodyPart));
            // saveChanges updates all headers and assigns the Message-ID. The reply loop compares
            // In-Reply-To against that ID, so this call must come before sending and polling.
            mimeMessageOut.saveChanges();
            // The request is dumped as an .eml file under the temp directory, named with the
            // server-time milliseconds. A write failure is only logged and does not stop the
            // request.
            if (ejc.isDebugMode()) {
                try (FileOutputStream out = new FileOutputStream(ejc.getTempDir()
                        .concat("/request-").concat("" + sentDate.getTime()).concat(".eml"))) {
                    mimeMessageOut.writeTo(out);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "eTS", e);
                }
            }
        } catch (MessagingException e) {
            logger.log(Level.WARNING, "eTS", e);
            return "50"; // Fehler beim Erstellen der Anfrage
        }
        // Anfrage schicken
        Transport transport = null;
        try {
            // The transport protocol comes from mail.transport.protocol. connect() without
            // arguments takes host and user from the properties and asks ClientAuthenticator for
            // the password.
            transport = session.getTransport();
            transport.connect();
            // The recipients are read back from the message itself, which holds only mailTo.
            transport.sendMessage(mimeMessageOut, mimeMessageOut.getAllRecipients());
            // This runs only after sendMessage has returned, so the M log records a send only when
            // the transport accepted it.
            kvclog(evaDirect, uci, Level.INFO, "", 8,
                    "Vermittlungscode-Anforderung " + muster.toUpperCase() + " versendet an " + mailTo);
        } catch (MessagingException e) {
            logger.log(Level.WARNING, "eTS", e);
            return "40"; // Anfrage konnte nicht versendet werden
        } finally {
            // The close runs on both the success path and the "40" path. A close failure is only
            // logged, and the code already chosen stands.
            if (transport != null && transport.isConnected()) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    logger.log(Level.WARNING, "eTS", e);
                }
            }
        }

        // Antwort bearbeiten
        boolean expungeFlag = false;
        // Once set, expungeFlag stays true for the rest of the polling. Every later close of the
        // inbox, including the one in the finally block after an early return, then expunges the
        // messages marked deleted.
        Store store = null;
        Folder remoteInbox = null;
        try {
            store = session.getStore();
            // The store protocol is pop3 from the properties, and POP3 offers only the INBOX
            // folder.
            store.connect();
            remoteInbox = store.getFolder("INBOX");
            // jede Sekunde prüfen, höchstens 20 Sekunden lang
            long maxTime = System.currentTimeMillis() + 19999;
            // The deadline is the start time plus 19999 ms, and each pass sleeps 1000 ms before
            // checking it. Passes at about 1 s to 19 s poll the inbox, and the pass at about 20 s
            // returns "20". Slow server round trips reduce the number of polls.
            while (true) {
                Thread.sleep(1000);
                if (System.currentTimeMillis() > maxTime) {
                    logger.log(Level.WARNING, "eTS: Request-Timeout 20s");
                    return "20"; // Nachricht nicht innerhalb von 20 Sekunden gekommen
                }
                // The folder is opened anew in each pass and closed at its end, so each pass reads
                // a fresh message list. POP3 deletions only take effect on a close with expunge.
                remoteInbox.open(Folder.READ_WRITE);
                if (remoteInbox.getMessageCount() > 0) {
                    Message[] messageIns = remoteInbox.getMessages();
                    for (Message messageIn : messageIns) {
                        MimeMessage mimeMessageIn = (MimeMessage) messageIn;
                        String xKVC = mimeMessageIn.getHeader("X-KVC-Dienstkennung", null);
                        // Messages without this header, or with another prefix, stay in the inbox
                        // untouched.
                        if (xKVC != null && xKVC.startsWith("eTS;")) {
                            // nur Nachrichten mit eTS-Dienstkennung werden betrachtet
                            if (mimeMessageIn.getSentDate().getTime() < System.currentTimeMillis() - 300000L) {
                                // diese Mail ist älter als 5 Minuten
                                expungeFlag = true;
                                // A service message older than 300000 ms (five minutes) before the
                                // JVM's current time, judged by its sent date, is marked deleted.
                                // It disappears at the next close with expunge, so stale replies
                                // do not pile up.
                                mimeMessageIn.setFlag(Flags.Flag.DELETED, true);
                                logger.log(Level.INFO,
                                        "eTS: Nachricht ist eine obsolete Mail bzgl. eTerminservice, wird gelöscht");
                            } else {
                                // Only the first In-Reply-To line is examined. A fresh service
                                // message without that header stays in the inbox unchanged.
                                Enumeration headerLinesInReplyTo = mimeMessageIn
                                        .getMatchingHeaderLines(new String[]{"In-Reply-To"});
                                if (headerLinesInReplyTo.hasMoreElements()) {
                                    // The line has the form "In-Reply-To: <id>". That prefix is 13
                                    // characters long, so substring(13) leaves just the ID for an
                                    // exact comparison with the sent Message-ID.
                                    String headerLine = headerLinesInReplyTo.nextElement().toString();
                                    // "In-Reply-To: " abschneiden und mit der eigenen Message-ID vergleichen
                                    if (Objects.equals(mimeMessageOut.getMessageID(), headerLine.substring(13))) {
                                        // The copy constructor reads the whole source message. The
                                        // dump and the attachment parsing below then work on this
                                        // local copy.
                                        MimeMessage mimeMessage = new MimeMessage(mimeMessageIn);
                                        if (ejc.isDebugMode()) {
                                            try (FileOutputStream out = new FileOutputStream(ejc.getTempDir()
                                                    .concat("/response-").concat("" + sentDate.getTime())
                                                    .concat(".eml"))) {
                                                mimeMessage.writeTo(out);
                                            } catch (IOException e) {
                                                logger.log(Level.WARNING, "eTS", e);
                                            }
                                        }
                                        // Content that is not multipart is treated as an empty
                                        // multipart, which leads to an empty result and code "01".
                                        MimeMultipart multiPart = mimeMessage.getContent() instanceof MimeMultipart content ? content : new MimeMultipart();
                                        // The matched reply is marked deleted before its content
                                        // is checked. It is removed on close whichever code is
                                        // returned.
                                        expungeFlag = true;
                                        mimeMessageIn.setFlag(Flags.Flag.DELETED, true);
                                        // ersten Anhang lesen
                                        String result = "";
                                        // Parts are taken by position, not by disposition. Part 0
                                        // is the result, part 1 (if present) is appended after
                                        // CRLF, and further parts are ignored. baos.toString()
                                        // decodes with the platform default charset.
                                        if (multiPart.getCount() > 0) {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream(3000);
                                            multiPart.getBodyPart(0).getDataHandler().writeTo(baos);
                                            result = baos.toString();
                                            // zweiter Anhang ist optional
                                            if (multiPart.getCount() > 1) {
                                                baos.reset();
                                                multiPart.getBodyPart(1).getDataHandler().writeTo(baos);
                                                result = result.concat("\r\n").concat(baos.toString());
                                            }
                                        }
                                        // The first From address, or the fixed placeholder when
                                        // there is none, only feeds the log line below.
                                        String from = "Unbekannt";
                                        if (mimeMessage.getFrom() != null && mimeMessage.getFrom().length > 0) {
                                            from = mimeMessage.getFrom()[0].toString();
                                        }
                                        // The signature check comes before the empty check. A text
                                        // containing either marker yields "10" even if it also
                                        // contains other data.
                                        if (result.contains("status.code=10")
                                                || result.contains("status.code.description=Zertifikat ist ungueltig")) {
                                            logger.log(Level.WARNING, "eTS: Nachricht mit ungültiger Signatur empfangen");
                                            return "10"; // Antwort mit ungültiger Signatur erhalten
                                        }
                                        if (result.isEmpty()) {
                                            logger.log(Level.WARNING, "eTS: Nachricht ohne Anhang empfangen");
                                            return "01"; // Antwort ohne Anhang erhalten
                                        }
                                        // Success is logged to M first. The caller then receives
                                        // "00", one space, and the attachment text.
                                        kvclog(evaDirect, uci, Level.INFO, "", 8,
                                                "Vermittlungscode-Lieferung " + muster.toUpperCase() + " empfangen von " + from);
                                        return "00 " + result; // alles in Ordnung
                                    }
                                }
                            }
                        }
                    }
                }
                // This line is reached only when no message matched in this pass. It expunges if
                // any message was marked in this pass or an earlier one.
                remoteInbox.close(expungeFlag);
            }
        } catch (InterruptedException | MessagingException | SecurityException | IOException e) {
            // The sleep's InterruptedException, the mail and IO failures and a SecurityException
            // all map to "30". The finally block still closes the folder and the store.
            logger.log(Level.WARNING, "eTS", e);
            return "30"; // Fehler beim Empfangen der Nachricht
        } finally {
            // After a return from inside the loop the folder is still open. This close applies the
            // deletions marked during that pass.
            if (remoteInbox != null && remoteInbox.isOpen()) {
                try {
                    remoteInbox.close(expungeFlag);
                } catch (MessagingException e) {
                    logger.log(Level.WARNING, "eTS", e);
                }
            }
            // The store is closed last, after its folder, whether polling succeeded or failed.
            if (store != null) {
                try {
                    store.close();
                } catch (MessagingException e) {
                    logger.log(Level.WARNING, "eTS", e);
                }
            }
        }
    }

    /**
     * Fordert die TSS-Abrechnungsinformation an: Sendet das übergebene BASE64-kodierte Dokument
     * (Bundle.entry.resource=Composition) an den Service und gibt die Antwort zurück.
     *
     * @param ejc                    Aktuelle Kopplung
     * @param logger                 Für Fehlerausgaben
     * @param uci                    UCI, für die die Anfrage durchgeführt werden soll
     * @param base64EncodedMsgBundle Bundle.entry.resource=Composition, BASE64-kodiert
     * @return Statuscode, bei Erfolg "00 " gefolgt von der Antwort
     */
    protected static String getAppointments(EVAJavaCoupling ejc, Logger logger, String uci, String base64EncodedMsgBundle) {
        // This method has the same preconditions and the same code values as getCode; only the
        // request name and the log texts differ.
        EVADirectImplementation evaDirect = ejc.getEvaDirect();
        if (evaDirect == null) {
            return "99"; // Mumps-Server nicht verfügbar
        }
        if (uci.isEmpty()) {
            return "97"; // kein UCI für eTS angegeben
        }

        // Dienstkennung mit Versionsangabe
        String request = "TSS-Abrechnungsinformation-Anforderung";
        // The request name is fixed and has no muster part. The attachment is named
        // "TSS-Abrechnungsinformation-Anforderung.xml".
        String xkvc = "eTS;" + request + ";V2.0";
        String evaVersion = "";
        String kubez = "";

        // zieladresse im Testbetrieb
        String testMailTo = "";

        // Kommunikationsparameter
        String server = null;
        String userName = null;
        String password = null;
        String pin = null;
        Date sentDate = new Date();

        // The settings are read in the same order as in getCode. Any M failure stops the reads and
        // yields "98".
        try {
            evaVersion = evaDirect.executeCommand(null, uci, "W $$CALL^VERSIO()").trim();
            kubez = evaDirect.executeCommand(null, uci, "d ^KUBEZ w KUBEZ").trim();
            // nur im Testmodus darf die Zieladresse abweichen, falls in PRM("KVCONNECT","ETS","TO") eine Zieladresse steht
            if (kubez.equals("ABASTU")) {
                testMailTo = evaDirect.executeCommand(null, uci,
                        "W $G(^PRM(\"KVCONNECT\",\"ETS\",\"TO\"))").trim();
                if (testMailTo.isEmpty()) {
                    testMailTo = "eTerminservice.test";
                }
            }
            sentDate = MumpsHelper.getCalendarFromHorolog(evaDirect.executeCommand(null,
                    uci, "w $H").trim()).getTime();
            server = evaDirect.executeCommand(null, "EVA",
                    "W $G(^PRM(\"EVABOX\",\"IP\"))").trim();
            userName = evaDirect.executeCommand(null, uci,
                    "W $$PASSDEC^UTIL1($G(^PRM(\"KVCONNECT\",\"LOGIN\",\"USER\")))").trim();
            password = evaDirect.executeCommand(null, uci,
                    "W $$PASSDEC^UTIL1($G(^PRM(\"KVCONNECT\",\"LOGIN\",\"PASSWORD\")))").trim();
            pin = evaDirect.executeCommand(null, uci,
                    "W $$PASSDEC^UTIL1($G(^PRM(\"KVCONNECT\",\"LOGIN\",\"PIN\")))").trim();
        } catch (MumpsExecuteException | RemoteException e) {
            logger.log(Level.WARNING, "eTS:", e);
            return "98"; // Versionsparameter oder Kommunikationsparameter nicht lesbar
        }
        // leere Kommunikationsparameter?
        if (server == null || server.isEmpty()) {
            // The checks run in the same order as in getCode, so only the first missing setting is
            // reported.
            return "96"; // kein Mailserver definiert
        }
        if (userName == null || userName.isEmpty()) {
            return "80"; // kein Benutzername definiert
        }
        if (password == null || password.isEmpty()) {
            return "81"; // kein Passwort definiert
        }
        if (pin == null || pin.isEmpty()) {
            return "82"; // keine PIN definiert
        }

        InternetAddress mailFrom;
        InternetAddress mailTo;
        try {
            mailFrom = new InternetAddress(userName.concat("@kv-safenet.de"));
        } catch (AddressException e) {
            logger.log(Level.WARNING, "eTS", e);
            return "70"; // Fehlerhaftes From: $G(^PRM("KVCONNECT","LOGIN","USER"))
        }

        try {
            mailTo = new InternetAddress((testMailTo.isEmpty() ? "eTerminservice" : testMailTo).concat("@kv-safenet.de"));
        } catch (AddressException e) {
            logger.log(Level.WARNING, "eTS", e);
            return "71"; // Fehlerhaftes To: $G(^PRM("KVCONNECT","ETS","TO"))
        }

        // Verbindungstest
        Properties mailProperties = getMailProperties(server, userName);
        // The port probe runs before the login, so "60" always takes precedence over "61".
        if (!testKvc(logger, mailProperties)) {
            return "60"; // Verbindungstimeout
        }
        Session session = getKvcSession(logger, mailProperties, userName, password, pin);
        if (session == null) {
            return "61"; // Anmeldung bei KV-Connect fehlgeschlagen
        }
        session.setDebug(ejc.isDebugMode());

        SMTPMessage mimeMessageOut = new SMTPMessage(session);
        try {
            // Base64 is forced for the attachment here as well, through the same updateHeaders
            // override.
            MimeBodyPart mimeBodyPart = new MimeBodyPart() {
                @Override
                protected void updateHeaders() throws MessagingException {
                    super.updateHeaders();
                    // erzwinge Base64 in einem anhang statt quoted-printable
                    setHeader("Content-Transfer-Encoding", "base64");
                }
            };
            mimeBodyPart.setDisposition(Part.ATTACHMENT);
            mimeBodyPart.setFileName(request.concat(".xml"));
            mimeBodyPart.setDataHandler(new DataHandler(
                    new ByteArrayDataSource(Base64.decodeFast(base64EncodedMsgBundle),
                            "application/fhir+xml; charset=UTF-8")));
            mimeMessageOut.setMailExtension("BODY=8BITMIME");
            mimeMessageOut.setHeader("X-KVC-Dienstkennung", xkvc);
            mimeMessageOut.setHeader("X-KVC-Sendersystem", "EVA;V" + evaVersion);
            mimeMessageOut.setFrom(mailFrom);
            mimeMessageOut.setSentDate(sentDate);
            mimeMessageOut.setSubject(xkvc);
            mimeMessageOut.addRecipient(Message.RecipientType.TO, mailTo);
            mimeMessageOut.setContent(new MimeMultipart(mimeBodyPart));
            // saveChanges assigns the Message-ID that the polling loop below matches against
            // In-Reply-To.
            mimeMessageOut.saveChanges();
            if (ejc.isDebugMode()) {
                try (FileOutputStream out = new FileOutputStream(ejc.getTempDir()
                        .concat("/request-").concat("" + sentDate.getTime()).concat(".eml"))) {
                    mimeMessageOut.writeTo(out);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "eTS", e);
                }
            }
        } catch (MessagingException e) {
            logger.log(Level.WARNING, "eTS", e);
            return "50"; // Fehler beim Erstellen der Anfrage
        }
        // Anfrage schicken
        Transport transport = null;
        try {
            transport = session.getTransport();
            transport.connect();
            transport.sendMessage(mimeMessageOut, mimeMessageOut.getAllRecipients());
            // This log entry is written only after a successful sendMessage.
            kvclog(evaDirect, uci, Level.INFO, "", 8,
                    "TSS-Abrechungsinformation-Anforderung versendet an " + mailTo);
        } catch (MessagingException e) {
            logger.log(Level.WARNING, "eTS", e);
            return "40"; // Anfrage konnte nicht versendet werden
        } finally {
            if (transport != null && transport.isConnected()) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    logger.log(Level.WARNING, "eTS", e);
                }
            }
        }

        // Antwort bearbeiten
        boolean expungeFlag = false;
        Store store = null;
        Folder remoteInbox = null;
        try {
            store = session.getStore();
            store.connect();
            remoteInbox = store.getFolder("INBOX");
            // jede Sekunde prüfen, höchstens 20 Sekunden lang
            long maxTime = System.currentTimeMillis() + 19999;
            // The timing is the same as in getCode: about nineteen polls, one second apart, before
            // "20".
            while (true) {
                Thread.sleep(1000);
                if (System.currentTimeMillis() > maxTime) {
                    logger.log(Level.WARNING, "eTS: Request-Timeout 20s");
                    return "20"; // Nachricht nicht innerhalb von 20 Sekunden gekommen
                }
                remoteInbox.open(Folder.READ_WRITE);
                if (remoteInbox.getMessageCount() > 0) {
                    Message[] messageIns = remoteInbox.getMessages();
                    for (Message messageIn : messageIns) {
                        MimeMessage mimeMessageIn = (MimeMessage) messageIn;
                        String xKVC = mimeMessageIn.getHeader("X-KVC-Dienstkennung", null);
                        // Service messages that are not replies to this request and are under five
                        // minutes old stay in the inbox for a later call.
                        if (xKVC != null
                                && xKVC.startsWith("eTS;")) {
                            // nur Nachrichten mit eTS-Dienstkennung werden betrachtet
                            if (mimeMessageIn.getSentDate().getTime() < System.currentTimeMillis() - 300000L) {
                                // diese Mail ist älter als 5 Minuten
                                expungeFlag = true;
                                mimeMessageIn.setFlag(Flags.Flag.DELETED, true);
                                logger.log(Level.INFO,
                                        "eTS: Nachricht ist eine obsolete Mail bzgl. eTerminservice, wird gelöscht");
                            } else {
                                Enumeration headerLinesInReplyTo = mimeMessageIn.getMatchingHeaderLines(new String[]{"In-Reply-To"});
                                if (headerLinesInReplyTo.hasMoreElements()) {
                                    String headerLine = headerLinesInReplyTo.nextElement().toString();
                                    // "In-Reply-To: " abschneiden und mit der eigenen Message-ID vergleichen
                                    if (Objects.equals(mimeMessageOut.getMessageID(), headerLine.substring(13))) {
                                        MimeMessage mimeMessage = new MimeMessage(mimeMessageIn);
                                        if (ejc.isDebugMode()) {
                                            try (FileOutputStream out = new FileOutputStream(ejc.getTempDir()
                                                    .concat("/response-").concat("" + sentDate.getTime())
                                                    .concat(".eml"))) {
                                                mimeMessage.writeTo(out);
                                            } catch (IOException e) {
                                                logger.log(Level.WARNING, "eTS", e);
                                            }
                                        }
                                        // Here the reply is marked deleted before getContent is
                                        // called. A reply whose content cannot be read is
                                        // therefore still removed when the finally block closes
                                        // the folder.
                                        expungeFlag = true;
                                        mimeMessageIn.setFlag(Flags.Flag.DELETED, true);
                                        MimeMultipart multiPart = mimeMessage.getContent() instanceof MimeMultipart content ? content : new MimeMultipart();
                                        // ersten Anhang lesen
                                        String result = "";
                                        // The first part becomes the result, an optional second
                                        // part is appended after CRLF, and any further parts are
                                        // dropped.
                                        if (multiPart.getCount() > 0) {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream(3000);
                                            multiPart.getBodyPart(0).getDataHandler().writeTo(baos);
                                            result = baos.toString();
                                            // zweiter Anhang ist optional
                                            if (multiPart.getCount() > 1) {
                                                baos.reset();
                                                multiPart.getBodyPart(1).getDataHandler().writeTo(baos);
                                                result = result.concat("\r\n").concat(baos.toString());
                                            }
                                        }
                                        String from = "Unbekannt";
                                        if (mimeMessage.getFrom() != null && mimeMessage.getFrom().length > 0) {
                                            from = mimeMessage.getFrom()[0].toString();
                                        }
                                        // The same markers as in getCode produce "10" before the
                                        // empty-result check.
                                        if (result.contains("status.code=10")
                                                || result.contains("status.code.description=Zertifikat ist ungueltig")) {
                                            logger.log(Level.WARNING, "eTS: Nachricht mit ungültiger Signatur empfangen");
                                            return "10"; // Antwort mit ungültiger Signatur erhalten
                                        }
                                        if (result.isEmpty()) {
                                            logger.log(Level.WARNING, "eTS: Nachricht ohne Anhang empfangen");
                                            return "01"; // Antwort ohne Anhang erhalten
                                        }
                                        kvclog(evaDirect, uci, Level.INFO, "", 8,
                                                "TSS-Abrechnungsinformation-Lieferung empfangen von " + from);
                                        return "00 " + result; // alles in Ordnung
                                    }
                                }
                            }
                        }
                    }
                }
                remoteInbox.close(expungeFlag);
            }
        } catch (InterruptedException | MessagingException | RuntimeException | IOException e) {
            // RuntimeException is caught here, so unchecked failures during polling also return
            // "30". One example is a ClassCastException from the MimeMessage cast.
            logger.log(Level.WARNING, "eTS", e);
            return "30"; // Fehler beim Empfangen der Nachricht
        } finally {
            // This close runs after early returns from the loop and applies the pending deletions.
            if (remoteInbox != null && remoteInbox.isOpen()) {
                try {
                    remoteInbox.close(expungeFlag);
                } catch (MessagingException e) {
                    logger.log(Level.WARNING, "eTS", e);
                }
            }
            if (store != null) {
                try {
                    store.close();
                } catch (MessagingException e) {
                    logger.log(Level.WARNING, "eTS", e);
                }
            }
        }
    }

    /**
     * Mailparameter für eigene Session.
     */
    protected static Properties getMailProperties(String server, String userName) {
        // The single Properties object drives both protocols. testKvc also reads mail.host,
        // mail.pop3.port and mail.smtp.port from it, so those keys must stay in step with the
        // probe.
        Properties properties = new Properties();
        // mail.host and mail.user are the shared defaults that argument-less connect calls use for
        // both the store and the transport.
        properties.setProperty("mail.host", server);
        properties.setProperty("mail.user", userName);
        properties.setProperty("mail.store.protocol", "pop3");
        properties.setProperty("mail.transport.protocol", "smtp");
        properties.setProperty("mail.pop3.port", "8995");
        // The 5000 ms connection timeouts apply to JavaMail connects and are separate from the
        // 2000 ms socket probe in testKvc.
        properties.setProperty("mail.pop3.connectiontimeout", "5000"); // 5 Sekunden
        properties.setProperty("mail.pop3.ssl.enable", "true");
        properties.setProperty("mail.pop3.ssl.trust", server);
        // Setting disablecapa stops the POP3 provider from sending the CAPA command after
        // connecting.
        properties.setProperty("mail.pop3.disablecapa", "true");
        properties.setProperty("mail.smtp.port", "8465");
        properties.setProperty("mail.smtp.connectiontimeout", "5000"); // 5 Sekunden
        properties.setProperty("mail.smtp.auth", "true");
        properties.setProperty("mail.smtp.ssl.enable", "true");
        properties.setProperty("mail.smtp.ssl.trust", server);
        // allow8bitmime lets the SMTP provider send 8-bit text parts where the server supports it.
        // The attachment keeps base64 through its overridden headers.
        properties.setProperty("mail.smtp.allow8bitmime", "true");
        // Tracing stays off by default; callers switch it on per session with setDebug.
        properties.setProperty("mail.debug", "false");
        return properties;
    }

    /**
     * Schreibt einen Protokolleintrag über KVCLOG^KVCONNEH. Fehler beim Schreiben werden ignoriert.
     * Die Meldung wird auf 254 Zeichen gekürzt.
     */
    protected static void kvclog(EVADirectImplementation evaDirect, String uci, Level level, String mailId, int service, String msg) {
        // Logging is skipped silently when there is no connection or uci is empty. A null uci
        // would throw here.
        if (evaDirect != null && !uci.isEmpty()) {
            // This builds an M DO call with five quoted arguments. Only msg is trimmed, has its
            // quotation marks escaped and is cut to 254 characters after escaping, so escaped
            // quotes count toward the limit. For level INFO and service 8 the call starts D
            // KVCLOG^KVCONNEH("<uci>","INFO","","8",…
            String cmd = "D KVCLOG^KVCONNEH(\"" + uci + "\",\"" + level.getName()
                    + "\",\"" + mailId
                    + "\",\"" + service
                    + "\",\"" + StringUtils.substring(MumpsHelper.escapeQuotationMarks(StringUtils.trimToEmpty(msg)), 0, 254)
                    + "\")";
            try {
                // Failures are swallowed so that logging never changes the status code the callers
                // return.
                evaDirect.executeCommand(null, uci, cmd);
            } catch (RemoteException | MumpsExecuteException e) {
                //keine Fehlerausgabe
            }
        }
    }

    /**
     * Realisiert die Authentifizierung für KV-Safenet. Das Passwort setzt sich aus der zweistelligen Länge der PIN,
     * der PIN und dem eigentlichen Passwort zusammen.
     * Beispiel: PIN=12345 und Passwort meinPasswort werden zu 0512345meinPasswort
     */
    protected static class ClientAuthenticator extends Authenticator {
        /**
         * The credentials are built once in the constructor and handed out unchanged on every
         * authentication request.
         */
        PasswordAuthentication pwAuth;

        public ClientAuthenticator(String name, String password, String pin) {
            // DecimalFormat("00") pads the PIN length to at least two digits. A four-character PIN
            // gives the prefix "04", and a PIN of 100 or more characters gives three digits. pin
            // and password must be non-null.
            String pwconstruct = String.format("%s%s%s", new DecimalFormat("00").format(pin.length()), pin, password);
            this.pwAuth = new PasswordAuthentication(name, pwconstruct);
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return pwAuth;
        }
    }

    /**
     * Erzeugt eine Verbindungssession mit KV-Connect und verifiziert diese dann, indem versucht wird, den Speicher zu öffnen.
     *
     * @param logger         Fehlerausgabe
     * @param mailProperties Mail-Eigenschaften für KV-Connect
     * @param userName       Benutzername
     * @param password       Passwort
     * @param pin            PIN, wird dem Passwort vorangestellt
     * @return die Session oder null, falls die Anmeldung fehlschlägt
     */
    protected static Session getKvcSession(Logger logger, Properties mailProperties, String userName, String password, String pin) {
        // getInstance creates a new session rather than the shared default. Each request therefore
        // uses its own properties and authenticator.
        Session session = Session.getInstance(mailProperties,
                new ClientAuthenticator(userName, password, pin));
        Store store = null;
        try {
            store = session.getStore();
            // connect() without arguments uses mail.host and mail.user and asks the authenticator
            // for the password. A rejected POP3 login throws, and the method then returns null.
            store.connect();
            // The session is returned even though this store is closed in finally. Callers open
            // their own transports and stores from it.
            return session;
        } catch (MessagingException | SecurityException e) {
            logger.log(Level.WARNING, "eTS", e);
            return null;
        } finally {
            if (store != null) {
                try {
                    // A failed close is only logged; it does not turn a successful login into
                    // null.
                    store.close();
                } catch (MessagingException e) {
                    logger.log(Level.WARNING, "eTS", e);
                }
            }
        }
    }

    /**
     * Prüft die Verbindung zu KV-Connect.
     *
     * @param logger         Fehlerausgabe
     * @param mailProperties Mail-Eigenschaften für KV-Connect
     */
    protected static boolean testKvc(Logger logger, Properties mailProperties) {
        // The POP3 port is probed first, then the SMTP port, each with a 2000 ms timeout. The
        // first failure ends the check.
        Socket socket = null;
        try {
            socket = new Socket();
            // A missing or non-numeric port raises NumberFormatException. A null host or an
            // out-of-range port raises IllegalArgumentException, and both cases return false.
            socket.connect(new InetSocketAddress(mailProperties.getProperty("mail.host"),
                    Integer.parseInt(mailProperties.getProperty("mail.pop3.port"))), 2000); // 2s Zeitlimit
            // The first socket is closed explicitly before the variable is reused, because the
            // finally block only sees the last socket.
            socket.close();
            socket = new Socket();
            socket.connect(new InetSocketAddress(mailProperties.getProperty("mail.host"),
                    Integer.parseInt(mailProperties.getProperty("mail.smtp.port"))), 2000); // 2s Zeitlimit
            // The second socket is left open here and is closed by the finally block.
            return true;
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "eTS", e);
            return false;
        } catch (IOException | IllegalArgumentException e) {
            logger.log(Level.WARNING, "eTS", e);
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "eTS", e);
                }
            }
        }
    }
}
