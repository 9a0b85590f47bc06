/*
 * Holds the settings for a Solr-backed phrase extraction job, deserialized by Jackson through the
 * annotated constructor. Several JSON keys use training-oriented names that the constructor maps
 * onto the parent's query, collection, sampling and field slots. Beyond plain assignment, the
 * constructor normalises the two Boolean flags and derives the stopword list from the analyzer
 * JSON. It also rejects attaching phrases when the output is missing or is a query_rewrite_staging
 * collection. toString serialises the object back to JSON, and equals and hashCode cover the same
 * set of fields, including the derived stopwords.
 */
package com.ixsadex.spark.job.config.dataexplorer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.spark.job.config.ml.SolrIOJobConfig;
import com.ixsadex.spark.util.SparkJobConfigUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Annotations.Schema(
        type = SIPJobConfig.TYPE,
        title = "Phrase Extraction",
        description = "Use this job when you want to identify statistically significant phrases in your content."
)
@Annotations.SchemaPropertyOverrides(
        values = {
                @Annotations.SchemaPropertyOverride(
                        field = "outputCollection",
                        description = "Solr Collection to store extracted phrases; defaults to the query_rewrite_staging collection for the associated app."
                ),
                @Annotations.SchemaPropertyOverride(
                        field = "randomSeed",
                        defaultValue = "8180"
                )
        }
)

@JsonTypeName(SIPJobConfig.TYPE)
public class SIPJobConfig extends SolrIOJobConfig {
    // Used as the schema type and the Jackson type name by the class annotations.
    public static final String TYPE = "sip";
    // The schema bounds this to 2 to 5 words per phrase, with a default of 3; the constructor does
    // not check the range.
    @Annotations.SchemaProperty(
            title = "Ngram Size",
            description = "The number of words in the ngram you want to consider for the sips.",
            defaultValue = "3"
    )
    @Annotations.IntegerProperty(minimum = 2, maximum = 5)
    private final Integer ngramSize;

    @Annotations.SchemaProperty(
            title = "Minimum Count",
            description = "The number of times a phrase must exist to be considered. NOTE: if input is non signal data, please reduce the number to e.g. 5.",
            defaultValue = "100"
    )
    @Annotations.IntegerProperty(minimum = 1)
    private final Integer minmatch;


    // Besides configuring analysis, this JSON string is the only source of stopwordsList, so
    // changing it also changes the derived stopwords and whether two configs compare equal.
    @Annotations.SchemaProperty(
            title = "Lucene Text Analyzer",
            description = "The style of text analyzer you would like to use.",
            required = true,
            defaultValue = "{ \"analyzers\": [{ \"name\": \"StdTokLowerStop\"," +
                    "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
                    "\"tokenizer\": { \"type\": \"standard\" }," +
                    "\"filters\": [{ \"type\": \"lowercase\" }] }]," +
                    "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"StdTokLowerStop\" } ]" +
                    "}",
            hints = {"lengthy", "code/json"}
    )
    private final String analyzerConfig;

    // Stored as false when the payload omits it, and it takes part in the output collection check
    // in the constructor.
    @Annotations.SchemaProperty(
            title = "Extract Key Phrases from Input Text",
            description = "Checking this will cause the job to associate extracted phrases from each source doc. and write them back to the output collection. " +
                    "If input data is signals, it is suggested to turn this option off. " +
                    "Also, currently it is not allowed to check this option while attempting to write to a _query_rewrite_staging collection.",
            defaultValue = "false",
            hints = "advanced"
    )
    private final Boolean attachPhrases;

    // Stopwords list is extracted from analyzerConfig, and so is always set by constructor
    // Note that this field is hidden in the UI, and so passing this value in a POST request will be effectively ignored
    @Annotations.SchemaProperty(
            title = "List of stopwords",
            description = "Stopwords defined in Lucene analyzer config",
            hints = {"readonly", "hidden"}
    )
    @Annotations.StringProperty(
            minLength = 1,
            blobType = BlobResourceType.SPARK_FILE,
            reference = FusionResourceType.BLOB
    )
    @JsonProperty("stopwordsList")
    private final List<String> stopwordsList;

    // The schema default of 0.1 is not applied here, so an absent key leaves this null.
    @Annotations.SchemaProperty(
            title = "Minimum Likelihood Score",
            description = "Phrases below this threshold will not be written in the output of this job.",
            defaultValue = "0.1",
            hints = "advanced"
    )
    private final Double minLikelihood;

    @JsonProperty("minLikelihood")
    public Double getMinLikelihood() {
        return minLikelihood;
    }

    @JsonProperty("analyzerConfig")
    public String getAnalyzerConfig() {
        return analyzerConfig;
    }

    @JsonProperty("ngramSize")
    public Integer getNgramSize() {
        return ngramSize;
    }

    @JsonProperty("minmatch")
    public Integer getMinmatch() {
        return minmatch;
    }

    @JsonProperty("attachPhrases")
    public Boolean getAttachPhrases() {
        return attachPhrases;
    }

    // Jackson sends an incoming stopwordsList to this setter, so discarding it keeps the list that
    // the constructor derived.
    @JsonProperty("stopwordsList")
    public void setStopwordsList(List<String> stopwordsList) {
        // Intentionally a no-op: the stopwords are always derived from analyzerConfig
    }

    // Like attachPhrases, this is normalised in the constructor so that it is never null after
    // construction.
    @Annotations.SchemaProperty(
            title = "Enable auto-publishing",
            description = "If true, automatically publishes rewrites for rules. Default is false to allow for initial human-aided reviewing",
            required = false,
            defaultValue = "false",
            hints = "advanced",
            group = "advanced"
    )
    @JsonProperty("enableAutoPublish")
    private final Boolean enableAutoPublish;

    @JsonProperty("enableAutoPublish")
    public Boolean getEnableAutoPublish() {return enableAutoPublish;}

    // The JSON keys differ from the parameter names: trainingDataFilterQuery becomes the query,
    // trainingCollection the input collection, fieldToVectorize the description field, and
    // trainingDataSamplingFraction the sampling fraction.
    @JsonCreator
    public SIPJobConfig(@JsonProperty("id") String id,
                               @JsonProperty("trainingDataFilterQuery") String query,
                               @JsonProperty("randomSeed") Long randomSeed,
                               @JsonProperty("analyzerConfig") String analyzerConfig,
                               @JsonProperty("trainingCollection") String inputCollection,
                               @JsonProperty("outputCollection") String outputCollection,
                               @JsonProperty("overwriteOutput") Boolean overwriteOutput,
                               @JsonProperty("fieldToVectorize") String descriptionField,
                               @JsonProperty("trainingDataSamplingFraction") Double samplePct,
                               @JsonProperty("trainingDataFrameConfigOptions") Map<String, String> trainingDataFrameConfigOptions,
                               @JsonProperty("ngramSize") Integer ngramSize,
                               @JsonProperty("minmatch") Integer minmatch,
                               @JsonProperty("attachPhrases") Boolean attachPhrases,
                               @JsonProperty("minLikelihood") Double minLikelihood,
                               @JsonProperty("enableAutoPublish") Boolean enableAutoPublish)
    {
        // descriptionField fills both field slots of the parent. Unlike the sibling configs, the
        // random seed comes from the payload and may be null; the schema default of 8180 matches
        // their fixed value.
        super(id, "solr", inputCollection, query, samplePct, trainingDataFrameConfigOptions, outputCollection, overwriteOutput, descriptionField,
                descriptionField, randomSeed);
        this.analyzerConfig = analyzerConfig;
        this.ngramSize = ngramSize;
        this.minmatch = minmatch;
        // This is normalised before the check below, because unboxing a null Boolean in that
        // condition would throw a NullPointerException.
        this.attachPhrases = attachPhrases != null ? attachPhrases : Boolean.FALSE;
        this.stopwordsList = SparkJobConfigUtil.extractStopwordsFromLuceneAnalyzer(analyzerConfig);
        this.minLikelihood = minLikelihood;
        // Null and false both become false, and only an explicit true stays true; a payload
        // without enableAutoPublish therefore yields false.
        this.enableAutoPublish = enableAutoPublish != null && enableAutoPublish ? enableAutoPublish : false;
        // A null output is rejected as well, since the schema says it defaults to the
        // query_rewrite_staging collection. For example, with attachPhrases true, an output of
        // products_query_rewrite_staging throws, while products_phrases passes.
        if (this.attachPhrases && (outputCollection == null || outputCollection.endsWith("_query_rewrite_staging")))
            throw new IllegalArgumentException("Must specify an output collection other than the query_rewrite_staging collection when using the attach phrases option!");
    }

    // @JsonIgnore keeps this derived value out of the JSON that toString produces. It reads the
    // inherited fieldToVectorize, which the constructor filled from the fieldToVectorize key.
    @JsonIgnore
    @Override
    public String getDefaultSourceFields() {
        return getDefaultSourceFieldsFromList(fieldToVectorize);
    }

    @Override
    public String toString() {
        // Renders the config as JSON through its annotated getters and fields. If Jackson fails,
        // its JsonProcessingException, which extends IOException, falls back to the parent's text.
        try { return (new ObjectMapper()).writeValueAsString(this); } catch (IOException exc) { return super.toString(); }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass instance compare equal when all the listed fields match,
        // unlike the getClass check in the sibling configs.
        if (!(o instanceof SIPJobConfig)) return false;
        if (!super.equals(o)) return false;

        SIPJobConfig that = (SIPJobConfig) o;
        return Objects.equals(ngramSize, that.ngramSize) &&
                Objects.equals(minmatch, that.minmatch) &&
                Objects.equals(analyzerConfig, that.analyzerConfig) &&
                Objects.equals(attachPhrases, that.attachPhrases) &&
                Objects.equals(outputCollection, that.outputCollection) &&
                Objects.equals(stopwordsList, that.stopwordsList) &&
                Objects.equals(minLikelihood, that.minLikelihood) &&
                Objects.equals(enableAutoPublish, that.enableAutoPublish);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, plus the parent hash, so configs that
        // are equal always hash alike.
        return Objects.hash(super.hashCode(), ngramSize, minmatch, analyzerConfig, attachPhrases, outputCollection, stopwordsList, minLikelihood, enableAutoPublish);
    }
}
