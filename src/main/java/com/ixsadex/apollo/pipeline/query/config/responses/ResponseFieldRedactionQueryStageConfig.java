/*
 * Binds the regex filter rules of a stage whose schema says it removes matching fields from
 * response documents. The constructor normalizes the list so that the getter never returns null.
 */
package com.ixsadex.apollo.pipeline.query.config.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.RegexFilterRule;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

@Annotations.Schema(
        type = ResponseFieldRedactionQueryStageConfig.TYPE,
        title = "Response Document Field Redaction",
        description = "Removes zero or more fields from a response document based on matching a regular expression.",
        category = "Responses",
        categoryPriority = 4)
@JsonTypeName(ResponseFieldRedactionQueryStageConfig.TYPE)
public class ResponseFieldRedactionQueryStageConfig extends StageConfig {
    public static final String TYPE = "result-field-redaction";

    @Annotations.SchemaProperty(
            title = "Filters")
    private final List<RegexFilterRule> filters;

    public ResponseFieldRedactionQueryStageConfig(@JsonProperty("id") String id,
                                                  @JsonProperty("filters") List<RegexFilterRule> rules) {
        super(id);
        // A missing "filters" property gives an empty list; otherwise the list is wrapped
        // read-only. Callers of getFilters then get UnsupportedOperationException if they try to
        // change it, though changes to the caller's original list still show through the view.
        if (rules != null) {
            filters = Collections.unmodifiableList(rules);
        } else {
            filters = Collections.emptyList();
        }
    }

    @JsonProperty("filters")
    public List<RegexFilterRule> getFilters() {
        return filters;
    }
}
