/*
 * Configures the include-doc stage. It adds no fields to AbstractFilterDocConfig and only binds
 * the shared match-rule configuration to the include-doc type name for Jackson and the stage
 * schema. Per its schema description, a document passes if any rule matches.
 */
package com.ixsadex.apollo.pipeline.index.config.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.MatchRule;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

@JsonTypeName(value = "include-doc")
@Annotations.Schema(type = "include-doc",
        title = "Include Documents",
        description = "This stage passes a document through if any of the specified rules match; drops the document otherwise",
        category = "Document Filtering and Enrichment",
        categoryPriority = 7)
public class IncludeDocConfig extends AbstractFilterDocConfig {

    private static final long serialVersionUID = 2476641273497786106L;

    /**
     * Same string as the JsonTypeName and schema type values; the three must stay equal for the
     * type to resolve consistently.
     */
    public static final String TYPE = "include-doc";

    @JsonCreator
    public IncludeDocConfig(@JsonProperty("id") String id,
                            @JsonProperty("matchRules") List<MatchRule> matchRules) {
        super(id, matchRules);
    }
}
