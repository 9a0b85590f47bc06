/*
 * Carries the settings for a Solr-backed job that, per its schema, compares query values by edit
 * distance against a head of the most frequent queries. Jackson constructs it through the
 * annotated constructor. The Solr input, output, sampling and field settings go to
 * SolrIOJobConfig, and the three tuning numbers stay here and are read back out through annotated
 * getters. The default values listed in the schema annotations are not applied in this class, so a
 * key absent from the JSON leaves its field null. equals and hashCode extend the parent's versions
 * with the three local values.
 */
package com.ixsadex.spark.job.config.dataexplorer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.spark.job.config.ml.SolrIOJobConfig;

import java.util.Map;

@Annotations.Schema(
        type = LevenshteinSpellCheckingJobConfig.TYPE,
        title = "Levenshtein Spell Checking (Deprecated)",
        description = "Compute edit distance between all values in a field. " +
                "(This job is deprecated and will be removed in future Fusion versions. " +
                "Please use Token and phrase spell correction job instead of Levenshtein job)"
)
@JsonTypeName(LevenshteinSpellCheckingJobConfig.TYPE)
public class LevenshteinSpellCheckingJobConfig extends SolrIOJobConfig {
    /**
     * Serves as both the schema type and the Jackson type name via the class annotations.
     */
    public static final String TYPE = "levenshtein";

    @JsonProperty("maxDistance")
    public Integer getMaxDistance() {
        return maxDistance;
    }
    /**
     * The schema gives a default of 2 and a floor of 1, but the constructor keeps whatever the
     * caller supplies.
     */
    @Annotations.SchemaProperty(
            title = "Maximum Distance",
            description = "The maximum distance between related queries you are interested in. If you want all the results" +
                    " set this to a very large number. ",
            required = false,
            defaultValue = "2"
    )
    @Annotations.IntegerProperty(minimum = 1)
    public final Integer maxDistance;

    @JsonProperty("headSize")
    public Integer getHeadSize() {
        return headSize;
    }
    /**
     * Unlike the other two integers, this one carries no IntegerProperty annotation, so the schema
     * itself places no numeric bound on the head size.
     */
    @Annotations.SchemaProperty(
            title = "Head Size",
            description = "The number of queries you want to include in the 'head' which all the other queries will be " +
                    "compared against. Note that this number should not be too large (probably not larger than 10000) " +
                    "because it will cause performance issues. Also note that this simply takes the top queries as in the" +
                    " ones that appear most frequently",
            required = false,
            defaultValue = "100"
    )
    public final Integer headSize;

    @JsonProperty("lenScale")
    public Integer getLenScale() {
        return lenScale;
    }
    /**
     * Under the rule in the description, a 12-character head query with lenScale 3 keeps distances
     * up to 4, while lenScale 1 keeps distances up to 12. The schema range of 1 to 10000 excludes
     * a zero divisor.
     */
    @Annotations.IntegerProperty(minimum = 1, maximum = 10000)
    @Annotations.SchemaProperty(
            title = "Length Scale ",
            description = "A scaling factor used to normalize the length of head and tail queries to compare against " +
                    "returned distance. The filtering is based on if distance <= length_head_query/length_scale. If you want " +
                    "all possible queries,  set this term to 1. If you want only very small distances, set this term to a " +
                    "larger number.",
            required = false,
            defaultValue = "1"
    )
    public final Integer lenScale;

    /**
     * sourceFields and queryField arrive as separate keys and fill separate parent slots, whereas
     * CollectionAnalysisJobConfig reuses a single value for both.
     */
    @JsonCreator
    public LevenshteinSpellCheckingJobConfig(@JsonProperty("id") String id,
                                                   @JsonProperty("query") String query,
                                                   @JsonProperty("inputCollection") String inputCollection,
                                                   @JsonProperty("outputCollection") String outputCollecton,
                                                   @JsonProperty("overwriteOutput") Boolean overwriteOutput,
                                                   @JsonProperty("maxDistance") Integer maxDistance,
                                                   @JsonProperty("headSize") Integer headSize,
                                                   @JsonProperty("lenScale") Integer lenScale,
                                                   @JsonProperty("queryField") String queryField,
                                                   @JsonProperty("sourceFields") String sourceFields,
                                                   @JsonProperty("samplePct") Double samplePct,
                                                   @JsonProperty("trainingDataFrameConfigOptions") Map<String, String> trainingDataFrameConfigOptions) {
        // The source type is fixed to solr and the random seed to 8180, so neither can be changed
        // from JSON.
        super(id, "solr", inputCollection, query, samplePct, trainingDataFrameConfigOptions, outputCollecton, overwriteOutput, sourceFields,
                queryField, 8180L);
        this.maxDistance = maxDistance;
        this.headSize = headSize;
        this.lenScale = lenScale;
    }

    @Override
    public String toString() {
        return "LevenshteinSpellCheckingJobConfig{" +
                "maxDistance=" + maxDistance +
                ", headSize=" + headSize +
                ", lenScale=" + lenScale +
                super.toString() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never compares equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LevenshteinSpellCheckingJobConfig that = (LevenshteinSpellCheckingJobConfig) o;

        // Each local field is compared null-safely: two nulls match, but a null against a value
        // ends the check with false.
        if (maxDistance != null ? !maxDistance.equals(that.maxDistance) : that.maxDistance != null)
            return false;
        if (headSize != null ? !headSize.equals(that.headSize) : that.headSize != null) return false;
        return lenScale != null ? lenScale.equals(that.lenScale) : that.lenScale == null;
    }

    @Override
    public int hashCode() {
        // Starts from the parent hash and folds in each local field with the 31 multiplier, with
        // null counted as 0, so equal configs hash alike.
        int result = super.hashCode();
        result = 31 * result + (maxDistance != null ? maxDistance.hashCode() : 0);
        result = 31 * result + (headSize != null ? headSize.hashCode() : 0);
        result = 31 * result + (lenScale != null ? lenScale.hashCode() : 0);
        return result;
    }
}
