/*
 * Models one ePA submission set: its scalar metadata, its authors and intended recipients, and the
 * documents it carries. toGlobals turns the metadata, authors and recipients into Global entries
 * through EPADocument's helpers, while the document list stays out of that output. deepCopy gives
 * a copy whose authors and recipients can be changed without touching the original.
 */
package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

import de.dalredor.EVAJavaCouplingInterface.Global;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SubmissionSet implements EPADocument.Globalizable {
    // Unterknoten
    private final ArrayList<EPADocument.Author> authors = new ArrayList<>();
    /**
     * Like authors, this list is final and its getter returns it directly, so callers change it in
     * place rather than replacing it.
     */
    private final ArrayList<IntendedRecipient> intendedRecipients = new ArrayList<>();

    // Eigenschaften
    private String comments;
    /**
     * Holds an entry of the ePA mapping, which deepCopy shares rather than copies.
     */
    private MappingCode contentTypeCode;
    private String entryUUID;
    private String homeCommunityId;
    private String insuranceNumber;
    private LocalDateTime submissionTime;
    private String title;
    private String uniqueId;

    /**
     * toGlobals does not write this list. deepCopy gives the copy its own list holding the same
     * document objects.
     */
    private ArrayList<EPADocument> documents = new ArrayList<>();

    /**
     * The given lists are copied element by element into this object's own lists, so later changes
     * to the caller's lists do not show here. Passing null for either list makes addAll throw
     * NullPointerException.
     */
    public SubmissionSet(final ArrayList<EPADocument.Author> authors, final String comments, final MappingCode contentTypeCode,
                         final String entryUUID, final String homeCommunityId, final ArrayList<IntendedRecipient> intendedRecipients,
                         final String insuranceNumber, final LocalDateTime submissionTime, final String title, final String uniqueId) {
        this.authors.addAll(authors);
        this.comments = comments;
        this.contentTypeCode = contentTypeCode;
        this.entryUUID = entryUUID;
        this.homeCommunityId = homeCommunityId;
        this.intendedRecipients.addAll(intendedRecipients);
        this.insuranceNumber = insuranceNumber;
        this.submissionTime = submissionTime;
        this.title = title;
        this.uniqueId = uniqueId;
    }

    /**
     * Leaves every property null and the three lists empty.
     */
    public SubmissionSet() {
    }

    /**
     * Kopiert das SubmissionSet mit eigenen Autoren, Empfängern, Personen, Institutionen und Telekommunikationsdaten.
     * Die Codes bleiben die Einträge des ePA-Mappings, die Dokumente dieselben Objekte in einer eigenen Liste.
     */
    public SubmissionSet deepCopy() {
        // Empty lists are passed so the copy starts with its own author and recipient lists, which
        // the loops below fill with copied elements.
        final SubmissionSet copy = new SubmissionSet(new ArrayList<>(), comments, contentTypeCode, entryUUID, homeCommunityId, new ArrayList<>(), insuranceNumber, submissionTime, title, uniqueId);
        for (final EPADocument.Author author : authors) {
            // Each author gets a new Author around a copied person, and its institutions and
            // telecommunication entries are copied one by one.
            final EPADocument.Author authorCopy = new EPADocument.Author(copy(author.getAuthorPerson()));
            author.getAuthorInstitutions().forEach(institution -> authorCopy.getAuthorInstitutions().add(copy(institution)));
            // Roles and specialties are added as the same objects, since they are mapping codes.
            authorCopy.getAuthorRoles().addAll(author.getAuthorRoles());
            authorCopy.getAuthorSpecialties().addAll(author.getAuthorSpecialties());
            author.getAuthorTelecommunications().forEach(telecommunication -> authorCopy.getAuthorTelecommunications().add(copy(telecommunication)));
            copy.authors.add(authorCopy);
        }
        for (final IntendedRecipient recipient : intendedRecipients) {
            // The three parts of a recipient are copied separately; a null part stays null in the
            // copy.
            copy.intendedRecipients.add(new IntendedRecipient(copy(recipient.getInstitution()), copy(recipient.getPerson()), copy(recipient.getTelecommunication())));
        }
        copy.documents.addAll(documents);
        return copy;
    }

    /**
     * The copy overloads are chosen by the argument's static type. Each returns null for null, and
     * otherwise a new object built from the getter values, which are passed on unchanged.
     */
    private static EPADocument.Person copy(final EPADocument.Person person) {
        return person == null ? null : new EPADocument.Person(person.getLastName(), person.getFirstName(), person.getSecondAndFurtherGivenNames(),
                person.getSuffix(), person.getTitle(), person.getLANR(), person.getContactID());
    }

    private static EPADocument.Author.AuthorInstitution copy(final EPADocument.Author.AuthorInstitution institution) {
        return institution == null ? null : new EPADocument.Author.AuthorInstitution(institution.getOrganizationName(), institution.getTelematikID());
    }

    private static EPADocument.Author.AuthorTelecommunication copy(final EPADocument.Author.AuthorTelecommunication telecommunication) {
        return telecommunication == null ? null
                : new EPADocument.Author.AuthorTelecommunication(telecommunication.getType(), telecommunication.getPhoneNumber(), telecommunication.getEmailAddress());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(final String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(final String comments) {
        this.comments = comments;
    }

    public MappingCode getContentTypeCode() {
        return contentTypeCode;
    }

    public void setContentTypeCode(final MappingCode contentTypeCode) {
        this.contentTypeCode = contentTypeCode;
    }

    public String getEntryUUID() {
        return entryUUID;
    }

    public void setEntryUUID(final String entryUUID) {
        this.entryUUID = entryUUID;
    }

    public String getHomeCommunityId() {
        return homeCommunityId;
    }

    public void setHomeCommunityId(final String homeCommunityId) {
        this.homeCommunityId = homeCommunityId;
    }

    /**
     * Returns the live list, so recipients are added through it.
     */
    public ArrayList<IntendedRecipient> getIntendedRecipients() {
        return intendedRecipients;
    }

    public String getInsuranceNumber() {
        return insuranceNumber;
    }

    public void setInsuranceNumber(final String insuranceNumber) {
        this.insuranceNumber = insuranceNumber;
    }

    public LocalDateTime getSubmissionTime() {
        return submissionTime;
    }

    public void setSubmissionTime(final LocalDateTime submissionTime) {
        this.submissionTime = submissionTime;
    }

    public ArrayList<EPADocument.Author> getAuthors() {
        return authors;
    }

    /**
     * There is no setter; documents are added to this returned live list.
     */
    public ArrayList<EPADocument> getDocuments() {
        return documents;
    }

    /**
     * One intended recipient, made of an institution, a person and a telecommunication entry, any
     * of which may be null, e.g. when built with the no-argument constructor.
     */
    public static class IntendedRecipient implements EPADocument.Globalizable {
        private EPADocument.Author.AuthorInstitution institution;
        private EPADocument.Person person;
        private EPADocument.Author.AuthorTelecommunication telecommunication;

        public IntendedRecipient(final EPADocument.Author.AuthorInstitution institution, final EPADocument.Person person,
                                 final EPADocument.Author.AuthorTelecommunication telecommunication) {
            this.institution = institution;
            this.person = person;
            this.telecommunication = telecommunication;
        }

        public IntendedRecipient() {
        }

        public EPADocument.Author.AuthorInstitution getInstitution() {
            return institution;
        }

        public void setInstitution(final EPADocument.Author.AuthorInstitution institution) {
            this.institution = institution;
        }

        public EPADocument.Person getPerson() {
            return person;
        }

        public void setPerson(final EPADocument.Person person) {
            this.person = person;
        }

        public EPADocument.Author.AuthorTelecommunication getTelecommunication() {
            return telecommunication;
        }

        public void setTelecommunication(final EPADocument.Author.AuthorTelecommunication telecommunication) {
            this.telecommunication = telecommunication;
        }

        @Override
        public ArrayList<Global> toGlobals() {
            // Concatenates the helper output for the institution labelled "institution", the
            // person with no extra label and the telecommunication entry labelled
            // "telecommunication", in that order.
            return new ArrayList<>(Stream.of(
                    EPADocument.insertIndices(institution, "institution"),
                    EPADocument.insertIndices(person),
                    EPADocument.insertIndices(telecommunication, "telecommunication")
            ).flatMap(Collection::stream).collect(Collectors.toList()));
        }
    }

    @Override
    public ArrayList<Global> toGlobals() {
        // Emits the eight scalar properties in a fixed order, each labelled with its field name.
        // These are followed by the authors labelled "author" and then the recipients labelled
        // "intendedRecipient". The documents list is not part of the output.
        return new ArrayList<>(Stream.of(
                new ArrayList<>(Arrays.asList(
                        EPADocument.createGlobal(comments, "comments"),
                        EPADocument.createGlobal(contentTypeCode, "contentTypeCode"),
                        EPADocument.createGlobal(entryUUID, "entryUUID"),
                        EPADocument.createGlobal(homeCommunityId, "homeCommunityId"),
                        EPADocument.createGlobal(insuranceNumber, "insuranceNumber"),
                        EPADocument.createGlobal(submissionTime, "submissionTime"),
                        EPADocument.createGlobal(title, "title"),
                        EPADocument.createGlobal(uniqueId, "uniqueId")
                )),
                EPADocument.insertIndices(authors, "author"),
                EPADocument.insertIndices(intendedRecipients, "intendedRecipient")
        ).flatMap(Collection::stream).collect(Collectors.toList()));
    }
}
