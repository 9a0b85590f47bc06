/*
 * Stores the positions setting of a stage whose schema says it swaps pairs of search results. The
 * value is kept as the raw comma-delimited string, and this class does no parsing, counting or
 * range check.
 */
package com.ixsadex.apollo.pipeline.query.config.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(
        type = ResponsePairwiseSwapQueryStageConfig.TYPE,
        title = "Response Pairwise Swap",
        description = "Swap pairs of search results to mitigate ranking bias",
        category = "Responses", categoryPriority = 4)
@JsonTypeName(ResponsePairwiseSwapQueryStageConfig.TYPE)
public class ResponsePairwiseSwapQueryStageConfig extends StageConfig {
    private static final long serialVersionUID = -355770544238732483L;

    public static final String TYPE = "response-pairwise-swap";

    /**
     * The "1,2" default exists only in the schema. An absent property leaves null here, and a
     * value such as "3,x" is accepted unchanged.
     */
    @Annotations.SchemaProperty(
            title = "Positions To Swap",
            description = "Pair of positions to swap, comma delimited",
            required = true,
            defaultValue = "1,2")
    private final String positionsToSwap;

    @JsonCreator
    public ResponsePairwiseSwapQueryStageConfig(
            @JsonProperty("id") String id,
            @JsonProperty("positionsToSwap") String positionsToSwap) {
        super(id);
        this.positionsToSwap = positionsToSwap;
    }

    @JsonProperty("positionsToSwap")
    public String getPositionsToSwap() {
        return positionsToSwap;
    }
}
