package de.dalredor.EVAJavaCoupling.module.epa.extract;

import de.dalredor.EVAJavaCoupling.EVAJavaCoupling;
import de.dalredor.EVAJavaCoupling.module.epa.object.Result;
import de.dalredor.EVAJavaCoupling.module.epa.util.XMLHelper;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

// Einlesen von Dokumenten-Antworten aus dem Konnektor (Dokumente hochladen, etc.)
public class RegistryResponse {

    private static final Logger logger = EVAJavaCoupling.getLogger();

    /**
     * Reads a connector reply file (header and body separated by the first blank line) and maps it
     * to a Result. Every failure returns an error Result instead of throwing.
     */
    public static Result extract(Path path) {
        Document document;
        try {
            // MIME-Datei auslesen
            String fileContent = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);

            // MIME-Datei besteht aus dem Header und dem Body, getrennt durch zwei CRLF
            String[] splitted = fileContent.split("\r\n\r\n", 2);
            // The limit of 2 splits only at the first CRLF CRLF, so blank lines inside the body
            // stay intact. A file without any blank line gives a single element and is rejected
            // here.
            if (splitted.length != 2) {
                logger.severe("Antwortdatei des Konnektors enthält keinen Header und Body");
                return new Result("Antwort des Konnektors wurde nicht verstanden");
            }

            // Im Body wird das XML in einen MIME-Part gepackt. Für die XML-Verarbeitung muss das XML also
            // aus der MIME-Struktur extrahiert werden.
            String xmlPart = splitted[1];

            // Antworten starten normalerweise mit XML-Antwort (mit "<" o.Ä. beginnend).
            // Wenn der Body mit einem JSON-Objekt beginnt ({"...), handelt es sich um einen Fehler von Aktensystemseite.
            // Der JSON-Body wird dann hier in einen Fehlertext umgewandelt.
            if(xmlPart.startsWith("{")) {
                // This matches only when "errorCode" is the very first key after the opening
                // brace. It captures up to the first quote that has no backslash before it.
                // Example: {"errorCode":"A\"B"} captures A\"B, which unescapeJson turns into A"B.
                Pattern pattern = Pattern.compile("\\{\"errorCode\":\"(.+?)(?=(?<!\\\\)\")");
                Matcher matcher = pattern.matcher(xmlPart);
                if(matcher.find()) {
                    return new Result("Aktensystem meldet den Fehler \"" + StringEscapeUtils.unescapeJson(matcher.group(1)) + "\"");
                }
                else
                    return new Result("Aktensystem meldet einen Fehler");
            }

            // XML auslesen
            SAXReader reader = SAXReader.createDefault();
            // Namespaces are stripped before parsing, so the unprefixed XPath expressions below
            // match.
            InputSource sourceXML = new InputSource(new StringReader(
                    // Wenn die Namespaces nicht vor dem Auslesen entfernt werden, muss "//*[local-name()='your-tag']"
                    // verwendet werden, um Elemente auszulesen statt "//your-tag"
                    XMLHelper.removeNamespaces(XMLHelper.getMIMEXMLBodyPart(xmlPart))));
            document = reader.read(sourceXML);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Antwortdatei des Konnektors konnte nicht gelesen werden", ex);
            return new Result("Antwort des Aktensystems konnte nicht gelesen werden");
        } catch (DocumentException ex) {
            logger.log(Level.SEVERE, "Antwort des Konnektors konnte nicht geparst werden (XML kaputt)", ex);
            return new Result("Antwort des Aktensystems wurde nicht verstanden");
        }

        // Bekannte Fehler abarbeiten
        Result errorResult = XMLHelper.extractEpaErrors(document);
        // Errors recognised by XMLHelper take precedence over the RegistryResponse status.
        if(!errorResult.isSuccess())
            return errorResult;

        /* XML-Strukturbeschreibung:
         * <Envelope>
         *   <Body>
         *     <RegistryResponse status="">
         * 
         * Namespaces wurden entfernt, daher: "//Envelope/Body/..." statt "//soap:Envelope/soap:Body/..."
         */
        
        // Antwort auswerten
        Node nodeRegistryResponse = document.selectSingleNode("/Envelope/Body/RegistryResponse");
        if (nodeRegistryResponse == null) {
            logger.severe("Antwort des Aktensystems enthält kein Ergebnis (Element /Envelope/Body/RegistryResponse existiert nicht)");
            return new Result("Antwort des Aktensystems enthält kein Ergebnis");
        }

        // For a missing attribute this yields an empty string, so the isEmpty check is the one
        // that applies.
        String status = nodeRegistryResponse.valueOf("@status");
        if(status == null || status.isEmpty()) {
            logger.severe("Antwort des Aktensystems enthält keinen Status ( /Envelope/Body/RegistryResponse[@status] )");
            return new Result("Antwort des Aktensystems enthält keinen Status");
        }

        // Status kommt als "...:Success" oder "...:Warning" zurück, andere Werte gelten als Fehler.
        // Daher wird das Suffix nach dem letzten ":" ausgewertet
        String[] splitted = status.split(":", -1);
        // The limit of -1 keeps trailing empty strings. A status ending in ":" therefore yields ""
        // and falls to the default error. A status without any colon is compared as a whole.
        // Example: "urn:…:ResponseStatusType:Success" becomes "Success".
        switch (splitted[splitted.length - 1]) {
            case "Success":
                return new Result();
            case "Warning":
                // A warning is not a success: the caller receives a Result in the WARNING state.
                return new Result("Unbekannter Fehler", Result.State.WARNING);
            default:
                return new Result("Unbekannter Fehler");
        }
    }
}
