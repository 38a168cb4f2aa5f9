/*
 * Holds one code of a document property together with its code system, display name, description
 * and deprecation flag, as Mapping.initialize fills them in, and writes itself to globals through
 * EPADocument. EventCodeType tells event codes apart by their code system.
 */
package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

import de.dalredor.EVAJavaCouplingInterface.Global;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Repräsentiert genau einen Code für eine Eigenschaft eines Dokuments auf EPA.
 * Zum Beispiel für die Eigenschaft "classCode"
 */
public class MappingCode implements EPADocument.Globalizable {
    protected final Mapping.EPADocumentProperty epaDocumentProperty;
    protected String code;
    /**
     * The text fields start empty rather than null, so the getters return "" for attributes the
     * mapping never set.
     */
    protected String codeSystem = "";
    protected String displayName = "";
    protected String description = "";
    protected boolean deprecated;

    public MappingCode(final Mapping.EPADocumentProperty epaDocumentProperty, final String code) {
        this.epaDocumentProperty = epaDocumentProperty;
        this.code = code;
    }

    /**
     * Leaves code null until setCode is called.
     */
    public MappingCode(final Mapping.EPADocumentProperty epaDocumentProperty) {
        this.epaDocumentProperty = epaDocumentProperty;
    }

    public Mapping.EPADocumentProperty getEpaDocumentProperty() {
        return epaDocumentProperty;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getCodeSystem() {
        return codeSystem;
    }

    public void setCodeSystem(final String codeSystem) {
        this.codeSystem = codeSystem;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    public enum EventCodeType {
        /**
         * The empty code system of EVENT_CODE is never matched by equality in getType, which
         * returns EVENT_CODE as the fallback instead.
         */
        EVENT_CODE  (""),
        ICD10GM     ("urn:oid:1.2.276.0.76.5.518"),
        KDL         ("urn:oid:1.2.276.0.76.5.552"),
        OPS         ("urn:oid:1.2.276.0.76.5.519");

        private final String codeSystem;

        EventCodeType(final String codeSystem) {
            this.codeSystem = codeSystem;
        }

        /**
         * Ignores the constant it is called on: the result depends only on the given code. It
         * returns null unless the code belongs to EVENT_CODE and has a non-empty code system. A
         * system equal to KDL's gives KDL, and any non-empty system matching none of the three
         * gives EVENT_CODE.
         */
        public EventCodeType getType(final MappingCode code) {
            if (code.getEpaDocumentProperty() == Mapping.EPADocumentProperty.EVENT_CODE && code.getCodeSystem() != null) {
                if (code.getCodeSystem().equals(ICD10GM.getCodeSystem())) {
                    return ICD10GM;
                } else if (code.getCodeSystem().equals(KDL.getCodeSystem())) {
                    return KDL;
                } else if (code.getCodeSystem().equals(OPS.getCodeSystem())) {
                    return OPS;
                } else if (!code.getCodeSystem().isEmpty()) {
                    return EVENT_CODE;
                }
            }

            return null;
        }

        public String getCodeSystem() {
            return codeSystem;
        }
    }

    @Override
    public ArrayList<Global> toGlobals() {
        if (epaDocumentProperty == Mapping.EPADocumentProperty.EVENT_CODE) {
            return new ArrayList<>(Arrays.asList(EPADocument.createGlobal(code, "code"), EPADocument.createGlobal(codeSystem, "codeSystem")));
        } else {
            return new ArrayList<>(Arrays.asList(EPADocument.createGlobal(code)));
        }
    }
}
