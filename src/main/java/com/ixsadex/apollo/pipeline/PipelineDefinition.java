/*
 * Base for pipeline definitions. It keeps an optional id, an immutable snapshot of the stage
 * configurations, a private copy of the properties map, and extra JSON keys that are written back
 * out at the top level. Subclasses supply newId to copy themselves under a new id, and a factory
 * for building instances. Equality and hashing use the id, stages and properties only.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link PipelineDefinition} is a definition for an index or query pipeline that consists only
 * of a list of stage configurations and a property map.
 *
 * A given {@link PipelineDefinition} may be used to instantiate a Pipeline for processing
 * index or query data.
 */
public abstract class PipelineDefinition<T extends PipelineDefinition<T>> implements Entity, PossiblyHiddenEntity, Serializable
{
    private static final long serialVersionUID = -8898916103147363047L;
    @JsonIgnore
    private final Optional<String> id;
    @Annotations.ArrayProperty
    @Annotations.SchemaProperty(title = "Pipeline Stages")
    private final List<StageConfig> stageConfigurations;
    @Annotations.MapProperty
    @Annotations.SchemaProperty(title = "Pipeline Properties")
    private final Map<String, String> properties;
    private final Map<String, Object> additionalProperties = new HashMap<>();

    PipelineDefinition(String id,
                       List<StageConfig> stageConfigurations,
                       Map<String, String> properties)
    {
        this.id = Optional.fromNullable(id);
        // A null stage list becomes empty. Otherwise the list is copied into an ImmutableList,
        // which rejects null elements and cannot be changed through getStageConfigurations.
        this.stageConfigurations = (stageConfigurations == null) ? Collections.emptyList() : ImmutableList.copyOf(stageConfigurations);
        // Properties are copied into a fresh mutable map, so later changes to the caller's map do
        // not reach this definition, though getProperties exposes this copy to changes.
        this.properties = (properties == null) ? new HashMap<String, String>() : new HashMap<String, String>(properties);
    }

    PipelineDefinition(String id,
                       List<StageConfig> stageConfigurations,
                       Map<String, String> properties,
                       Map<String, Object> additionalProperties)
    {
        this(id, stageConfigurations, properties);
        // additionalProperties must not be null here; its entries are merged into this
        // definition's own map.
        this.additionalProperties.putAll(additionalProperties);
    }

    public abstract T newId(String id);

    @JsonIgnore
    public abstract PipelineDefinitionFactory<T> getFactory();

    public boolean hasId()
    {
        return this.id.isPresent();
    }

    @Override
    @JsonProperty("id")
    public String getId()
    {
        // Throws IllegalStateException when no id is set, so check hasId first.
        return this.id.get();
    }

    @JsonProperty("stages")
    public List<StageConfig> getStageConfigurations()
    {
        return stageConfigurations;
    }

    @JsonIgnore
    public Boolean isUnsafe()
    {
        // Reads the @Schema annotation on each stage configuration's runtime class and reports
        // true if any is marked unsafe. An empty stage list gives false, and every stage class
        // must carry the annotation.
        return getStageConfigurations()
                .stream()
                .map(Object::getClass)
                .map(c -> c.getAnnotation(Annotations.Schema.class))
                .anyMatch(Annotations.Schema::unsafe);
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties()
    {
        return properties;
    }

    @Override
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties()
    {
        return additionalProperties;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Requiring the same runtime class keeps an index and a query definition with equal
        // contents unequal.
        if (o == null || getClass() != o.getClass()) return false;

        PipelineDefinition that = (PipelineDefinition) o;

        // additionalProperties is left out of equality, matching hashCode.
        if (!id.equals(that.id)) return false;
        if (!stageConfigurations.equals(that.stageConfigurations)) return false;
        return properties.equals(that.properties);

    }

    @Override
    public int hashCode()
    {
        int result = id.hashCode();
        result = 31 * result + stageConfigurations.hashCode();
        result = 31 * result + properties.hashCode();
        return result;
    }
}
