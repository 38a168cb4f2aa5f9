/*
 * Reads an ebXML AdhocQueryResponse held in the inherited document and turns it into EPADocument
 * and SubmissionSet objects. extractDocument first requires a RegistryObjectList. It then runs
 * processExtrinsicObjects, which fills epaDocuments from each ExtrinsicObject, and only afterwards
 * processRegistryPackages, which uses that list to attach documents to the RegistryPackages they
 * are associated with. Both passes read slot values through getValuesOfSlot and author
 * classifications through extractAuthor, and both resolve codes through Mapping and the static
 * classificationsMap. Results build up in the two instance lists and are read through copying
 * getters once extraction has run. Unrecognised slot names and schemes are logged at fine level
 * and passed over, so the only failure Result returned here comes from a missing
 * RegistryObjectList.
 */
package de.dalredor.EVAJavaCoupling.module.epa.extract;

import de.dalredor.EVAJavaCoupling.module.epa.object.Result;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.EPADocument;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.EPADocument.Author;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.EPADocument.Person;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.Mapping;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.Mapping.EPADocumentProperty;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.MappingCode;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.SubmissionSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.dom4j.Node;

/**
 * Extrahiert Informationen der ePA-Dokumente aus einem AdhocQueryResponse-XML.
 */
public class AdhocQueryExtractor extends XMLExtractor {
    /**
     * Maps the classificationScheme URNs found on Classification nodes to the document property
     * each one encodes. The merge function keeps the first entry if a key ever repeats, and
     * HashMap::new gives the concrete type the field declares. The map serves two purposes: it
     * decodes coded nodeRepresentation values, and it recognises the document author scheme.
     */
    private static final HashMap<String, EPADocumentProperty> classificationsMap = Arrays.stream(new Object[][]{
            {"urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d", EPADocumentProperty.AUTHOR},
            {"urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a", EPADocumentProperty.CLASS_CODE},
            {"urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f", EPADocumentProperty.CONFIDENTIALITY_CODE},
            {"urn:uuid:aa543740-bdda-424e-8c96-df4873be8500", EPADocumentProperty.CONTENT_TYPE_CODE},
            {"urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", EPADocumentProperty.EVENT_CODE},
            {"urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d", EPADocumentProperty.FORMAT_CODE},
            {"urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1", EPADocumentProperty.HEALTHCARE_FACILITY_TYPE_CODE},
            {"urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead", EPADocumentProperty.PRACTICE_SETTING_CODE},
            {"urn:uuid:f0306f51-975f-434e-a61c-c59651d33983", EPADocumentProperty.TYPE_CODE}
    }).collect(Collectors.toMap(
            array -> (String) array[0],
            array -> (EPADocumentProperty) array[1],
            (a, b) -> a,
            HashMap::new
    ));

    private static final String[] hl7EscapeSearchList = new String[]{"\\\\F\\\\", "\\\\S\\\\", "\\\\R\\\\", "\\\\T\\\\", "\\\\E\\\\"};
    private static final String[] hl7EscapeReplaceList = new String[]{"|", "^", "~", "&", "\\"};

    /**
     * Patient identifiers given by the caller; in the shown code they appear only in the summary
     * log messages written by extractDocument.
     */
    private final String uci;
    private final long pnr;

    /**
     * Filled during extractDocument by the two process passes and handed out by the getters, which
     * therefore return empty lists until extraction has run.
     */
    private final ArrayList<EPADocument> epaDocuments = new ArrayList<>();
    /**
     * Receives only RegistryPackages that reference at least one extracted document and carry the
     * uniqueId ExternalIdentifier.
     */
    private final ArrayList<SubmissionSet> submissionSets = new ArrayList<>();

    /**
     * @param uci  Kennung des Patienten (für Logausgaben).
     * @param pnr  Nummer des Patienten (für Logausgaben).
     */
    public AdhocQueryExtractor(String uci, long pnr) {
        this.uci = uci;
        this.pnr = pnr;
    }

    /**
     * Liest die Informationen der Dokumente aus der XML-Datei und erstellt die EPADocument-Objekte.
     *
     * @return Ergebnisse der Extraktion.
     */
    @Override
    protected Result extractDocument() {
        logger.finer("Werte XML-Daten der Dokumente aus...");
        // Wall-clock start for the fine-level timing message written after both passes.
        long start = System.currentTimeMillis();

        // Dokument muss eine RegistryObjectList besitzen
        Node nodeRegistryObjectList = document.selectSingleNode("/Envelope/Body/AdhocQueryResponse/RegistryObjectList");
        // Without this list there is nothing to extract, so a Result carrying the message is
        // returned, neither pass runs and both lists stay empty.
        if (nodeRegistryObjectList == null) {
            return new Result("XML ist invalide (enthält keine RegistryObjectList)");
        }

        // processExtrinsicObjects must run first. processRegistryPackages matches associations
        // against the entryUUIDs of documents already in epaDocuments, so swapping these calls
        // would leave every SubmissionSet without documents, and all of them would be skipped.
        processExtrinsicObjects(nodeRegistryObjectList);
        processRegistryPackages(nodeRegistryObjectList);

        long duration = System.currentTimeMillis() - start;
        logger.fine("XML-Daten der Dokumente in " + duration + " ms ausgewertet");

        // The three branches only shape the log text; for example, two documents with uniqueIds A
        // and B log "enthält 2 Dokumente: A, B".
        if (epaDocuments.isEmpty()) {
            logger.fine("Die ePA von Patient " + uci + "/" + pnr + " enthält keine Dokumente");
        } else if (epaDocuments.size() == 1) {
            logger.fine("Die ePA von Patient " + uci + "/" + pnr + " enthält ein Dokument: "
                    + epaDocuments.get(0).getUniqueId());
        } else {
            logger.fine("Die ePA von Patient " + uci + "/" + pnr + " enthält " + epaDocuments.size() + " Dokumente: "
                    + epaDocuments.stream().map(EPADocument::getUniqueId).collect(Collectors.joining(", ")));
        }
        // A Result built without a message is returned whenever a RegistryObjectList exists, even
        // when no document was found.
        return new Result();
    }

    /**
     * Extrahiert die Eigenschaften der Dokumente aus der XML.
     * @param registryObjectList Ast "RegistryObjectList" im XML.
     */
    private void processExtrinsicObjects(Node registryObjectList) {
        // Only ExtrinsicObjects with an id attribute are taken, because that id becomes the
        // entryUUID that the HasMember associations point to.
        ArrayList<Node> extrinsicObjectList = new ArrayList<>(registryObjectList.selectNodes("./ExtrinsicObject[@id]"));

        for (Node extrinsicObject : extrinsicObjectList) {
            String extrinsicObjectID = extrinsicObject.valueOf("@id");

            // The document is added to the list before any of its data is read, so every selected
            // ExtrinsicObject yields an entry even if none of its identifiers, slots or
            // classifications is recognised.
            EPADocument epaDocument = new EPADocument();
            epaDocuments.add(epaDocument);
            epaDocument.setStatus(EPADocument.Status.METADATA_DOWNLOADED);
            epaDocument.setModuleName("Fremddokument");
            epaDocument.setEntryUUID(extrinsicObjectID);
            // Label used in log messages and passed to parseDate; it stays the placeholder until
            // the uniqueId identifier is found.
            String uuid = "<unbekannt>";


            ArrayList<Node> slots = new ArrayList<>(extrinsicObject.selectNodes("./Slot[@name]"));
            ArrayList<Node> classifications = new ArrayList<>(extrinsicObject.selectNodes("./Classification"));

            // The predicate requires both a value and a LocalizedString with a value, which is
            // what lets the loop below call valueOf on selectSingleNode's result without a null
            // check.
            ArrayList<Node> externalIdentifiers = new ArrayList<>(extrinsicObject.selectNodes("ExternalIdentifier[@value and ./Name/LocalizedString[@value]]"));

            // ExtrinsicObject title
            Node nodeTitle = extrinsicObject.selectSingleNode("./Name/LocalizedString[@value]");
            // A missing or empty title leaves the document's title untouched.
            if (nodeTitle != null) {
                String title = nodeTitle.valueOf("@value");
                if (title != null && !title.isEmpty())
                    epaDocument.setTitle(title);
            }

            // ExtrinsicObject mimetype
            String extrinsicObjectMimeType = extrinsicObject.valueOf("@mimeType");
            if (extrinsicObjectMimeType != null && !extrinsicObjectMimeType.isEmpty()) {
                epaDocument.setMimeType(extrinsicObjectMimeType);
            }

            // Informationen innerhalb des ExternalIdentifier-Knotens auslesen (Name der ID ist so wichtig wie deren eigentlicher Wert)
            for (Node externalIdentifier : externalIdentifiers) {
                // Identifiers are read before slots and classifications so that uuid already holds
                // the uniqueId when those later loops log or parse dates; an unknown identifier
                // that precedes the uniqueId one is still logged as "<unbekannt>".
                String descriptor = externalIdentifier.valueOf("@value");
                String idName = externalIdentifier.selectSingleNode("./Name/LocalizedString[@value]").valueOf("@value");

                switch (idName) {
                    case "XDSDocumentEntry.uniqueId":
                        uuid = descriptor;
                        epaDocument.setUniqueId(descriptor);
                        break;
                    case "XDSDocumentEntry.patientId":
                        // The part before the first caret is kept, e.g. "X123^^^Z" gives "X123". A
                        // value without a caret has one part and leaves the insurance number
                        // unset, and because split drops trailing empty strings, "X123^" is
                        // ignored too.
                        if (descriptor.split("\\^").length > 1)
                            epaDocument.setInsuranceNumber(descriptor.split("\\^")[0]);
                        break;
                    default:
                        logger.fine("ExternalIdentifier \"" + idName + "\" des Dokuments \"" + uuid + "\" unbekannt");
                        break;
                }
            }

            // Slots des Dokuments auswerten
            for (Node slot : slots) {
                String name = slot.valueOf("@name");
                ArrayList<String> values = getValuesOfSlot(slot);

                // Slots without any Value are skipped; most cases use only the first value, while
                // referenceIdList below keeps all of them.
                if (values.isEmpty()) continue;
                String value = values.get(0);

                switch (name) {
                    case "creationTime":
                        epaDocument.setCreationTime(EPADocument.parseDate(value, logger, uuid));
                        break;
                    case "languageCode":
                        // Unlike the classification codes further down, whatever getMappingCode
                        // returns is passed on here without a null check.
                        epaDocument.setLanguageCode(Mapping.getMappingCode(EPADocumentProperty.LANGUAGE_CODE, value));
                        break;
                    case "legalAuthenticator":
                        // Limit -1 keeps trailing empty fields, so "id^a^b^^^" still counts six
                        // parts and passes the check. Fields 1 to 5 go to Person in order, field 0
                        // is dropped, and the last two Person arguments are empty.
                        String[] splitted = value.split("\\^", -1);
                        if (splitted.length >= 6) {
                            epaDocument.setLegalAuthenticator(new EPADocument.Person(splitted[1], splitted[2], splitted[3], splitted[4], splitted[5], "", ""));
                        }
                        break;
                    case "serviceStartTime":
                        epaDocument.setServiceStartTime(EPADocument.parseDate(value, logger, uuid));
                        break;
                    case "serviceStopTime":
                        epaDocument.setServiceStopTime(EPADocument.parseDate(value, logger, uuid));
                        break;
                    case "repositoryUniqueId":
                        epaDocument.setRepositoryUniqueId(value);
                        break;
                    case "sourcePatientId":
                        // String.replace removes this exact suffix literally, without a regex, so
                        // "P1" followed by exactly that suffix becomes "P1"; a value with any
                        // other suffix is stored unchanged.
                        epaDocument.setSourcePatientId(value.replace("^^^&1.2.3.4.343.1&ISO", ""));
                        break;
                    case "URI":
                        epaDocument.setUri(value);
                        break;
                    case "sourcePatientInfo":
                    case "hash":
                    case "size":
                        // Irrelevant
                        break;
                    case "urn:ihe:iti:xds:2013:referenceIdList":
                        // Every value is appended here, including each item unpacked from a
                        // parenthesised list.
                        epaDocument.getReferenceIdList().addAll(values);
                        break;
                    default:
                        logger.fine("Slot \"" + name + "\" im Dokument \"" + uuid + "\" unbekannt");
                        break;
                }
            }

            // Informationen der Classification-Knoten auswerten
            for (Node classification : classifications) {
                // valueOf yields an empty string when the attribute is absent, and the isEmpty
                // tests below rely on that to choose the branch.
                String nodeRepresentation = classification.valueOf("@nodeRepresentation");
                String classificationScheme = classification.valueOf("@classificationScheme");

                // Informationen sind entweder in der nodeRepresentation oder im classificationScheme festgehalten
                if (!nodeRepresentation.isEmpty()) {
                    // dann nodeRepresentation auslesen
                    EPADocumentProperty epaDocumentProperty = classificationsMap.get(classificationScheme);
                    // A coded value whose scheme is missing from classificationsMap is logged and
                    // skipped.
                    if (epaDocumentProperty == null) {
                        logger.log(Level.FINE, "ClassificationScheme des Werts \"" + nodeRepresentation + "\" des Dokuments \""
                                + uuid + "\" unklar: " + classificationScheme);
                        continue;
                    }

                    // Each case maps the code through Mapping and silently drops it when the
                    // result is null. CONFIDENTIALITY_CODE and EVENT_CODE append to lists, so
                    // repeated classifications accumulate, while the other cases call a
                    // single-value setter per match. AUTHOR and CONTENT_TYPE_CODE with a
                    // nodeRepresentation reach the default log.
                    switch (epaDocumentProperty) {
                        case CLASS_CODE:
                            MappingCode classCode;
                            if ((classCode = Mapping.getMappingCode(epaDocumentProperty, nodeRepresentation)) != null) {
                                epaDocument.setClassCode(classCode);
                            }
                            break;
                        case CONFIDENTIALITY_CODE:
                            MappingCode confidentialityCode;
                            if ((confidentialityCode = Mapping.getMappingCode(epaDocumentProperty, nodeRepresentation)) != null) {
                                epaDocument.getConfidentialityCodes().add(confidentialityCode);
                            }
                            break;
                        case EVENT_CODE:
                            MappingCode eventCode;
                            if ((eventCode = Mapping.getMappingCode(epaDocumentProperty, nodeRepresentation)) != null) {
                                epaDocument.getEventCodeList().add(eventCode);
                            }
                            break;
                        case FORMAT_CODE:
                            MappingCode formatCode;
                            if ((formatCode = Mapping.getMappingCode(epaDocumentProperty, nodeRepresentation)) != null) {
                                epaDocument.setFormatCode(formatCode);
                            }
                            break;
                        case HEALTHCARE_FACILITY_TYPE_CODE:
                            MappingCode healthcareFacilityTypeCode;
                            if ((healthcareFacilityTypeCode = Mapping.getMappingCode(epaDocumentProperty, nodeRepresentation)) != null) {
                                epaDocument.setHealthcareFacilityTypeCode(healthcareFacilityTypeCode);
                            }
                            break;
                        case PRACTICE_SETTING_CODE:
                            MappingCode practiceSettingCode;
                            if ((practiceSettingCode = Mapping.getMappingCode(epaDocumentProperty, nodeRepresentation)) != null) {
                                epaDocument.setPracticeSettingCode(practiceSettingCode);
                            }
                            break;
                        case TYPE_CODE:
                            MappingCode typeCode;
                            if ((typeCode = Mapping.getMappingCode(epaDocumentProperty, nodeRepresentation)) != null) {
                                epaDocument.setTypeCode(typeCode);
                            }
                            break;
                        default:
                            logger.fine("Nicht unterstützte EPADocumentProperty \"" + epaDocumentProperty
                                    + "\" im Dokument \"" + uuid + "\" auf Slotlevel entdeckt");
                    }
                } else if (!classificationScheme.isEmpty()) {
                    // oder Dokument prüft ClassificationScheme

                    EPADocumentProperty property = classificationsMap.get(classificationScheme);

                    // Without a nodeRepresentation, only the document author scheme is understood.
                    // Its slots are read by extractAuthor, and the Author is added even if none of
                    // its slots was recognised.
                    if (property == EPADocumentProperty.AUTHOR) {
                        // Slots für die "author"-Classification auslesen
                        Author author = extractAuthor(classification, "Dokuments \"" + uuid + "\"");
                        epaDocument.getAuthors().add(author);
                    } else {
                        logger.fine("Typ des ClassificationSchemes \"" + classificationScheme + "\" von Dokument \"" + uuid
                                + "\" unbekannt: \"" + classificationScheme + "\"");
                    }
                } else {
                    // Classifications with neither attribute set are only logged.
                    logger.fine("Unbekannte \"Classification\"-Struktur bei Dokument \"" + uuid + "\" aufgetaucht");
                }
            }
        }
    }

    /**
     * Extrahiert die Beziehungen zwischen den RegistryPackages und Dokumenten und weist sie sich zu.
     * @param registryObjectList Ast "RegistryObjectList" im XML.
     */
    private void processRegistryPackages(Node registryObjectList) {
        // Knoten mit allen Associations von RegistryPackage zu Document herausfiltern
        ArrayList<Node> associations = new ArrayList<>(registryObjectList.selectNodes(
                "./Association[@associationType = 'urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember'" +
                        " and @sourceObject and @targetObject]"));

        // alle Beziehungen zwischen RegistryPackages und Dokumenten erfassen
        HashMap<String, ArrayList<String>> document2SubmissionSetMap = new HashMap<>();

        // Groups HasMember associations by sourceObject and collects every targetObject under it;
        // e.g. associations P→D1 and P→D2 give P → [D1, D2]. Keys are later looked up by
        // RegistryPackage id, and the values are compared with document entryUUIDs through
        // contains.
        associations.forEach(association -> document2SubmissionSetMap.computeIfAbsent(association.valueOf("@sourceObject"),
                entryUUID -> new ArrayList<>()).add(association.valueOf("@targetObject")));

        // RegistryPackages auslesen
        ArrayList<Node> registryPackages = new ArrayList<>(registryObjectList.selectNodes("./RegistryPackage[@id]"));

        for (Node registryPackage : registryPackages) {
            String registryPackageID = registryPackage.valueOf("@id");

            // The filter below keeps each extracted document whose entryUUID appears among this
            // package's association targets, in epaDocuments order. A package that is the source
            // of no association gets the empty default list and therefore no documents.
            SubmissionSet submissionSet = new SubmissionSet();
            submissionSet.setEntryUUID(registryPackageID);

            // alle Dokumente vom aktuellen RegistryPackage ermitteln und ein neues SubmissionSet generieren
            submissionSet.getDocuments().addAll(
                    epaDocuments.stream().filter((epaDocument) -> document2SubmissionSetMap.getOrDefault(
                            registryPackageID, new ArrayList<>()).contains(epaDocument.getEntryUUID()))
                            .collect(Collectors.toList())
            );

            // SubmissionSets ohne Bezug auf Dokumente ignorieren
            if (submissionSet.getDocuments().isEmpty()) {
                // A skipped package is never added to submissionSets, and its documents are not
                // linked to it.
                logger.fine("Auf RegistryPackage wird kein Bezug genommen: entryUUID = \"" + registryPackageID + "\"");
                continue;
            }

            // Declared without a value; the continue in the else branch below is what makes it
            // definitely assigned for the parse and log calls that follow.
            String submissionSetUniqueID;

            // für das Objekt gewährt der ExternalIdentifier mit identificationScheme
            // "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8" und valueList/value eine eindeutige Referenz auf die
            // uniqueId des SubmissionSets
            Node nodeSubmissionSetUniqueID = registryPackage.selectSingleNode("./ExternalIdentifier[@identificationScheme =" +
                    " 'urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8' and @value]");
            // Only the ExternalIdentifier with this fixed identificationScheme supplies the
            // uniqueId. A package without it is dropped even though documents matched it, and
            // those documents stay unlinked.
            if (nodeSubmissionSetUniqueID != null) {
                submissionSetUniqueID = nodeSubmissionSetUniqueID.valueOf("@value");
                submissionSet.setUniqueId(submissionSetUniqueID);
            } else {
                logger.fine("SubmissionSet ist keine UniqueID zugeordnet: entryUUID = \"" + registryPackageID + "\"");
                continue;
            }

            // Titel des SubmissionSet-Objekts in,,Name/LocalizedString" suchen
            Node nodeTitle = registryPackage.selectSingleNode("./Name/LocalizedString");
            // LocalizedString is selected here without a value filter, so the value is checked for
            // emptiness instead.
            if (nodeTitle != null && !nodeTitle.valueOf("@value").isEmpty()) {
                submissionSet.setTitle(nodeTitle.valueOf("@value"));
            }

            // Slots des RegistryPackages auslesen
            ArrayList<Node> slots = new ArrayList<>(registryPackage.selectNodes("./Slot[@name]"));
            // Only Classifications that carry a classificationScheme attribute are selected, so
            // the isEmpty test below skips only an attribute that is present but empty.
            ArrayList<Node> classifications = new ArrayList<>(registryPackage.selectNodes("./Classification[@classificationScheme]"));

            for (Node slot : slots) {
                String name = slot.valueOf("@name");

                ArrayList<String> values = getValuesOfSlot(slot);
                if (values.isEmpty()) continue;
                String value = values.get(0);

                switch (name) {
                    case "submissionTime":
                        // submissionTime is the only recognised package slot; the uniqueId labels
                        // both the date parsing and the log messages.
                        submissionSet.setSubmissionTime(EPADocument.parseDate(value, logger, submissionSetUniqueID));
                        break;
                    default:
                        logger.fine("Slot \"" + name + "\" des RegistryPacks von SubmissionSet \"" +
                                submissionSetUniqueID + "\" unbekannt");
                        break;
                }
            }

            // Informationen der Classification-Knoten auswerten
            for (Node classification : classifications) {
                String classificationScheme = classification.valueOf("@classificationScheme");

                if (!classificationScheme.isEmpty()) {
                    switch (classificationScheme) {
                        // Package authors use their own scheme URN, which is not in
                        // classificationsMap, so it is matched literally here.
                        case "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d":
                            Author author = extractAuthor(classification, "RegistryPacks von SubmissionSet \"" +
                                    submissionSetUniqueID + "\"");
                            submissionSet.getAuthors().add(author);
                            break;
                        default:
                            logger.fine("Typ des ClassificationSchemes \"" + classificationScheme + "\" des RegistryPacks" +
                                    " von SubmissionSet \"" + submissionSetUniqueID + "\" unbekannt");
                            break;
                    }
                }
            }

            // allokierte Dokumente verknüpfen
            submissionSet.getDocuments().forEach((epaDocument -> epaDocument.setSubmissionSet(submissionSet)));
            // Each document of the package has already been given setSubmissionSet just above. A
            // document associated with several stored packages receives it once per package, in
            // the order the RegistryPackages appear.
            submissionSets.add(submissionSet);
        }
    }

    /**
     * Builds one Author from the Slots of an author Classification, for both documents and
     * submission sets; objectTitle only labels log messages. Slots must have a name and a
     * ValueList/Value child, and unknown names or malformed values are logged and skipped, so the
     * Author can come back with nothing set.
     */
    private Author extractAuthor(Node authorNode, String objectTitle) {
        Author author = new Author();

        // Slots der Classification auslesen
        ArrayList<Node> authorSlots = new ArrayList<>(authorNode.selectNodes("./Slot[@name and ./ValueList/Value]"));

        // Informationen der Slots auswerten
        for (Node slot : authorSlots) {
            String name = slot.valueOf("@name");
            ArrayList<String> values = getValuesOfSlot(slot);

            if (values.isEmpty()) continue;

            switch (name) {
                case "authorPerson":
                    // Limit -1 keeps trailing empty fields, so the count reflects every caret, and
                    // only 9 or 10 fields are accepted. For example, "id^a^b^c^d^e^^^" has 9
                    // fields: a to e become the first five Person arguments, id the sixth, and the
                    // seventh is empty.
                    String[] data = values.get(0).split("\\^", -1);
                    if (data.length == 9 || data.length == 10) {
                        author.setAuthorPerson(new Person(
                                data[1],
                                data[2],
                                data[3],
                                data[4],
                                data[5],
                                data[0],
                                ""));
                    } else {
                        logger.fine("Anzahl der Datenfelder von \"authorPerson\" des " +
                                objectTitle + " undefiniert: " + data.length + " " + Arrays.toString(data));
                    }
                    break;
                case "authorInstitution":
                    for (String value : values) {
                        // Splits once at the marker made of five carets, the fixed code and four
                        // carets, giving the text before and after it as the two AuthorInstitution
                        // arguments; e.g. "Name^^^^^&1.2.276.0.76.4.188&ISO^^^^123" yields "Name"
                        // and "123". A value without the marker gives one part and is logged.
                        String[] splittedValue = value.split("\\^{5}&1.2.276.0.76.4.188&ISO\\^{4}", 2);

                        if (splittedValue.length == 2) {
                            author.getAuthorInstitutions().add(new Author.AuthorInstitution(
                                    splittedValue[0], splittedValue[1]));
                        } else {
                            logger.fine( "Eine \"authorInstitution\" des "
                                    + objectTitle + " ist unvollständig: \"" + value + "\"");
                        }
                    }
                    break;
                case "authorRole":
                    // der Teil vor "^^^&" dient als Schlüssel für das Mapping
                    for (String value : values) {
                        // Limit 2 splits only at the first "^^^&", so "X^^^&Y&ISO" gives the
                        // mapping key "X" and the remainder. A value without the separator yields
                        // one part and is logged.
                        String[] splittedValue = value.split("\\^{3}&", 2);

                        if (splittedValue.length == 2) {
                            MappingCode code = Mapping.getMappingCode(
                                    EPADocumentProperty.AUTHOR_ROLE,
                                    splittedValue[0]);

                            if (code != null) {
                                author.getAuthorRoles().add(code);
                            } else {
                                logger.fine("Wert \"" + splittedValue[0] + "\" einer \"authorRole\" des "
                                        + objectTitle + " nicht gefunden");
                            }
                        } else {
                            logger.fine("Anzahl der Datenfelder einer \"authorRole\" des "
                                    + objectTitle + " undefiniert: " + splittedValue.length + " " + Arrays.toString(splittedValue));
                        }
                    }
                    break;
                case "authorSpecialty":
                    for (String value : values) {
                        // Same split rule as authorRole, but the key is mapped with the specialty
                        // property and added to the specialties.
                        String[] splittedValue = value.split("\\^{3}&", 2);

                        if (splittedValue.length == 2) {
                            MappingCode code = Mapping.getMappingCode(
                                    EPADocumentProperty.AUTHOR_SPECIALTY,
                                    splittedValue[0]);

                            if (code != null) {
                                author.getAuthorSpecialties().add(code);
                            } else {
                                logger.fine("Wert \"" + splittedValue[0] + "\" einer \"authorSpecialty\" des "
                                        + objectTitle + " nicht gefunden");
                            }
                        } else {
                            logger.fine("Anzahl der Datenfelder einer \"authorSpecialty\" des "
                                    + objectTitle + " undefiniert: " + splittedValue.length + " " + Arrays.toString(splittedValue));
                        }
                    }
                    break;
                case "authorTelecommunication":
                    for (String value : values) {
                        // The field count decides the kind: 4 fields take field 3 as an email
                        // address, and 7 fields take field 6 as a phone number; e.g. "^x^y^z"
                        // gives EMAIL with "z". Because of limit -1, "^^^" also counts 4 fields
                        // and adds an empty address.
                        String[] splittedValue = value.split("\\^", -1);
                        switch (splittedValue.length) {
                            case 4:
                                // als Mail
                                author.getAuthorTelecommunications().add(
                                        new Author.AuthorTelecommunication(
                                                Author.AuthorTelecommunication.Type.EMAIL,
                                                splittedValue[3]));
                                break;
                            case 7:
                                // als Telefon
                                author.getAuthorTelecommunications().add(
                                        new Author.AuthorTelecommunication(
                                                Author.AuthorTelecommunication.Type.PHONE,
                                                splittedValue[6]));
                                break;
                            default:
                                logger.fine("Anzahl der Datenfelder einer \"authorTelecommunication\" des "
                                        + objectTitle + " undefiniert: " + splittedValue.length + " " + Arrays.toString(splittedValue));
                                break;
                        }
                    }
                    break;
                default:
                    logger.fine("Slot \"" + name + "\" von \"author\" des " + objectTitle + " unbekannt");
                    break;
            }
        }

        return author;
    }

    /**
     * Extrahiert alle Werte des übergebenen Slots.
     *
     * Ausgangspunkt: Slot, ValueList, Value-Knoten sowie ggf. aus Subvalues bestehende Values, welche potenziell
     * in einem Text aufgelistet sind.
     *
     * @param slot Slot-Knoten, aus dem alle Values ermittelt werden sollen.
     * @return ArrayList aller ermittelten Values. Ohne Erfolg ist die Liste leer.
     */
    private static ArrayList<String> getValuesOfSlot(Node slot) {
        // Value-Knoten ermitteln
        ArrayList<Node> valueNodes = new ArrayList<>(slot.selectNodes(".//Value"));
        // The ".//Value" search finds Value elements at any depth below the slot, in document
        // order, so values can hold more entries than there were Value nodes.
        ArrayList<String> values = new ArrayList<>(valueNodes.size());

        // jeden Value-Knoten auslesen; multiple Values sind ggf. Kommma separiert
        for (Node valueNode : valueNodes) {
            String value = valueNode.getText();

            // A value of the form ('a','b') is unpacked: the two-character wrappers are cut and
            // the rest is split on "','", giving "a" and "b". The length check keeps "(')", which
            // both starts with "('" and ends with "')", out of substring(2, 1), which would throw.
            // "('')" yields one empty value, and any other text is added unchanged.
            if (value.startsWith("('") && value.endsWith("')") && value.length() >= 4) {
                // aus den geklammerten Values alle einzelnen herausziehen und Anführungszeichen wegschneiden
                value = value.substring(2, value.length() - 2);

                values.addAll(Arrays.asList(value.split("','")));
            } else values.add(value);
        }

        return values;
    }

    /**
     * Gibt die Liste aller extrahierten Dokumente zurück.
     *
     * @return Liste aller extrahierten Dokumente.
     */
    public ArrayList<EPADocument> getEPADocuments() {
        // Returns a new list, so callers can add or remove entries without touching the
        // extractor's own list; the EPADocument objects themselves are shared.
        return new ArrayList<>(epaDocuments);
    }

    /**
     * Gibt die Liste aller extrahierten SubmissionSets zurück.
     *
     * @return Liste aller extrahierten SubmissionSets.
     */
    public ArrayList<SubmissionSet> getSubmissionSets() {
        // Same copying rule as getEPADocuments: a fresh list holding the same SubmissionSet
        // objects.
        return new ArrayList<>(submissionSets);
    }
}
