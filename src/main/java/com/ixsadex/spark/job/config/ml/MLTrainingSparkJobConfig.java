/*
 * Abstract base for ML training job configs, holding the text-featurization settings (analyzer,
 * IDF, word2vec, document-frequency bounds, norm) and the model-output settings on top of the Solr
 * input and output settings of SolrIOJobConfig. The constructor forwards the data-source and
 * output settings to the parent. It substitutes the job id when modelId is null or empty, and it
 * derives stopwordsList from the analyzer JSON through SparkJobConfigUtil. The stopwords setter
 * discards what it is given, so the list comes only from analyzerConfig. vectorizationMethod
 * chooses word2vec or count vectors from w2vDimension, the getters expose each field under its
 * JSON key, and toString, equals and hashCode chain to the parent.
 */
package com.ixsadex.spark.job.config.ml;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations.*;
import com.ixsadex.spark.util.SparkJobConfigUtil;

import java.util.List;
import java.util.Map;

public abstract class MLTrainingSparkJobConfig extends SolrIOJobConfig {

  public static final String INTERNAL_LABEL_INDEX_FIELD = "trainingLabelIndex";
  public static final String INTERNAL_PREDICTION_FIELD = "internalPredictedLabelIndex";

  /**
   * Never empty after construction when a non-empty id is supplied, because the constructor falls
   * back to the job id.
   */
  @SchemaProperty(title = "Model ID",
                  description = "Identifier for the model to be trained; uses the supplied Spark Job ID if not provided.",
                  hints = "advanced",
                  group = "advanced")
  @StringProperty(minLength = 1)
  private final String modelId;

  /**
   * The default defines one analyzer and maps it to every field through the regex ".+". Its stop
   * filter's word list is what the constructor extracts into stopwordsList, so editing this JSON
   * also changes that list.
   */
  @SchemaProperty(title = "Lucene Analyzer Schema",
                  description = "LuceneTextAnalyzer schema for tokenization (JSON-encoded)",
                  defaultValue = "{ \"analyzers\": [{ " +
                          "\"name\": \"StdTokLowerStop\"," +
                          "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
                          "\"tokenizer\": { \"type\": \"standard\" }," +
                          "\"filters\": [" +
                          "{ \"type\": \"lowercase\" }," +
                          "{ \"type\": \"KStem\" }," +
                          "{ \"type\": \"length\", \"min\": \"2\", \"max\": \"32767\" }," +
                          "{ \"type\": \"fusionstop\", \"ignoreCase\": \"true\", \"format\": \"snowball\", " +
                             "\"words\": \"org/apache/lucene/analysis/snowball/english_stop.txt\" }" +
                          "] }]," +
                          "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"StdTokLowerStop\" } ]}",
                  hints = {"advanced", "code/json", "lengthy"})
  protected final String analyzerConfig;

  /**
   * Boxed flag, null when omitted; the schema default of true is not applied here.
   */
  @SchemaProperty(title = "IDF Weighting",
                  description = "Weight vector components based on inverse document frequency",
                  hints = "advanced",
                  defaultValue = "true")
  protected final Boolean withIdf;

  /**
   * 0, the default, selects count vectors and any positive value selects word2vec with that many
   * dimensions; see vectorizationMethod.
   */
  @SchemaProperty(title = "Word2Vec Dimension",
                  description="Word-vector dimensionality to represent text (choose > 0 to use)",
                  defaultValue="0",
                  hints = "advanced",
                  group = "advanced")
  @IntegerProperty(minimum=0)
  protected final Integer w2vDimension;

  @SchemaProperty(title = "Word2Vec Window Size",
                  description="The window size (context words from [-window, window]) for word2vec",
                  defaultValue = "5",
                  hints = "advanced",
                  group = "advanced")
  @IntegerProperty(minimum = 3)
  protected final Integer w2vWindowSize;

  @SchemaProperty(title = "Max Word2Vec Sentence Length",
                  description = "Sets the maximum length (in words) of each sentence in the input data. Any sentence longer than this threshold will be divided into chunks of up to `maxSentenceLength` size.",
                  defaultValue = "1000",
                  hints = "advanced",
                  group = "advanced")
  @IntegerProperty(minimum = 3)
  protected final Integer w2vMaxSentenceLength;

  @SchemaProperty(title = "Max Word2Vec Iterations",
                  description = "Maximum number of iterations of the word2vec training",
                  defaultValue = "1",
                  hints = "advanced",
                  group = "advanced")
  @NumberProperty(minimum = 1.0)
  protected final Integer w2vMaxIter;

  @SchemaProperty(title = "Word2Vec Step Size",
                  description = "Training parameter for word2vec convergence (change at your own peril)",
                  defaultValue = "0.025",
                  hints = "advanced",
                  group = "advanced")
  @NumberProperty(minimum = 0.005)
  protected final Double w2vStepSize;

  /**
   * The meaning switches at 1.0: 5.0 keeps terms found in at least 5 documents, while 0.05 keeps
   * terms found in at least 5% of documents. The default 0.0 removes nothing.
   */
  @SchemaProperty(title = "Minimum Term Document Frequency",
                  description = "To be kept, terms must occur in at least this number of documents (if > 1.0), or at least this fraction of documents (if <= 1.0)",
                  hints = "advanced",
                  defaultValue = "0.0")
  @NumberProperty(minimum = 0.0)
  protected final Double minDF;

  /**
   * Uses the same switch at 1.0 as minDF: 0.9 drops terms found in more than 90% of documents. The
   * default 1.0, read as a fraction, keeps every term.
   */
  @SchemaProperty(title = "Max Term Document Frequency",
                  description = "To be kept, terms must occur in no more than this number of documents (if > 1.0), or no more than this fraction of documents (if <= 1.0)",
                  hints = "advanced",
                  defaultValue = "1.0")
  @NumberProperty(minimum = 0.0)
  protected final Double maxDF;

  /**
   * Only -1, 0, 1 and 2 are allowed; -1 turns normalization off, and the default 2 scales each
   * vector to unit Euclidean length.
   */
  @SchemaProperty(title = "Vector normalization",
                  description="p-norm to normalize vectors with (choose -1 to turn normalization off)",
                  defaultValue="2",
                  hints = "advanced",
                  group = "advanced")
  @IntegerProperty(allowedValues = {-1, 0, 1, 2})
  protected final Integer norm;

  @SchemaProperty(title="Predicted Label Field",
                  description="Solr field which will contain labels when classifier is applied to documents",
                  defaultValue = "labelPredictedByFusionModel",
                  hints = "advanced",
                  group = "advanced")
  protected final String predictedLabelField;

  /**
   * Public and annotated on the field as well as on its getter, so it is reachable both directly
   * and through getSerializeAsMleap.
   */
  @SchemaProperty(title = "Serialize as Mleap Bundle",
                  description = "Serialize the output model as Mleap Bundle",
                  defaultValue = "true",
                  hints = "hidden")
  @JsonProperty(value = "serializeAsMleap")
  public final Boolean serializeAsMleap;

  @SchemaProperty(title = "Minimum Number of Spark Partitions",
          description = "Minimum number of Spark partitions for training job.",
          defaultValue = "200",
          hints = "advanced",
          group = "advanced")
  @IntegerProperty(minimum = 1)
  protected final Integer minSparkPartitions;

  /**
   * Read-only and hidden in the schema because it is computed from analyzerConfig rather than
   * entered by the user.
   */
  @SchemaProperty(title = "List of stopwords",
          description = "Stopwords defined in Lucene analyzer config",
          hints = {"readonly","hidden"})
  @StringProperty(minLength = 1,
          blobType = BlobResourceType.SPARK_FILE,
          reference = FusionResourceType.BLOB)
  @JsonProperty("stopwordsList")
  public final List<String> stopwordsList;

  /**
   * The two featurization paths a training job can take; vectorizationMethod picks between them.
   */
  public enum VectorizationMethod {
    COUNT, W2V
  }

  /**
   * w2vDimension must be non-null here, because the comparison unboxes the Integer. For example,
   * 100 gives W2V and 0 gives COUNT; any value that is not positive also gives COUNT.
   */
  public VectorizationMethod vectorizationMethod() {
    return (getW2vDimension() > 0) ? VectorizationMethod.W2V : VectorizationMethod.COUNT;
  }

  /**
   * Unlike the supervised subclass, this constructor takes no label field. Its parameter order
   * differs from the parent's, so the super call below passes only the parent's subset, in the
   * parent's order.
   */
  public MLTrainingSparkJobConfig(@JsonProperty("id") String id,
                                  @JsonProperty("modelId") String modelId,
                                  @JsonProperty("analyzerConfig") String analyzerConfig,
                                  @JsonProperty("withIdf") Boolean withIdf,
                                  @JsonProperty("norm") Integer norm,
                                  @JsonProperty("w2vDimension") Integer w2vDimension,
                                  @JsonProperty("w2vWindowSize") Integer w2vWindowSize,
                                  @JsonProperty("w2vMaxSentenceLength") Integer w2vMaxSentenceLength,
                                  @JsonProperty("w2vStepSize") Double w2vStepSize,
                                  @JsonProperty("w2vMaxIter") Integer w2vMaxIter,
                                  @JsonProperty("minDF") Double minDF,
                                  @JsonProperty("maxDF") Double maxDF,
                                  @JsonProperty("dataFormat") String dataFormat,
                                  @JsonProperty("trainingCollection") String trainingCollection,
                                  @JsonProperty("trainingDataFilterQuery") String trainingDataFilterQuery,
                                  @JsonProperty("trainingDataSamplingFraction") Double trainingDataSamplingPercentage,
                                  @JsonProperty("trainingDataFrameConfigOptions") Map<String, String> trainingDataFrameConfigOptions,
                                  @JsonProperty("outputCollection") String outputCollection,
                                  @JsonProperty("overwriteOutput") Boolean overwriteOutput,
                                  @JsonProperty("sourceFields") String sourceFields,
                                  @JsonProperty("fieldToVectorize") String fieldToVectorize,
                                  @JsonProperty("predictedLabelField") String predictedLabelField,
                                  @JsonProperty("randomSeed") Long randomSeed,
                                  @JsonProperty("serializeAsMleap") Boolean serializeAsMleap,
                                  @JsonProperty("minSparkPartitions") Integer minSparkPartitions)
  {
    // Only the data-source, output, field-selection and seed settings belong to SolrIOJobConfig;
    // every featurization setting is kept in this class.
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
    // if modelId is empty, use job ID instead
    this.modelId = (modelId==null || modelId.isEmpty()) ? id : modelId;
    this.analyzerConfig = analyzerConfig;
    this.withIdf = withIdf;
    this.norm = norm;
    this.w2vDimension = w2vDimension;
    this.w2vWindowSize = w2vWindowSize;
    this.w2vMaxSentenceLength = w2vMaxSentenceLength;
    this.w2vMaxIter = w2vMaxIter;
    this.w2vStepSize = w2vStepSize;
    this.minDF = minDF;
    this.maxDF = maxDF;
    // Computed once at construction from the raw analyzer JSON. Because the field is final and the
    // setter ignores its input, this is the only place the list is set, and a config read back
    // from JSON gets the list recomputed here.
    this.stopwordsList = SparkJobConfigUtil.extractStopwordsFromLuceneAnalyzer(analyzerConfig);
    this.predictedLabelField = predictedLabelField;
    this.serializeAsMleap = serializeAsMleap;
    this.minSparkPartitions = minSparkPartitions;
  }

  @JsonProperty("analyzerConfig")
  public String getAnalyzerConfig() { return analyzerConfig; }

  @JsonProperty("withIdf")
  public Boolean getWithIdf() { return withIdf; }

  @JsonProperty("w2vDimension")
  public Integer getW2vDimension() { return w2vDimension; }

  @JsonProperty("w2vWindowSize")
  public Integer getW2vWindowSize() { return w2vWindowSize; }

  @JsonProperty("w2vMaxSentenceLength")
  public Integer getW2vMaxSentenceLength() { return w2vMaxSentenceLength; }

  @JsonProperty("w2vStepSize")
  public Double getW2vStepSize() { return w2vStepSize; }

  @JsonProperty("minDF")
  public Double getMinDF() { return minDF; }

  @JsonProperty("maxDF")
  public Double getMaxDF() { return maxDF; }

  @JsonProperty("w2vMaxIter")
  public Integer getW2vMaxIter() { return w2vMaxIter; }

  @JsonProperty("norm")
  public Integer getNorm() { return norm; }

  @JsonProperty("predictedLabelField")
  public String getPredictedLabelField() { return predictedLabelField; }

  @JsonProperty("modelId")
  public String getModelId() { return modelId; }

  @JsonIgnore
  public String getConcatField() {
    return "concatField";
  }

  @JsonProperty("serializeAsMleap")
  public Boolean getSerializeAsMleap() {
    return serializeAsMleap;
  }

  /**
   * Serves as the deserialization target for the "stopwordsList" key that serialization writes, so
   * an incoming value is accepted without replacing the list computed in the constructor.
   */
  @JsonProperty("stopwordsList")
  public void setStopwordsList(List<String> stopwordsList) {
    // Ignored: the stopwords are derived from the analyzer config
  }

  @JsonProperty("minSparkPartitions")
  public Integer getMinSparkPartitions() {
    return minSparkPartitions;
  }

  @Override
  public String toString() {
    // stopwordsList is left out because it is derived from analyzerConfig, which is printed.
    // serializeAsMleap and minSparkPartitions are wrapped in quotes even though they are not
    // strings.
    return "MLTrainingSparkJobConfig{" +
            "modelId='" + modelId + '\'' +
            ", analyzerConfig='" + analyzerConfig + '\'' +
            ", withIdf=" + withIdf +
            ", w2vDimension=" + w2vDimension +
            ", w2vWindowSize=" + w2vWindowSize +
            ", w2vMaxSentenceLength=" + w2vMaxSentenceLength +
            ", w2vMaxIter=" + w2vMaxIter +
            ", w2vStepSize=" + w2vStepSize +
            ", minDF=" + minDF +
            ", maxDF=" + maxDF +
            ", norm=" + norm +
            ", predictedLabelField='" + predictedLabelField + '\'' +
            ", serializeAsMleap='" + serializeAsMleap + '\'' +
            ", minSparkPartitions='" + minSparkPartitions + '\'' +
            ", " + super.toString() +
            '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // getClass() equality makes instances of different subclasses unequal even when all shared
    // fields match.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    MLTrainingSparkJobConfig that = (MLTrainingSparkJobConfig) o;

    // Each field is compared null-safely, so two nulls match. stopwordsList is not compared;
    // analyzerConfig, from which it is derived, is.
    if (modelId != null ? !modelId.equals(that.modelId) : that.modelId != null)
      return false;
    if (analyzerConfig != null ? !analyzerConfig.equals(that.analyzerConfig) : that.analyzerConfig != null)
      return false;
    if (withIdf != null ? !withIdf.equals(that.withIdf) : that.withIdf != null)
      return false;
    if (w2vDimension != null ? !w2vDimension.equals(that.w2vDimension) : that.w2vDimension != null)
      return false;
    if (w2vWindowSize != null ? !w2vWindowSize.equals(that.w2vWindowSize) : that.w2vWindowSize != null)
      return false;
    if (w2vMaxSentenceLength != null ? !w2vMaxSentenceLength.equals(that.w2vMaxSentenceLength) : that.w2vMaxSentenceLength != null)
      return false;
    if (w2vMaxIter != null ? !w2vMaxIter.equals(that.w2vMaxIter) : that.w2vMaxIter != null)
      return false;
    if (w2vStepSize != null ? !w2vStepSize.equals(that.w2vStepSize) : that.w2vStepSize != null)
      return false;
    if (minDF != null ? !minDF.equals(that.minDF) : that.minDF != null)
      return false;
    if (maxDF != null ? !maxDF.equals(that.maxDF) : that.maxDF != null)
      return false;
    if (norm != null ? !norm.equals(that.norm) : that.norm != null)
      return false;
    if (serializeAsMleap != null ? !serializeAsMleap.equals(that.serializeAsMleap) : that.serializeAsMleap != null)
      return false;
    if (minSparkPartitions != null ? !minSparkPartitions.equals(that.minSparkPartitions) : that.minSparkPartitions != null)
      return false;
    return predictedLabelField != null ? predictedLabelField.equals(that.predictedLabelField) : that.predictedLabelField == null;
  }

  @Override
  public int hashCode() {
    // Folds in the same fields that equals compares, excluding stopwordsList, with null
    // contributing 0, so equal configs always produce equal hashes; the order differs from equals
    // but the set of fields is the same.
    int result = super.hashCode();
    result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
    result = 31 * result + (analyzerConfig != null ? analyzerConfig.hashCode() : 0);
    result = 31 * result + (withIdf != null ? withIdf.hashCode() : 0);
    result = 31 * result + (w2vDimension != null ? w2vDimension.hashCode() : 0);
    result = 31 * result + (w2vWindowSize != null ? w2vWindowSize.hashCode() : 0);
    result = 31 * result + (w2vMaxSentenceLength != null ? w2vMaxSentenceLength.hashCode() : 0);
    result = 31 * result + (w2vMaxIter != null ? w2vMaxIter.hashCode() : 0);
    result = 31 * result + (w2vStepSize != null ? w2vStepSize.hashCode() : 0);
    result = 31 * result + (minDF != null ? minDF.hashCode() : 0);
    result = 31 * result + (maxDF != null ? maxDF.hashCode() : 0);
    result = 31 * result + (norm != null ? norm.hashCode() : 0);
    result = 31 * result + (predictedLabelField != null ? predictedLabelField.hashCode() : 0);
    result = 31 * result + (serializeAsMleap != null ? serializeAsMleap.hashCode() : 0);
    result = 31 * result + (minSparkPartitions != null ? minSparkPartitions.hashCode() : 0);
    return result;
  }
}
