/*
 * Holds the settings of a stage that boosts documents in results. It names the request parameter
 * to match against and a list of rules; each rule pairs a keyword and match mode with a document
 * field and a list of field values, each carrying its own boost amount. Jackson builds all three
 * types through their annotated constructors. The stage and rule lists are exposed as read-only
 * views that are never null.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollo.pipeline.query.match.MatchableRule;
import com.ixsadex.apollo.pipeline.query.match.MatchableStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * A {@link com.ixsadex.apollo.pipeline.StageConfig} for boosting results.
 */
@JsonTypeName(BoostStageConfig.TYPE)
@Annotations.Schema(type = BoostStageConfig.TYPE, title="Boost Documents", description = "Boost results based on document or query", category = "Results Relevancy", categoryPriority = 6)
public class BoostStageConfig extends StageConfig implements MatchableStageConfig {
    /**
     * Fixed version identifier for Java serialization; changing it makes previously serialized
     * instances unreadable.
     */
    private static final long serialVersionUID = -6700288548271007219L;

    public static final String TYPE = "boosts";

    @Annotations.SchemaProperty(title="Query Parameter for Matching", defaultValue = "q")
    private final String queryParam;
    @Annotations.SchemaProperty(title="Boost Rules")
    private final List<BoostRule> rules;

    @JsonCreator
    public BoostStageConfig(@JsonProperty("id") String id,
                            @JsonProperty("queryParam") String queryParam,
                            @JsonProperty("rules") List<BoostRule> rules) {
        super(id);

        this.queryParam = queryParam;
        // An absent rule list becomes empty; otherwise the caller's list is wrapped in an
        // unmodifiable view rather than copied.
        if (rules == null) {
            this.rules = Collections.emptyList();
        } else {
            this.rules = Collections.unmodifiableList(rules);
        }
    }

    /**
     * Returned as given and may be null; the schema default of q is not applied in this class.
     */
    @Override
    @JsonProperty("queryParam")
    public String getQueryParam() {
        return queryParam;
    }

    @Override
    @JsonProperty("rules")
    public List<BoostRule> getRules() {
        return rules;
    }

    /**
     * A single boost rule: keyword and match mode go to the abstract matchable rule, and this
     * class keeps the target field and the value-to-boost pairs applied when the rule matches.
     */
    public static class BoostRule extends AbstractMatchableRule implements MatchableRule {
        @Annotations.SchemaProperty(title="Field", description="The name of the Solr Field to use for boosting.", required = true, defaultValue = "id")
        private final String field;
        @Annotations.SchemaProperty(title="Boosts", description="The documents to boost.", required = false)
        private final List<ValueAndBoost> boosts;

        @JsonCreator
        public BoostRule(@JsonProperty("keyword") String keyword, @JsonProperty("mode") MatchStrategy mode,
                         @JsonProperty("field") String field,
                         @JsonProperty("boosts") List<ValueAndBoost> boosts) {
            super(keyword, mode);
            this.field = field;
            // An absent boost list becomes empty, so a matching rule with no entries boosts
            // nothing.
            if (boosts == null) {
                this.boosts = Collections.emptyList();
            } else {
                this.boosts = Collections.unmodifiableList(boosts);
            }
        }

        @JsonProperty("field")
        public String getField() {
            return field;
        }

        @JsonProperty("boosts")
        public List<ValueAndBoost> getBoosts() {
            return boosts;
        }
    }

    /**
     * Pairs one field value with the amount by which documents having that value are boosted. The
     * fields are assigned only in the constructor, and no setters exist.
     */
    public static class ValueAndBoost {
        @Annotations.SchemaProperty(title="Field Value", description="The value for which documents should get boosted.", required = true)
        private String value;

        /**
         * A primitive double, so it can never be null. The schema minimum of 0 is declared for
         * tooling but is not checked here.
         */
        @Annotations.SchemaProperty(title="Boost Value", description="The amount to boost the document by.", required = true, defaultValue = "100.0")
        @Annotations.NumberProperty(minimum = 0)
        private double boost;

        @JsonCreator
        public ValueAndBoost(@JsonProperty("value") String value, @JsonProperty("boost") double boost) {
            this.value = value;
            this.boost = boost;
        }

        @JsonProperty("value")
        public String getValue() {
            return value;
        }

        @JsonProperty("boost")
        public double getBoost() {
            return boost;
        }
    }
}
