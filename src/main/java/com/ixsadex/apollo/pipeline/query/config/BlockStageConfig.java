/*
 * Holds the settings of a stage that blocks documents from results. It names the request parameter
 * whose value is matched and a list of rules, each pairing a keyword and match mode with a
 * document field and the values to block for that field. Jackson builds the stage and each rule
 * through their annotated constructors, and the getters expose the lists as read-only, never-null
 * views.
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
 * A {@link com.ixsadex.apollo.pipeline.StageConfig} for blocking results.
 */
@JsonTypeName(BlockStageConfig.TYPE)
@Annotations.Schema(type = BlockStageConfig.TYPE, title="Block Documents", description = "Block results based on document or query", category = "Results Relevancy", categoryPriority = 6)
public class BlockStageConfig extends StageConfig implements MatchableStageConfig {
    /**
     * Fixed version identifier for Java serialization; changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = -4121445686918557245L;

    public static final String TYPE = "blocks";

    @Annotations.SchemaProperty(title="Query Parameters for Matching", defaultValue = "q")
    private final String queryParam;
    @Annotations.SchemaProperty(title="Block Rules")
    private final List<BlockRule> rules;

    @JsonCreator
    public BlockStageConfig(@JsonProperty("id") String id, @JsonProperty("queryParam") String queryParam, @JsonProperty("rules") List<BlockRule> rules) {
        super(id);
        this.queryParam = queryParam;
        // Rules are exposed as an unmodifiable view of the given list, or as an empty list when
        // none were configured.
        if (rules != null) {
            this.rules = Collections.unmodifiableList(rules);
        } else {
            this.rules = Collections.emptyList();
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
    public List<BlockRule> getRules() {
        return rules;
    }

    /**
     * A single block rule: the keyword and match mode are handed to the abstract matchable rule,
     * while this class keeps the document field and the values of that field to block when the
     * rule matches.
     */
    public static class BlockRule extends AbstractMatchableRule implements MatchableRule {
        @Annotations.SchemaProperty(title="Field", description="The name of the Solr Field to use for blocks.", required = true, defaultValue = "id")
        private final String field;
        @Annotations.SchemaProperty(title="Blocks", description="The documents to block.", required = false)
        private final List<String> blocks;

        @JsonCreator
        public BlockRule(@JsonProperty("keyword") String keyword, @JsonProperty("mode") MatchStrategy mode,
                         @JsonProperty("field") String field,
                         @JsonProperty("blocks") List<String> blocks) {
            super(keyword, mode);
            this.field = field;
            // An absent block list becomes empty, so a rule with no values blocks nothing rather
            // than failing on null.
            if (blocks != null) {
                this.blocks = Collections.unmodifiableList(blocks);
            } else {
                this.blocks = Collections.emptyList();
            }
        }

        @JsonProperty("field")
        public String getField() {
            return field;
        }

        @JsonProperty("blocks")
        public List<String> getBlocks() {
            return blocks;
        }
    }
}
