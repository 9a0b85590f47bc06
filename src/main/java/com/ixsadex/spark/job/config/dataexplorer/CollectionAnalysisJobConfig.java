/*
 * Holds the settings for a Solr-backed job that, per its schema, reports text length metrics and
 * outlier documents for a collection. Jackson builds it through the @JsonCreator constructor. The
 * shared Solr input, output, sampling and field settings go up to SolrIOJobConfig, and only
 * numDeviations and dateField are kept here. The annotated getters expose those two back to JSON.
 * equals and hashCode extend the parent's versions, so two configs match only when both the
 * inherited and the local settings agree.
 */
package com.ixsadex.spark.job.config.dataexplorer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.spark.job.config.ml.SolrIOJobConfig;

import java.util.Map;

/**
 * The overrides change inherited schema properties; the required flags set here are not checked by
 * this constructor, which assigns whatever arrives, including null.
 */
@Annotations.Schema(
        type = CollectionAnalysisJobConfig.TYPE,
        title = "Collection Analysis",
        description = "Use this job when you want to compute basic metrics about your collection " +
                "such as average word length, phrase percentages, and outlier documents (with large or few number" +
                " of terms)"
)
@Annotations.SchemaPropertyOverrides(values={
        @Annotations.SchemaPropertyOverride(
                field = "trainingCollection",
                description="Collection you want to analyze.",
                required = true
        ),
        @Annotations.SchemaPropertyOverride(
                field = "fieldToVectorize",
                description = "Field you want to analyze the lengths of. For example: description fields.",
                required = true
        )
})
@JsonTypeName(CollectionAnalysisJobConfig.TYPE)
public class CollectionAnalysisJobConfig extends SolrIOJobConfig {
    // Used as both the schema type and the Jackson type name through the class annotations.
    public static final String TYPE = "collection_analysis";

    @JsonProperty("numDeviations")
    public Integer getNumDeviations() {
        return numDeviations;
    }

    // The minimum of 0 is schema metadata only; the constructor stores the value as received.
    @Annotations.SchemaProperty(
            title = "Number of standard deviations for obtaining outliers",
            description = "Number of standard deviations away from the mean we deem acceptable for obtaining " +
                    "outlier from this collection. If you want all the documents, set this to a larger number.",
            required = true
    )
    @Annotations.IntegerProperty(minimum = 0)
    public final Integer numDeviations;

    @JsonProperty("dateField")
    public String getDateField() {
        return dateField;
    }

    @Annotations.SchemaProperty(
            title = "Date Field",
            description = "The field that corresponds to the date field you will be using"

    )
    public final String dateField;

    // Every argument is bound by JSON property name, so the order of keys in the payload does not
    // matter and a missing key arrives as null.
    @JsonCreator
    public CollectionAnalysisJobConfig(@JsonProperty("id") String id,
                                      @JsonProperty("query") String query,
                                      @JsonProperty("inputCollection") String inputCollection,
                                      @JsonProperty("outputCollection") String outputCollection,
                                      @JsonProperty("overwriteOutput") Boolean overwriteOutput,
                                      @JsonProperty("queryField") String queryField,
                                      @JsonProperty("dateField") String dateField,
                                      @JsonProperty("samplePct") Double samplePct,
                                      @JsonProperty("trainingDataFrameConfigOptions") Map<String, String> trainingDataFrameConfigOptions,
                                      @JsonProperty("numDeviations") Integer numDeviations)
    {
        // queryField fills both field slots of the parent, and the source type and random seed are
        // fixed at solr and 8180, so neither can be set from JSON.
        super(id, "solr", inputCollection, query, samplePct, trainingDataFrameConfigOptions, outputCollection, overwriteOutput,
                queryField, queryField, 8180L);
        this.dateField = dateField;
        this.numDeviations = numDeviations;
    }

    @Override
    public String toString() {
        return "CollectionAnalysisJobConfig{" +
                "numDeviations=" + numDeviations +
                ", dateField='" + dateField + '\'' +
                super.toString() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this type.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CollectionAnalysisJobConfig that = (CollectionAnalysisJobConfig) o;

        // Null-safe comparison: two nulls count as equal, but a null against a value does not.
        if (numDeviations != null ? !numDeviations.equals(that.numDeviations) : that.numDeviations != null)
            return false;
        return dateField != null ? dateField.equals(that.dateField) : that.dateField == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes in each local field with the usual 31 multiplier, with null contributing 0,
        // matching the null rules in equals so equal configs hash alike.
        result = 31 * result + (numDeviations != null ? numDeviations.hashCode() : 0);
        result = 31 * result + (dateField != null ? dateField.hashCode() : 0);
        return result;
    }
}
