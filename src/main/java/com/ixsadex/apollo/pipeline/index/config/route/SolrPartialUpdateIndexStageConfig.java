/*
 * Holds the immutable settings of a pipeline stage that sends Solr atomic (partial) updates: which
 * field ids come from, which fields to set, add, remove or delete, positional edits, concurrency
 * and presence checks, extra request parameters and date formats. The Jackson creator constructor
 * replaces null flags with defaults, wraps every list as unmodifiable and builds a DateUtils from
 * the common formats plus any extra ones. The nested rule classes keep the raw comma-separated
 * text from the config and parse it only when their getters are called. Those parsers share one
 * convention: an escaped comma is swapped for the MAGIC sentinel before splitting and restored
 * afterwards, and stripQuotationMarks removes one pair of enclosing double quotes.
 */
package com.ixsadex.apollo.pipeline.index.config.route;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Both annotations read TYPE, so the Jackson type name and the schema type always stay equal.
 */
@JsonTypeName(SolrPartialUpdateIndexStageConfig.TYPE)
@Schema(type = SolrPartialUpdateIndexStageConfig.TYPE, title = "Solr Partial Update Indexer", description = "This stage indexes partial (atomic) updates to Solr documents",
        category = "Indexing", categoryPriority = 4)
public class SolrPartialUpdateIndexStageConfig extends StageConfig {

    private static final long serialVersionUID = 820810354451257578L;

    /**
     * Changing this value changes the serialized type name, so stored configs that carry the old
     * name would no longer map to this class.
     */
    public static final String TYPE = "solr-partial-update-index";


    //
    // Main Properties of the Indexing Stage
    //

    @SchemaProperty(title = "Map to Solr Schema", defaultValue = "true")
    private final Boolean enforceSchema;

    /**
     * The constructor turns a missing value into true, which matches the schema default.
     */
    @SchemaProperty(title = "Enable Concurrency Control", defaultValue = "true",
            description = "Select to enable Optimistic Concurrency Control in Solr, guaranteeing that the " +
                    "document update will not be overridden by another Partial Update to the same document. " +
                    "If disabled, in the case of an edit collision, the last committed update to the document will win.")
    protected final Boolean concurrencyControlEnabled;

    /**
     * Null in the JSON becomes true in the constructor.
     */
    @SchemaProperty(title = "Reject Update if Solr Document is not Present", defaultValue = "true",
            description = "Whether to reject the update attempt if the document with given id is not present in Solr. " +
                    "This is not typical situation since the updates usually are performed on existing documents, " +
                    "however you may disable this to attempt update even if the document is not present. " +
                    "If the concurrency control is disabled, enabling this flag will force set the _version_ field to 1, or to 0 otherwise.")
    protected final Boolean rejectUpdatesIfDocNotPresent;

    /**
     * Null in the JSON becomes false in the constructor.
     */
    @SchemaProperty(title = "Process All Pipeline Doc Fields", defaultValue = "false",
            description = "If this option is set, the Partial Update Stage will process pipeline document fields " +
                    "even if they are not set by Updates and Deletions instructions here. In this case those fields " +
                    "will be included into the partial update document and will be processed by Solr according to " +
                    "atomic update rules, i.e. non-map field value(s) will be treated as a 'set' update for the field, " +
                    "and Map field values will be processed as an atomic update defined in the Map. The Map structure " +
                    "should comply to Solr atomic update rules. " +
                    "Note that the Partial Update stage does NOT validate consistency of fields " +
                    "that are not Updates or Deletions configured here, it just sends them to Solr 'as is'.")
    protected final Boolean updateAllDocFields;

    /**
     * Unlike most settings, the two id fields are public and non-final, and the constructor stores
     * them as given, so a missing value stays null rather than taking the schema default.
     */
    @SchemaProperty(title = "Solr Document ID Field Name", required = true, defaultValue = "id")
    public String solrDocIdFieldName;

    @SchemaProperty(title = "Solr Document ID Field Value", required = true, defaultValue = "<doc.id>")
    public String solrDocIdFieldValue;


    /**
     * Besides being serialized, these formats are merged into dateUtils when the object is built.
     */
    @SchemaProperty(title = "Additional Date Formats", hints = "advanced")
    private final List<String> dateFormats;

    @SchemaProperty(title = "Additional Update Request Parameters", hints = "advanced")
    private final List<SolrIndexStageConfig.ParamAndValue> params;

    @SchemaProperty(title = "Updates", description = "Fields to update (set, add or remove field values) in the Solr Document.")
    private final List<FieldUpdate> updatedFields;

    @SchemaProperty(title = "Deletions", description = "Fields to Delete from Solr Document.")
    private final List<FieldDeletion> deletedFields;

    @SchemaProperty(title = "Positional Updates", hints = "advanced",
            description = "Update Field or Group of Fields to update (add or set) value at a specific " +
                    "position. See documentation for additional information.")
    private final List<PositionalUpdate> positionalUpdates;

    @SchemaProperty(title = "Positional Removals", hints = "advanced",
            description = "Update Field or Group of Fields to remove value at a specific position. " +
                    "See documentation for additional information.")
    private final List<PositionalRemoval> positionalRemovals;

    /**
     * The constructor stores this without a default, so an absent property gives null rather than
     * the empty string the schema declares.
     */
    @SchemaProperty(title = "Custom Route Field Name",
            required = false, defaultValue = "",
            description = "This option is used when custom shard routing is configured is Solr so the document route " +
            "is defined by value of Solr document's field (defined as 'router.field' when created the collection). If set here, " +
            "the field with this name will be transferred to the partial update Solr document from the pipeline document.")
    private final String customRouteFieldName;

    /**
     * Derived from dateFormats and excluded from JSON, so each deserialization rebuilds it in the
     * constructor.
     */
    @JsonIgnore
    private final DateUtils dateUtils;


    /**
     * Shorthand that passes false for updateAllDocFields and delegates to the next constructor.
     */
    public SolrPartialUpdateIndexStageConfig(String id,
                                             Boolean enforceSchema,
                                             String solrDocIdFieldName,
                                             String solrDocIdFieldValue,
                                             List<String> dateFormats,
                                             List<SolrIndexStageConfig.ParamAndValue> params,
                                             List<FieldUpdate> updatedFields,
                                             List<FieldDeletion> deletedFields,
                                             List<PositionalUpdate> positionalUpdates,
                                             List<PositionalRemoval> positionalRemovals,
                                             Boolean concurrencyControlEnabled,
                                             Boolean rejectUpdatesIfDocNotPresent) {
        this(id, enforceSchema, solrDocIdFieldName, solrDocIdFieldValue, dateFormats, params, updatedFields,
                deletedFields, positionalUpdates, positionalRemovals, concurrencyControlEnabled, rejectUpdatesIfDocNotPresent, false);
    }

    /**
     * Delegates to the Jackson creator with a null custom route field name.
     */
    public SolrPartialUpdateIndexStageConfig(String id,
                                             Boolean enforceSchema,
                                             String solrDocIdFieldName,
                                             String solrDocIdFieldValue,
                                             List<String> dateFormats,
                                             List<SolrIndexStageConfig.ParamAndValue> params,
                                             List<FieldUpdate> updatedFields,
                                             List<FieldDeletion> deletedFields,
                                             List<PositionalUpdate> positionalUpdates,
                                             List<PositionalRemoval> positionalRemovals,
                                             Boolean concurrencyControlEnabled,
                                             Boolean rejectUpdatesIfDocNotPresent,
                                             Boolean updateAllDocFields) {
        this(id, enforceSchema, solrDocIdFieldName, solrDocIdFieldValue, dateFormats, params, updatedFields,
                deletedFields, positionalUpdates, positionalRemovals, concurrencyControlEnabled, rejectUpdatesIfDocNotPresent, updateAllDocFields, null);
    }

    /**
     * Jackson calls this for every deserialized config, and the other two constructors end here,
     * so all defaulting lives in this one place.
     */
    @JsonCreator
    public SolrPartialUpdateIndexStageConfig(@JsonProperty("id")              String id,
                                             @JsonProperty("enforceSchema")   Boolean enforceSchema,
                                             @JsonProperty("solrDocIdFieldName") String solrDocIdFieldName,
                                             @JsonProperty("solrDocIdFieldValue") String solrDocIdFieldValue,
                                             @JsonProperty("dateFormats")     List<String> dateFormats,
                                             @JsonProperty("params")          List<SolrIndexStageConfig.ParamAndValue> params,
                                             @JsonProperty("updatedFields")   List<FieldUpdate> updatedFields,
                                             @JsonProperty("deletedFields")   List<FieldDeletion> deletedFields,
                                             @JsonProperty("positionalUpdates")   List<PositionalUpdate> positionalUpdates,
                                             @JsonProperty("positionalRemovals")   List<PositionalRemoval> positionalRemovals,
                                             @JsonProperty("concurrencyControlEnabled") Boolean concurrencyControlEnabled,
                                             @JsonProperty("rejectUpdatesIfDocNotPresent") Boolean rejectUpdatesIfDocNotPresent,
                                             @JsonProperty("updateAllDocFields") Boolean updateAllDocFields,
                                             @JsonProperty("customRouteFieldName") String customRouteFieldName) {
        super(id);
        // A null value defaults to TRUE, so the getter never returns null.
        this.enforceSchema = (enforceSchema != null) ? enforceSchema : Boolean.TRUE;

        this.solrDocIdFieldName = solrDocIdFieldName;
        this.solrDocIdFieldValue = solrDocIdFieldValue;

        // Collections.unmodifiableList returns a read-only view rather than a copy. Later changes
        // to the caller's list stay visible, but callers of the getter cannot modify it.
        this.dateFormats = (dateFormats != null) ? Collections.unmodifiableList(dateFormats) : Collections.emptyList();

        this.params = (params != null) ? Collections.unmodifiableList(params) : Collections.emptyList();

        // Each rule list becomes an empty list when absent, so code reading these lists can
        // iterate without null checks.
        this.updatedFields = (updatedFields != null) ? Collections.unmodifiableList(updatedFields) : Collections.emptyList();
        this.deletedFields = (deletedFields != null) ? Collections.unmodifiableList(deletedFields) : Collections.emptyList();
        this.positionalUpdates = (positionalUpdates != null) ? Collections.unmodifiableList(positionalUpdates) : Collections.emptyList();
        this.positionalRemovals = (positionalRemovals != null) ? Collections.unmodifiableList(positionalRemovals) : Collections.emptyList();
        // A null flag takes its default here: true for the two check flags and false for
        // updateAllDocFields.
        this.concurrencyControlEnabled = (concurrencyControlEnabled != null) ? concurrencyControlEnabled : true;
        this.rejectUpdatesIfDocNotPresent = (rejectUpdatesIfDocNotPresent != null) ? rejectUpdatesIfDocNotPresent : true;
        this.updateAllDocFields = (updateAllDocFields != null) ? updateAllDocFields : false;
        this.customRouteFieldName = customRouteFieldName;

        // This test reads the parameter, not the field, and an empty list counts the same as null.
        // Both take the else branch.
        if (dateFormats != null && !dateFormats.isEmpty()) {
            // The common formats come first and keep their order. Extra formats are appended only
            // if not already present. For example, extras ["yyyyMMdd", "yyyyMMdd"] add one entry,
            // and an extra that matches a common format adds nothing.
            List<String> formats = new ArrayList<>(DateUtils.COMMON_FORMATS);
            for (String format : dateFormats) {
                if (!formats.contains(format)) {
                    formats.add(format);
                }
            }
            this.dateUtils = new DateUtils(formats);
        } else {
            // Used when no extra formats are configured, so no merged list is built.
            this.dateUtils = new DateUtils(false);
        }
    }

    /**
     * Never returns null, because the constructor replaced null with true.
     */
    @JsonProperty("concurrencyControlEnabled")
    public Boolean isConcurrencyControlEnabled() { return concurrencyControlEnabled; }

    @JsonProperty("rejectUpdatesIfDocNotPresent")
    public Boolean isRejectUpdatesIfDocNotPresent() { return rejectUpdatesIfDocNotPresent; }

    @JsonProperty("enforceSchema")
    public Boolean getEnforceSchema() {
        return enforceSchema;
    }

    @JsonProperty("updateAllDocFields")
    public Boolean getUpdateAllDocFields() { return updateAllDocFields; }

    @JsonProperty("dateFormats")
    public List<String> getDateFormats() {
        return dateFormats;
    }

    @JsonProperty("params")
    public List<SolrIndexStageConfig.ParamAndValue> getParams() {
        return params;
    }

    /**
     * Not serialized; only dateFormats goes to JSON, and the constructor recreates this object
     * from it.
     */
    @JsonIgnore
    public DateUtils getDateUtils() {
        return dateUtils;
    }

    @JsonProperty("solrDocIdFieldName")
    public String getSolrDocIdFieldName() { return solrDocIdFieldName; }

    @JsonProperty("solrDocIdFieldValue")
    public String getSolrDocIdFieldValue() {
        return solrDocIdFieldValue;
    }

    /**
     * The property name comes from the getter, "updatedFields", which matches the creator
     * parameter, so the list round-trips through JSON.
     */
    @JsonProperty
    public List<FieldUpdate> getUpdatedFields() { return updatedFields; }

    @JsonProperty
    public List<FieldDeletion> getDeletedFields() { return deletedFields; }

    @JsonProperty
    public List<PositionalUpdate> getPositionalUpdates() { return positionalUpdates; }

    @JsonProperty
    public List<PositionalRemoval> getPositionalRemovals() { return positionalRemovals; }

    @JsonProperty("customRouteFieldName")
    public String getCustomRouteFieldName() { return customRouteFieldName; }

    /**
     * Jackson matches config text to these constants by their exact lowercase names.
     */
    public enum UpdateType {
        set, add, remove, remove_regex, increment, decrement;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FieldUpdate {

        @SchemaProperty(title = "Update Type", defaultValue = "set", description = "The Update Type")
        public UpdateType updateType;

        @SchemaProperty(title = "Field Name", required = true, description = "The Solr Document Field to update.")
        public String fieldName;

        @SchemaProperty(title = "Value", required = true,
                description = "For increment operation only one value (positive or negative int) is allowed. " +
                        "For add, set, remove or remove_regex a single value or list of values can be specified. " +
                        "The list separator is a comma (,) if the comma should be present in the field value, " +
                        "escape it with a backslash (\\). Quotation marks(\"\") can be used to enclose Field value to preserve the white spaces, if needed.")
        public String values;


        @JsonIgnore
        public List<String> getValuesList() {
            List<String> result = new ArrayList<>();
            if (updateType == UpdateType.increment || updateType == UpdateType.decrement ) {
                result.add(values);
                return result;
            }
            // Escaped commas are hidden behind MAGIC so the split below does not cut them. Any
            // literal MAGIC character in the input also comes back as a comma.
            String s = values.replace("\\,", MAGIC);
            // String.split drops trailing empty strings, and "," alone gives an empty array, which
            // the length check then skips.
            String[] parts = s.split(",");
            if (parts.length > 0) {
                for (String part : parts) {
                    if (part != null) {
                        // Example: `x, "a b" ,c\,d` splits into `x`, ` "a b" ` and `c<MAGIC>d`,
                        // which become "x", "a b" and "c,d" after trimming, unquoting and
                        // restoring the comma.
                        String ss = SolrPartialUpdateIndexStageConfig.stripQuotationMarks(part.trim()).replace(MAGIC, ",");
                        // Blank pieces are dropped, so "a,,b" gives ["a","b"] and a quoted run of
                        // spaces such as `" "` is dropped as well.
                        if (StringUtils.isNotBlank(ss)) {
                            result.add(ss);
                        }
                    }
                }
            }
            return result;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FieldDeletion {

        @SchemaProperty(title = "Field", required = true)
        public String fields;

        @JsonIgnore
        public Set<String> getFieldNames() {
            Set<String> result = new HashSet<>();
            String[] parts = fields.split(",");
            if (parts.length > 0) {
                for (String part : parts) {
                    if (!StringUtils.isBlank(part)) {
                        result.add(part.trim());
                    }
                }
            }
            return result;
        }
    }

    /**
     * Plain holder for one field name and value pair produced by PositionalUpdate.getUpdates.
     */
    public static class FieldAndValue {
        public String fieldName;
        public String value;
    }

    public enum PositionalUpdateType {
        set, add;
    }

    /**
     * A one-character sentinel used only inside the parsers in this file to stand in for an
     * escaped comma between split and restore.
     */
    static final String MAGIC = String.valueOf((char)0xFFFF);

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PositionalUpdate {

        @SchemaProperty(title = "Update Type", defaultValue = "set", description = "The Update Type")
        public PositionalUpdateType positionalUpdateType;

        @SchemaProperty(title = "Position", required = true, description = "The position at which the new value(s) will be changed. Could be 'first', 'last' or numeric value (position index).")
        public String position;

        @SchemaProperty(title = "Fields and Values", required = true, description =
                "The field:value [,field:value ...] list. " +
                        "The values will be changed for specified fields at specified position. " +
                        "The list separator is comma (,) if the comma present in the field value, escape it with a backslash (\\). " +
                        "Quotation marks(\"\") can be used to enclose Field value to preserve the white spaces, if needed.")
        public String fieldsAndValues;


        @JsonIgnore
        public List<FieldAndValue> getUpdates() {
            List<FieldAndValue> result = new ArrayList<>();
            String s = fieldsAndValues.replace("\\,", MAGIC);
            String[] parts = s.split(",");
            if (parts.length > 0) {
                for (String part : parts) {
                    if (StringUtils.isNotBlank(part) && part.indexOf(":") >= 0) {
                        String nameAndValueStr = part.trim();
                        String name = nameAndValueStr.substring(0, nameAndValueStr.indexOf(":"));
                        String value = nameAndValueStr.substring(nameAndValueStr.indexOf(":") + 1, nameAndValueStr.length());
                        FieldAndValue fav = new FieldAndValue();
                        fav.fieldName = name.trim();
                        // Example: `title:"a b", note:x\,y` gives (title, "a b") and (note,
                        // "x,y"). The quotes are stripped before the sentinel turns back into a
                        // comma.
                        fav.value = SolrPartialUpdateIndexStageConfig.stripQuotationMarks(value.trim()).replace(MAGIC, ",");
                        if (!StringUtils.isBlank(fav.fieldName) && !StringUtils.isBlank(fav.value)) {
                            result.add(fav);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Strips only when both ends are quotes, and removes just one quote at each end: `""x""`
     * becomes `"x"` and `"a"b"` becomes `a"b`. A lone `"` matches both tests and becomes the empty
     * string, which the callers then drop as blank.
     */
    private static String stripQuotationMarks(String s) {
        return (s.startsWith("\"") && s.endsWith("\"")) ? s.replaceAll("^\"|\"$", "") : s;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PositionalRemoval {

        @SchemaProperty(title = "Position", required = true, description = "The position at which the field value will be removed. Could be 'first', 'last' or numeric value (position index).")
        public String position;

        @SchemaProperty(title = "Fields List", required = true, description = "The field [,field ...] list of fields (Solr field names) " +
                "where removal of a value at specified position should happen.")
        public String fields;


        @JsonIgnore
        public List<String> getFieldNames() {
            List<String> result = new ArrayList<>();
            String[] parts = fields.split(",");
            if (parts.length > 0) {
                for (String part : parts) {
                    if (part == null || "".equals(part.trim())) {
                        continue;
                    }
                    result.add(part.trim());
                }
            }
            return result;
        }
    }

    private static final String EMPTY_STRING = "";
}
