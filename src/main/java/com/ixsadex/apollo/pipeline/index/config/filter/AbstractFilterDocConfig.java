/*
 * Holds the shared configuration for document filter stages that are driven by a list of match
 * rules. It passes an id up to StageConfig and keeps the rules, and Jackson fills both through the
 * annotated constructor.
 */
package com.ixsadex.apollo.pipeline.index.config.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.MatchRule;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

public abstract class AbstractFilterDocConfig extends StageConfig {

    private static final long serialVersionUID = 3429707787673006954L;

    @Annotations.SchemaProperty(title = "Fields and Patterns", required = true)
    @Annotations.ArrayProperty(minItems=1)
    private final List<MatchRule> matchRules;

    @JsonCreator
    public AbstractFilterDocConfig(@JsonProperty("id") String id,
                                   @JsonProperty("matchRules") List<MatchRule> matchRules) {
        super(id);
        // Stored as passed, with no copy and no null default, so a missing matchRules property
        // leaves the list null.
        this.matchRules = matchRules;
    }

    @JsonProperty("matchRules")
    public List<MatchRule> getMatchRules() {
        return matchRules;
    }
}
