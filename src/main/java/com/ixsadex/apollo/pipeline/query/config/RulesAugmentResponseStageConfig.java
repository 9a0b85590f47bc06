/*
 * Configures a stage that adjusts the search response with matched rules, limited here to where
 * facet-field labels come from and how each label mapping is split. The constructor normalizes
 * both inputs once, so the getters, the JSON output, equals and hashCode all see the cleaned
 * values.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Objects;

@JsonTypeName(RulesAugmentResponseStageConfig.TYPE)
@Schema(type = RulesAugmentResponseStageConfig.TYPE,
        title = "Modify Response with Rules",
        description = "Modify the response from Solr using matching rules from the Apply Rules stage.",
        category = "Fetch Data",
        categoryPriority = 5
)
public class RulesAugmentResponseStageConfig extends StageConfig {

    public static final String TYPE = "query-rules-augment-response";

    @SchemaProperty(title = "Facet Field Label Blob ID",
                    description = "ID for a blob containing labels for facet fields to add to the response.",
                    name = "facetLabelBlobId")
    private final String facetLabelBlobId;

    @SchemaProperty(title = "Facet Label Parse Delimiter",
            description = "Delimiter or Java regular expression to parse each facet label mapping in the blob; regex should start with ^ and end with $",
            defaultValue = "||",
            name = "facetLabelParseDelimiter")
    private final String facetLabelParseDelimiter;

    public RulesAugmentResponseStageConfig(@JsonProperty("id") String id,
                                           @JsonProperty("facetLabelBlobId") String facetLabelBlobId,
                                           @JsonProperty("facetLabelParseDelimiter") String facetLabelParseDelimiter) {
        super(id);
        // A null or whitespace-only id becomes null and any other value is trimmed, e.g. "  labels
        // " gives "labels" and "   " gives null, so null is the single marker for no blob.
        this.facetLabelBlobId = facetLabelBlobId != null && !facetLabelBlobId.trim().isEmpty() ? facetLabelBlobId.trim() : null;
        // Null or blank falls back to "||", the schema default; because the value is trimmed, a
        // delimiter made only of spaces also becomes "||", while a regex keeps its leading ^ and
        // trailing $.
        this.facetLabelParseDelimiter = facetLabelParseDelimiter != null && !facetLabelParseDelimiter.trim().isEmpty() ?
                                            facetLabelParseDelimiter.trim() : "||";
    }

    @JsonProperty("facetLabelBlobId")
    public String getFacetLabelBlobId() {
        return facetLabelBlobId;
    }

    @JsonProperty("facetLabelParseDelimiter")
    public String getFacetLabelParseDelimiter() {
        return facetLabelParseDelimiter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof, so a subclass instance can compare equal to this class when the fields
        // match.
        if (!(o instanceof RulesAugmentResponseStageConfig)) return false;
        if (!super.equals(o)) return false;
        RulesAugmentResponseStageConfig that = (RulesAugmentResponseStageConfig) o;
        return Objects.equals(facetLabelBlobId, that.facetLabelBlobId) &&
               Objects.equals(facetLabelParseDelimiter, that.facetLabelParseDelimiter);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals together with the base hash, keeping equals and
        // hashCode consistent.
        return Objects.hash(super.hashCode(), facetLabelBlobId, facetLabelParseDelimiter);
    }
}
