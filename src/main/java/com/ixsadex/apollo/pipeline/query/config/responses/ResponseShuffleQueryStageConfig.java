/*
 * Stores how many top results a shuffle stage should reorder, as its schema describes. Jackson
 * binds the value through the annotated constructor and writes it back through the getter.
 */
package com.ixsadex.apollo.pipeline.query.config.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(
        type = ResponseShuffleQueryStageConfig.TYPE,
        title = "Response Shuffle",
        description = "Shuffle search results to mitigate ranking bias",
        category = "Responses", categoryPriority = 4)
@JsonTypeName(ResponseShuffleQueryStageConfig.TYPE)
public class ResponseShuffleQueryStageConfig extends StageConfig {
    private static final long serialVersionUID = -898774191020832483L;

    public static final String TYPE = "response-shuffle";

    /**
     * The value is kept as a String, not a number, so "5", "0", "-1" or "abc" are all stored as
     * given. The "5" default is schema metadata, and an absent property yields null.
     */
    @Annotations.SchemaProperty(
            title = "Shuffle topN",
            description = "How many of the top N results to shuffle?",
            required = true,
            defaultValue = "5")
    private final String shuffleTopN;

    @JsonCreator
    public ResponseShuffleQueryStageConfig(
            @JsonProperty("id") String id,
            @JsonProperty("shuffleTopN") String shuffleTopN) {
        super(id);
        this.shuffleTopN = shuffleTopN;
    }

    @JsonProperty("shuffleTopN")
    public String getShuffleTopN() {
        return shuffleTopN;
    }
}
