/*
 * Carries the list of match rules for a stage whose schema says it drops a response document when
 * all rules match. This class only binds that list and returns it; it does no matching.
 */
package com.ixsadex.apollo.pipeline.query.config.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.MatchRule;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

@Annotations.Schema(
        type = ResponseDocExcludeQueryStageConfig.TYPE,
        title = "Response Document Exclusion",
        description = "This stage drops a document from the response if all of the specified rules match; otherwise, passes the document through unchanged.  " +
        		"It does not replace them.",
        category = "Responses",
        categoryPriority = 4)
@JsonTypeName(ResponseDocExcludeQueryStageConfig.TYPE)
public class ResponseDocExcludeQueryStageConfig extends StageConfig {
    public static final String TYPE = "result-doc-exclusion";

    /**
     * minItems = 1 is schema metadata only, and the constructor accepts an empty or null list.
     */
    @Annotations.SchemaProperty(
            title = "Fields and Patterns",
            required = true)
    @Annotations.ArrayProperty(minItems = 1)
    private final List<MatchRule> matchRules;

    public ResponseDocExcludeQueryStageConfig(@JsonProperty("id") String id,
                                             @JsonProperty("matchRules") List<MatchRule> matchRules) {
        super(id);
        // The caller's list is stored by reference with no copy or null check, so the getter
        // returns that same instance and can return null.
        this.matchRules = matchRules;
    }

    @JsonProperty("matchRules")
    public List<MatchRule> getMatchRules() {
        return matchRules;
    }
}
