/*
 * Holds the settings of a pipeline stage that waits for earlier asynchronous stages and merges
 * their results into the active request. Jackson builds it through the annotated constructor, and
 * the annotated getters write it back out under the same property names. The schema annotations
 * describe the editable properties and their defaults for tooling, but the constructor applies
 * none of those defaults: timeout, fail-fast and strict flags stay null when absent. The list of
 * stage IDs is the only field the constructor normalizes.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * Configuration for the stage that waits for asynchronous stages and merges their results.
 */
@JsonTypeName(AsyncJoinStageConfig.TYPE)
@Annotations.Schema(type = AsyncJoinStageConfig.TYPE, title="Merge Async Results", description = "Wait for previous asynchronous stages to complete and merge their results into the active request", category = "Fetch Data", categoryPriority = 5)
public class AsyncJoinStageConfig extends StageConfig {
    public static final String TYPE = "join";

    @Annotations.SchemaProperty(title = "Timeout", description = "Maximum amount of time (in milliseconds) that this stage will wait for completion of the configured asynchronous stages. If this timeout is reached and not all asynchronous stages have completed, it will abort the unfinished ones", required = true, defaultValue = "1000")
    @Annotations.IntegerProperty(minimum = 1)
    private final Integer timeoutMs;
    @Annotations.SchemaProperty(title = "Async IDs", required = true)
    private final List<String> asyncStageIds;
    @Annotations.SchemaProperty(title = "Strict Async IDs", description = "Throw an error if one of the reference Async IDs is missing from the context.", required = true, defaultValue = "true")
    private final Boolean strictAsyncIds;
    @Annotations.SchemaProperty(title = "Fail Fast", description = "Sets the fail-fast behavior. If selected, will abort any asynchronous calls we are waiting for after the first failure.", required = true, defaultValue = "false")
    private final Boolean failFast;

    @JsonCreator
    public AsyncJoinStageConfig(@JsonProperty("id") final String id,
                                    @JsonProperty("asyncStageIds") final List<String> asyncStageIds,
                                    @JsonProperty("timeoutMs") final Integer timeoutMs,
                                    @JsonProperty("failFast") final Boolean failFast,
                                    @JsonProperty("strictAsyncIds") final Boolean strictAsyncIds) {
        super(id);

        // A missing ID list becomes an empty list so callers can iterate without a null check. A
        // supplied list is copied into a Guava immutable list, so later changes to the caller's
        // list do not show through and the getter's result cannot be modified. Guava's copy
        // rejects null elements with a NullPointerException.
        if (asyncStageIds == null) {
            this.asyncStageIds = Collections.emptyList();
        } else {
            this.asyncStageIds = ImmutableList.copyOf(asyncStageIds);
        }

        // The three settings are stored exactly as given, so each may be null. The schema defaults
        // of 1000 ms, strict true and fail-fast false are not filled in here.
        this.timeoutMs = timeoutMs;
        this.failFast = failFast;
        this.strictAsyncIds = strictAsyncIds;
    }

    @JsonProperty("timeoutMs")
    public Integer getTimeoutMs() {
        return timeoutMs;
    }

    @JsonProperty("asyncStageIds")
    public List<String> getAsyncStageIds() {
        return asyncStageIds;
    }

    /**
     * Returns a boxed Boolean that is null when the JSON omitted the flag, so unboxing it directly
     * into a boolean would throw.
     */
    @JsonProperty("strictAsyncIds")
    public Boolean isStrictAsyncIds() {
        return strictAsyncIds;
    }

    @JsonProperty("failFast")
    public Boolean isFailFast() {
        return failFast;
    }
}
