/*
 * Holds the settings of a stage that routes or modifies a query request according to the variants
 * of a referenced experiment. Its only own setting is the experiment reference, which Jackson
 * reads and writes under one shared property name.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * {@link StageConfig} for directing the query request to the experiment configured.
 */
@JsonTypeName(ExperimentStageConfig.TYPE)
@Annotations.Schema(type = ExperimentStageConfig.TYPE, title = "Experiment Stage", description = "Route or modify the request based on variants defined in the experiment")
public class ExperimentStageConfig extends StageConfig {
    public static final String TYPE = "experiment";
    /**
     * One constant serves as the schema property name, the creator parameter name and the getter's
     * JSON name, so the three cannot drift apart.
     */
    private static final String EXPERIMENT_REFERENCE = "experimentReference";

    @Annotations.SchemaProperty(name=EXPERIMENT_REFERENCE, title = "Experiment Reference", description = "Use the selected experiment to route or modify the request", required = true)
    private final QueryProfile.ExperimentReference experimentReference;

    /**
     * Jackson binds the parameters by property name, not by position, so the reference coming
     * before the id does not matter to deserialization.
     */
    @JsonCreator
    public ExperimentStageConfig(@JsonProperty(EXPERIMENT_REFERENCE) final QueryProfile.ExperimentReference experimentReference,
                                 @JsonProperty("id") final String id) {
        super(id);
        this.experimentReference = experimentReference;
    }

    @JsonProperty(EXPERIMENT_REFERENCE)
    public QueryProfile.ExperimentReference getExperimentReference() {
        return experimentReference;
    }

    /**
     * Appends the superclass text after this class's own field, so inherited state appears in the
     * output as well.
     */
    @Override
    public String toString() {
        return "ExperimentStageConfig{" +
                "experimentReference=" + experimentReference +
                "} " + super.toString();
    }
}
