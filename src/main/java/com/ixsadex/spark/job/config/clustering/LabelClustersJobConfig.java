/*
 * Holds the settings for a Spark job that adds keyword labels to documents that are already
 * grouped by a category field, reading from and writing to Solr collections through the inherited
 * I/O configuration. Jackson builds instances through the annotated constructor, which defaults
 * the model id to the job id and derives the stopword list from the analyzer JSON. The annotated
 * getters write the same values back out. The schema annotations give each setting's title, limits
 * and default to the pipeline schema. equals and hashCode compare this class's settings on top of
 * whatever the superclass compares.
 */
package com.ixsadex.spark.job.config.clustering;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.spark.job.config.ml.SolrIOJobConfig;
import com.ixsadex.spark.util.SparkJobConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The overrides retitle the inherited trainingCollection and fieldToVectorize properties for this
 * job and mark both as required.
 */
@Schema(type = LabelClustersJobConfig.TYPE, title = "Cluster Labeling", description = "Use this job when you already have clusters or well-defined document categories, and you want to discover and attach keywords to see representative words within those existing clusters. " +
    "(If you want to create new clusters, use the Document Clustering job.)")
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(field = "trainingCollection", title = "Training Collection", description = "Solr Collection containing documents with defined categories or clusters", required = true),
    @SchemaPropertyOverride(field = "fieldToVectorize", title = "Field to detect keywords from", description = "Field containing data from which to discover keywords for the cluster", required = true)
})
@JsonTypeName(LabelClustersJobConfig.TYPE)
public class LabelClustersJobConfig extends SolrIOJobConfig {

    // The same constant serves as the schema type and the Jackson type name, so a serialized
    // config carrying this type id is read back into this class.
    public static final String TYPE = "cluster_labeling";

    // The constructor fills this from id whenever the supplied value is null or empty, so it is
    // only null when both are.
    @SchemaProperty(title = "Model ID",
            description = "Identifier for the model to be trained; uses the supplied Spark Job ID if not provided.",
            group = "advanced", hints = "advanced")
    @StringProperty(minLength = 1)
    private final String modelId;

    // clustering job relevant fields
    @SchemaProperty(title = "Existing Document Category Field",
            description = "Field that contains your existing cluster IDs or document categories.", required = true)
    @StringProperty(minLength = 1)
    public final String clusterIdField;


    // The default analyzer strips HTML, lowercases, stems, drops tokens shorter than two
    // characters and applies a stopword file. The constructor also parses this JSON to fill
    // stopwordsList, so changing the filters here changes the derived stopwords.
    @SchemaProperty(title = "Lucene Analyzer Schema",
            description = "LuceneTextAnalyzer schema for tokenization (JSON-encoded)",
            defaultValue = "{ \"analyzers\": [{ \"name\": \"StdTokLowerStop\",\"charFilters\": [ { \"type\": \"htmlstrip\" } ],\"tokenizer\": { \"type\": \"standard\" },\"filters\": [{ \"type\": \"lowercase\" },{ \"type\": \"KStem\" },{ \"type\": \"length\", \"min\": \"2\", \"max\": \"32767\" },{ \"type\": \"fusionstop\", \"ignoreCase\": \"true\", \"format\": \"snowball\", \"words\": \"org/apache/lucene/analysis/snowball/english_stop.txt\" }] }],\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"StdTokLowerStop\" } ]}",
            hints = {"lengthy", "code/json"})
    @StringProperty(minLength = 1)
    protected final String analyzerConfig;

    @SchemaProperty(title = "Top Unique Terms Field Name",
            description = "Output field name for top frequent terms that are (mostly) unique for each cluster.",
            required = false, defaultValue = "cluster_label")
    public final String clusterLabelField;

    @SchemaProperty(title = "Top Frequent Terms Field Name",
            description = "Output field name for top frequent terms in each cluster. These may overlap with other clusters.",
            required = false, defaultValue = "freq_terms")
    public final String freqTermField;

    // Example readings of the value: 0.05 means five percent of documents, 1.0 means every
    // document, and 5.0 means at least five documents. The minimum is 0 inclusive, unlike maxDF,
    // which rejects 0.
    @SchemaProperty(title = "Min Doc Support",
            description = "Min number of documents the term has to show up. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number.",
        required = false, defaultValue = "5.0")
    @NumberProperty(minimum = 0)
    public final Double minDF;

    // Uses the same scale as minDF, so the default 0.75 excludes terms that appear in more than
    // three quarters of the documents.
    @SchemaProperty(title = "Max Doc Support",
            description = "Max number of documents the term can show up. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number.",
            required = false, defaultValue = "0.75")
    @NumberProperty(minimum = 0, exclusiveMinimum = true)
    public final Double maxDF;

    // Only the four listed values pass schema validation. Per the description, -1 disables
    // normalization and 2 normalizes by Euclidean length.
    @SchemaProperty(title = "Vector normalization",
            description = "p-norm to normalize vectors with (choose -1 to turn normalization off)",
            defaultValue = "2", group = "advanced", hints = "advanced")
    @IntegerProperty(allowedValues = {-1L, 0L, 1L, 2L})
    protected final Integer norm;

    @SchemaProperty(title = "Number of Keywords for Each Cluster",
            description = "Number of Keywords needed for labeling each cluster.",
            required = false, defaultValue = "5")
    @NumberProperty(minimum = 1)
    public final Integer numKeywordsPerLabel;

    // Kept here as well as passed to the superclass constructor. The local field carries this
    // class's own schema annotation.
    @SchemaProperty(title = "Training Collection",
            description = "Solr Collection containing documents to be clustered", required = true)
    @StringProperty(minLength = 1)
    protected final String trainingCollection;

    @SchemaProperty(title = "Output Collection", description = "Solr Collection to store output data to", required = true)
    @StringProperty(minLength = 1)
    protected final String outputCollection;

    // The constructor has no stopwordsList parameter and the setter discards its argument, so this
    // list always comes from analyzerConfig and never from input JSON. The field's @JsonProperty
    // still lets it be written out.
    @SchemaProperty(title = "List of stopwords", description = "Stopwords defined in Lucene analyzer config",
            hints = {"readonly", "hidden"})
    @StringProperty(minLength = 1, blobType = BlobResourceType.SPARK_FILE, reference = FusionResourceType.BLOB)
    @JsonProperty("stopwordsList")
    private final List<String> stopwordsList;

    // The JSON property trainingDataSamplingFraction binds to the parameter named
    // trainingDataSamplingPercentage. Any value left absent in the JSON arrives as null, because
    // every parameter is a boxed type or a reference.
    @JsonCreator
    public LabelClustersJobConfig(
            @JsonProperty("id") String id,
            @JsonProperty("modelId") String modelId,
            @JsonProperty("dataFormat") String dataFormat,
            @JsonProperty("trainingCollection") String trainingCollection,
            @JsonProperty("trainingDataFilterQuery") String trainingDataFilterQuery,
            @JsonProperty("trainingDataSamplingFraction") Double trainingDataSamplingPercentage,
            @JsonProperty("trainingDataFrameConfigOptions") Map<String, String> trainingDataFrameConfigOptions,
            @JsonProperty("fieldToVectorize") String fieldToVectorize,
            @JsonProperty("sourceFields") String sourceFields,
            @JsonProperty("analyzerConfig") String analyzerConfig,
            @JsonProperty("clusterIdField") String clusterIdField,
            @JsonProperty("clusterLabelField") String clusterLabelField,
            @JsonProperty("freqTermField") String freqTermField,
            @JsonProperty("outputCollection") String outputCollection,
            @JsonProperty("overwriteOutput") Boolean overwriteOutput,
            @JsonProperty("minDF") Double minDF,
            @JsonProperty("maxDF") Double maxDF,
            @JsonProperty("norm") Integer norm,
            @JsonProperty("numKeywordsPerLabel") Integer numKeywordsPerLabel) {
        // The superclass takes the parameters in a different order from this constructor:
        // outputCollection and overwriteOutput come before sourceFields and fieldToVectorize. Keep
        // that order when adding arguments.
        super(id, dataFormat, trainingCollection, trainingDataFilterQuery, trainingDataSamplingPercentage, trainingDataFrameConfigOptions, outputCollection, overwriteOutput, sourceFields, fieldToVectorize, 123L);
        // Example: if id is "job-7" and modelId is "" or null, the result is "job-7". If modelId
        // is "km1", that value is kept.
        this.modelId = (modelId != null && !modelId.isEmpty()) ? modelId : id;
        this.clusterIdField = clusterIdField;
        this.analyzerConfig = analyzerConfig;
        this.clusterLabelField = clusterLabelField;
        this.freqTermField = freqTermField;
        this.minDF = minDF;
        this.maxDF = maxDF;
        this.norm = norm;
        this.numKeywordsPerLabel = numKeywordsPerLabel;
        this.trainingCollection = trainingCollection;
        this.outputCollection = outputCollection;
        // Runs on the raw analyzerConfig, not on the schema default. A config that omits
        // analyzerConfig therefore passes null to the utility.
        this.stopwordsList = SparkJobConfigUtil.extractStopwordsFromLuceneAnalyzer(analyzerConfig);
    }

    @JsonProperty("modelId")
    public String getModelId() { return modelId; }

    @JsonProperty("clusterIdField")
    public String getClusterIdField() { return clusterIdField; }

    @JsonProperty("analyzerConfig")
    public String getAnalyzerConfig() { return analyzerConfig; }

    @JsonProperty("clusterLabelField")
    public String getClusterLabelField() { return clusterLabelField; }

    @JsonProperty("freqTermField")
    public String getFreqTermField() { return freqTermField; }

    @JsonProperty("minDF")
    public Double getMinDF() { return minDF; }

    @JsonProperty("maxDF")
    public Double getMaxDF() { return maxDF; }

    @JsonProperty("norm")
    public Integer getNorm() { return norm; }

    @JsonProperty("numKeywordsPerLabel")
    public Integer getNumKeywordsPerLabel() { return numKeywordsPerLabel; }

    // Jackson calls this setter for a stopwordsList property found in incoming JSON. Because the
    // body is empty, that value is accepted and then dropped, and the list derived in the
    // constructor stays in place.
    @JsonProperty("stopwordsList")
    public void setStopwordsList(List<String> stopwordsList) {}

    // @JsonIgnore keeps this computed value out of serialized output, so it is never mistaken for
    // a stored setting.
    @Override
    @JsonIgnore
    public String getDefaultSourceFields() {
        // The category field is the only id-like column passed in. The superclass helper combines
        // it with the inherited fieldToVectorize to form the default source field string.
        List<String> idList = new ArrayList<>();
        idList.add(clusterIdField);
        return getDefaultSourceFieldsFromList(idList, fieldToVectorize);
    }

    @Override
    public String toString() {
        // Prints only this class's own settings, without the superclass values or stopwordsList.
        return "LabelClustersJobConfig{" +
                "modelId='" + modelId + '\'' +
                ", clusterIdField='" + clusterIdField + '\'' +
                ", analyzerConfig='" + analyzerConfig + '\'' +
                ", clusterLabelField='" + clusterLabelField + '\'' +
                ", freqTermField='" + freqTermField + '\'' +
                ", minDF=" + minDF +
                ", maxDF=" + maxDF +
                ", norm=" + norm +
                ", numKeywordsPerLabel=" + numKeywordsPerLabel +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test means an instance of a subclass never equals an instance of this
        // class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited settings are compared first by the superclass, and the fields below are then
        // compared in turn.
        if (!super.equals(o)) return false;

        LabelClustersJobConfig that = (LabelClustersJobConfig) o;

        // Each comparison is null-safe: two nulls match, and a null against a non-null value does
        // not.
        if (modelId != null ? !modelId.equals(that.modelId) : that.modelId != null) return false;
        if (clusterIdField != null ? !clusterIdField.equals(that.clusterIdField) : that.clusterIdField != null) return false;
        if (analyzerConfig != null ? !analyzerConfig.equals(that.analyzerConfig) : that.analyzerConfig != null) return false;
        if (clusterLabelField != null ? !clusterLabelField.equals(that.clusterLabelField) : that.clusterLabelField != null) return false;
        if (freqTermField != null ? !freqTermField.equals(that.freqTermField) : that.freqTermField != null) return false;
        if (minDF != null ? !minDF.equals(that.minDF) : that.minDF != null) return false;
        if (maxDF != null ? !maxDF.equals(that.maxDF) : that.maxDF != null) return false;
        if (norm != null ? !norm.equals(that.norm) : that.norm != null) return false;
        // stopwordsList is not compared here; it is derived from analyzerConfig, which is compared
        // above.
        return numKeywordsPerLabel != null ? numKeywordsPerLabel.equals(that.numKeywordsPerLabel) : that.numKeywordsPerLabel == null;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in the same fields that equals checks, in the
        // same order, with the usual multiplier 31. A field added to equals must also be added
        // here, or equal objects could hash differently.
        int result = super.hashCode();
        result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
        result = 31 * result + (clusterIdField != null ? clusterIdField.hashCode() : 0);
        result = 31 * result + (analyzerConfig != null ? analyzerConfig.hashCode() : 0);
        result = 31 * result + (clusterLabelField != null ? clusterLabelField.hashCode() : 0);
        result = 31 * result + (freqTermField != null ? freqTermField.hashCode() : 0);
        result = 31 * result + (minDF != null ? minDF.hashCode() : 0);
        result = 31 * result + (maxDF != null ? maxDF.hashCode() : 0);
        result = 31 * result + (norm != null ? norm.hashCode() : 0);
        result = 31 * result + (numKeywordsPerLabel != null ? numKeywordsPerLabel.hashCode() : 0);
        return result;
    }
}
