/*
 * Describes the exclusion-filter stage as a list of rules. Each rule names a source field and
 * gives values to exclude, inline or through a blob location, with an optional regular expression
 * and capture group, a case-sensitivity flag and a flag for skipping the whole document. Jackson
 * builds the tree bottom-up through the JsonCreator constructors: each RegexRule compiles its
 * expression, each ExclusionFilterRule stores its parts, and the outer config wraps the rule list.
 * The objects only store values and expose getters, and the annotations feed the stage schema.
 */
package com.ixsadex.apollo.pipeline.index.config.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

@Annotations.Schema(type = "exclusion-filter",
        title = "Exclusion Filter",
        description = "Filters fields or documents based on pre-defined exclusion lists",
        category = "Advanced",
        categoryPriority = 2)
@JsonTypeName(value = "exclusion-filter")
public class ExclusionListFilterConfig extends StageConfig {

    private static final long serialVersionUID = -5404358639003771022L;

    public static final String TYPE = "exclusion-filter";

    @Annotations.SchemaProperty(title = "Filtering Rules")
    private final List<ExclusionFilterRule> filters;

    @JsonCreator
    public ExclusionListFilterConfig(@JsonProperty("id") String id,
                                     @JsonProperty("filters") List<ExclusionFilterRule> filters) {
        super(id);
        // A missing filters property becomes an empty list, so callers can iterate without a null
        // check; a supplied list is wrapped read-only as a view, not copied.
        if (filters != null) {
            this.filters = Collections.unmodifiableList(filters);
        } else {
            this.filters = Collections.emptyList();
        }
    }

    @JsonProperty("filters")
    public List<ExclusionFilterRule> getFilters() {
        return filters;
    }

    /**
     * One exclusion rule; when the JSON omits caseSensitive, location, regexPattern or
     * skipDocument, those fields stay null, so the schema default values are not applied by this
     * constructor.
     */
    public static class ExclusionFilterRule {

        @Annotations.SchemaProperty(name = "sourceField", title = "Source Field", required = true)
        private final String sourceField;

        @Annotations.SchemaProperty(title = "Exclusion List URI (Blob name)")
        @Annotations.StringProperty (blobType = BlobResourceType.UNSPECIFIED, reference = FusionResourceType.BLOB)
        private final String location;

        @Annotations.SchemaProperty(title = "Values to Exclude")
        private final List<String> excludeValues;

        @Annotations.SchemaProperty(title = "Case Sensitive", required = true, defaultValue = "false")
        private final Boolean caseSensitive;

        @Annotations.SchemaProperty(title = "Regex Expression", required = false)
        private final RegexRule regexPattern;

        @Annotations.SchemaProperty(title = "Skip Document", defaultValue = "false")
        private final Boolean skipDocument;

        @JsonCreator
        public ExclusionFilterRule(@JsonProperty ("sourceField") String sourceField,
                                   @JsonProperty("location") String location,
                                   @JsonProperty("excludeValues") List<String> excludeValues,
                                   @JsonProperty("caseSensitive") Boolean caseSensitive,
                                   @JsonProperty ("regexPattern") RegexRule regexPattern,
                                   @JsonProperty ("skipDocument") Boolean skipDocument) throws RESTValidationError {

            this.sourceField = sourceField;
            // Only excludeValues gets a null default: an absent list becomes empty and a given
            // list is wrapped read-only.
            if (excludeValues != null) {
                this.excludeValues = Collections.unmodifiableList(excludeValues);
            } else {
                this.excludeValues = Collections.emptyList();
            }
            this.location = location;
            this.regexPattern = regexPattern;
            this.caseSensitive = caseSensitive;
            this.skipDocument = skipDocument;
        }

        /**
         * Convenience form for a blob-backed rule: no inline values (so an empty list), no regex,
         * and skipDocument set explicitly to false rather than null.
         */
        public ExclusionFilterRule(String sourceField, String location, Boolean caseSensitive) throws RESTValidationError {
            this(sourceField, location, null, caseSensitive, null, false);
        }

        /**
         * Like the three-argument form but with a regex and a caller-chosen skipDocument; inline
         * values still come out as an empty list.
         */
        public ExclusionFilterRule(String sourceField, String location, Boolean caseSensitive, RegexRule regexPattern, Boolean skipDocument) throws RESTValidationError {
            this(sourceField, location, null, caseSensitive, regexPattern, skipDocument);
        }

        @JsonProperty("sourceField")
        public String getSourceField() {
            return sourceField;
        }

        @JsonProperty("location")
        public String getLocation() {
            return this.location;
        }

        @JsonProperty("excludeValues")
        public List<String> getExcludeValues() {
            return this.excludeValues;
        }

        @JsonProperty("caseSensitive")
        public Boolean getCaseSensitive() {
            return this.caseSensitive;
        }

        @JsonProperty("regexPattern")
        public RegexRule getRegexPattern() {
            return this.regexPattern;
        }

        @JsonProperty("skipDocument")
        public Boolean getSkipDocument() {
            return this.skipDocument;
        }

    }

    /**
     * An expression paired with a capture group number; group is stored as given and stays null
     * when omitted, while its schema default 0 denotes the whole match in java.util.regex.
     */
    public static class RegexRule {
        @Annotations.SchemaProperty(title ="Regex expression", required = true)
        private final Pattern pattern;

        @Annotations.SchemaProperty(title = "Regex Capture Group", defaultValue = "0")
        private final Integer group;

        @JsonCreator
        public RegexRule(@JsonProperty ("pattern") String pattern,
                         @JsonProperty("group") Integer group) throws RESTValidationError {
            // Compilation is delegated to SchemaValidator.parseRegex under the property name
            // "pattern", so the stored and serialized value is a compiled Pattern rather than the
            // source string; any RESTValidationError from this constructor can only come from this
            // call.
            this.pattern = SchemaValidator.parseRegex("pattern", pattern);
            this.group = group;
        }

        @JsonProperty("pattern")
        public Pattern getPattern() {
            return this.pattern;
        }

        @JsonProperty("group")
        public Integer getGroup (){
            return this.group;
        }
    }
}
