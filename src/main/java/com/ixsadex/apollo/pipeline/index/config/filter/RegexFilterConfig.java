/*
 * Configures the regex-filter stage. It holds a read-only list of RegexFilterRule entries and a
 * flag that allows filtering of reserved system fields. Jackson builds it through the
 * three-argument constructor, and code can use the two-argument one.
 */
package com.ixsadex.apollo.pipeline.index.config.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.RegexFilterRule;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

@JsonTypeName(value = "regex-filter")
@Annotations.Schema(type = "regex-filter",
        title = "Regex Field Filter",
        description = "This stage allows you to filter fields by matching on field values using regular expressions",
        category = "Field Transformation",
        categoryPriority = 6)
public class RegexFilterConfig extends StageConfig {

    private static final long serialVersionUID = -5627022645617518513L;

    /**
     * The type value for this stage.
     */
    public static final String TYPE = "regex-filter";

    @Annotations.SchemaProperty(title = "Allow System Fields Filtering?", defaultValue = "false")
    private final Boolean reservedFieldsFilteringAllowed;

    @Annotations.SchemaProperty(title = "Filters")
    private final List<RegexFilterRule> filters;

    /**
     * Shortcut for callers in code that turns reserved-field filtering off.
     */
    public RegexFilterConfig(String id, List<RegexFilterRule> rules) {
        this(id, rules, false);
    }

    @JsonCreator
    public RegexFilterConfig(@JsonProperty("id") String id,
                             @JsonProperty("filters") List<RegexFilterRule> rules,
                             @JsonProperty("reservedFieldsFilteringAllowed") Boolean reservedFieldsFilteringAllowed) {
        super(id);
        // Null rules become an empty list; otherwise the given list is wrapped read-only without
        // copying.
        if (rules != null) {
            this.filters = Collections.unmodifiableList(rules);
        } else {
            this.filters = Collections.emptyList();
        }
        // The null check runs before booleanValue(), since unboxing null would throw. For example,
        // JSON with no reservedFieldsFilteringAllowed key yields false, so the getter never
        // returns null.
        this.reservedFieldsFilteringAllowed = reservedFieldsFilteringAllowed == null ? false : reservedFieldsFilteringAllowed.booleanValue();
    }

    @JsonProperty("filters")
    public List<RegexFilterRule> getFilters() {
        return filters;
    }

    @JsonProperty("reservedFieldsFilteringAllowed")
    public Boolean isReservedFieldsFilteringAllowed() {
        return reservedFieldsFilteringAllowed;
    }
}
