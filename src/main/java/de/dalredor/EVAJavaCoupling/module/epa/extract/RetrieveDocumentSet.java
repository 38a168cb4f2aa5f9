package de.dalredor.EVAJavaCoupling.module.epa.extract;

import de.dalredor.EVAJavaCoupling.EVAJavaCoupling;
import de.dalredor.EVAJavaCoupling.module.epa.object.Result;
import de.dalredor.EVAJavaCoupling.module.epa.util.XMLHelper;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class RetrieveDocumentSet {

    private static final Logger logger = EVAJavaCoupling.getLogger();

    /**
     * Processing runs in a fixed order: check the status, write inline Base64 documents, write the
     * MTOM parts, then unpack XML containers. The first failure returns at once. Files written
     * before that failure stay in the cache.
     */
    public static Result extractDocument(EVAConnector evaConnector, String uci, long pnr, Path path) {
        Document document;
        byte[] fileContent;
        try {
            // XML auslesen
            SAXReader reader = SAXReader.createDefault();
            // The raw bytes are kept in fileContent because the MTOM step later re-parses the
            // whole file as a MIME multipart.
            InputSource sourceXML = new InputSource(new StringReader(XMLHelper.removeNamespaces(XMLHelper.getMIMEXMLBodyPart(
                    new String(fileContent = Files.readAllBytes(path), StandardCharsets.UTF_8)))));
            document = reader.read(sourceXML);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Antwortdatei des Konnektors konnte nicht gelesen werden", ex);
            return new Result("Dateilesefehler");
        } catch (DocumentException ex) {
            logger.log(Level.SEVERE, "Antwort des Konnektors konnte nicht geparst werden (XML kaputt)", ex);
            return new Result("Verbindungsfehler");
        }

        // Bekannte Fehler abarbeiten
        Result errorResult = XMLHelper.extractEpaErrors(document);
        if(!errorResult.isSuccess())
            return errorResult;

        /* XML-Strukturbeschreibung:
         * <Envelope>
         *   <Body>
         *     <RetrieveDocumentSetResponse>
         *       <RegistryResponse status="...">
         * 
         * Namespaces wurden entfernt, daher: "//Envelope/Body/..." statt "//soap:Envelope/soap:Body/..."
         */
        
        // Antwort auswerten
        if(document.selectSingleNode("/Envelope/Body/RetrieveDocumentSetResponse/RegistryResponse[ends-with(lower-case(@status), 'success')]") == null
                && document.selectSingleNode("/Envelope/Body/RetrieveDocumentSetResponse/RegistryResponse[ends-with(lower-case(@status), 'partialsuccess')]") == null)
            return new Result("Aktensystem meldet einen Fehler");

        // Alle direkt im XML enthaltenen Base64-Dokumente extrahieren (falls vorhanden)
        HashMap<String, String> base64MemoryMap = new HashMap<>();
        // The map is keyed by DocumentUniqueId. If an id appears twice, the later entry replaces
        // the earlier one.
        processBase64Documents(document, base64MemoryMap);
        for(Map.Entry<String, String> entry : base64MemoryMap.entrySet()) {
            String uuid = entry.getKey();
            String xml = entry.getValue();
            // The result is null if the id does not resolve inside the cache directory or the
            // directory cannot be created.
            Path epaPath = generateDownloadFilePath(evaConnector, uci, pnr, uuid);

            if(epaPath == null)
                return new Result("ePA-Cacheverzeichnis anlegen fehlgeschlagen (Base64-Dokument)");

            // Der an dieser Stelle ausgelesene Inhalt ist in Base64 codiert, er muss noch mit dem Decoder dekodiert werden
            try {
                // The MIME decoder ignores line breaks and other non-alphabet characters, so
                // wrapped Base64 text decodes. In IDE mode the file goes to the server through the
                // connector, using a forward-slash path.
                if (EVAJavaCoupling.isStartFromIde())
                    evaConnector.putSmallFileToServer(epaPath.toString().replace("\\", "/"), Base64.getMimeDecoder().decode(xml.getBytes()), true);
                else
                    Files.write(epaPath, Base64.getMimeDecoder().decode(xml.getBytes()));
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "ePA: Heruntergeladene Datei konnte nicht geschrieben werden (UUID: " + uuid + "): " + epaPath, ex);
                return new Result("Datei schreiben fehlgeschlagen (Base64-Dokument)");
            }
        }

        // Alle enthaltenen MTOM-Dokumente extrahieren
        return processMTOMDocuments(evaConnector, uci, pnr, fileContent, document);
    }

    /**
     * The Content-ID to DocumentUniqueId map must be complete before the MIME parts are read,
     * because each part is named by that lookup. XML documents can only be reread after all parts
     * have been written.
     */
    private static Result processMTOMDocuments(EVAConnector evaConnector, String uci, long pnr, byte[] fileContent, Document document) {
        HashMap<String, String> documentUniqueIDs = new HashMap<>();
        ArrayList<String> xmlDocumentIDs = new ArrayList<>();

        /* XML-Beispiel:
         *  <soap:Body>
         *    <ns6:RetrieveDocumentSetResponse>
         *      <DocumentResponse>
         *        <DocumentUniqueId>...</DocumentUniqueId>
         *        <mimeType>application/octet-stream</mimeType>
         *        <Document>
         *          <xop:Include xmlns:xop="http://www.w3.org/2004/08/xop/include" href="cid:..."/>
         *        </Document>
         *      </DocumentResponse>
         *      <DocumentResponse>
         *        <DocumentUniqueId>...</DocumentUniqueId>
         *        <mimeType>application/xml</mimeType>
         *        <Document>
         *          <xop:Include xmlns:xop="http://www.w3.org/2004/08/xop/include" href="cid:..."/>
         *        </Document>
         *      </DocumentResponse>
         *  
         * Beschreibung:
         *  * Für jedes heruntergeladene Dokument wird ein <DocumentResponse> geliefert.
         *
         *  * Aus dem href-Attribut von <Include> wird die URL des MTOM-Parts ausgelesen. Die URL verweist auf die
         *    Content-ID des MIME-Parts der Antwortdatei, der den Inhalt des Dokuments enthält.
         *
         *  * Es wird festgestellt, welche der Dokumente XMLs sind, damit sie später besonders verarbeitet werden können.
         * 
         * Namespaces wurden entfernt, daher: "//Envelope/Body/..." statt "//soap:Envelope/soap:Body/..."
         */

        // Zuordnung Content-ID -> DocumentUniqueId vorab sammeln
        ArrayList<Node> documentResponses = new ArrayList<>(document.selectNodes(
                "/Envelope/Body/RetrieveDocumentSetResponse/DocumentResponse[./DocumentUniqueId and ./mimeType and ./Document/Include[@href]]"));
        // The XPath filter guarantees that all three children exist, so the selectSingleNode calls
        // below cannot return null.
        for(Node documentResponse : documentResponses) {
            // Die URL des MTOM-Parts wird der DocumentUniqueId zugeordnet, unter deren Namen die Datei später gespeichert wird
            String url = documentResponse.selectSingleNode("./Document/Include[@href]").valueOf("@href");
            String documentUniqueID = documentResponse.selectSingleNode("./DocumentUniqueId").getText();
            try {
                // URL der Content-ID dekodieren und "cid:" am Anfang entfernen, damit nur der eigentliche Bezeichner
                // vorliegt
                documentUniqueIDs.put(URLDecoder.decode(url, "UTF-8").replaceAll("^cid:", ""), documentUniqueID);
            } catch (UnsupportedEncodingException ex) {
                logger.log(Level.WARNING, "URL des Dokuments " + documentUniqueID + " konnte nicht dekodiert werden: " + url, ex);
                return new Result("Aktensystemfehler: Dokument-URL fehlerhaft (MTOM-Dokument)");
            }

            // Innerhalb der XML deklarierte MIME-Typen auswerten. Wenn es sich um eine XML-Datei handelt,
            // wird diese später gesondert verarbeitet.
            if(documentResponse.selectSingleNode("./mimeType").getText().equals("application/xml"))
                xmlDocumentIDs.add(documentUniqueID);
        }

        // MTOM-Dateien auslesen
        try {
            MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(
                    fileContent, "application/xop+xml"));
            int bodyPartsCount = mp.getCount();
            logger.finer("MIME-Message besteht aus " + bodyPartsCount + " MIME-Parts (-> " + (bodyPartsCount-1)
                    + " " + (bodyPartsCount-1 == 1 ? "MTOM-Objekt" : "MTOM-Objekte") + ")");

            // Der erste MIME-Part enthält die XML-Antwort, die weiteren die MTOM-Objekte
            for(int i = 1; i < bodyPartsCount; i++) {
                BodyPart bodyPart = mp.getBodyPart(i);

                // MIME-Part-Header mappen
                String[] contentIDHeaders = bodyPart.getHeader("Content-ID");
                // Exactly one Content-ID header is required. A part with none or with several
                // aborts the whole extraction.
                if(contentIDHeaders == null || contentIDHeaders.length != 1) {
                    logger.warning("Header des MIME-Parts sind unvollständig (fehlende Content-ID)");
                    return new Result("Fehlende Metadaten (MTOM-Dokument)");
                }

                // Spitze Klammern am Anfang und Ende der Content-ID entfernen
                String contentID = contentIDHeaders[0].replaceAll("(^<)|(>$)", "");

                // UUID des Dokuments zur Content-ID finden
                String documentUniqueID;
                // A part that no DocumentResponse refers to aborts the extraction. Parts already
                // moved into place are kept.
                if ((documentUniqueID = documentUniqueIDs.get(contentID)) == null) {
                    logger.warning("Content-ID des MIME-Parts nicht in der XML-Antwort spezifiziert: " + contentID);
                    return new Result("Dateizuordnungsfehler (MTOM-Dokument)");
                }

                // Zunächst wird in eine temporäre Datei geschrieben, die anschließend an den endgültigen Pfad verschoben wird
                
                // Dateipfad mit der extrahierten UUID erzeugen
                Path path = generateDownloadFilePath(evaConnector, uci, pnr, documentUniqueID);
                if(path == null)
                    return new Result("ePA-Cacheverzeichnis anlegen fehlgeschlagen (MTOM-Dokument)");

                // Inhalt der MTOM-Datei in temporäre Datei schreiben
                Path tempPath = Paths.get(path + ".tmp");

                if(EVAJavaCoupling.isStartFromIde()) {
                    try {
                        // In IDE mode the target path lies on the server, so the data is buffered
                        // in a local temp file and uploaded afterwards.
                        tempPath = Files.createTempFile("eva_epa_download_", "");
                    } catch (IOException ex) {
                        logger.log(Level.SEVERE, "Temporäre Downloaddatei konnte nicht angelegt werden", ex);
                        return new Result("Anlegen einer temporären Downloaddatei fehlgeschlagen");
                    }
                }

                logger.finest("Schreibe Datei: " + path + " ...");
                try (OutputStream outputStream = Files.newOutputStream(tempPath)) {
                    bodyPart.getDataHandler().writeTo(outputStream);
                    logger.finer("Datei geschrieben: " + tempPath);
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "MTOM-Part des Dokuments " + documentUniqueID
                            + " konnte nicht in Datei geschrieben werden: " + tempPath, ex);
                    // A partly written temp file is removed, so no ".tmp" remains after a failure.
                    FileUtils.deleteQuietly(tempPath.toFile());
                    return new Result("Datei schreiben fehlgeschlagen (MTOM-Dokument)");
                }

                // Verschiebe Datei (temporär -> richtiger Name)
                logger.finest("Verschiebe Datei: " + tempPath + " -> " + path + " ...");
                try {
                    if(EVAJavaCoupling.isStartFromIde()) {
                        evaConnector.putSmallFileToServer(path.toString().replace("\\", "/"), Files.readAllBytes(tempPath), true);
                        FileUtils.deleteQuietly(tempPath.toFile());
                    } else
                        Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING);
                    logger.finer("Datei verschoben: " + tempPath + " -> " + path);
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "Datei konnte nicht verschoben (umbenannt) werden: " + tempPath + " -> " + path, ex);
                    FileUtils.deleteQuietly(tempPath.toFile());
                    return new Result("Datei verschieben fehlgeschlagen (MTOM-Dokument)");
                }
            }
        } catch(MessagingException ex) {
            logger.log(Level.SEVERE, "Konnektorantwort konnte nicht verarbeitet werden", ex);
            return new Result("Format der Konnektorantwort nicht verstanden (MTOM-Dokument)");
        }

        // --------------------------------------------------------------------
        //  Extrahiere XML-Dokumente

        /* XML-Struktur, die nun entpackt wird:
         * <DischargeLetterContainer>
         *   <PDF>...</PDF> (Base64)
         * </DischargeLetterContainer>
         * 
         *  * <PDF> enthält das Base64-codierte PDF und ersetzt den Inhalt der Datei
         */

        for(String documentID : xmlDocumentIDs) {
            // Geschriebene XML-Datei einlesen
            Path path = generateDownloadFilePath(evaConnector, uci, pnr, documentID);
            // This recomputes the same path the MTOM loop wrote to for this id, so the file read
            // back is the one just written.
            if(path == null)
                return new Result("ePA-Cacheverzeichnis anlegen fehlgeschlagen (XML-Dokument)");
            Document xmlDocument;
            try {
                SAXReader reader = SAXReader.createDefault();
                // The stored file is plain XML, not MIME, so only the namespaces are stripped. In
                // IDE mode it is read back from the server.
                InputSource sourceXML = new InputSource(new StringReader(XMLHelper.removeNamespaces(new String(EVAJavaCoupling.isStartFromIde()
                        ? evaConnector.getSmallFileFromServer(path.toString().replace("\\", "/"))
                        : Files.readAllBytes(path), StandardCharsets.UTF_8))));
                xmlDocument = reader.read(sourceXML);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Extrahierte XML-Datei konnte nicht gelesen werden: " + path, ex);
                return new Result("Dateilesefehler");
            } catch (DocumentException ex) {
                logger.log(Level.SEVERE, "Extrahierte XML-Datei konnte nicht geparst werden: " + path, ex);
                return new Result("Datei ist beschädigt (XML korrupt)");
            }

            // Extrahiere Base64-codierte PDF (<PDF>)
            Node nodePDF = xmlDocument.selectSingleNode("/DischargeLetterContainer/PDF");
            // Without a PDF element the XML file stays under its name unchanged.
            if(nodePDF == null)
                continue; // Kein PDF-Element vorhanden: Datei bleibt unverändert
            // XML-Datei in eine PDF-Datei extrahieren
            try {
                logger.finest("Extrahiere und decodiere Datei: " + path + " ...");
                // This uses the plain Base64 decoder, not the MIME one. trim removes only outer
                // whitespace, so line breaks inside the text raise IllegalArgumentException, which
                // is caught below. The decoded PDF replaces the XML under the same file name.
                if(EVAJavaCoupling.isStartFromIde())
                    evaConnector.putSmallFileToServer(path.toString().replace("\\", "/"), Base64.getDecoder().decode(nodePDF.getText().trim()), true);
                else
                    Files.write(path, Base64.getDecoder().decode(nodePDF.getText().trim()));
                logger.finer("Datei extrahiert und decodiert: " + path);
            } catch (IOException|IllegalArgumentException ex) {
                logger.log(Level.SEVERE, "Base64-codierte PDF-Datei konnte nicht extrahiert werden: " + path, ex);
                return new Result("Extraktion der eArztbrief-PDF (Base64) fehlgeschlagen");
            }
        }

        // Erfolg
        return new Result();
    }

    /**
     * Selects documents whose Document element has no child element, meaning the Base64 text is
     * inline. MTOM documents always carry an Include child, so the two selections never overlap.
     */
    private static void processBase64Documents(Document document, HashMap<String, String> base64MemoryMap) {
        // Alle nicht-MTOM-Dokumente (Base64-Inhalt direkt im <Document>-Element) sammeln
        ArrayList<Node> documentResponses = new ArrayList<>(document.selectNodes(
                "/Envelope/Body/RetrieveDocumentSetResponse/DocumentResponse[./DocumentUniqueId and ./Document and not(./Document/*)]"));
        for(Node documentResponse : documentResponses) {
            String documentUniqueID = documentResponse.selectSingleNode("./DocumentUniqueId").getText();
            String fileContentBase64 = documentResponse.selectSingleNode("./Document").getText();
            base64MemoryMap.put(documentUniqueID, fileContentBase64);
        }
    }

    /**
     * Example for uci "ABC", pnr 7000003, uuid "urn:uuid:1":
     * /opt/eva/int/abc/epa/cache/7000/7000003/urn_uuid_1. The subdirectory is pnr/1000.
     */
    private static Path generateDownloadFilePath(EVAConnector evaConnector, String uci, long pnr, String uuid) {
        // Beispielpfad für pnr = 7000003: /opt/eva/int/<uci>/epa/cache/7000/7000003
        Path patientCacheDir = Paths.get("/opt/eva/int/" + uci.toLowerCase() + "/epa/cache/" + (int) (pnr/1000L) + "/" + pnr);

        // Der Dateiname muss innerhalb des Cacheverzeichnisses liegen
        Path normalizedCacheDir = patientCacheDir.normalize();
        Path documentPath = normalizedCacheDir.resolve(uuid.replace(":", "_")).normalize();
        // This rejects ids that leave the cache directory ("../x"), absolute ids ("/etc/x", which
        // resolve replaces the base with), and ids such as "" or "." that resolve to the directory
        // itself.
        if(!documentPath.startsWith(normalizedCacheDir) || documentPath.equals(normalizedCacheDir)) {
            logger.severe("ePA: Dokumentbezeichner ergibt keinen Dateipfad im Cacheverzeichnis: " + uuid);
            return null;
        }

        // Pfad auf dem Server anlegen, falls er noch nicht existiert
        if(EVAJavaCoupling.isStartFromIde()) {
            // Paths built on a Windows IDE host use backslashes, and the server expects "/".
            String patientCacheDirString = patientCacheDir.toString().replace("\\", "/");
            // Output other than empty or "0" is only logged: the path is still returned. Only an
            // exception from the call returns null.
            try {
                // Verzeichnis per MUMPS-Befehl auf dem Server anlegen (mkdir -p)
                String result = evaConnector.executeCommand(uci, "W:$$Z100^OS(\"" + patientCacheDirString + "\")'=\"\" $$HOSTCMD^OS(\"mkdir -p '" + patientCacheDirString + "'\")");

                // Leere Ausgabe oder "0" gilt als Erfolg
                if(!result.isEmpty() && !result.equals("0"))
                    logger.severe("ePA-Cacheverzeichnis konnte nicht angelegt werden: " + result);
            } catch (MumpsExecuteException|RemoteException ex) {
                logger.log(Level.SEVERE, "ePA-Cacheverzeichnis konnte nicht angelegt werden: " + patientCacheDirString, ex);
                return null;
            }
        }
        else if (!Files.exists(patientCacheDir)) {
            try {
                // This also creates any missing parent directories.
                Files.createDirectories(patientCacheDir);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "ePA-Cacheverzeichnis konnte nicht angelegt werden: " + patientCacheDir.toAbsolutePath(), ex);
                return null;
            }
        }

        // Pfad zum Dokument zurückgeben (ohne dass es schon geschrieben wurde)
        return documentPath;
    }
}
