/*
 * Holds the definition of a custom rule type: an id, the pipeline it belongs to, a display type
 * and an optional schema, read from and written to JSON by Jackson. Its fields are final. The
 * creator constructor checks and trims the three strings, so every instance carries non-blank,
 * trimmed values. The getters supply the JSON keys, and toString reuses that same mapping to
 * render the object.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.QueryRewriteConstants;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

/**
 * Defines the structure of a "custom" rule type that can be added to Fusion via a pipeline.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
    setterVisibility = JsonAutoDetect.Visibility.ANY,
    creatorVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomRuleTypeConfig implements Entity, Serializable, QueryRewriteConstants {
    protected final String id;
    protected final String pipelineId;
    protected final String displayType;
    protected final ObjectType schema;

    @JsonCreator
    public CustomRuleTypeConfig(@JsonProperty("id") String id,
                                @JsonProperty("display_type") String displayType,
                                @JsonProperty("pipeline_id") String pipelineId,
                                @JsonProperty("schema") ObjectType schema) {
        // Whitespace-only values count as missing: for an id of "  ", trim() gives "", so the
        // constructor throws before any field is set.
        if (id == null || id.trim().isEmpty())
            throw new IllegalArgumentException("Custom rule type config must specify a unique 'id' field!");
        if (pipelineId == null || pipelineId.trim().isEmpty())
            throw new IllegalArgumentException("Custom rule type config must specify a 'pipeline_id' field!");
        if (displayType == null || displayType.trim().isEmpty())
            throw new IllegalArgumentException("Custom rule type config must specify a 'display_type' field!");

        // Stored values are trimmed, so " rules " is kept as "rules"; schema is stored as given
        // and may be null.
        this.id = id.trim();
        this.pipelineId = pipelineId.trim();
        this.displayType = displayType.trim();
        this.schema = schema;
    }

    @Override
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("pipeline_id")
    public String getPipelineId() {
        return pipelineId;
    }

    @JsonProperty("display_type")
    public String getDisplayType() {
        return displayType;
    }

    @JsonProperty("schema")
    public ObjectType getSchema() {
        return schema;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomRuleTypeConfig)) return false;
        CustomRuleTypeConfig that = (CustomRuleTypeConfig)o;
        // Equality compares id, pipeline id and schema only, so two configs that differ just in
        // display type are equal; hashCode uses the same three fields so it stays consistent with
        // equals.
        return Objects.equals(id, that.id) &&
                Objects.equals(pipelineId, that.pipelineId) &&
                Objects.equals(schema, that.schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, pipelineId, schema);
    }

    @Override
    public String toString() {
        // Serializes with a new ObjectMapper on each call, so the text follows the getter mappings
        // and leaves out empty values; if writing fails, the identity-based Object.toString is
        // returned instead.
        try {
            return (new ObjectMapper()).writeValueAsString(this);
        } catch (IOException e) {
            return super.toString();
        }
    }
}
