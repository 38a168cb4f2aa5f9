/*
 * Loads the ePA code value sets from the ^EPA3VS and ^KDL globals once into static lookup maps
 * shared by the whole process, and answers lookups from them. initialize has to run before the
 * getters return any data. It first reads ^EPA3VS into one MappingCode per property and code, then
 * reads ^KDL into categories and KDL codes. The ^KDL pass resolves each KDL code's classCode and
 * typeCode against the codes just loaded, so the two passes must stay in this order. Multi-part
 * descriptions are collected on the side and joined after both passes, and the KDL codes then
 * become the EVENT_CODE entries; a connector failure clears every map so the next call reloads
 * from scratch.
 */
package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class Mapping {
    /**
     * Property to code to MappingCode, filled from ^EPA3VS; after a successful load the EVENT_CODE
     * entry holds the KDL codes instead. initialize uses the emptiness of this map to tell whether
     * loading already happened.
     */
    private final static HashMap<EPADocumentProperty, HashMap<String, MappingCode>> mapping = new HashMap<>();
    /**
     * KDL codes nested by the first three ^KDL indices, e.g. a row with indices (a, b, c, ...)
     * lands at kdlHierarchyMapping[a][b][c]; the innermost key is the code itself.
     */
    private final static HashMap<String, HashMap<String, HashMap<String, KDLCode>>> kdlHierarchyMapping = new HashMap<>();
    /**
     * KDL categories keyed by their code, taken from ^KDL rows with one or two indices.
     */
    private final static HashMap<String, KDLCategory> kdlCategoryMapping = new HashMap<>();
    /**
     * Flat index from code to KDLCode. Only codes that have a three-index display-name row are
     * added here; codes seen only in attribute rows exist just in the hierarchy map.
     */
    private final static HashMap<String, KDLCode> kdlMapping = new HashMap<>();

    /**
     * Returns true when the maps were already filled or loading succeeded, and false when reading
     * the globals failed with a MUMPS or RMI error. The uci is passed unchanged to both getGlobals
     * calls.
     */
    public static boolean initialize(final EVAConnector evaConnector, final String uci) {
        // A successful load always puts the EVENT_CODE entry, so the map is non-empty afterwards
        // and repeated calls return here without touching the connector.
        if (!mapping.isEmpty()) {
            // bereits initialisiert
            return true;
        }

        evaConnector.getLogger().finer("Initialisiere ePA-Mapping ...");
        final var start = System.currentTimeMillis();

        // Maps each property's index name to its enum constant so the first ^EPA3VS index can be
        // resolved; the merge function keeps the first constant if two ever share a name.
        final var propertiesMap = Arrays.stream(EPADocumentProperty.values()).collect(Collectors.toMap(EPADocumentProperty::getIndexName, Function.identity(), (a, b) -> a, HashMap::new));
        // Description text can be split over several rows, so the parts are gathered here keyed by
        // part number and joined after all rows are read.
        final var mappingCodeDescriptionMap = new HashMap<MappingCode, HashMap<String, String>>();
        final var kdlDescriptionMap = new HashMap<KDLCode, HashMap<String, String>>();

        try {
            var globals = evaConnector.getGlobals(uci, "EPA3VS", 5).getGlobals();

            for (final var global : globals) {
                var indices = global.getIndizes();
                // Usable rows have the form (property, "codes", code, attribute), or carry a fifth
                // index giving the part number of a description, e.g. (classCode, codes, X,
                // description, 2).
                if (indices.length != 4 && indices.length != 5) {
                    if (indices.length == 2 && (indices[1].equals("description") || indices[1].equals("version"))) {
                        // Versionstag und Beschreibung des ePA-Mappings werden nicht verarbeitet
                        continue;
                    }

                    evaConnector.getLogger().warning("ePA-Mapping: Globalstruktur unbekannt: ^EPA3VS, Indizes " + Arrays.toString(indices));
                    continue;
                }

                final var propertyName = indices[0];
                final var category = indices[1];
                final var code = indices[2];
                final var type = indices[3];

                // getOrDefault with null behaves like get; a first index that matches no enum
                // index name is logged and skipped.
                final var property = propertiesMap.getOrDefault(propertyName, null);
                if (property == null) {
                    evaConnector.getLogger().warning("ePA-Mapping: Unbekannter Index: ^EPA3VS, Index \"" + indices[0] + "\"");
                    continue;
                }

                if (!category.equals("codes")) {
                    // category ungleich "codes" werden bisher nicht verarbeitet
                    continue;
                }

                // Creates the MappingCode on the first row seen for this property and code and
                // reuses it for later rows, so the attribute rows of one code may arrive in any
                // order.
                final var mappingCode = mapping.computeIfAbsent(property, p -> new HashMap<>()).computeIfAbsent(code, c -> new MappingCode(property, code));

                switch (type) {
                    case "codeSystem" -> mappingCode.setCodeSystem(global.getValue());
                    case "description" -> {
                        if (indices.length == 4) {
                            // A description without a part index is stored as part "0", so it
                            // sorts before numbered parts from 1 upward.
                            mappingCodeDescriptionMap.computeIfAbsent(mappingCode, mc -> new HashMap<>()).put("0", global.getValue());
                        } else if (indices.length == 5) {
                            mappingCodeDescriptionMap.computeIfAbsent(mappingCode, mc -> new HashMap<>()).put(indices[4], global.getValue());
                        }
                    }
                    case "displayName" -> mappingCode.setDisplayName(global.getValue());
                    // Only the exact value "1" marks a code as deprecated; any other value, "true"
                    // included, clears the flag.
                    case "deprecated" -> mappingCode.setDeprecated(global.getValue().equals("1"));
                    // The MappingCode created above stays in the map even when its attribute is
                    // unknown.
                    default -> evaConnector.getLogger().warning("ePA-Mapping: Unbekannte MappingCode-Eigenschaft: \"" + type + "\"");
                }
            }

            // This pass looks up classCode and typeCode entries in mapping, so it has to follow
            // the ^EPA3VS pass.
            globals = evaConnector.getGlobals(uci, "KDL", 6).getGlobals();

            for (final var global : globals) {
                var indices = global.getIndizes();

                // The index count selects the row kind: 1 or 2 indices give a category, 3 a code's
                // display name, and 4 or 5 a code attribute. Any other count is logged, except an
                // empty index list, which is skipped silently. With two indices the category code
                // is the second index.
                if (indices.length == 1) {
                    // KDL-Kategorie
                    final var category = new KDLCategory(indices[0], global.getValue());
                    kdlCategoryMapping.put(category.getCode(), category);
                } else if (indices.length == 2) {
                    // KDL-Kategorie
                    final var category = new KDLCategory(indices[1], global.getValue());
                    kdlCategoryMapping.put(category.getCode(), category);
                } else if (indices.length == 3) {
                    // KDL-Code DisplayName
                    final var kdlCode = kdlHierarchyMapping.computeIfAbsent(indices[0], index -> new HashMap<>()).computeIfAbsent(indices[1], index -> new HashMap<>()).computeIfAbsent(indices[2], index -> new KDLCode(indices[2]));
                    kdlCode.setDisplayName(global.getValue());
                    // If the same code appears under two hierarchy paths, the later row's KDLCode
                    // replaces the earlier one in the flat map.
                    kdlMapping.put(kdlCode.getCode(), kdlCode);
                } else if (indices.length != 4 && indices.length != 5) {
                    if (indices.length > 0) {
                        evaConnector.getLogger().warning("ePA-Mapping: Globalstruktur unbekannt: ^KDL, Indizes " + Arrays.toString(indices));
                    }
                } else {
                    // KDL-Code Eigenschaft
                    final var kdlCode = kdlHierarchyMapping.computeIfAbsent(indices[0], index -> new HashMap<>()).computeIfAbsent(indices[1], index -> new HashMap<>()).computeIfAbsent(indices[2], index -> new KDLCode(indices[2]));
                    switch (indices[3]) {
                        case "classCode" -> {
                            // getOrDefault avoids a null inner map when no classCode codes were
                            // loaded. An unknown value is only logged at finer level and leaves
                            // the KDL code without a class code.
                            final var classCode = mapping.getOrDefault(EPADocumentProperty.CLASS_CODE, new HashMap<>()).get(global.getValue());
                            if (classCode != null) {
                                kdlCode.setClassCode(classCode);
                            } else {
                                evaConnector.getLogger().finer("ePA-Mapping: classCode " + global.getValue() + " des KDL-Codes " + indices[2] + " unbekannt");
                            }
                        }
                        case "typeCode" -> {
                            // Same lookup against the typeCode codes loaded from ^EPA3VS.
                            final var typeCode = mapping.getOrDefault(EPADocumentProperty.TYPE_CODE, new HashMap<>()).get(global.getValue());
                            if (typeCode != null) {
                                kdlCode.setTypeCode(typeCode);
                            } else {
                                evaConnector.getLogger().finer("ePA-Mapping: typeCode " + global.getValue() + " des KDL-Codes " + kdlCode.getCode() + " unbekannt");
                            }
                        }
                        // KDL definitions become the code's description, using the same part
                        // numbering as the ^EPA3VS descriptions.
                        case "definition" -> {
                            if (indices.length == 4) {
                                kdlDescriptionMap.computeIfAbsent(kdlCode, kdl -> new HashMap<>()).put("0", global.getValue());
                            } else if (indices.length == 5) {
                                kdlDescriptionMap.computeIfAbsent(kdlCode, kdl -> new HashMap<>()).put(indices[4], global.getValue());
                            }
                        }
                        case "deprecated" -> kdlCode.setDeprecated(global.getValue().equals("1"));
                        default ->
                                evaConnector.getLogger().warning("ePA-Mapping: Eigenschaft des KDL-Codes " + kdlCode.getCode() + " unbekannt: " + indices[3]);
                    }
                }
            }

            // Joins the description parts in numeric order of their keys. For example, keys "10",
            // "2" and "0" give parts 0, 2, 10, where string order would put "10" before "2". Every
            // key must parse as an integer.
            mappingCodeDescriptionMap.entrySet().forEach(entry -> entry.getKey().setDescription(entry.getValue().entrySet().stream().sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey()))).map(Map.Entry::getValue).collect(Collectors.joining())));
            kdlDescriptionMap.entrySet().forEach(entry -> entry.getKey().setDescription(entry.getValue().entrySet().stream().sorted((a, b) -> Integer.compare(Integer.parseInt(a.getKey()), Integer.parseInt(b.getKey()))).map(Map.Entry::getValue).collect(Collectors.joining())));

            // The copy is needed because a HashMap<String, KDLCode> cannot be stored where a
            // HashMap<String, MappingCode> is expected, even though each KDLCode is a MappingCode.
            // Storing it under EVENT_CODE replaces any eventCode codes read from ^EPA3VS.
            final var convertedKDLMap = new HashMap<String, MappingCode>();
            for (final var entry : kdlMapping.entrySet()) {
                convertedKDLMap.put(entry.getKey(), entry.getValue());
            }

            // finales Mapping
            mapping.put(EPADocumentProperty.EVENT_CODE, convertedKDLMap);

            long duration = (System.currentTimeMillis() - start);
            evaConnector.getLogger().fine("ePA-Mapping in " + duration + " ms initialisiert");

            return true;
        } catch (MumpsExecuteException | RemoteException ex) {
            evaConnector.getLogger().log(Level.SEVERE, "ePA-Mapping: Valuesets konnten nicht geladen werden", ex);
            // beim nächsten Aufruf wird vollständig neu geladen
            mapping.clear();
            kdlHierarchyMapping.clear();
            kdlCategoryMapping.clear();
            kdlMapping.clear();
            return false;
        }
    }

    public static ArrayList<MappingCode> getMappingCodes(final EPADocumentProperty property) {
        // Returns a new list in HashMap iteration order; an unknown or not yet loaded property
        // gives an empty list.
        return new ArrayList<>(mapping.getOrDefault(property, new HashMap<>()).values());
    }

    public static MappingCode getMappingCode(final EPADocumentProperty property, final String code) {
        // Returns null when the property or the code is unknown.
        return mapping.getOrDefault(property, new HashMap<>()).get(code);
    }

    public static HashMap<String, MappingCode> getMapping(final EPADocumentProperty property) {
        // Returns the live inner map when the property is loaded, so changes to it affect every
        // later lookup; otherwise returns a fresh empty map that is not stored.
        return mapping.getOrDefault(property, new HashMap<>());
    }

    public static ArrayList<KDLCode> getKDLCodes() {
        return new ArrayList<>(kdlMapping.values());
    }

    public static KDLCode getKDLCode(final String code) {
        // Returns null for codes that had no three-index display-name row.
        return kdlMapping.get(code);
    }

    public static HashMap<String, HashMap<String, HashMap<String, KDLCode>>> getKDLHierachyMapping() {
        // Returns the live nested map, not a copy.
        return kdlHierarchyMapping;
    }

    public static KDLCategory getKDLCategory(final String code) {
        return kdlCategoryMapping.get(code);
    }

    /**
     * Document properties of the ePA mapping; during initialize each constant's index name is
     * matched against the first ^EPA3VS index.
     */
    public enum EPADocumentProperty {
        ANATOMIC_REGION             ("anatomicRegion"),
        /**
         * AUTHOR only matches a row whose first index is literally "[none]".
         */
        AUTHOR                      ("[none]"),
        AUTHOR_ROLE                 ("authorRole"),
        AUTHOR_SPECIALTY            ("authorSpecialty"),
        CLASS_CODE                  ("classCode"),
        CONFIDENTIALITY_CODE        ("confidentialityCode"),
        CONTENT_TYPE_CODE           ("contentTypeCode"),
        EVENT_CODE                  ("eventCode"),
        FORMAT_CODE                 ("formatCode"),
        HEALTHCARE_FACILITY_TYPE_CODE("healthcareFacilityTypeCode"),
        LANGUAGE_CODE               ("languageCode"),
        PRACTICE_SETTING_CODE       ("practiceSettingCode"),
        SIGNATURE_TYPE              ("signatureType"),
        SPECIALTY_MED               ("specialtyMed"),
        SPECIALTY_OTH               ("specialtyOth"),
        TYPE_CODE                   ("typeCode");

        private final String indexName;

        EPADocumentProperty(final String indexName) {
            this.indexName = indexName;
        }

        public String getIndexName() {
            return indexName;
        }
    }
}
