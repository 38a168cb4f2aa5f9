/*
 * Reads a connector response file, takes the XML body part out of its MIME content, strips
 * namespaces, parses it into the document field and checks it for known ePA errors. Only when all
 * of these steps pass does it hand over to the subclass's extractDocument. That method reads its
 * input from the document field, so the field must be set before each call, as extract and
 * extractAnyway both do.
 */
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

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public abstract class XMLExtractor {

    protected static final Logger logger = EVAJavaCoupling.getLogger();

    protected Document document;

    protected abstract Result extractDocument();

    public final Result extract(Path path) {

        // MIME-Datei einlesen
        String mimeMessage;
        try {
            mimeMessage = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return new Result("Antwortdatei des Konnektors konnte nicht gelesen werden");
        }

        // XML aus der MIME-Datei auslesen und Namespaces entfernen
        String xml = XMLHelper.removeNamespaces(XMLHelper.getMIMEXMLBodyPart(mimeMessage));

        // Aufrufer ermitteln, um leere Antworten zuordnen zu können
        String caller =  Thread.currentThread().getStackTrace().length >= 4
                ? Thread.currentThread().getStackTrace()[3].toString()
                : "";

        // XML that is blank after trimming is rejected before parsing; the logged caller is stack
        // frame index 3, or empty if the stack has fewer than four frames.
        if(xml.trim().isEmpty()) {
            logger.warning("Das leere XML stammt von folgendem Aufruf: " + caller);
            return new Result("XML ist leer");
        }

        // XML lesen
        try {
            // With namespaces removed, subclasses can select nodes with plain paths such as
            // /Envelope/Body.
            document = SAXReader.createDefault().read(new InputSource(new StringReader(xml)));
        } catch (DocumentException ex) {
            logger.log(Level.SEVERE, "Antwort des Konnektors konnte nicht gelesen werden", ex);
            return new Result("XML ist invalide");
        }

        // Bekannte Fehler abarbeiten
        Result result = XMLHelper.extractEpaErrors(document);
        // An error result is returned unchanged and extractDocument is skipped, though document
        // already holds the parsed response.
        if(!result.isSuccess())
            return result;

        // Antwort auswerten
        return extractDocument();
    }

    /**
     * Only a non-error result whose payload is a Document is evaluated; any other input yields new
     * Result(false).
     */
    public final Result extractAnyway(Result result) {
        // Ein bereits vorliegendes Document aus einem vorherigen Ergebnis auswerten
        if(!result.isError() && result.getResult() instanceof Document) {
            document = (Document) result.getResult();
            return extractDocument();
        } else
            return new Result(false);
    }
}
