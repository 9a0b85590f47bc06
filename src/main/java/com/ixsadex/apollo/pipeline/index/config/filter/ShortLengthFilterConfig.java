/*
 * Configures the short-filter stage as a read-only list of rules, each pairing a source field with
 * a minimum length. Jackson builds the rules first and then the outer config, which stores them
 * without further checks.
 */
package com.ixsadex.apollo.pipeline.index.config.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

@Annotations.Schema(
		type = "short-filter",
		title = "Filter Short Fields",
		description = "Filter for removing short fields based on the length of the field values",
		category = "Field Transformation",
		categoryPriority = 6)
@JsonTypeName(value = "short-filter")
public class ShortLengthFilterConfig extends StageConfig {

    private static final long serialVersionUID = -4978163668987028352L;

    public static final String TYPE = "short-filter";

    @Annotations.SchemaProperty(title = "Filters")
    private final List<ShortLengthFilterRule> filters;

    @JsonCreator
    public ShortLengthFilterConfig(@JsonProperty("id") String id,
                                   @JsonProperty("filters") List<ShortLengthFilterRule> filters) {
        super(id);
        // A missing filters property yields an empty list; a given list is wrapped read-only as a
        // view of the caller's list, not a copy.
        if (filters != null) {
            this.filters = Collections.unmodifiableList(filters);
        } else {
            this.filters = Collections.emptyList();
        }
    }

    @JsonProperty("filters")
    public List<ShortLengthFilterRule> getFilters() {
        return filters;
    }

    /**
     * One field and its minimum length. Per the schema description, with the default length 3, a
     * value of length 2 falls below the minimum and the field is removed.
     */
    public static class ShortLengthFilterRule {

        @Annotations.SchemaProperty(title = "Source Field", required = true)
        private final String sourceField;

        @Annotations.SchemaProperty(title = "Minimum Length",
                description = "Minimum length of permissible entities. Fields with lesser values will be removed.",
                required = true, defaultValue = "3")
        @Annotations.IntegerProperty (minimum = 1L)
        private final Integer length;

        @JsonCreator
        public ShortLengthFilterRule(@JsonProperty ("sourceField") String sourceField,
                                     @JsonProperty("length") Integer length) {
            // Both values are stored as given. The constructor does not enforce the schema's
            // minimum of 1, its default of 3 or its required flags, so when it is called directly,
            // length may be null, zero or negative.
            this.sourceField = sourceField;
            this.length = length;
        }

        @JsonProperty("sourceField")
        public String getSourceField() {
            return sourceField;
        }

        @JsonProperty("length")
        public Integer getLength() {
            return this.length;
        }
    }
}
