/*
 * Configures the exclude-doc stage. It adds no fields to AbstractFilterDocConfig and only binds
 * the shared match-rule configuration to the exclude-doc type name for Jackson and the stage
 * schema. Per its schema description, a document is dropped only when all rules match.
 */
package com.ixsadex.apollo.pipeline.index.config.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.MatchRule;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

@JsonTypeName(value = "exclude-doc")
@Annotations.Schema(type = "exclude-doc",
        title = "Exclude Documents",
        description = "This stage drops a document if all of the specified rules match; otherwise, passes the document through unchanged",
        category = "Document Filtering and Enrichment",
        categoryPriority = 7)
public class ExcludeDocConfig extends AbstractFilterDocConfig {

    private static final long serialVersionUID = 2476641273497786106L;

    /**
     * Same string as the JsonTypeName and schema type values; the three must stay equal for the
     * type to resolve consistently.
     */
    public static final String TYPE = "exclude-doc";

    @JsonCreator
    public ExcludeDocConfig(@JsonProperty("id") String id,
                            @JsonProperty("matchRules") List<MatchRule> matchRules) {
        super(id, matchRules);
    }
}
