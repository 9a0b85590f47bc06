/*
 * Holds the settings for a Spark job that clusters documents from a Solr training collection into
 * outlier groups, labels each group with frequent terms and writes the results to an output
 * collection. Jackson builds an instance through the @JsonCreator constructor. That constructor
 * passes the shared settings to SolrIOJobConfig, stores the outlier-specific ones, falls back to
 * the job id for a blank modelId, and derives stopwordsList from the analyzer config. Schema
 * annotations give each property its title, default and bounds. The getters write the values back
 * under the same JSON names. Every field is final and set once, and equals and hashCode combine
 * the superclass result with the outlier-specific fields.
 */
package com.ixsadex.spark.job.config.clustering;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.spark.job.config.ml.SolrIOJobConfig;
import com.ixsadex.spark.util.SparkJobConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Annotations.Schema(type = OutlierDetectionJobConfig.TYPE,
    title = "Outlier Detection",
    description = "Use this job when you want to find outliers from a set of documents and attach labels for each outlier group.")
@JsonTypeName(OutlierDetectionJobConfig.TYPE)
public class OutlierDetectionJobConfig extends SolrIOJobConfig {
  /**
   * Used both as the schema type and as the Jackson type name, so a JSON config carrying this type
   * value is bound to this class; changing it breaks configs already stored under the old name.
   */
  public static final String TYPE = "outlier_detection";

  /**
   * Never null after construction unless the job id is null too, because the constructor
   * substitutes the id when this is null or empty.
   */
  @Annotations.SchemaProperty(title = "Model ID",
      description = "Identifier for the model to be trained; uses the supplied Spark Job ID if not provided.",
      hints = "advanced",
      group = "advanced")
  @Annotations.StringProperty(minLength = 1)
  private final String modelId;

  @Annotations.SchemaProperty(title = "Output Field Name for Outlier Group Id",
      description = "Output field name for unique outlier group id.",
      required = false, defaultValue = "outlier_group_id")
  public final String outlierGroupIdField;

  @Annotations.SchemaProperty(title = "Top Unique Terms Field Name",
      description = "Output field name for top frequent terms that are (mostly) unique for each outlier group as computed based on TF-IDF and group Id.",
      required = false, defaultValue = "outlier_group_label")
  public final String outlierGroupLabelField;

  @Annotations.SchemaProperty(title = "Only save outliers?",
      description = "If true, only outliers are saved in the output collection, otherwise, the whole dataset is saved.",
      required = false, defaultValue = "false")
  public final Boolean outputOutliersOnly;

  @Annotations.SchemaProperty(title = "ID Field Name",
      description = " Field containing the unique ID for each document.",
      required = true, defaultValue = "id")
  @Annotations.StringProperty(minLength = 1)
  public final String uidField;

  /**
   * The default pipeline strips HTML, splits on the standard tokenizer, lowercases, stems with
   * KStem, keeps tokens from 2 to 32767 characters and drops stopwords. The regex ".+" applies
   * that analyzer to every field name.
   */
  @Annotations.SchemaProperty(title = "Lucene Analyzer Schema",
      description = "LuceneTextAnalyzer schema for tokenization (JSON-encoded)",
      defaultValue = "{ \"analyzers\": [{ " +
          "\"name\": \"StdTokLowerStop\"," +
          "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
          "\"tokenizer\": { \"type\": \"standard\" }," +
          "\"filters\": [" +
          "{ \"type\": \"lowercase\" }," +
          "{ \"type\": \"KStem\" }," +
          "{ \"type\": \"length\", \"min\": \"2\", \"max\": \"32767\" }," +
          "{ \"type\": \"fusionstop\", \"ignoreCase\": \"true\", \"format\": \"snowball\", \"words\": \"org/apache/lucene/analysis/snowball/english_stop.txt\" }" +
          "] }]," +
          "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"StdTokLowerStop\" } ]}",
      hints = {"lengthy", "code/json"},
      group = "advanced")
  @Annotations.StringProperty(minLength = 1)
  protected final String analyzerConfig;

  @Annotations.SchemaProperty(title = "Top Frequent Terms Field Name",
      description = "Output field name for top frequent terms in each cluster. These may overlap with other clusters.",
      required = false, defaultValue = "freq_terms")
  public final String freqTermField;

  @Annotations.SchemaProperty(title = "Output Field Name for doc distance to its cluster center",
      description = "Output field name for doc distance to its corresponding cluster center (measure how representative the doc is).",
      required = false, defaultValue = "dist_to_center")
  public final String distToCenterField;

  /**
   * -1 is the documented off switch; the other allowed values 0, 1 and 2 pick the p of the p-norm,
   * with 2 as the default.
   */
  @Annotations.SchemaProperty(title = "Vector normalization",
      description = "p-norm to normalize vectors with (choose -1 to turn normalization off)",
      defaultValue = "2",
      hints = "advanced",
      group = "advanced")
  @Annotations.IntegerProperty(allowedValues = {-1, 0, 1, 2})
  protected final Integer norm;

  /**
   * Per the description, 5.0 means a term must occur in at least 5 documents. A value of 0.05 over
   * 1,000 documents would instead mean 5% of them, that is 50 documents.
   */
  @Annotations.SchemaProperty(title = "Min Doc Support",
      description = "Min number of documents the term has to show up. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number.",
      required = false, defaultValue = "5.0")
  @Annotations.NumberProperty(minimum = 0.0)
  public final Double minDF;

  /**
   * With the default 0.75 and 1,000 documents, a term found in more than 750 documents is
   * excluded. The exclusive minimum keeps 0 out, because 0 would exclude every term.
   */
  @Annotations.SchemaProperty(title = "Max Doc Support",
      description = "Max number of documents the term can show up. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number.",
      required = false, defaultValue = "0.75")
  @Annotations.NumberProperty(minimum = 0.0, exclusiveMinimum = true)
  public final Double maxDF;

  @Annotations.SchemaProperty(title = "Number of Keywords for Each Cluster",
      description = "Number of Keywords needed for labeling each cluster.",
      required = false, defaultValue = "5")
  @Annotations.NumberProperty(minimum = 1)
  public final Integer numKeywordsPerLabel;

  /**
   * A minimum of 2 ensures at least two groups exist, so one group can stand out as small against
   * the rest.
   */
  @Annotations.SchemaProperty(title = "Number of outlier groups",
      description = "Number of clusters to help find outliers.",
      required = false, defaultValue = "10", hints = "advanced", group = "advanced")
  @Annotations.NumberProperty(minimum = 2)
  public final Integer outlierK;

  /**
   * With the default 0.01 and 20,000 documents, a group counts as an outlier when it holds fewer
   * than 200 documents; a value of 50.0 would instead mean fewer than 50 documents.
   */
  @Annotations.SchemaProperty(title = "Outlier cutoff",
      description = "Identify as outlier group if less than this percent of total documents. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number.",
      required = false, defaultValue = "0.01", hints = "advanced", group = "advanced")
  @Annotations.NumberProperty(minimum = 0.0)
  public final Double outlierThreshold;

  @Annotations.SchemaProperty(title = "Output Collection", description = "Solr Collection to store model-labeled data to", required = true)
  @Annotations.StringProperty(minLength = 1)
  protected final String outputCollection;

  @Annotations.SchemaProperty(title = "Training Collection", description = "Solr Collection containing documents to be clustered", required = true)
  @Annotations.StringProperty(minLength = 1)
  protected final String trainingCollection;

  /**
   * Marked read-only and hidden in the schema because it is never taken from user input: the
   * constructor always computes it from analyzerConfig, and the setter below discards whatever
   * JSON supplies.
   */
  @Annotations.SchemaProperty(title = "List of stopwords",
      description = "Stopwords defined in Lucene analyzer config",
      hints = {"readonly", "hidden"})
  @Annotations.StringProperty(minLength = 1,
      blobType = BlobResourceType.SPARK_FILE,
      reference = FusionResourceType.BLOB)
  @JsonProperty("stopwordsList")
  private final List<String> stopwordsList;

  /**
   * No defaults are applied here apart from modelId. A property missing from the JSON arrives as
   * null and is stored as null, so the schema defaults must be filled in before this constructor
   * runs. The JSON name trainingDataSamplingFraction binds to the parameter
   * trainingDataSamplingPercentage.
   */
  @JsonCreator
  public OutlierDetectionJobConfig(@JsonProperty("id") String id,
                                   @JsonProperty("modelId") String modelId,
                                   @JsonProperty("uidField") String uidField,
                                   @JsonProperty("dataFormat") String dataFormat,
                                   @JsonProperty("trainingCollection") String trainingCollection,
                                   @JsonProperty("trainingDataFilterQuery") String trainingDataFilterQuery,
                                   @JsonProperty("trainingDataSamplingFraction") Double trainingDataSamplingPercentage,
                                   @JsonProperty("trainingDataFrameConfigOptions") Map<String,String> trainingDataFrameConfigOptions,
                                   @JsonProperty("fieldToVectorize")String fieldToVectorize,
                                   @JsonProperty("sourceFields") String sourceFields,
                                   @JsonProperty("analyzerConfig") String analyzerConfig,
                                   @JsonProperty("outlierGroupIdField") String outlierGroupIdField,
                                   @JsonProperty("outlierGroupLabelField") String outlierGroupLabelField,
                                   @JsonProperty("freqTermField") String freqTermField,
                                   @JsonProperty("distToCenterField") String distToCenterField,
                                   @JsonProperty("outputCollection") String outputCollection,
                                   @JsonProperty("overwriteOutput") Boolean overwriteOutput,
                                   @JsonProperty("outputOutliersOnly") Boolean outputOutliersOnly,
                                   @JsonProperty("minDF") Double minDF,
                                   @JsonProperty("maxDF") Double maxDF,
                                   @JsonProperty("norm") Integer norm,
                                   @JsonProperty("numKeywordsPerLabel") Integer numKeywordsPerLabel,
                                   @JsonProperty("randomSeed") Long randomSeed,
                                   @JsonProperty("outlierK") Integer outlierK,
                                   @JsonProperty("outlierThreshold") Double outlierThreshold) {
    // The argument order follows the superclass constructor, not this parameter list; for example,
    // sourceFields comes before fieldToVectorize here. Reordering either side silently swaps
    // same-typed values.
    super(id,
        dataFormat,
        trainingCollection,
        trainingDataFilterQuery,
        trainingDataSamplingPercentage,
        trainingDataFrameConfigOptions,
        outputCollection,
        overwriteOutput,
        sourceFields,
        fieldToVectorize,
        randomSeed);

    // A null or empty modelId falls back to the job id; for example, modelId "" with id "job-7"
    // yields "job-7". Any non-empty string, even whitespace, is kept as given.
    this.modelId = (modelId != null && !modelId.isEmpty()) ? modelId : id;
    this.outlierGroupIdField = outlierGroupIdField;
    this.outlierGroupLabelField = outlierGroupLabelField;
    this.outputOutliersOnly = outputOutliersOnly;
    this.uidField = uidField;
    this.analyzerConfig = analyzerConfig;
    this.freqTermField = freqTermField;
    this.distToCenterField = distToCenterField;
    this.norm = norm;
    this.minDF = minDF;
    this.maxDF = maxDF;
    this.numKeywordsPerLabel = numKeywordsPerLabel;
    this.outlierK = outlierK;
    this.outlierThreshold = outlierThreshold;
    // outputCollection and trainingCollection are also passed to the superclass; these local
    // copies back the protected fields declared in this class.
    this.outputCollection = outputCollection;
    this.trainingCollection = trainingCollection;
    // Computed last, from the raw analyzerConfig argument. If analyzerConfig is null, the result
    // depends entirely on how the utility handles null.
    this.stopwordsList = SparkJobConfigUtil.extractStopwordsFromLuceneAnalyzer(analyzerConfig);
  }

  /**
   * The getters repeat the JSON names of the constructor parameters, so serializing an instance
   * and reading it back maps each value to the same property.
   */
  @JsonProperty("modelId")
  public String getModelId() {
    return modelId;
  }

  @JsonProperty("outlierGroupIdField")
  public String getOutlierGroupIdField() {
    return outlierGroupIdField;
  }

  @JsonProperty("outlierGroupLabelField")
  public String getOutlierGroupLabelField() {
    return outlierGroupLabelField;
  }

  @JsonProperty("outputOutliersOnly")
  public Boolean getOutputOutliersOnly() {
    return outputOutliersOnly;
  }

  @JsonProperty("numKeywordsPerLabel")
  public Integer getNumKeywordsPerLabel() {
    return numKeywordsPerLabel;
  }

  @JsonProperty("outlierK")
  public Integer getOutlierK() {
    return outlierK;
  }

  @JsonProperty("outlierThreshold")
  public Double getOutlierThreshold() {
    return outlierThreshold;
  }

  @JsonProperty("analyzerConfig")
  public String getAnalyzerConfig() {
    return analyzerConfig;
  }

  @JsonProperty("uidField")
  public String getUidField() { return uidField; }

  @JsonProperty("freqTermField")
  public String getFreqTermField() {
    return freqTermField;
  }

  @JsonProperty("distToCenterField")
  public String getDistToCenterField() {
    return distToCenterField;
  }

  @JsonProperty("minDF")
  public Double getMinDF() {
    return minDF;
  }

  @JsonProperty("maxDF")
  public Double getMaxDF() {
    return maxDF;
  }

  @JsonProperty("norm")
  public Integer getNorm() {
    return norm;
  }

  /**
   * Exists only so Jackson has a target for an incoming stopwordsList property; the body is empty,
   * so the list computed in the constructor stays in place.
   */
  @JsonProperty("stopwordsList")
  public void setStopwordsList(List<String> stopwordsList) {}

  /**
   * Hidden from JSON so it is not serialized as a property. The default source fields are built
   * from a one-element list holding uidField, together with the inherited fieldToVectorize. A null
   * uidField is added to the list as null.
   */
  @Override
  @JsonIgnore
  public String getDefaultSourceFields() {
    List<String> idList = new ArrayList<>();
    idList.add(uidField);

    return getDefaultSourceFieldsFromList(idList, fieldToVectorize);
  }

  /**
   * Lists only the fields declared in this class, leaving out stopwordsList, outputCollection and
   * trainingCollection, and nothing from the superclass. The output includes the whole
   * analyzerConfig JSON, so it can be long.
   */
  @Override
  public String toString() {
    return "OutlierDetectionJobConfig{" +
        "modelId='" + modelId + '\'' +
        ", outlierGroupIdField='" + outlierGroupIdField + '\'' +
        ", outlierGroupLabelField='" + outlierGroupLabelField + '\'' +
        ", outputOutliersOnly=" + outputOutliersOnly +
        ", uidField='" + uidField + '\'' +
        ", analyzerConfig='" + analyzerConfig + '\'' +
        ", freqTermField='" + freqTermField + '\'' +
        ", distToCenterField='" + distToCenterField + '\'' +
        ", norm=" + norm +
        ", minDF=" + minDF +
        ", maxDF=" + maxDF +
        ", numKeywordsPerLabel=" + numKeywordsPerLabel +
        ", outlierK=" + outlierK +
        ", outlierThreshold=" + outlierThreshold +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass instead of using instanceof means a subclass instance never equals an
    // instance of this class, even when every field matches.
    if (o == null || getClass() != o.getClass()) return false;
    // The superclass check comes first, so two configs that differ only in shared settings such as
    // the collection or filter query are already unequal here.
    if (!super.equals(o)) return false;

    OutlierDetectionJobConfig that = (OutlierDetectionJobConfig) o;

    // Each field check is null-safe: two nulls count as equal, while one null against a value does
    // not. stopwordsList is not compared, so equality of stopwords rests on analyzerConfig alone.
    if (modelId != null ? !modelId.equals(that.modelId) : that.modelId != null) return false;
    if (outlierGroupIdField != null ? !outlierGroupIdField.equals(that.outlierGroupIdField) : that.outlierGroupIdField != null)
      return false;
    if (outlierGroupLabelField != null ? !outlierGroupLabelField.equals(that.outlierGroupLabelField) : that.outlierGroupLabelField != null)
      return false;
    if (outputOutliersOnly != null ? !outputOutliersOnly.equals(that.outputOutliersOnly) : that.outputOutliersOnly != null)
      return false;
    if (uidField != null ? !uidField.equals(that.uidField) : that.uidField != null) return false;
    if (analyzerConfig != null ? !analyzerConfig.equals(that.analyzerConfig) : that.analyzerConfig != null)
      return false;
    if (freqTermField != null ? !freqTermField.equals(that.freqTermField) : that.freqTermField != null) return false;
    if (distToCenterField != null ? !distToCenterField.equals(that.distToCenterField) : that.distToCenterField != null)
      return false;
    if (norm != null ? !norm.equals(that.norm) : that.norm != null) return false;
    if (minDF != null ? !minDF.equals(that.minDF) : that.minDF != null) return false;
    if (maxDF != null ? !maxDF.equals(that.maxDF) : that.maxDF != null) return false;
    if (numKeywordsPerLabel != null ? !numKeywordsPerLabel.equals(that.numKeywordsPerLabel) : that.numKeywordsPerLabel != null)
      return false;
    if (outlierK != null ? !outlierK.equals(that.outlierK) : that.outlierK != null) return false;
    // The last field's result is returned directly instead of through another if, which ends the
    // same chain of checks.
    return outlierThreshold != null ? outlierThreshold.equals(that.outlierThreshold) : that.outlierThreshold == null;
  }

  @Override
  public int hashCode() {
    // Seeded with the superclass hash and folding in the same fields that equals compares, so
    // equal objects get equal hashes. Any field added to equals must also be added here.
    int result = super.hashCode();
    // Each step multiplies the running value by 31 and adds the field hash, with null counting as
    // 0; int overflow simply wraps. For example, a superclass hash of 1 and a modelId hash of 5
    // give 31 * 1 + 5 = 36.
    result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
    result = 31 * result + (outlierGroupIdField != null ? outlierGroupIdField.hashCode() : 0);
    result = 31 * result + (outlierGroupLabelField != null ? outlierGroupLabelField.hashCode() : 0);
    result = 31 * result + (outputOutliersOnly != null ? outputOutliersOnly.hashCode() : 0);
    result = 31 * result + (uidField != null ? uidField.hashCode() : 0);
    result = 31 * result + (analyzerConfig != null ? analyzerConfig.hashCode() : 0);
    result = 31 * result + (freqTermField != null ? freqTermField.hashCode() : 0);
    result = 31 * result + (distToCenterField != null ? distToCenterField.hashCode() : 0);
    result = 31 * result + (norm != null ? norm.hashCode() : 0);
    result = 31 * result + (minDF != null ? minDF.hashCode() : 0);
    result = 31 * result + (maxDF != null ? maxDF.hashCode() : 0);
    result = 31 * result + (numKeywordsPerLabel != null ? numKeywordsPerLabel.hashCode() : 0);
    result = 31 * result + (outlierK != null ? outlierK.hashCode() : 0);
    result = 31 * result + (outlierThreshold != null ? outlierThreshold.hashCode() : 0);
    return result;
  }

}
