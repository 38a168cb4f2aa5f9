/*
 * Loads, holds and saves the metadata of one ePA document kept in the M global ^EPA3 under
 * ("patient", patient number, "document", uniqueId), together with EVA workflow fields and a
 * snapshot stored under "initialDocument". loadDocument reads that subtree through EVAConnector,
 * splits off the snapshot and lets parseGlobals map each node's subscript path onto fields,
 * collecting numbered children and sorting them by position. save runs the other way: each nested
 * part implements Globalizable and returns relative globals, which insertIndices prefixes with
 * property name and position before they are written. Code values are resolved through Mapping,
 * which must be initialized before loading.
 */
package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Mutable container. The list fields are final and created in every constructor, so their getters
 * never return null and callers add elements to them directly. Scalar fields stay null until set,
 * except the Decision fields, which start at PENDING, and the booleans, which start false.
 */
public class EPADocument {

    /**
     * Used only when writing dates; its 14-character pattern is the same one parseDate uses for
     * 14-character values, so a saved timestamp reads back through that branch.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Returns null when Mapping cannot be initialized, when the read fails (logged as SEVERE) or
     * when no node exists for the uuid (logged as a warning); otherwise returns the parsed
     * document with its initialDocument set. The uuid is matched against the subscript that save
     * writes from uniqueId, so callers pass the document's uniqueId, not its entryUUID.
     */
    public static EPADocument loadDocument(EVAConnector evaConnector, String uci, long patientNumber, String uuid) {
        // Must run before parsing, because parseGlobals turns stored code strings into MappingCode
        // objects through Mapping.getMappingCode.
        if (!Mapping.initialize(evaConnector, uci)) {
            return null;
        }

        List<Global> documentGlobals;

        try {
            // One read fetches the main document and its initialDocument subtree together; the
            // returned globals carry subscripts relative to the uuid node, which is what
            // parseGlobals switches on.
            documentGlobals = evaConnector.getGlobals(uci, "EPA3", 7, "patient", Long.toString(patientNumber), "document", uuid).getGlobals();
        } catch (MumpsExecuteException | RemoteException ex) {
            evaConnector.getLogger().log(Level.SEVERE, "ePA: Dokument-Global konnte nicht geladen werden", ex);

            return null;
        }

        // An empty result means nothing is stored under this uuid for this patient number;
        // returning null here keeps callers from receiving an empty document that looks valid.
        if (documentGlobals.isEmpty()) {
            evaConnector.getLogger().warning("ePA: Angefragtes Dokument " + uuid + " zur PNR " + patientNumber + " existiert nicht in der Datenbank");

            return null;
        }

        // Collects every node whose first subscript is "initialDocument", so that snapshot can be
        // parsed into a separate EPADocument.
        ArrayList<Global> initialDocumentGlobals = documentGlobals.stream()
                .filter(global -> global.getIndizes().length > 0 && global.getIndizes()[0].equals("initialDocument"))
                .collect(Collectors.toCollection(ArrayList::new));

        // Removing them is needed: parseGlobals strips a leading "initialDocument" subscript, so
        // if left in place these nodes would be merged into the main document and overwrite its
        // fields.
        documentGlobals.removeAll(initialDocumentGlobals);
        EPADocument document = parseGlobals(documentGlobals, evaConnector.getLogger(), uuid);
        // The snapshot is always set: for an empty list parseGlobals returns a blank EPADocument
        // rather than null, so a stored document without a snapshot still gets a non-null
        // initialDocument whose fields are empty.
        document.setInitialDocument(parseGlobals(initialDocumentGlobals, evaConnector.getLogger(), uuid));

        return document;
    }

    /**
     * Builds a document in two passes. The loop sets scalar fields directly and collects numbered
     * children (authors, event codes, patient infos, error entries, submission set authors and
     * recipients) in maps keyed by their position subscript, so the nodes of one child may arrive
     * in any order. After the loop each map is sorted by numeric position and appended to the
     * document's lists. Unknown or malformed paths are logged as warnings and skipped instead of
     * aborting, so a partly unreadable document is still returned.
     */
    private static EPADocument parseGlobals(List<Global> globals, Logger logger, String uuid) {
        EPADocument document = new EPADocument();

        // Position subscript to Author; the institution and telecommunication maps below are keyed
        // by the Author instance, so those entries join back to the right author regardless of
        // arrival order.
        HashMap<String, Author> authorsMap = new HashMap<>();
        HashMap<Author, HashMap<String, Author.AuthorInstitution>> authorInstitutions = new HashMap<>();
        HashMap<Author, HashMap<String, Author.AuthorTelecommunication>> authorTelecommunications = new HashMap<>();
        // Event codes are collected per position because code and codeSystem arrive as two
        // separate nodes and can only be validated once both have been read.
        HashMap<String, MappingCode> eventCodeListMap = new HashMap<>();
        HashMap<String, SourcePatientInfo> sourcePatientInfoMap = new HashMap<>();
        HashMap<SourcePatientInfo, HashMap<String, Author.AuthorInstitution>> sourcePatientInfoInstitutions = new HashMap<>();
        HashMap<String, ErrorLogEntry> errorLogEntries = new HashMap<>();
        // Submission set children get maps of their own so that "author" and recipient positions
        // under submissionSet never merge with the document-level entries of the same number.
        HashMap<String, Author> submissionSetAuthorsMap = new HashMap<>();
        HashMap<Author, HashMap<String, Author.AuthorInstitution>> submissionSetAuthorInstitutions = new HashMap<>();
        HashMap<Author, HashMap<String, Author.AuthorTelecommunication>> submissionSetAuthorTelecommunications = new HashMap<>();
        HashMap<String, SubmissionSet.IntendedRecipient> submissionSetIntendedRecipientMap = new HashMap<>();

        for (Global global : globals) {
            String[] indices = global.getIndizes();

            // A node with no subscripts is the document node itself and carries no property.
            if (indices.length == 0) {
                continue;
            } else if (indices[0].equals("initialDocument")) {
                if (indices.length == 1) {
                    continue;
                }

                indices = Arrays.copyOfRange(indices, 1, indices.length);
            }

            switch (indices[0]) {
                case "author" -> {
                    // Every author path needs at least the position subscript; ("author") alone
                    // cannot be assigned to any author.
                    if (indices.length <= 1) {
                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));

                        break;
                    }

                    // computeIfAbsent makes all nodes with the same position, e.g.
                    // ("author","0","authorPerson","lastName") and
                    // ("author","0","authorRole","0"), fill one shared Author.
                    Author author = authorsMap.computeIfAbsent(indices[1], index -> new Author());

                    // Four subscripts mean ("author", position, kind, field or position): person
                    // fields are addressed by name, roles and specialties by their own list
                    // position, which is not used because roles and specialties are appended in
                    // arrival order.
                    if (indices.length == 4) {
                        switch (indices[2]) {
                            case "authorPerson" -> {
                                // The person is created on its first field, so an author without
                                // person nodes keeps a null authorPerson, which Author.toGlobals
                                // handles by writing nothing for it.
                                if (author.getAuthorPerson() == null) {
                                    author.setAuthorPerson(new Person());
                                }

                                switch (indices[3]) {
                                    case "lastName" ->
                                        author.getAuthorPerson().setLastName(global.getValue());
                                    case "firstName" ->
                                        author.getAuthorPerson().setFirstName(global.getValue());
                                    case "secondAndFurtherGivenNames" ->
                                        author.getAuthorPerson().setSecondAndFurtherGivenNames(global.getValue());
                                    case "suffix" ->
                                        author.getAuthorPerson().setSuffix(global.getValue());
                                    case "title" ->
                                        author.getAuthorPerson().setTitle(global.getValue());
                                    case "lanr" ->
                                        author.getAuthorPerson().setLANR(global.getValue());
                                    case "contactId" ->
                                        author.getAuthorPerson().setContactID(global.getValue());
                                    default ->
                                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                }
                            }
                            case "authorRole" -> {
                                // Role values are codes resolved through Mapping; an unknown code
                                // is logged and not added, so the author simply has one role
                                // fewer.
                                MappingCode authorRole = Mapping.getMappingCode(Mapping.EPADocumentProperty.AUTHOR_ROLE, global.getValue());

                                if (authorRole != null) {
                                    author.getAuthorRoles().add(authorRole);
                                } else {
                                    logger.warning("ePA: authorRole " + indices[3] + " des Dokuments " + uuid + " konnte nicht geparst werden: "
                                            + global.getValue());
                                }
                            }
                            case "authorSpecialty" -> {
                                MappingCode authorSpecialty = Mapping.getMappingCode(Mapping.EPADocumentProperty.AUTHOR_SPECIALTY, global.getValue());

                                if (authorSpecialty != null) {
                                    author.getAuthorSpecialties().add(authorSpecialty);
                                } else {
                                    logger.warning("ePA: authorSpecialty " + indices[3] + " des Dokuments " + uuid + " konnte nicht geparst werden: "
                                            + global.getValue());
                                }
                            }
                            default ->
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                        }
                    } else if (indices.length == 5) {
                        // Five subscripts mean ("author", position, "authorInstitution" or
                        // "authorTelecommunication", sub-position, field); the sub-positions are
                        // kept in per-author maps and sorted after the loop.
                        switch (indices[2]) {
                            case "authorInstitution" -> {
                                switch (indices[4]) {
                                    case "organizationName" ->
                                        authorInstitutions.computeIfAbsent(author, a -> new HashMap<>())
                                                .computeIfAbsent(indices[3], index -> new Author.AuthorInstitution())
                                                .setOrganizationName(global.getValue());
                                    case "telematikId" ->
                                        authorInstitutions.computeIfAbsent(author, a -> new HashMap<>())
                                                .computeIfAbsent(indices[3], index -> new Author.AuthorInstitution())
                                                .setTelematikID(global.getValue());
                                    default ->
                                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                }
                            }
                            case "authorTelecommunication" -> {
                                switch (indices[4]) {
                                    // Type.parse returns null for empty or unknown values, so such
                                    // an entry keeps a null type, which
                                    // AuthorTelecommunication.toGlobals writes back as an empty
                                    // string.
                                    case "type" ->
                                        authorTelecommunications.computeIfAbsent(author, a -> new HashMap<>())
                                                .computeIfAbsent(indices[3], index -> new Author.AuthorTelecommunication())
                                                .setType(Author.AuthorTelecommunication.Type.parse(global.getValue()));
                                    case "subscriberNumber" ->
                                        authorTelecommunications.computeIfAbsent(author, a -> new HashMap<>())
                                                .computeIfAbsent(indices[3], index -> new Author.AuthorTelecommunication())
                                                .setPhoneNumber(global.getValue());
                                    case "address" ->
                                        authorTelecommunications.computeIfAbsent(author, a -> new HashMap<>())
                                                .computeIfAbsent(indices[3], index -> new Author.AuthorTelecommunication())
                                                .setEmailAddress(global.getValue());
                                    default ->
                                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                }
                            }
                            default ->
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                        }
                    } else {
                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                    }
                }
                // An empty stored value means the code was never set, because createGlobal writes
                // "" for null, so it is skipped without a warning and classCode stays null. The
                // same empty check guards formatCode, healthcareFacilityTypeCode, languageCode,
                // practiceSettingCode and typeCode.
                case "classCode" -> {
                    if (!global.getValue().isEmpty()) {
                        document.setClassCode(Mapping.getMappingCode(Mapping.EPADocumentProperty.CLASS_CODE, global.getValue()));

                        // A non-empty value that Mapping does not know leaves classCode null,
                        // since the lookup result is assigned before this check.
                        if (document.getClassCode() == null) {
                            logger.warning("ePA: classCode des Dokuments " + uuid + " konnte nicht geparst werden: " + global.getValue());
                        }
                    }
                }
                case "comments" ->
                    document.setComments(global.getValue());
                case "confidentialityCode" -> {
                    // Expects ("confidentialityCode", position); codes are appended in arrival
                    // order and the position itself is not used for sorting.
                    if (indices.length == 2) {
                        MappingCode confidentialityCode = Mapping.getMappingCode(Mapping.EPADocumentProperty.CONFIDENTIALITY_CODE, global.getValue());

                        if (confidentialityCode != null) {
                            document.getConfidentialityCodes().add(confidentialityCode);
                        } else {
                            logger.warning("ePA: confidentialityCode des Dokuments " + uuid + " konnte nicht geparst werden: " + global.getValue());
                        }
                    } else {
                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                    }
                }
                // parseDate returns null for an empty or unreadable value, so an unset creation
                // time reads back as null instead of failing the load.
                case "creationTime" ->
                    document.setCreationTime(parseDate(global.getValue(), logger, uuid));
                case "eventCodeList" -> {
                    // Expects ("eventCodeList", position, "code" or "codeSystem"); each new
                    // MappingCode is tagged with EVENT_CODE and filled from the raw strings, not
                    // through a Mapping lookup.
                    if (indices.length == 3) {
                        MappingCode eventCode = eventCodeListMap.computeIfAbsent(indices[1], index -> new MappingCode(Mapping.EPADocumentProperty.EVENT_CODE));

                        switch (indices[2]) {
                            case "code" ->
                                eventCode.setCode(global.getValue());
                            case "codeSystem" ->
                                eventCode.setCodeSystem(global.getValue());
                            default ->
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                        }
                    } else {
                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                    }
                }
                case "entryUUID" ->
                    document.setEntryUUID(global.getValue());
                case "errorLog" -> {
                    // Expects ("errorLog", position, "message" or "time"); either node may come
                    // first because both reach the entry through computeIfAbsent on the position.
                    if (indices.length == 3) {
                        switch (indices[2]) {
                            case "message" ->
                                errorLogEntries.computeIfAbsent(indices[1], index -> new ErrorLogEntry())
                                        .setMessage(global.getValue());
                            case "time" ->
                                errorLogEntries.computeIfAbsent(indices[1], index -> new ErrorLogEntry())
                                        .setTime(parseDate(global.getValue(), logger, uuid));
                            default ->
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                        }
                    } else {
                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                    }
                }
                case "formatCode" -> {
                    if (!global.getValue().isEmpty()) {
                        document.setFormatCode(Mapping.getMappingCode(Mapping.EPADocumentProperty.FORMAT_CODE, global.getValue()));

                        if (document.getFormatCode() == null) {
                            logger.warning("ePA: formatCode des Dokuments " + uuid + " konnte nicht geparst werden: " + global.getValue());
                        }
                    }
                }
                case "healthcareFacilityTypeCode" -> {
                    if (!global.getValue().isEmpty()) {
                        document.setHealthcareFacilityTypeCode(Mapping.getMappingCode(Mapping.EPADocumentProperty.HEALTHCARE_FACILITY_TYPE_CODE,
                                global.getValue()));

                        if (document.getHealthcareFacilityTypeCode() == null) {
                            logger.warning("ePA: healthcareFacilityTypeCode des Dokuments " + uuid + " konnte nicht geparst werden: "
                                    + global.getValue());
                        }
                    }
                }
                case "homeCommunityId" ->
                    document.setHomeCommunityID(global.getValue());
                case "laborPDF" ->
                    document.setLaborPDF(global.getValue());
                case "languageCode" -> {
                    if (!global.getValue().isEmpty()) {
                        document.setLanguageCode(Mapping.getMappingCode(Mapping.EPADocumentProperty.LANGUAGE_CODE, global.getValue()));

                        if (document.getLanguageCode() == null) {
                            logger.warning("ePA: languageCode des Dokuments " + uuid + " konnte nicht geparst werden: " + global.getValue());
                        }
                    }
                }
                case "legalAuthenticator" -> {
                    // The legal authenticator is one person without a position, so only
                    // ("legalAuthenticator", field) is valid; the Person is created on the first
                    // such node and reused for the rest.
                    if (indices.length == 2) {
                        Person legalAuthenticator = document.getLegalAuthenticator();

                        if (legalAuthenticator == null) {
                            document.setLegalAuthenticator(legalAuthenticator = new Person());
                        }

                        switch (indices[1]) {
                            case "lastName" ->
                                legalAuthenticator.setLastName(global.getValue());
                            case "firstName" ->
                                legalAuthenticator.setFirstName(global.getValue());
                            case "secondAndFurtherGivenNames" ->
                                legalAuthenticator.setSecondAndFurtherGivenNames(global.getValue());
                            case "suffix" ->
                                legalAuthenticator.setSuffix(global.getValue());
                            case "title" ->
                                legalAuthenticator.setTitle(global.getValue());
                            case "lanr" ->
                                legalAuthenticator.setLANR(global.getValue());
                            case "contactId" ->
                                legalAuthenticator.setContactID(global.getValue());
                            default ->
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                        }
                    } else {
                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                    }
                }
                case "mimeType" ->
                    document.setMimeType(global.getValue());
                case "insuranceNumber" ->
                    document.setInsuranceNumber(global.getValue());
                case "practiceSettingCode" -> {
                    if (!global.getValue().isEmpty()) {
                        document.setPracticeSettingCode(Mapping.getMappingCode(Mapping.EPADocumentProperty.PRACTICE_SETTING_CODE, global.getValue()));

                        if (document.getPracticeSettingCode() == null) {
                            logger.warning("ePA: practiceSettingCode des Dokuments " + uuid + " konnte nicht geparst werden: " + global.getValue());
                        }
                    }
                }
                case "referenceIdList" -> {
                    // Expects ("referenceIdList", position); values are appended in arrival order,
                    // and save numbers them from zero in list order.
                    if (indices.length == 2) {
                        document.getReferenceIdList().add(global.getValue());
                    } else {
                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                    }
                }
                case "repositoryUniqueId" ->
                    document.setRepositoryUniqueId(global.getValue());
                case "serviceStartTime" ->
                    document.setServiceStartTime(parseDate(global.getValue(), logger, uuid));
                case "serviceStopTime" ->
                    document.setServiceStopTime(parseDate(global.getValue(), logger, uuid));
                case "sourcePatientId" ->
                    document.setSourcePatientId(global.getValue());
                case "sourcePatientInfo" -> {
                    // Any sourcePatientInfo path of two or more subscripts gets a
                    // SourcePatientInfo below, even one whose length matches neither branch that
                    // follows.
                    if (indices.length < 2) {
                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));

                        break;
                    }

                    SourcePatientInfo info = sourcePatientInfoMap.computeIfAbsent(indices[1], index -> new SourcePatientInfo());

                    // Three subscripts carry a person field or the gender directly under the
                    // position, as SourcePatientInfo.toGlobals writes them without a "person"
                    // level. Since gender is always written, a reloaded info always gets a Person
                    // here.
                    if (indices.length == 3) {
                        if (info.getPerson() == null) {
                            info.setPerson(new Person());
                        }

                        switch (indices[2]) {
                            case "lastName" ->
                                info.getPerson().setLastName(global.getValue());
                            case "firstName" ->
                                info.getPerson().setFirstName(global.getValue());
                            case "secondAndFurtherGivenNames" ->
                                info.getPerson().setSecondAndFurtherGivenNames(global.getValue());
                            case "suffix" ->
                                info.getPerson().setSuffix(global.getValue());
                            case "title" ->
                                info.getPerson().setTitle(global.getValue());
                            case "lanr" ->
                                info.getPerson().setLANR(global.getValue());
                            case "contactId" ->
                                info.getPerson().setContactID(global.getValue());
                            case "gender" ->
                                info.setGender(global.getValue());
                            default ->
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                        }
                    } else if (indices.length == 5) {
                        // Five subscripts are ("sourcePatientInfo", position, "institution",
                        // sub-position, field); the third subscript is not checked, only the
                        // sub-position and the field are used.
                        Author.AuthorInstitution institution = sourcePatientInfoInstitutions.computeIfAbsent(info, index -> new HashMap<>())
                                .computeIfAbsent(indices[3], index -> new Author.AuthorInstitution());

                        switch (indices[4]) {
                            case "organizationName" ->
                                institution.setOrganizationName(global.getValue());
                            case "telematikId" ->
                                institution.setTelematikID(global.getValue());
                            default ->
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                        }
                    }
                }
                case "title" ->
                    document.setTitle(global.getValue());
                case "typeCode" -> {
                    if (!global.getValue().isEmpty()) {
                        document.setTypeCode(Mapping.getMappingCode(Mapping.EPADocumentProperty.TYPE_CODE, global.getValue()));

                        if (document.getTypeCode() == null) {
                            logger.warning("ePA: typeCode des Dokuments " + uuid + " konnte nicht geparst werden: " + global.getValue());
                        }
                    }
                }
                case "uniqueId" ->
                    document.setUniqueId(global.getValue());
                case "uri" ->
                    document.setUri(global.getValue());
                case "referencedEVADocument" ->
                    document.setReferencedEVADocument(global.getValue());
                // Decision.parse maps unknown values to PENDING, so an unreadable flag loads as
                // undecided; the other Decision fields below behave the same.
                case "isUploadIntendedPractice" ->
                    document.setUploadIntendedPractice(Decision.parse(global.getValue()));
                case "isUploadIntendedPatient" ->
                    document.setUploadIntendedPatient(Decision.parse(global.getValue()));
                // Boolean.parseBoolean yields true only for "true" in any case; everything else,
                // including "", gives false. isGenomeTestSigned and isKIMeABsent are read the same
                // way.
                case "isUploadMandatory" ->
                    document.setUploadMandatory(Boolean.parseBoolean(global.getValue()));
                case "explanationNoUpload" ->
                    document.setExplanationNoUpload(global.getValue());
                case "moduleName" ->
                    document.setModuleName(global.getValue());
                case "isGenomeTest" ->
                    document.setGenomeTest(Decision.parse(global.getValue()));
                case "isGenomeTestSigned" ->
                    document.setGenomeTestSigned(Boolean.parseBoolean(global.getValue()));
                case "isStigmatizing" ->
                    document.setStigmatizing(Decision.parse(global.getValue()));
                case "isDiscussionNecessary" ->
                    document.setDiscussionNecessary(Decision.parse(global.getValue()));
                case "isDiscussed" ->
                    document.setDiscussed(Decision.parse(global.getValue()));
                case "isKIMeABsent" ->
                    document.setKimEABSent(Boolean.parseBoolean(global.getValue()));
                // Status.parse maps an empty or unknown value to CREATED, so status is never null
                // after a status node was read.
                case "status" ->
                    document.setStatus(Status.parse(global.getValue()));
                case "scheduledUploadTime" ->
                    document.setScheduledUploadTime(parseDate(global.getValue(), logger, uuid));
                case "archivId" ->
                    document.setArchivId(global.getValue());
                case "brRef" ->
                    document.setBrRef(global.getValue());
                case "bsnr" ->
                    document.setBsnr(global.getValue());
                // Reached for a nested ("initialDocument", "initialDocument", ...) path inside a
                // snapshot; the empty branch keeps it from being logged by the default case.
                case "initialDocument" -> {
                }
                case "submissionSet" -> {
                    // The submission set is created on the first node under "submissionSet", even
                    // a malformed one, so from then on getSubmissionSet is non-null; the steps
                    // after the loop rely on this when appending authors and recipients.
                    SubmissionSet submissionSet = document.getSubmissionSet();

                    if (submissionSet == null) {
                        document.setSubmissionSet(submissionSet = new SubmissionSet());
                    }

                    if (indices.length == 1) {
                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));

                        break;
                    }

                    // The second subscript selects the property; every path here is one level
                    // deeper than its document-level counterpart.
                    switch (indices[1]) {
                        case "author" -> {
                            if (indices.length <= 1) {
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));

                                break;
                            }

                            // The position is the third subscript here, so the four- and
                            // five-subscript author forms of the document level become five and
                            // six subscripts.
                            Author author = submissionSetAuthorsMap.computeIfAbsent(indices[2], index -> new Author());

                            if (indices.length == 5) {
                                switch (indices[3]) {
                                    case "authorPerson" -> {
                                        if (author.getAuthorPerson() == null) {
                                            author.setAuthorPerson(new Person());
                                        }

                                        switch (indices[4]) {
                                            case "lastName" ->
                                                author.getAuthorPerson().setLastName(global.getValue());
                                            case "firstName" ->
                                                author.getAuthorPerson().setFirstName(global.getValue());
                                            case "secondAndFurtherGivenNames" ->
                                                author.getAuthorPerson().setSecondAndFurtherGivenNames(global.getValue());
                                            case "suffix" ->
                                                author.getAuthorPerson().setSuffix(global.getValue());
                                            case "title" ->
                                                author.getAuthorPerson().setTitle(global.getValue());
                                            case "lanr" ->
                                                author.getAuthorPerson().setLANR(global.getValue());
                                            case "contactId" ->
                                                author.getAuthorPerson().setContactID(global.getValue());
                                            default ->
                                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                        }
                                    }
                                    case "authorRole" -> {
                                        MappingCode authorRole = Mapping.getMappingCode(Mapping.EPADocumentProperty.AUTHOR_ROLE, global.getValue());

                                        if (authorRole != null) {
                                            author.getAuthorRoles().add(authorRole);
                                        } else {
                                            logger.warning("ePA: authorRole " + indices[3] + " des Dokuments " + uuid + " konnte nicht geparst werden: "
                                                    + global.getValue());
                                        }
                                    }
                                    case "authorSpecialty" -> {
                                        MappingCode authorSpecialty = Mapping.getMappingCode(Mapping.EPADocumentProperty.AUTHOR_SPECIALTY, global.getValue());

                                        if (authorSpecialty != null) {
                                            author.getAuthorSpecialties().add(authorSpecialty);
                                        } else {
                                            logger.warning("ePA: authorSpecialty " + indices[3] + " des Dokuments " + uuid + " konnte nicht geparst werden: "
                                                    + global.getValue());
                                        }
                                    }
                                    default ->
                                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                }
                            } else if (indices.length == 6) {
                                switch (indices[3]) {
                                    case "authorInstitution" -> {
                                        switch (indices[5]) {
                                            case "organizationName" ->
                                                submissionSetAuthorInstitutions.computeIfAbsent(author, a -> new HashMap<>())
                                                        .computeIfAbsent(indices[4], index -> new Author.AuthorInstitution())
                                                        .setOrganizationName(global.getValue());
                                            case "telematikId" ->
                                                submissionSetAuthorInstitutions.computeIfAbsent(author, a -> new HashMap<>())
                                                        .computeIfAbsent(indices[4], index -> new Author.AuthorInstitution())
                                                        .setTelematikID(global.getValue());
                                            default ->
                                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                        }
                                    }
                                    case "authorTelecommunication" -> {
                                        switch (indices[5]) {
                                            case "type" ->
                                                submissionSetAuthorTelecommunications.computeIfAbsent(author, a -> new HashMap<>())
                                                        .computeIfAbsent(indices[4], index -> new Author.AuthorTelecommunication())
                                                        .setType(Author.AuthorTelecommunication.Type.parse(global.getValue()));
                                            case "subscriberNumber" ->
                                                submissionSetAuthorTelecommunications.computeIfAbsent(author, a -> new HashMap<>())
                                                        .computeIfAbsent(indices[4], index -> new Author.AuthorTelecommunication())
                                                        .setPhoneNumber(global.getValue());
                                            case "address" ->
                                                submissionSetAuthorTelecommunications.computeIfAbsent(author, a -> new HashMap<>())
                                                        .computeIfAbsent(indices[4], index -> new Author.AuthorTelecommunication())
                                                        .setEmailAddress(global.getValue());
                                            default ->
                                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                        }
                                    }
                                    default ->
                                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                }
                            } else {
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                            }
                        }
                        case "comments" ->
                            submissionSet.setComments(global.getValue());
                        case "contentTypeCode" -> {
                            // Unlike the document-level codes, an empty value is still looked up
                            // here, so an empty contentTypeCode also produces a warning when
                            // Mapping has no entry for it.
                            submissionSet.setContentTypeCode(Mapping.getMappingCode(Mapping.EPADocumentProperty.CONTENT_TYPE_CODE, global.getValue()));

                            if (submissionSet.getContentTypeCode() == null) {
                                logger.warning("ePA: SubmissionSet.contentTypeCode des Dokuments " + uuid + " konnte nicht geparst werden: "
                                        + global.getValue());
                            }
                        }
                        case "entryUUID" ->
                            submissionSet.setEntryUUID(global.getValue());
                        case "homeCommunityId" ->
                            submissionSet.setHomeCommunityId(global.getValue());
                        case "intendedRecipient" -> {
                            // Needs at least ("submissionSet", "intendedRecipient", position); the
                            // recipient for that position is created before the length is examined
                            // further.
                            if (indices.length < 3) {
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));

                                break;
                            }

                            SubmissionSet.IntendedRecipient intendedRecipient = submissionSetIntendedRecipientMap.computeIfAbsent(indices[2],
                                    index -> new SubmissionSet.IntendedRecipient());

                            // Four subscripts are a person field of the recipient; five are a
                            // field of its single institution or telecommunication, neither of
                            // which carries a position of its own.
                            if (indices.length == 4) {
                                Person person = intendedRecipient.getPerson();

                                if (person == null) {
                                    intendedRecipient.setPerson(person = new Person());
                                }

                                switch (indices[3]) {
                                    case "lastName" ->
                                        person.setLastName(global.getValue());
                                    case "firstName" ->
                                        person.setFirstName(global.getValue());
                                    case "secondAndFurtherGivenNames" ->
                                        person.setSecondAndFurtherGivenNames(global.getValue());
                                    case "suffix" ->
                                        person.setSuffix(global.getValue());
                                    case "title" ->
                                        person.setTitle(global.getValue());
                                    case "lanr" ->
                                        person.setLANR(global.getValue());
                                    case "contactId" ->
                                        person.setContactID(global.getValue());
                                    default ->
                                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                }
                            } else if (indices.length == 5) {
                                switch (indices[3]) {
                                    case "institution" -> {
                                        Author.AuthorInstitution institution = intendedRecipient.getInstitution();

                                        if (intendedRecipient.getInstitution() == null) {
                                            intendedRecipient.setInstitution(institution = new Author.AuthorInstitution());
                                        }

                                        switch (indices[4]) {
                                            case "organizationName" ->
                                                institution.setOrganizationName(global.getValue());
                                            case "telematikId" ->
                                                institution.setTelematikID(global.getValue());
                                            default ->
                                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                        }
                                    }
                                    case "telecommunication" -> {
                                        Author.AuthorTelecommunication telecommunication = intendedRecipient.getTelecommunication();

                                        if (telecommunication == null) {
                                            intendedRecipient.setTelecommunication(telecommunication = new Author.AuthorTelecommunication());
                                        }

                                        switch (indices[4]) {
                                            case "address" ->
                                                telecommunication.setEmailAddress(global.getValue());
                                            case "subscriberNumber" ->
                                                telecommunication.setPhoneNumber(global.getValue());
                                            case "type" ->
                                                telecommunication.setType(Author.AuthorTelecommunication.Type.parse(global.getValue()));
                                            default ->
                                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                        }
                                    }
                                    default ->
                                        logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                                }
                            } else {
                                logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                            }
                        }
                        case "insuranceNumber" ->
                            submissionSet.setInsuranceNumber(global.getValue());
                        case "submissionTime" ->
                            submissionSet.setSubmissionTime(parseDate(global.getValue(), logger, uuid));
                        case "title" ->
                            submissionSet.setTitle(global.getValue());
                        case "uniqueId" ->
                            submissionSet.setUniqueId(global.getValue());
                        default ->
                            logger.warning("ePA: Unbekannte Globalstruktur im Dokument " + uuid + " : " + Arrays.toString(indices));
                    }
                }
                // An unknown first subscript is logged by name and ignored, so properties this
                // parser does not know do not stop the load.
                default ->
                    logger.warning("ePA: Eigenschaft des Dokuments " + uuid + " unbekannt: " + indices[0]);
            }
        }

        // Positions are compared as integers, so for keys "2" and "10" author 2 comes first, where
        // a string sort would put "10" before "2". Every key must parse as an int; otherwise
        // Integer.parseInt throws NumberFormatException out of parseGlobals.
        authorsMap.entrySet().stream()
                .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                .map(Map.Entry::getValue)
                .forEach(author -> {
                    document.getAuthors().add(author);

                    // getOrDefault with an empty map covers authors that had no institution or
                    // telecommunication nodes, so they get empty lists.
                    authorInstitutions.getOrDefault(author, new HashMap<>()).entrySet().stream()
                            .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                            .forEach(entry -> author.getAuthorInstitutions().add(entry.getValue()));

                    authorTelecommunications.getOrDefault(author, new HashMap<>()).entrySet().stream()
                            .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                            .forEach(entry -> author.getAuthorTelecommunications().add(entry.getValue()));
                });

        // Event codes are added only when both code and codeSystem are non-empty; an entry missing
        // either is logged together with its position and dropped.
        eventCodeListMap.entrySet().stream()
                .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                .forEach(entry -> {
                    String index = entry.getKey();
                    MappingCode eventCode = entry.getValue();

                    if (eventCode.getCode() == null || eventCode.getCode().isEmpty()) {
                        logger.warning("ePA: Code des EventCodes mit dem Codesystem " + eventCode.getCodeSystem() + " des Dokuments " + uuid
                                + " ist nicht gesetzt (Index " + index + ")");
                    } else if (eventCode.getCodeSystem() == null || eventCode.getCodeSystem().isEmpty()) {
                        logger.warning("ePA: CodeSystem des EventCodes " + eventCode.getCode() + " des Dokuments " + uuid
                                + " ist nicht gesetzt (Index " + index + ")");
                    } else {
                        document.getEventCodeList().add(eventCode);
                    }
                });

        // Patient infos follow the same numeric order, each receiving its own institutions sorted
        // by sub-position.
        sourcePatientInfoMap.entrySet().stream()
                .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                .map(Map.Entry::getValue)
                .forEach(info -> {
                    document.getSourcePatientInfos().add(info);

                    sourcePatientInfoInstitutions.getOrDefault(info, new HashMap<>()).entrySet().stream()
                            .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                            .forEach(entry -> info.getInstitutions().add(entry.getValue()));
                });

        errorLogEntries.entrySet().stream()
                .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                .forEach(entry -> document.getErrorLog().add(entry.getValue()));

        // document.getSubmissionSet() is non-null here, because this map only gains entries inside
        // the submissionSet branch, which creates the set first.
        submissionSetAuthorsMap.entrySet().stream()
                .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                .map(Map.Entry::getValue)
                .forEach(author -> {
                    document.getSubmissionSet().getAuthors().add(author);

                    submissionSetAuthorInstitutions.getOrDefault(author, new HashMap<>()).entrySet().stream()
                            .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                            .forEach(entry -> author.getAuthorInstitutions().add(entry.getValue()));

                    submissionSetAuthorTelecommunications.getOrDefault(author, new HashMap<>()).entrySet().stream()
                            .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                            .forEach(entry -> author.getAuthorTelecommunications().add(entry.getValue()));
                });

        submissionSetIntendedRecipientMap.entrySet().stream()
                .sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey())))
                .forEach(entry -> document.getSubmissionSet().getIntendedRecipients().add(entry.getValue()));

        return document;
    }

    /**
     * Accepts a horolog value made of two digit runs joined by a comma, or compact strings of 8,
     * 12 or 14 digits read as UTC. Results are wall-clock times in the JVM's default zone. Null or
     * empty input returns null without logging; any other unusable input is logged with the
     * document uuid and returns null, so callers never see an exception from here.
     */
    public static LocalDateTime parseDate(String date, Logger logger, String uuid) {
        if (date == null || date.isEmpty()) {
            return null;
        }

        try {
            if (date.matches("\\d+,\\d+")) {
                // The horolog value is converted by MumpsHelper, and the resulting instant is
                // expressed in that Calendar's own zone rather than shifted from UTC like the
                // compact forms.
                Calendar calendar = MumpsHelper.getCalendarFromHorolog(date);

                return LocalDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId());
            }

            // The length alone picks the pattern, so a 12-character value has no seconds; a length
            // of 10, or a comma value containing other characters, falls to the default branch.
            switch (date.length()) {
                case 8 -> {
                    // A date-only value becomes midnight UTC before the shift, so in a zone five
                    // hours behind UTC the result is 19:00 on the previous day.
                    return LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyyMMdd")).atTime(0, 0).atZone(ZoneId.of("UTC"))
                            .withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
                }
                case 12 -> {
                    // Example: a 12-character value ending in "1200" is 12:00 UTC and, with a
                    // system zone one hour ahead of UTC, returns 13:00 the same day.
                    return LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyyMMddHHmm")).atZone(ZoneId.of("UTC")).withZoneSameInstant(ZoneId.systemDefault())
                            .toLocalDateTime();
                }
                case 14 -> {
                    return LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(ZoneId.of("UTC")).withZoneSameInstant(ZoneId.systemDefault())
                            .toLocalDateTime();
                }
                default ->
                    logger.warning("ePA: Datum des Dokuments " + uuid + " entspricht keinem bekannten Format: " + date);
            }
        } catch (DateTimeException ex) {
            // DateTimeException covers digits that form no valid date or time, such as a month of
            // 13; the value is logged and null is returned below.
            logger.warning("ePA: Datum des Dokuments " + uuid + " konnte nicht geparst werden: " + date);
        }

        return null;
    }
    /**
     * These final lists are created in every constructor and exposed by their getters for direct
     * changes; parseGlobals and addAuthorViaShortcut append to them.
     */
    private final ArrayList<Author> authors;
    private MappingCode classCode;
    private String comments;
    private final ArrayList<MappingCode> confidentialityCodes;
    private LocalDateTime creationTime;
    private String entryUUID;
    private final ArrayList<MappingCode> eventCodeList;
    private MappingCode formatCode;
    private MappingCode healthcareFacilityTypeCode;
    private String homeCommunityID;
    private String insuranceNumber;
    private MappingCode languageCode;
    private Person legalAuthenticator;
    private String mimeType;
    private MappingCode practiceSettingCode;
    private final ArrayList<String> referenceIdList;
    private String repositoryUniqueId;
    private LocalDateTime serviceStartTime;
    private LocalDateTime serviceStopTime;
    private String sourcePatientId;
    private final ArrayList<SourcePatientInfo> sourcePatientInfos;
    private String title;
    private MappingCode typeCode;
    private String uniqueId;
    private String uri;
    private String archivId;
    private String brRef;
    private String bsnr;
    /**
     * Decision fields start as PENDING, which is also what createGlobal(Decision) writes for null,
     * so an unset decision saves as "pending".
     */
    private Decision discussed = Decision.PENDING;
    private Decision discussionNecessary = Decision.PENDING;
    private final ArrayList<ErrorLogEntry> errorLog;
    private String explanationNoUpload;
    private Decision genomeTest = Decision.PENDING;
    /**
     * Booleans default to false and are written as "true" or "false" only when EVA metadata is
     * saved.
     */
    private boolean genomeTestSigned;
    /**
     * Snapshot of an earlier state, filled by loadDocument from the "initialDocument" subtree or
     * by updateInitialDocument from this object.
     */
    private EPADocument initialDocument;
    private boolean kimEABSent;
    private String laborPDF;
    private String moduleName;
    private String referencedEVADocument;
    private LocalDateTime scheduledUploadTime;
    private Status status;
    private Decision stigmatizing = Decision.PENDING;
    /**
     * When true, save replaces the whole stored node and copies it under "initialDocument";
     * updateInitialDocument sets it, and save does not clear it.
     */
    private boolean updateInitialDocument;
    private Decision uploadIntendedPatient = Decision.PENDING;
    private Decision uploadIntendedPractice = Decision.PENDING;
    private boolean uploadMandatory;
    private SubmissionSet submissionSet;

    /**
     * Copy constructor used by updateInitialDocument. Each list argument is copied into a new
     * ArrayList, so later adds or removes on either document leave the other alone, but the
     * elements and object fields such as legalAuthenticator and submissionSet are shared. List
     * arguments must be non-null, because addAll on null throws NullPointerException. The six
     * Decision fields are not parameters, so they start at PENDING in the new instance.
     */
    public EPADocument(ArrayList<Author> authors, MappingCode classCode, String comments, ArrayList<MappingCode> confidentialityCodes, LocalDateTime creationTime,
            String entryUUID, ArrayList<MappingCode> eventCodeList, MappingCode formatCode, MappingCode healthcareFacilityTypeCode, String homeCommunityID,
            String insuranceNumber, MappingCode languageCode, Person legalAuthenticator, String mimeType, MappingCode practiceSettingCode,
            ArrayList<String> referenceIdList, String repositoryUniqueId, LocalDateTime serviceStartTime, LocalDateTime serviceStopTime, String sourcePatientId,
            ArrayList<SourcePatientInfo> sourcePatientInfos, String title, MappingCode typeCode, String uniqueId, String uri, String archivId, String brRef,
            String bsnr, ArrayList<ErrorLogEntry> errorLog, String explanationNoUpload, boolean genomeTestSigned, EPADocument initialDocument,
            boolean kimEABSent, String laborPDF, String moduleName, String referencedEVADocument, LocalDateTime scheduledUploadTime, Status status,
            boolean updateInitialDocument, boolean uploadMandatory, SubmissionSet submissionSet) {
        this.authors = new ArrayList<>();
        this.authors.addAll(authors);
        this.classCode = classCode;
        this.comments = comments;
        this.confidentialityCodes = new ArrayList<>();
        this.confidentialityCodes.addAll(confidentialityCodes);
        this.creationTime = creationTime;
        this.entryUUID = entryUUID;
        this.eventCodeList = new ArrayList<>();
        this.eventCodeList.addAll(eventCodeList);
        this.formatCode = formatCode;
        this.healthcareFacilityTypeCode = healthcareFacilityTypeCode;
        this.homeCommunityID = homeCommunityID;
        this.insuranceNumber = insuranceNumber;
        this.languageCode = languageCode;
        this.legalAuthenticator = legalAuthenticator;
        this.mimeType = mimeType;
        this.practiceSettingCode = practiceSettingCode;
        this.referenceIdList = new ArrayList<>();
        this.referenceIdList.addAll(referenceIdList);
        this.repositoryUniqueId = repositoryUniqueId;
        this.serviceStartTime = serviceStartTime;
        this.serviceStopTime = serviceStopTime;
        this.sourcePatientId = sourcePatientId;
        this.sourcePatientInfos = new ArrayList<>();
        this.sourcePatientInfos.addAll(sourcePatientInfos);
        this.title = title;
        this.typeCode = typeCode;
        this.uniqueId = uniqueId;
        this.uri = uri;
        this.archivId = archivId;
        this.brRef = brRef;
        this.bsnr = bsnr;
        this.errorLog = new ArrayList<>();
        this.errorLog.addAll(errorLog);
        this.explanationNoUpload = explanationNoUpload;
        this.genomeTestSigned = genomeTestSigned;
        this.initialDocument = initialDocument;
        this.kimEABSent = kimEABSent;
        this.laborPDF = laborPDF;
        this.moduleName = moduleName;
        this.referencedEVADocument = referencedEVADocument;
        this.scheduledUploadTime = scheduledUploadTime;
        this.status = status;
        this.updateInitialDocument = updateInitialDocument;
        this.uploadMandatory = uploadMandatory;
        this.submissionSet = submissionSet;
    }

    /**
     * Starts a new document for a patient: creationTime is now, mimeType is application/pdf, and
     * entryUUID and uniqueId are two independent random UUIDs with the "urn:uuid:" prefix. The
     * uniqueId becomes the storage key under which save writes the document.
     */
    public EPADocument(long patientNumber, String moduleName) {
        authors = new ArrayList<>();
        confidentialityCodes = new ArrayList<>();
        eventCodeList = new ArrayList<>();
        referenceIdList = new ArrayList<>();
        sourcePatientInfos = new ArrayList<>();
        errorLog = new ArrayList<>();
        creationTime = LocalDateTime.now();
        entryUUID = "urn:uuid:" + UUID.randomUUID().toString();
        // Uses the same Mapping lookup as parseGlobals, which loadDocument and
        // addAuthorViaShortcut precede with Mapping.initialize.
        languageCode = Mapping.getMappingCode(Mapping.EPADocumentProperty.LANGUAGE_CODE, "de-DE");
        mimeType = "application/pdf";
        sourcePatientId = Long.toString(patientNumber);
        uniqueId = "urn:uuid:" + UUID.randomUUID().toString();
        this.moduleName = moduleName;
    }

    /**
     * Blank document for parseGlobals; only the lists are created, every other field stays null or
     * at its default.
     */
    public EPADocument() {
        authors = new ArrayList<>();
        confidentialityCodes = new ArrayList<>();
        eventCodeList = new ArrayList<>();
        referenceIdList = new ArrayList<>();
        sourcePatientInfos = new ArrayList<>();
        errorLog = new ArrayList<>();
    }

    /**
     * Saves with EVA metadata and without queuing an upload.
     */
    public boolean save(EVAConnector evaConnector, String uci, long patientNumber) {
        return save(evaConnector, uci, patientNumber, true, false);
    }

    public boolean save(EVAConnector evaConnector, String uci, long patientNumber, boolean saveEVAMetadata) {
        return save(evaConnector, uci, patientNumber, saveEVAMetadata, false);
    }

    /**
     * Writes this document for the patient's main card number and returns false after logging any
     * M or remote error. The order matters: the main number is resolved first because it decides
     * the storage path and the UUID2PNR entry, the insurance number is filled in, the globals are
     * built, old data is removed and the new data written, and only then is the upload queued. A
     * missing archivId or bsnr when queuing is logged but still returns true; only a queue reply
     * other than "202" returns false.
     */
    public boolean save(EVAConnector evaConnector, String uci, long patientNumber, boolean saveEVAMetadata, boolean addToUploadQueue) {
        // Hauptkartennummer ermitteln
        try {
            // $$getMainPatientId^EPA3VSD may return another number; an empty reply keeps the given
            // one. The reassigned patientNumber is used in every following step.
            String mainPNR = evaConnector.executeCommand(uci, "W $$getMainPatientId^EPA3VSD(" + patientNumber + ")");

            if (!mainPNR.isEmpty()) {
                patientNumber = Integer.parseInt(mainPNR);
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            evaConnector.getLogger().log(Level.SEVERE, "ePA: Hauptkarte der PNR " + patientNumber + " konnte nicht abgerufen werden", ex);

            return false;
        }

        // Falls keine Versichertennummer gesetzt ist, diese ermitteln
        if (insuranceNumber == null || insuranceNumber.isEmpty()) {
            try {
                // The looked-up insurance number is stored on this object, so it stays set after
                // save even if a later step fails.
                insuranceNumber = evaConnector.executeCommand(uci, "W $$getInsurantID^INFOPATI(" + patientNumber + ")");
            } catch (MumpsExecuteException | RemoteException ex) {
                evaConnector.getLogger().log(Level.SEVERE, "ePA: Versicherten-ID von PNR " + patientNumber + " konnte nicht ermittelt werden", ex);

                return false;
            }
        }

        // The document is keyed by uniqueId, so loadDocument must be given that value to find it
        // again. Below, the surname of the second author becomes
        // ("author","1","authorPerson","lastName") under this root, the four-subscript author form
        // parseGlobals reads.
        Globals globals = new Globals("EPA3", "patient", Long.toString(patientNumber), "document", uniqueId);

        // Listen und verschachtelte Eigenschaften erhalten ihren Namen (und ggf. ihre Position) als vorangestellte Indizes
        insertIndices(authors, "author").forEach(globals::addGlobal);
        globals.addGlobal(createGlobal(classCode, "classCode"));
        globals.addGlobal(createGlobal(comments, "comments"));
        insertIndices(confidentialityCodes, "confidentialityCode").forEach(globals::addGlobal);
        globals.addGlobal(createGlobal(creationTime, "creationTime"));
        insertIndices(eventCodeList, "eventCodeList").forEach(globals::addGlobal);
        globals.addGlobal(createGlobal(entryUUID, "entryUUID"));
        globals.addGlobal(createGlobal(formatCode, "formatCode"));
        globals.addGlobal(createGlobal(healthcareFacilityTypeCode, "healthcareFacilityTypeCode"));
        globals.addGlobal(createGlobal(homeCommunityID, "homeCommunityId"));
        globals.addGlobal(createGlobal(insuranceNumber, "insuranceNumber"));
        globals.addGlobal(createGlobal(languageCode, "languageCode"));
        insertIndices(legalAuthenticator, "legalAuthenticator").forEach(globals::addGlobal);
        globals.addGlobal(createGlobal(mimeType, "mimeType"));
        globals.addGlobal(createGlobal(practiceSettingCode, "practiceSettingCode"));

        // Strings are not Globalizable, so the positions are written here directly as
        // ("referenceIdList", i).
        for (int i = 0; i < referenceIdList.size(); i++) {
            globals.addGlobal(createGlobal(referenceIdList.get(i), "referenceIdList", Integer.toString(i)));
        }

        globals.addGlobal(createGlobal(repositoryUniqueId, "repositoryUniqueId"));
        globals.addGlobal(createGlobal(serviceStartTime, "serviceStartTime"));
        globals.addGlobal(createGlobal(serviceStopTime, "serviceStopTime"));
        globals.addGlobal(createGlobal(sourcePatientId, "sourcePatientId"));
        insertIndices(sourcePatientInfos, "sourcePatientInfo").forEach(globals::addGlobal);
        globals.addGlobal(createGlobal(title, "title"));
        globals.addGlobal(createGlobal(typeCode, "typeCode"));
        globals.addGlobal(createGlobal(uniqueId, "uniqueId"));
        globals.addGlobal(createGlobal(uri, "uri"));
        // insertIndices returns an empty list for a null submission set, in which case no
        // submissionSet nodes are written.
        insertIndices(submissionSet, "submissionSet").forEach(globals::addGlobal);

        // These fields and the error log are written only when saveEVAMetadata is true.
        if (saveEVAMetadata) {
            globals.addGlobal(createGlobal(archivId, "archivId"));
            globals.addGlobal(createGlobal(brRef, "brRef"));
            globals.addGlobal(createGlobal(bsnr, "bsnr"));
            globals.addGlobal(createGlobal(discussed, "isDiscussed"));
            globals.addGlobal(createGlobal(discussionNecessary, "isDiscussionNecessary"));
            globals.addGlobal(createGlobal(explanationNoUpload, "explanationNoUpload"));
            globals.addGlobal(createGlobal(genomeTest, "isGenomeTest"));
            globals.addGlobal(createGlobal(genomeTestSigned, "isGenomeTestSigned"));
            globals.addGlobal(createGlobal(kimEABSent, "isKIMeABsent"));
            globals.addGlobal(createGlobal(laborPDF, "laborPDF"));
            globals.addGlobal(createGlobal(moduleName, "moduleName"));
            globals.addGlobal(createGlobal(referencedEVADocument, "referencedEVADocument"));
            globals.addGlobal(createGlobal(scheduledUploadTime, "scheduledUploadTime"));
            globals.addGlobal(createGlobal(stigmatizing, "isStigmatizing"));
            globals.addGlobal(createGlobal(uploadIntendedPatient, "isUploadIntendedPatient"));
            globals.addGlobal(createGlobal(uploadIntendedPractice, "isUploadIntendedPractice"));
            globals.addGlobal(createGlobal(uploadMandatory, "isUploadMandatory"));
            globals.addGlobal(createGlobal(status, "status"));
            insertIndices(errorLog, "errorLog").forEach(globals::addGlobal);
        } else {
            // "contactId"-Globals aus den Daten entfernen, falls die EVA-Metadaten nicht gespeichert werden sollen
            List<Global> filteredGlobalsList = globals.getGlobalMap().getAllGlobals();

            // Removes every node whose last subscript is "contactId", i.e. the contact references
            // of authors, legal authenticator, patient infos and recipients. remove(i--) steps
            // back after a removal so the element that moved into slot i is checked too; with
            // contactId nodes at positions 3 and 4, both are removed.
            for (int i = 0; i < filteredGlobalsList.size(); i++) {
                String[] indices = filteredGlobalsList.get(i).getIndizes();

                if (indices[indices.length - 1].equals("contactId")) {
                    filteredGlobalsList.remove(i--);
                }
            }

            // The filtered list is wrapped in a new Globals with the same name and root
            // subscripts, and its map replaces the original's contents so the write below uses
            // only the filtered nodes.
            Globals filteredGlobals = new Globals(globals.getName(), globals.getIndizes());

            filteredGlobalsList.forEach(filteredGlobals::addGlobal);
            globals.getGlobalMap().replaceWith(filteredGlobals.getGlobalMap());
        }

        try {
            // Zusätzlich auch Initialdokument-Global anlegen
            if (updateInitialDocument) {
                // Kills the whole document node, including any earlier initialDocument subtree,
                // writes the new globals, reads them back and writes the same nodes again under
                // "initialDocument", so the snapshot comes from the stored data rather than the
                // initialDocument field. uniqueId sits in an M string literal and has its
                // quotation marks escaped; the patient number is numeric and goes in unquoted.
                evaConnector.executeCommand(uci, "K ^EPA3(\"patient\"," + patientNumber + ",\"document\",\"" + MumpsHelper.escapeQuotationMarks(uniqueId) + "\")");
                evaConnector.setGlobals(uci, globals);

                Globals initSource = evaConnector.getGlobals(uci, "EPA3", 7, "patient", Long.toString(patientNumber), "document", uniqueId);
                Globals initTarget = new Globals("EPA3", "patient", Long.toString(patientNumber), "document", uniqueId, "initialDocument");

                initSource.getGlobals().forEach(initTarget::addGlobal);
                evaConnector.setGlobals(uci, initTarget);
            } else {
                // Without a snapshot update the node is not killed;
                // deleteNonEVARelatedDocumentMetadata^EPA3 runs for this uniqueId before the new
                // globals are written over the node.
                evaConnector.executeCommand(uci, "D deleteNonEVARelatedDocumentMetadata^EPA3(\"" + MumpsHelper.escapeQuotationMarks(uniqueId) + "\")");
                evaConnector.setGlobals(uci, globals);
            }

            // Records which patient number owns this uniqueId in ^EPA3SUBSCRIPT("UUID2PNR"), using
            // the main card number resolved above.
            evaConnector.executeCommand(uci, "S ^EPA3SUBSCRIPT(\"UUID2PNR\",\"" + MumpsHelper.escapeQuotationMarks(uniqueId) + "\")=" + patientNumber);

            // Queuing needs both archivId and bsnr; if either is missing the problem is logged and
            // save still returns true because the document itself was written.
            if (addToUploadQueue) {
                // Versuchen, das Dokument zur Uploadwarteschlange hinzuzufügen
                if (archivId == null || archivId.isEmpty()) {
                    evaConnector.getLogger().log(Level.SEVERE, "ePA: Dokument " + uniqueId + " von PNR " + patientNumber
                            + " konnte nicht zum Upload vorgemerkt werden, da es mit keinem Archiv-Dokument verknüpft ist");
                } else if (bsnr == null || bsnr.isEmpty()) {
                    evaConnector.getLogger().log(Level.SEVERE, "ePA: Dokument " + uniqueId + " von PNR " + patientNumber
                            + " konnte nicht zum Upload vorgemerkt werden, da die BSNR-Zuordnung fehlt");
                } else {
                    // buildMumpsCall assembles the call with bsnr, "upload", "pending" and the
                    // uniqueId as arguments; its reply is compared with "202" and anything else is
                    // treated as failure.
                    String result = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall("W $$addDocumentsToQueue^EPA3Queue", bsnr, "upload", "pending", uniqueId));

                    if (!result.equals("202")) {
                        // The reply is split at the first ";" only, so "E;{\"errorCode\":\"X1\"}"
                        // yields "E" and the rest as the second part.
                        String[] errorMessageParts = result.split(";", 2);

                        if (errorMessageParts.length == 2) {
                            // Lookbehind and lookahead capture the shortest text between
                            // "errorCode":" and "}, so the example above logs X1; without a match
                            // the raw reply is logged instead.
                            Matcher matcher = Pattern.compile("(?<=\"errorCode\":\").+?(?=\"})").matcher(errorMessageParts[1]);

                            if (matcher.find()) {
                                evaConnector.getLogger().log(Level.SEVERE, "ePA: Dokument " + uniqueId + " von PNR " + patientNumber
                                        + " konnte nicht zum Upload vorgemerkt werden: " + matcher.group());
                            } else {
                                evaConnector.getLogger().log(Level.SEVERE, "ePA: Dokument " + uniqueId + " von PNR " + patientNumber
                                        + " konnte nicht zum Upload vorgemerkt werden: " + result);
                            }
                        } else {
                            evaConnector.getLogger().log(Level.SEVERE, "ePA: Dokument " + uniqueId + " von PNR " + patientNumber
                                    + " konnte nicht zum Upload vorgemerkt werden: " + result);
                        }

                        return false;
                    }
                }
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            evaConnector.getLogger().log(Level.SEVERE, "ePA: Dokument " + uniqueId + " konnte nicht zu PNR " + patientNumber + " abgelegt werden", ex);

            return false;
        }

        return true;
    }

    /**
     * Snapshots the current state into initialDocument through the copy constructor and flags the
     * next save to rewrite the stored snapshot. The previous initialDocument is passed along, so
     * the new snapshot holds the older one as its own initialDocument.
     */
    public void updateInitialDocument() {
        initialDocument = new EPADocument(this.authors, this.classCode, this.comments, this.confidentialityCodes, this.creationTime, this.entryUUID,
                this.eventCodeList, this.formatCode, this.healthcareFacilityTypeCode, this.homeCommunityID, this.insuranceNumber, this.languageCode,
                this.legalAuthenticator, this.mimeType, this.practiceSettingCode, this.referenceIdList, this.repositoryUniqueId, this.serviceStartTime,
                this.serviceStopTime, this.sourcePatientId, this.sourcePatientInfos, this.title, this.typeCode, this.uniqueId, this.uri, this.archivId, this.brRef,
                this.bsnr, this.errorLog, this.explanationNoUpload, this.genomeTestSigned, this.initialDocument, this.kimEABSent, this.laborPDF, this.moduleName,
                this.referencedEVADocument, this.scheduledUploadTime, this.status, this.updateInitialDocument, this.uploadMandatory, this.submissionSet);
        updateInitialDocument = true;
    }

    /**
     * Null becomes "", so every property is always written; parseGlobals treats "" as unset for
     * codes and dates and keeps it as "" for plain strings.
     */
    public static Global createGlobal(String value, String... indices) {
        Global global = new Global(indices);

        global.setValue(value != null ? value : "");

        return global;
    }

    /**
     * Only the code string is stored; on load parseGlobals resolves it again through Mapping using
     * the property implied by the subscript.
     */
    public static Global createGlobal(MappingCode code, String... indices) {
        return createGlobal(code != null ? code.getCode() : "", indices);
    }

    /**
     * Inverse of parseDate's 14-character form: the local time is taken in the system zone and
     * written in UTC, so 13:00 in a zone one hour ahead of UTC is stored with the time part
     * "120000".
     */
    public static Global createGlobal(LocalDateTime dateTime, String... indices) {
        return createGlobal(dateTime != null ? dateTimeFormatter.format(dateTime.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("UTC"))) : "", indices);
    }

    /**
     * A null decision is written as "pending", the same as the field default.
     */
    public static Global createGlobal(Decision decision, String... indices) {
        return createGlobal(decision != null ? decision.toString() : Decision.PENDING.toString(), indices);
    }

    public static Global createGlobal(boolean value, String... indices) {
        return createGlobal(Boolean.toString(value), indices);
    }

    /**
     * A null status is written as "", which Status.parse reads back as CREATED.
     */
    public static Global createGlobal(Status status, String... indices) {
        return createGlobal(status != null ? status.toString() : "", indices);
    }

    /**
     * Prefixes each relative global with the given subscripts and copies its value, so a Person's
     * ("lastName") under ("legalAuthenticator") becomes ("legalAuthenticator","lastName"). A null
     * object yields an empty list, so optional parts can be passed in without checks.
     */
    public static ArrayList<Global> insertIndices(Globalizable globalizable, String... indices) {
        if (globalizable == null) {
            return new ArrayList<>();
        }

        ArrayList<Global> modifiedGlobals = new ArrayList<>();

        globalizable.toGlobals().forEach((global) -> {
            modifiedGlobals.add(createGlobal(global.getValue(), (String[]) ArrayUtils.addAll(indices, global.getIndizes())));
        });

        return modifiedGlobals;
    }

    /**
     * Numbers the list from zero in its current order and puts the position after the given
     * subscripts, so the third error entry's ("message") becomes ("errorLog","2","message"). An
     * empty list yields no globals.
     */
    public static ArrayList<Global> insertIndices(ArrayList<? extends Globalizable> globalizables, String... indices) {
        ArrayList<Global> modifiedGlobals = new ArrayList<>();

        for (int i = 0; i < globalizables.size(); i++) {
            modifiedGlobals.addAll(insertIndices(globalizables.get(i), (String[]) ArrayUtils.addAll(indices, new String[] { Integer.toString(i) })));
        }

        return modifiedGlobals;
    }

    /**
     * Returns the live list, not a copy; parseGlobals and addAuthorViaShortcut add authors through
     * it, and the other list getters work the same way.
     */
    public ArrayList<Author> getAuthors() {
        return authors;
    }

    public MappingCode getClassCode() {
        return classCode;
    }

    public void setClassCode(MappingCode classCode) {
        this.classCode = classCode;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public ArrayList<MappingCode> getConfidentialityCodes() {
        return confidentialityCodes;
    }

    public LocalDateTime getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(LocalDateTime creationTime) {
        this.creationTime = creationTime;
    }

    public String getEntryUUID() {
        return entryUUID;
    }

    public void setEntryUUID(String entryUUID) {
        this.entryUUID = entryUUID;
    }

    public ArrayList<MappingCode> getEventCodeList() {
        return eventCodeList;
    }

    public MappingCode getFormatCode() {
        return formatCode;
    }

    public void setFormatCode(MappingCode formatCode) {
        this.formatCode = formatCode;
    }

    public MappingCode getHealthcareFacilityTypeCode() {
        return healthcareFacilityTypeCode;
    }

    public void setHealthcareFacilityTypeCode(MappingCode healthcareFacilityTypeCode) {
        this.healthcareFacilityTypeCode = healthcareFacilityTypeCode;
    }

    public String getHomeCommunityID() {
        return homeCommunityID;
    }

    public void setHomeCommunityID(String homeCommunityID) {
        this.homeCommunityID = homeCommunityID;
    }

    public String getInsuranceNumber() {
        return insuranceNumber;
    }

    public void setInsuranceNumber(String insuranceNumber) {
        this.insuranceNumber = insuranceNumber;
    }

    public MappingCode getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(MappingCode languageCode) {
        this.languageCode = languageCode;
    }

    public Person getLegalAuthenticator() {
        return legalAuthenticator;
    }

    public void setLegalAuthenticator(Person legalAuthenticator) {
        this.legalAuthenticator = legalAuthenticator;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public MappingCode getPracticeSettingCode() {
        return practiceSettingCode;
    }

    public void setPracticeSettingCode(MappingCode practiceSettingCode) {
        this.practiceSettingCode = practiceSettingCode;
    }

    public ArrayList<String> getReferenceIdList() {
        return referenceIdList;
    }

    public String getRepositoryUniqueId() {
        return repositoryUniqueId;
    }

    public void setRepositoryUniqueId(String repositoryUniqueId) {
        this.repositoryUniqueId = repositoryUniqueId;
    }

    public LocalDateTime getServiceStartTime() {
        return serviceStartTime;
    }

    public void setServiceStartTime(LocalDateTime serviceStartTime) {
        this.serviceStartTime = serviceStartTime;
    }

    public LocalDateTime getServiceStopTime() {
        return serviceStopTime;
    }

    public void setServiceStopTime(LocalDateTime serviceStopTime) {
        this.serviceStopTime = serviceStopTime;
    }

    public String getSourcePatientId() {
        return sourcePatientId;
    }

    public void setSourcePatientId(String sourcePatientId) {
        this.sourcePatientId = sourcePatientId;
    }

    public ArrayList<SourcePatientInfo> getSourcePatientInfos() {
        return sourcePatientInfos;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MappingCode getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(MappingCode typeCode) {
        this.typeCode = typeCode;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getArchivId() {
        return archivId;
    }

    public void setArchivId(String archivId) {
        this.archivId = archivId;
    }

    public String getBrRef() {
        return brRef;
    }

    public void setBrRef(String brRef) {
        this.brRef = brRef;
    }

    public String getBsnr() {
        return bsnr;
    }

    public void setBsnr(String bsnr) {
        this.bsnr = bsnr;
    }

    public Decision getDiscussed() {
        return discussed;
    }

    public void setDiscussed(Decision discussed) {
        this.discussed = discussed;
    }

    public Decision getDiscussionNecessary() {
        return discussionNecessary;
    }

    public void setDiscussionNecessary(Decision discussionNecessary) {
        this.discussionNecessary = discussionNecessary;
    }

    public ArrayList<ErrorLogEntry> getErrorLog() {
        return errorLog;
    }

    public String getExplanationNoUpload() {
        return explanationNoUpload;
    }

    public void setExplanationNoUpload(String explanationNoUpload) {
        this.explanationNoUpload = explanationNoUpload;
    }

    public Decision getGenomeTest() {
        return genomeTest;
    }

    public void setGenomeTest(Decision genomeTest) {
        this.genomeTest = genomeTest;
    }

    public boolean isGenomeTestSigned() {
        return genomeTestSigned;
    }

    public void setGenomeTestSigned(boolean genomeTestSigned) {
        this.genomeTestSigned = genomeTestSigned;
    }

    public EPADocument getInitialDocument() {
        return initialDocument;
    }

    public void setInitialDocument(EPADocument initialDocument) {
        this.initialDocument = initialDocument;
    }

    public boolean isKimEABSent() {
        return kimEABSent;
    }

    public void setKimEABSent(boolean kimEABSent) {
        this.kimEABSent = kimEABSent;
    }

    public String getLaborPDF() {
        return laborPDF;
    }

    public void setLaborPDF(String laborPDF) {
        this.laborPDF = laborPDF;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getReferencedEVADocument() {
        return referencedEVADocument;
    }

    public void setReferencedEVADocument(String referencedEVADocument) {
        this.referencedEVADocument = referencedEVADocument;
    }

    public LocalDateTime getScheduledUploadTime() {
        return scheduledUploadTime;
    }

    public void setScheduledUploadTime(LocalDateTime scheduledUploadTime) {
        this.scheduledUploadTime = scheduledUploadTime;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Decision getStigmatizing() {
        return stigmatizing;
    }

    public void setStigmatizing(Decision stigmatizing) {
        this.stigmatizing = stigmatizing;
    }

    public boolean isUpdateInitialDocument() {
        return updateInitialDocument;
    }

    public void setUpdateInitialDocument(boolean updateInitialDocument) {
        this.updateInitialDocument = updateInitialDocument;
    }

    public Decision getUploadIntendedPatient() {
        return uploadIntendedPatient;
    }

    public void setUploadIntendedPatient(Decision uploadIntendedPatient) {
        this.uploadIntendedPatient = uploadIntendedPatient;
    }

    public Decision getUploadIntendedPractice() {
        return uploadIntendedPractice;
    }

    public void setUploadIntendedPractice(Decision uploadIntendedPractice) {
        this.uploadIntendedPractice = uploadIntendedPractice;
    }

    public boolean isUploadMandatory() {
        return uploadMandatory;
    }

    public void setUploadMandatory(boolean uploadMandatory) {
        this.uploadMandatory = uploadMandatory;
    }

    public SubmissionSet getSubmissionSet() {
        return submissionSet;
    }

    public void setSubmissionSet(SubmissionSet submissionSet) {
        this.submissionSet = submissionSet;
    }

    /**
     * Adds one author built from the contact records linked to a documentation shortcut. The
     * contact id is read from ^KZ("DIKTATP", shortcut, "CONTACTID"), where $G yields "" for an
     * undefined node, which returns false with a warning. The person record and, when it names
     * one, the institution record are then read from ^CONTACT. With setPracticeValues the
     * institution's bsnr, healthcareFacilityTypeCode and practiceSettingCode also overwrite this
     * document's fields. Returns false without changing the document if a read fails, the person
     * record is empty or Mapping cannot be initialized.
     */
    public boolean addAuthorViaShortcut(EVAConnector evaConnector, String uci, String shortcut, boolean setPracticeValues) {
        List<Global> personGlobals, institutionGlobals;

        try {
            String contactID = evaConnector.executeCommand(uci, "W $G(^KZ(\"DIKTATP\",\"" + MumpsHelper.escapeQuotationMarks(shortcut) + "\",\"CONTACTID\"))");

            if (contactID.isEmpty()) {
                evaConnector.getLogger()
                        .warning("ePA: Dokumentationskürzel \"" + shortcut + "\" ist mit keinem Kontakt verknüpft");

                return false;
            }

            Globals globals = evaConnector.getGlobals(uci, "CONTACT", 2, "person", contactID);

            personGlobals = globals.getGlobals();

            if (personGlobals.isEmpty()) {
                return false;
            }

            // The institutionId node of the person record names the institution; when it is absent
            // or empty no institution record is read and the institution loop below has nothing to
            // do.
            Global institutionGlobal = globals.getGlobalMap().get("institutionId").getValue();

            if (institutionGlobal != null && !institutionGlobal.getValue().isEmpty()) {
                institutionGlobals = evaConnector.getGlobals(uci, "CONTACT", 2, "institution", institutionGlobal.getValue()).getGlobals();
            } else {
                institutionGlobals = new ArrayList<>();
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            evaConnector.getLogger().log(Level.SEVERE, "ePA: Autoreninformationen konnten nicht von der Kontaktverwaltung bezogen werden", ex);

            return false;
        }

        // Initialized only after the reads, but before any getMappingCode call below.
        if (!Mapping.initialize(evaConnector, uci)) {
            return false;
        }

        // From here on nothing returns false: the author is added first and filled in place, so
        // the method returns true even when no field matched.
        Author author = new Author();
        authors.add(author);

        Person person = new Person();
        author.setAuthorPerson(person);

        for (Global global : personGlobals) {
            String[] indices = global.getIndizes();

            // Single-subscript person keys without a case here, such as institutionId, are ignored
            // without a warning.
            if (indices.length == 1) {
                switch (indices[0]) {
                    case "lastName" ->
                        person.setLastName(global.getValue());
                    case "firstName" ->
                        person.setFirstName(global.getValue());
                    case "secondAndFurtherGivenNames" ->
                        person.setSecondAndFurtherGivenNames(global.getValue());
                    case "title" ->
                        person.setTitle(global.getValue());
                    case "suffix" ->
                        person.setSuffix(global.getValue());
                    case "lanr" ->
                        person.setLANR(global.getValue());
                    case "contactId" ->
                        person.setContactID(global.getValue());
                }
            } else if (indices.length == 2) {
                // Two subscripts mean a list entry such as ("epaAuthorRole", position); each value
                // is resolved through Mapping, and unknown codes are logged together with the
                // shortcut.
                switch (indices[0]) {
                    case "epaAuthorRole" -> {
                        MappingCode authorRole = Mapping.getMappingCode(Mapping.EPADocumentProperty.AUTHOR_ROLE, global.getValue());

                        if (authorRole != null) {
                            author.getAuthorRoles().add(authorRole);
                        } else {
                            evaConnector.getLogger()
                                    .warning("ePA: Autorenrolle \"" + global.getValue() + "\" von Dokumentationskürzel \"" + shortcut + "\" ist unbekannt");
                        }
                    }
                    case "epaAuthorSpecialty" -> {
                        MappingCode authorSpecialty = Mapping.getMappingCode(Mapping.EPADocumentProperty.AUTHOR_SPECIALTY, global.getValue());

                        if (authorSpecialty != null) {
                            author.getAuthorSpecialties().add(authorSpecialty);
                        } else {
                            evaConnector.getLogger()
                                    .warning("ePA: Autorenfachrichtung \"" + global.getValue() + "\" von Dokumentationskürzel \"" + shortcut + "\" ist unbekannt");
                        }
                    }
                }
            }
        }

        // One institution is always added, even when no institution record was read, in which case
        // its name and telematik ID stay null and save writes them as "".
        Author.AuthorInstitution institution = new Author.AuthorInstitution();
        author.getAuthorInstitutions().add(institution);

        for (Global global : institutionGlobals) {
            String[] indices = global.getIndizes();

            if (indices.length == 1) {
                switch (indices[0]) {
                    case "name" ->
                        institution.setOrganizationName(global.getValue());
                    case "telematikID" ->
                        institution.setTelematikID(global.getValue());
                    // Practice values overwrite the document's fields only when requested, so
                    // several authors can be added without each replacing them.
                    case "bsnr" -> {
                        if (setPracticeValues) {
                            bsnr = global.getValue();
                        }
                    }
                    case "healthcareFacilityTypeCode" -> {
                        if (setPracticeValues) {
                            // The lookup result is assigned before the null check, so an unknown
                            // code clears any earlier healthcareFacilityTypeCode;
                            // practiceSettingCode below behaves the same way.
                            healthcareFacilityTypeCode = Mapping.getMappingCode(Mapping.EPADocumentProperty.HEALTHCARE_FACILITY_TYPE_CODE, global.getValue());

                            if (healthcareFacilityTypeCode == null) {
                                evaConnector.getLogger()
                                        .warning("ePA: Einrichtungsart \"" + global.getValue() + "\" von Dokumentationskürzel \"" + shortcut + "\" ist unbekannt");
                            }
                        }
                    }
                    case "practiceSettingCode" -> {
                        if (setPracticeValues) {
                            practiceSettingCode = Mapping.getMappingCode(Mapping.EPADocumentProperty.PRACTICE_SETTING_CODE, global.getValue());

                            if (practiceSettingCode == null) {
                                evaConnector.getLogger()
                                        .warning("ePA: Fachrichtung \"" + global.getValue() + "\" der Einrichtung von Dokumentationskürzel \"" + shortcut
                                                + "\" ist unbekannt");
                            }
                        }
                    }
                }
            } else if (indices.length == 2) {
                // Telecommunication entries are ("telecommunication", "email" or "phone"), each
                // becoming a separate AuthorTelecommunication with only the matching channel
                // filled.
                if (indices[0].equals("telecommunication")) {
                    switch (indices[1]) {
                        case "email" -> {
                            author.getAuthorTelecommunications()
                                    .add(new Author.AuthorTelecommunication(Author.AuthorTelecommunication.Type.EMAIL, global.getValue()));
                        }
                        case "phone" -> {
                            author.getAuthorTelecommunications()
                                    .add(new Author.AuthorTelecommunication(Author.AuthorTelecommunication.Type.PHONE, global.getValue()));
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Author of a document or of a submission set. Its globals hold the person fields under
     * "authorPerson" and each list under its name and zero-based position, so the second
     * institution's name becomes ("authorInstitution","1","organizationName"), matching the forms
     * parseGlobals reads once the "author" prefix and position are added.
     */
    public static class Author implements Globalizable {

        private Person authorPerson;
        private final ArrayList<AuthorInstitution> authorInstitutions = new ArrayList<>();
        private final ArrayList<MappingCode> authorRoles = new ArrayList<>();
        private final ArrayList<MappingCode> authorSpecialties = new ArrayList<>();
        private final ArrayList<AuthorTelecommunication> authorTelecommunications = new ArrayList<>();

        public Author(Person authorPerson) {
            this.authorPerson = authorPerson;
        }

        public Author() {
        }

        public Person getAuthorPerson() {
            return authorPerson;
        }

        public void setAuthorPerson(Person authorPerson) {
            this.authorPerson = authorPerson;
        }

        public ArrayList<AuthorInstitution> getAuthorInstitutions() {
            return authorInstitutions;
        }

        public ArrayList<MappingCode> getAuthorRoles() {
            return authorRoles;
        }

        public ArrayList<MappingCode> getAuthorSpecialties() {
            return authorSpecialties;
        }

        public ArrayList<AuthorTelecommunication> getAuthorTelecommunications() {
            return authorTelecommunications;
        }

        @Override
        public ArrayList<Global> toGlobals() {
            // A null person contributes nothing, so an author without a person writes no
            // authorPerson nodes and loads back with a null person.
            return Stream.of(
                    (authorPerson != null ? EPADocument.insertIndices(authorPerson, "authorPerson") : new ArrayList<Global>()),
                    EPADocument.insertIndices(authorInstitutions, "authorInstitution"),
                    EPADocument.insertIndices(authorRoles, "authorRole"),
                    EPADocument.insertIndices(authorSpecialties, "authorSpecialty"),
                    EPADocument.insertIndices(authorTelecommunications, "authorTelecommunication"))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        /**
         * Institution used by authors, patient infos and recipients. Its globals always hold both
         * "organizationName" and "telematikId", the names parseGlobals expects, with null written
         * as "".
         */
        public static class AuthorInstitution implements Globalizable {

            private String organizationName;
            private String telematikID;

            public AuthorInstitution(String organizationName, String telematikID) {
                this.organizationName = organizationName;
                this.telematikID = telematikID;
            }

            public AuthorInstitution() {
            }

            public String getOrganizationName() {
                return organizationName;
            }

            public void setOrganizationName(String organizationName) {
                this.organizationName = organizationName;
            }

            public String getTelematikID() {
                return telematikID;
            }

            public void setTelematikID(String telematikID) {
                this.telematikID = telematikID;
            }

            @Override
            public ArrayList<Global> toGlobals() {
                return new ArrayList<>(Arrays.asList(
                        createGlobal(organizationName, "organizationName"),
                        createGlobal(telematikID, "telematikId")));
            }
        }

        /**
         * One telecommunication channel. Its globals always hold three nodes, "type",
         * "subscriberNumber" and "address", which parseGlobals maps back to type, phone number and
         * email address.
         */
        public static class AuthorTelecommunication implements Globalizable {

            private Type type;
            private String phoneNumber;
            private String emailAddress;

            public AuthorTelecommunication(Type type, String phoneNumber, String emailAddress) {
                this.type = type;
                this.phoneNumber = phoneNumber;
                this.emailAddress = emailAddress;
            }

            /**
             * Fills only the channel matching the type and sets the other to "", so for EMAIL the
             * phone number is "" rather than null; a null type leaves both "".
             */
            public AuthorTelecommunication(Type type, String value) {
                this.type = type;
                this.phoneNumber = (type == Type.PHONE ? value : "");
                this.emailAddress = (type == Type.EMAIL ? value : "");
            }

            public AuthorTelecommunication() {
            }

            public Type getType() {
                return type;
            }

            public void setType(Type type) {
                this.type = type;
            }

            public String getPhoneNumber() {
                return phoneNumber;
            }

            public void setPhoneNumber(String phoneNumber) {
                this.phoneNumber = phoneNumber;
            }

            public String getEmailAddress() {
                return emailAddress;
            }

            public void setEmailAddress(String emailAddress) {
                this.emailAddress = emailAddress;
            }

            @Override
            public ArrayList<Global> toGlobals() {
                return new ArrayList<>(Arrays.asList(
                        createGlobal(type != null ? type.toString() : "", "type"),
                        createGlobal(phoneNumber, "subscriberNumber"),
                        createGlobal(emailAddress, "address")));
            }

            /**
             * Each constant's stored code is what toString returns and what parse matches against.
             */
            public static enum Type {
                PHONE("PH"),
                EMAIL("Internet");

                private final String code;

                /**
                 * Compares against the codes, not the constant names, ignoring case: "ph" returns
                 * PHONE, but "PHONE" returns null. Null, empty and unknown values all return null.
                 */
                public static Type parse(String value) {
                    if (value == null || value.isEmpty()) {
                        return null;
                    }

                    for (Type type : Type.values()) {
                        if (type.toString().equalsIgnoreCase(value)) {
                            return type;
                        }
                    }

                    return null;
                }

                private Type(String code) {
                    this.code = code;
                }

                @Override
                public String toString() {
                    return this.code;
                }
            }
        }
    }

    /**
     * Name data shared by authors, the legal authenticator, patient infos and recipients. Its
     * globals always hold seven single-subscript nodes with null written as "", so every saved
     * person carries all keys, including "contactId", which save strips when EVA metadata is not
     * saved.
     */
    public static class Person implements Globalizable {

        private String lastName;
        private String firstName;
        private String secondAndFurtherGivenNames;
        private String suffix;
        private String title;
        private String lanr;
        private String contactID;

        public Person(String lastName, String firstName, String secondAndFurtherGivenNames, String suffix, String title, String lanr, String contactID) {
            this.lastName = lastName;
            this.firstName = firstName;
            this.secondAndFurtherGivenNames = secondAndFurtherGivenNames;
            this.suffix = suffix;
            this.title = title;
            this.lanr = lanr;
            this.contactID = contactID;
        }

        public Person() {
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getSecondAndFurtherGivenNames() {
            return secondAndFurtherGivenNames;
        }

        public void setSecondAndFurtherGivenNames(String secondAndFurtherGivenNames) {
            this.secondAndFurtherGivenNames = secondAndFurtherGivenNames;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String nameSuffix) {
            this.suffix = nameSuffix;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getLANR() {
            return lanr;
        }

        public void setLANR(String lanr) {
            this.lanr = lanr;
        }

        public String getContactID() {
            return contactID;
        }

        public void setContactID(String contactID) {
            this.contactID = contactID;
        }

        @Override
        public ArrayList<Global> toGlobals() {
            return new ArrayList<>(Arrays.asList(
                    createGlobal(lastName, "lastName"),
                    createGlobal(firstName, "firstName"),
                    createGlobal(secondAndFurtherGivenNames, "secondAndFurtherGivenNames"),
                    createGlobal(suffix, "suffix"),
                    createGlobal(title, "title"),
                    createGlobal(lanr, "lanr"),
                    createGlobal(contactID, "contactId")));
        }
    }

    /**
     * Patient data with a person, gender and numbered institutions. Its globals hold gender and
     * the person fields directly under the info's position, without a "person" level, and
     * institutions as ("institution", position, field); parseGlobals reads exactly these three-
     * and five-subscript forms.
     */
    public static class SourcePatientInfo implements Globalizable {

        private Person person;
        private String gender;
        private final ArrayList<Author.AuthorInstitution> institutions;

        /**
         * Copies the given institutions into the final list; the argument must be non-null.
         */
        public SourcePatientInfo(Person person, String gender, ArrayList<Author.AuthorInstitution> institutions) {
            this.institutions = new ArrayList<>();

            this.person = person;
            this.gender = gender;
            this.institutions.addAll(institutions);
        }

        public SourcePatientInfo() {
            this.institutions = new ArrayList<>();
        }

        public Person getPerson() {
            return person;
        }

        public void setPerson(Person person) {
            this.person = person;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public ArrayList<Author.AuthorInstitution> getInstitutions() {
            return institutions;
        }

        @Override
        public ArrayList<Global> toGlobals() {
            return new ArrayList<>(Stream.of(
                    new ArrayList<>(Arrays.asList(createGlobal(gender, "gender"))),
                    person != null ? person.toGlobals() : new ArrayList<Global>(),
                    EPADocument.insertIndices(institutions, "institution"))
                    .flatMap(List::stream)
                    .collect(Collectors.toList()));
        }
    }

    /**
     * One error log entry; its time is written in UTC by createGlobal and turned back into local
     * time by parseDate.
     */
    public static class ErrorLogEntry implements Globalizable {

        private LocalDateTime time;
        private String message;

        public ErrorLogEntry(LocalDateTime time, String message) {
            this.time = time;
            this.message = message;
        }

        public ErrorLogEntry() {
        }

        public LocalDateTime getTime() {
            return time;
        }

        public void setTime(LocalDateTime time) {
            this.time = time;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public ArrayList<Global> toGlobals() {
            return new ArrayList<>(Arrays.asList(createGlobal(time, "time"), createGlobal(message, "message")));
        }
    }

    /**
     * Workflow status stored with the EVA metadata as its code string.
     */
    public static enum Status {
        CREATED("created"),
        QUEUED("queued"),
        UPLOADED("uploaded"),
        DOWNLOADED("downloaded"),
        NO_UPLOAD("noUpload"),
        UPLOAD_FAILED("uploadFailed"),
        DOWNLOAD_FAILED("downloadFailed"),
        METADATA_DOWNLOADED("metadataDownloaded"),
        DELETED("deleted");

        private final String code;

        /**
         * Matches the codes ignoring case, so "UPLOADED" gives UPLOADED; null, empty and unknown
         * values give CREATED, so parse never returns null.
         */
        public static Status parse(String value) {
            if (value == null) {
                return CREATED;
            }

            for (Status status : Status.values()) {
                if (status.toString().equalsIgnoreCase(value)) {
                    return status;
                }
            }

            return CREATED;
        }

        private Status(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return this.code;
        }
    }

    /**
     * Three-way flag whose default in this class is always PENDING.
     */
    public static enum Decision {
        YES("yes"),
        NO("no"),
        PENDING("pending");

        private final String code;

        /**
         * Matches "yes", "no" or "pending" ignoring case; null and anything else give PENDING.
         */
        public static Decision parse(String value) {
            if (value == null) {
                return PENDING;
            }

            for (Decision decision : Decision.values()) {
                if (decision.toString().equalsIgnoreCase(value)) {
                    return decision;
                }
            }

            return PENDING;
        }

        private Decision(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return this.code;
        }
    }

    /**
     * Implemented by every nested part that save writes: toGlobals returns globals whose
     * subscripts are relative to the part, and insertIndices prefixes them with the part's
     * property name and position.
     */
    public static interface Globalizable {

        ArrayList<Global> toGlobals();
    }
}
