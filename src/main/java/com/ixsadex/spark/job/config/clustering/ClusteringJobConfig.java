/*
 * Holds the settings for a document-clustering Spark job. Jackson builds it from JSON through the
 * annotated constructor, and the schema annotations describe each setting to a form or validator.
 * The constructor passes the shared Solr input and output settings to SolrIOJobConfig and stores
 * the clustering settings as final fields. It falls back to the job id when no model id is given
 * and derives stopwordsList from analyzerConfig once. Annotated getters write the settings back to
 * JSON, and equals and hashCode add this class's fields to the superclass result.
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
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.spark.job.config.ml.SolrIOJobConfig;
import com.ixsadex.spark.util.SparkJobConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The same TYPE constant serves as the schema type and as the Jackson type name, so changing it
 * changes the type id that stored JSON configs must carry to map to this class.
 */
@Schema(type = ClusteringJobConfig.TYPE, title = "Document Clustering", description = "Use this job when you want to cluster a set of documents and attach cluster labels based on topics.")
@JsonTypeName(ClusteringJobConfig.TYPE)
public class ClusteringJobConfig extends SolrIOJobConfig {
  public static final String TYPE = "doc_clustering";

  /**
   * Required with minLength 1 in the schema, but the constructor does no check of its own, so an
   * object built directly in Java may still hold null or an empty string here.
   */
  @SchemaProperty(title = "Training Collection", description = "Solr Collection containing documents to be clustered", required = true)
  @StringProperty(minLength = 1)
  final protected String trainingCollection;

  @SchemaProperty(title = "Output Collection", description = "Solr Collection to store model-labeled data to", required = true)
  @StringProperty(minLength = 1)
  final protected String outputCollection;

  /**
   * The defaultValue in these annotations only describes the schema; the constructor copies
   * whatever it is given, so a property absent from the JSON leaves the field null rather than
   * "id".
   */
  @SchemaProperty(title = "ID Field Name", description = " Field containing the unique ID for each document.", defaultValue = "id", required = true)
  @StringProperty(minLength = 1)
  final public String uidField;

  /**
   * The four output field names that follow are plain strings with no length rule, unlike the
   * collection and ID fields above.
   */
  @SchemaProperty(title = "Output Field Name for Cluster Id", description = "Output field name for unique cluster id.", required = false, defaultValue = "cluster_id")
  final public String clusterIdField;

  @SchemaProperty(title = "Detected Cluster Keywords Field Name", description = "Output field name for top frequent terms that are (mostly) unique for each cluster.", required = false, defaultValue = "cluster_label")
  final public String clusterLabelField;

  @SchemaProperty(title = "Top Frequent Terms Field Name", description = "Output field name for top frequent terms in each cluster. These may overlap with other clusters.", required = false, defaultValue = "freq_terms")
  final public String freqTermField;

  @SchemaProperty(title = "Output Field Name for doc distance to its cluster center", description = "Output field name for doc distance to its corresponding cluster center (measure how representative the doc is).", required = false, defaultValue = "dist_to_center")
  final public String distToCenterField;

  /**
   * Per the description, the value's size picks its meaning: the default 5.0 means at least five
   * documents, while 0.05 would mean five percent of the documents.
   */
  @SchemaProperty(title = "Min Doc Support", description = "Min number of documents the term has to show up. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number.", required = false, defaultValue = "5.0")
  @NumberProperty(minimum = 0.0)
  final public Double minDF;

  /**
   * The exclusive minimum of 0.0 rejects zero, so the smallest accepted value is a small positive
   * fraction; the default 0.5 drops terms that appear in more than half the documents, per the
   * description.
   */
  @SchemaProperty(title = "Max Doc Support", description = "Max number of documents the term can show up. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number.", required = false, defaultValue = "0.5")
  @NumberProperty(minimum = 0.0, exclusiveMinimum = true)
  final public Double maxDF;

  @SchemaProperty(title = "Number of Clusters", description = "Exact number of clusters.", required = false, defaultValue = "0")
  final public Integer kExact;

  /**
   * The description of kDiscount below ties it to choosing K inside the range [kMin, kMax] set by
   * this field and the next one.
   */
  @SchemaProperty(title = "Max Possible Number of Clusters", description = "Max possible number of clusters.", required = false, defaultValue = "20")
  final public Integer kMax;

  @SchemaProperty(title = "Min Possible Number of Clusters", description = "Min possible number of clusters.", required = false, defaultValue = "2")
  final public Integer kMin;

  /**
   * Both trim flags are boxed Booleans, so a missing JSON value stays null instead of turning into
   * false.
   */
  @SchemaProperty(title = "Find Extreme Length Doc Flag", description = " Whether to separate out docs with extreme lengths.", required = false, defaultValue = "true")
  final public Boolean docLenTrim;

  @SchemaProperty(title = "Find Outliers Flag", description = " Whether to perform outlier detection.", required = false, defaultValue = "true")
  final public Boolean outlierTrim;

  /**
   * Same size-based meaning as minDF: the default 5.0 is an exact length, while the long-document
   * default 0.99 below is read as a fraction.
   */
  @SchemaProperty(title = "Length Threshold for Short Doc", description = "Length threshold to define short document. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number. ", required = false, defaultValue = "5.0")
  @NumberProperty(minimum = 0.0)
  final public Double shortLen;

  @SchemaProperty(title = "Length Threshold for Long Doc", description = "Length threshold to define long document. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number. ", required = false, defaultValue = "0.99")
  @NumberProperty(minimum = 0.0)
  final public Double longLen;

  @SchemaProperty(title = "Number of Keywords for Each Cluster", description = "Number of Keywords needed for labeling each cluster.", required = false, defaultValue = "5")
  @NumberProperty(minimum = 1.0)
  final public Integer numKeywordsPerLabel;

  /**
   * After construction this is never null or empty if the job id isn't, because the constructor
   * falls back to that id.
   */
  @SchemaProperty(title = "Model ID", description = "Identifier for the model to be trained; uses the supplied Spark Job ID if not provided.", hints = "advanced", group = "advanced")
  @StringProperty(minLength = 1)
  private final String modelId;

  /**
   * Per the description, the default 0 leaves word2vec unused and any value above 0 turns it on,
   * with 100 to 150 suggested.
   */
  @SchemaProperty(title = "Word2Vec Dimension", description = "Word-vector dimensionality to represent text (choose > 0 to use, suggested dimension ranges: 100~150)", defaultValue = "0", hints = "advanced", group = "advanced")
  @IntegerProperty(minimum = 0)
  final protected Integer w2vDimension;

  @SchemaProperty(title = "Word2Vec Window Size", description = "The window size (context words from [-window, window]) for word2vec", defaultValue = "8", hints = "advanced", group = "advanced")
  @IntegerProperty(minimum = 3)
  final protected Integer w2vWindowSize;

  /**
   * The schema allows only these four values; per the description, -1 turns normalization off and
   * the default 2 is the usual Euclidean norm.
   */
  @SchemaProperty(title = "Vector normalization", description = "p-norm to normalize vectors with (choose -1 to turn normalization off)", defaultValue = "2", hints = "advanced", group = "advanced")
  @IntegerProperty(allowedValues = {-1, 0, 1, 2})
  final protected Integer norm;

  /**
   * The default analyzer strips HTML, uses the standard tokenizer, lowercases and stems with
   * KStem, and replaces tokens made only of digits and dots with a space. It keeps tokens of 2 to
   * 32767 characters, drops English snowball stopwords, and its field regex ".+" applies it to
   * every field.
   */
  @SchemaProperty(title = "Lucene Analyzer Schema", description = "LuceneTextAnalyzer schema for tokenization (JSON-encoded)",
    defaultValue = "{ \"analyzers\": [" +
      "{ \"name\": \"StdTokLowerStop\"," +
      "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
      "\"tokenizer\": { \"type\": \"standard\" }," +
      "\"filters\": [" +
      "{ \"type\": \"lowercase\" }," +
      "{ \"type\": \"KStem\" }," +
      "{ \"type\": \"patternreplace\", \"pattern\": \"^[\\\\d.]+$\", \"replacement\": \" \", \"replace\": \"all\" }," +
      "{ \"type\": \"length\", \"min\": \"2\", \"max\": \"32767\" }," +
      "{ \"type\": \"fusionstop\", \"ignoreCase\": \"true\", \"format\": \"snowball\", \"words\": \"org/apache/lucene/analysis/snowball/english_stop.txt\" }" +
      "] }" +
      "]," +
      "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"StdTokLowerStop\" } ]}",
    hints = {"code/json", "advanced", "lengthy"}, group = "advanced")
  @StringProperty(minLength = 1)
  final protected String analyzerConfig;

  /**
   * A free string with no allowed-values list, so the schema itself does not limit it to the two
   * methods named in the title.
   */
  @SchemaProperty(title = "Clustering Method (hierarchical or kmeans)", description = "Choose between hierarchical vs kmeans clustering.", required = false, defaultValue = "hierarchical", hints = "advanced", group = "advanced")
  final public String clusteringMethod;

  /**
   * The minimum of 2 keeps the outlier step from asking for fewer than two groups.
   */
  @SchemaProperty(title = "Number of outlier groups", description = "Number of clusters to help find outliers.", required = false, defaultValue = "10", hints = "advanced", group = "advanced")
  @NumberProperty(minimum = 2.0)
  final public Integer outlierK;

  /**
   * With the default 0.01, a group holding less than one percent of all documents counts as an
   * outlier group, per the description.
   */
  @SchemaProperty(title = "Outlier cutoff", description = "Identify as outlier group if less than this percent of total documents. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number. ", required = false, defaultValue = "0.01", hints = "advanced", group = "advanced")
  @NumberProperty(minimum = 0.0)
  final public Double outlierThreshold;

  /**
   * The default 0.0 puts no size limit on splitting a cluster further.
   */
  @SchemaProperty(title = "Minimum divisible cluster size", description = "Clusters must have at least this many documents to be split further. value<1.0 denotes a percentage, value=1.0 denotes 100%, value>1.0 denotes the exact number. ", defaultValue = "0.0", hints = "advanced", group = "advanced")
  @NumberProperty(minimum = 0.0)
  final public Double minDivisibleSize;

  /**
   * Per the description, lowering this from 0.7 pushes the chosen K toward kMax within the [kMin,
   * kMax] range.
   */
  @SchemaProperty(title = "Discount for K when choosing number of clusters", description = "Applies a discount to help favor large/small K (number of clusters). A smaller value pushes K to assume a higher value within the [min, max] K range.", defaultValue = "0.7", hints = "advanced", group = "advanced")
  @NumberProperty(minimum = 0.0)
  final public Double kDiscount;

  @SchemaProperty(title = "List of stopwords", description = "Stopwords defined in Lucene analyzer config", hints = {"readonly", "hidden"})
  @StringProperty(minLength = 1, blobType= BlobResourceType.SPARK_FILE, reference = FusionResourceType.BLOB)
  @JsonProperty("stopwordsList")
  final private List<String> stopwordsList;

  /**
   * Jackson matches JSON keys to parameters by these annotations, not by the Java parameter names;
   * for example the JSON key "trainingDataSamplingFraction" fills the parameter named
   * trainingDataSamplingPercentage.
   */
  @JsonCreator
  public ClusteringJobConfig(
    @JsonProperty("id") String id,
    @JsonProperty("modelId") String modelId,
    @JsonProperty("uidField") String uidField,
    @JsonProperty("dataFormat") String dataFormat,
    @JsonProperty("trainingCollection") String trainingCollection,
    @JsonProperty("trainingDataFilterQuery") String trainingDataFilterQuery,
    @JsonProperty("trainingDataSamplingFraction") Double trainingDataSamplingPercentage,
    @JsonProperty("trainingDataFrameConfigOptions") Map<String,String> trainingDataFrameConfigOptions,
    @JsonProperty("sourceFields") String sourceFields,
    @JsonProperty("fieldToVectorize") String fieldToVectorize,
    @JsonProperty("analyzerConfig")  String analyzerConfig,
    @JsonProperty("clusteringMethod") String clusteringMethod,
    @JsonProperty("clusterIdField") String clusterIdField,
    @JsonProperty("clusterLabelField") String clusterLabelField,
    @JsonProperty("freqTermField") String freqTermField,
    @JsonProperty("distToCenterField") String distToCenterField,
    @JsonProperty("outputCollection") String outputCollection,
    @JsonProperty("overwriteOutput") Boolean overwriteOutput,
    @JsonProperty("minDF") Double minDF,
    @JsonProperty("maxDF") Double maxDF,
    @JsonProperty("norm") Integer norm,
    @JsonProperty("kExact") Integer kExact,
    @JsonProperty("kMax") Integer kMax,
    @JsonProperty("kMin") Integer kMin,
    @JsonProperty("docLenTrim") Boolean docLenTrim,
    @JsonProperty("outlierTrim") Boolean outlierTrim,
    @JsonProperty("shortLen") Double shortLen,
    @JsonProperty("longLen") Double longLen,
    @JsonProperty("numKeywordsPerLabel") Integer numKeywordsPerLabel,
    @JsonProperty("randomSeed") Long randomSeed,
    @JsonProperty("outlierK") Integer outlierK,
    @JsonProperty("outlierThreshold") Double outlierThreshold,
    @JsonProperty("w2vDimension") Integer w2vDimension,
    @JsonProperty("w2vWindowSize") Integer w2vWindowSize,
    @JsonProperty("minDivisibleSize") Double minDivisibleSize,
    @JsonProperty("kDiscount") Double kDiscount) {

    // The superclass gets the shared settings first; fieldToVectorize is stored there, and
    // getDefaultSourceFields later reads it.
    super(id, dataFormat, trainingCollection, trainingDataFilterQuery, trainingDataSamplingPercentage, trainingDataFrameConfigOptions, outputCollection, overwriteOutput, sourceFields, fieldToVectorize, randomSeed);

    // An empty string counts as missing: modelId "m1" stays "m1", while null or "" takes the job
    // id, so a config with id "job7" and no model id gets model id "job7".
    this.modelId = modelId != null && !modelId.isEmpty() ? modelId : id;
    // The constructor copies the remaining values unchecked and in any order, since none depends
    // on another; only stopwordsList, at the end, is derived from one of them.
    this.analyzerConfig = analyzerConfig;
    this.uidField = uidField;
    this.w2vDimension = w2vDimension;
    this.w2vWindowSize = w2vWindowSize;
    this.norm = norm;
    this.clusteringMethod = clusteringMethod;
    this.clusterIdField = clusterIdField;
    this.clusterLabelField = clusterLabelField;
    this.freqTermField = freqTermField;
    this.distToCenterField = distToCenterField;
    this.minDF = minDF;
    this.maxDF = maxDF;
    this.kExact = kExact;
    this.kMax = kMax;
    this.kMin = kMin;
    this.docLenTrim = docLenTrim;
    this.outlierTrim = outlierTrim;
    this.shortLen = shortLen;
    this.longLen = longLen;
    this.numKeywordsPerLabel = numKeywordsPerLabel;
    this.outlierK = outlierK;
    this.outlierThreshold = outlierThreshold;
    this.minDivisibleSize = minDivisibleSize;
    this.kDiscount = kDiscount;
    this.outputCollection = outputCollection;
    this.trainingCollection = trainingCollection;
    // The list is computed once, here, from the analyzerConfig passed in; a JSON stopwordsList
    // property has no effect, because the constructor doesn't take it and its setter discards it.
    this.stopwordsList = SparkJobConfigUtil.extractStopwordsFromLuceneAnalyzer(analyzerConfig);
  }

  @JsonProperty("analyzerConfig")
  public String getAnalyzerConfig(){return analyzerConfig;}

  @JsonProperty("uidField")
  public String getUidField() {return uidField;}

  @JsonProperty("clusteringMethod")
  public String getClusteringMethod(){return clusteringMethod;}

  @JsonProperty("clusterIdField")
  public String getClusterIdField(){return clusterIdField;}

  @JsonProperty("clusterLabelField")
  public String getClusterLabelField(){return clusterLabelField;}

  @JsonProperty("freqTermField")
  public String getFreqTermField() { return freqTermField; }

  @JsonProperty("distToCenterField")
  public String getDistToCenterField(){return distToCenterField;}

  @JsonProperty("minDF")
  public Double getMinDF(){return minDF;}

  @JsonProperty("maxDF")
  public Double getMaxDF(){return maxDF;}

  /**
   * The lowercase k after "get" keeps Java bean naming from mattering, because the annotation
   * supplies the key "kExact".
   */
  @JsonProperty("kExact")
  public Integer getkExact(){return kExact;}

  @JsonProperty("kMax")
  public Integer getkMax(){return kMax;}

  @JsonProperty("kMin")
  public Integer getkMin(){return kMin;}

  @JsonProperty("docLenTrim")
  public Boolean getDocLenTrim(){return docLenTrim;}

  @JsonProperty("outlierTrim")
  public Boolean getOutlierTrim(){return outlierTrim;}

  @JsonProperty("shortLen")
  public Double getShortLen(){return shortLen;}

  @JsonProperty("longLen")
  public Double getLongLen(){return longLen;}

  @JsonProperty("numKeywordsPerLabel")
  public Integer getNumKeywordsPerLabel(){return numKeywordsPerLabel;}

  @JsonProperty("outlierK")
  public Integer getOutlierK(){return outlierK;}

  @JsonProperty("outlierThreshold")
  public Double getOutlierThreshold(){return outlierThreshold;}

  @JsonProperty("minDivisibleSize")
  public Double getMinDivisibleSize(){return minDivisibleSize;}

  /**
   * Returns the boxed value, which may be null if the JSON left kDiscount out.
   */
  @JsonProperty("kDiscount")
  public Double getKDiscount(){return kDiscount;}

  @JsonProperty("norm")
  public Integer getNorm() {
    return norm;
  }

  @JsonProperty("w2vDimension")
  public Integer getW2vDimension() {
    return w2vDimension;
  }

  @JsonProperty("w2vWindowSize")
  public Integer getW2vWindowSize() {
    return w2vWindowSize;
  }

  /**
   * Returns the value resolved in the constructor, not necessarily the raw "modelId" from the
   * JSON.
   */
  @JsonProperty("modelId")
  public String getModelId() { return modelId; }

  // The list is derived from analyzerConfig, so incoming values are ignored.
  @JsonProperty("stopwordsList")
  public void setStopwordsList(List<String> stopwordsList) { }


  @Override
  @JsonIgnore
  public String getDefaultSourceFields() {
    // Only the unique ID field goes into the list; the inherited helper combines it with
    // fieldToVectorize into the default source-field string.
    List<String> idList = new ArrayList<>();
    idList.add(uidField);
    // Its result depends on uidField, so a null uidField is passed into the list as a null entry.
    return getDefaultSourceFieldsFromList(idList, fieldToVectorize);
  }

  /**
   * Prints the full analyzerConfig JSON inline, so the output can be long; superclass settings are
   * not printed.
   */
  @Override
  public String toString() {
    return "ClusteringJobConfig{" +
      "modelId='" + modelId + '\'' +
      ", w2vDimension=" + w2vDimension +
      ", w2vWindowSize=" + w2vWindowSize +
      ", norm=" + norm +
      ", analyzerConfig='" + analyzerConfig + '\'' +
      ", uidField='" + uidField + '\'' +
      ", clusteringMethod='" + clusteringMethod + '\'' +
      ", clusterIdField='" + clusterIdField + '\'' +
      ", clusterLabelField='" + clusterLabelField + '\'' +
      ", freqTermField='" + freqTermField + '\'' +
      ", distToCenterField='" + distToCenterField + '\'' +
      ", minDF=" + minDF +
      ", maxDF=" + maxDF +
      ", kExact=" + kExact +
      ", kMax=" + kMax +
      ", kMin=" + kMin +
      ", docLenTrim=" + docLenTrim +
      ", outlierTrim=" + outlierTrim +
      ", shortLen=" + shortLen +
      ", longLen=" + longLen +
      ", numKeywordsPerLabel=" + numKeywordsPerLabel +
      ", outlierK=" + outlierK +
      ", outlierThreshold=" + outlierThreshold +
      ", minDivisibleSize=" + minDivisibleSize +
      ", kDiscount=" + kDiscount +
      ", outputCollection='" + outputCollection + '\'' +
      '}';
  }

  /**
   * The getClass comparison means an instance never equals an instance of a subclass, and
   * super.equals must agree before any of this class's fields are compared.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Handles a null argument before the cast below, which could otherwise fail on a different
    // type.
    if (o == null || getClass() != o.getClass()) return false;
    // The superclass check runs first, so any difference in the settings it compares ends the
    // method early.
    if (!super.equals(o)) return false;

    ClusteringJobConfig that = (ClusteringJobConfig) o;

    // Each check treats two nulls as equal and null versus non-null as different; for example
    // modelId null on both sides passes, while "m1" against null returns false.
    if (modelId != null ? !modelId.equals(that.modelId) : that.modelId != null) return false;
    if (w2vDimension != null ? !w2vDimension.equals(that.w2vDimension) : that.w2vDimension != null) return false;
    if (w2vWindowSize != null ? !w2vWindowSize.equals(that.w2vWindowSize) : that.w2vWindowSize != null) return false;
    if (norm != null ? !norm.equals(that.norm) : that.norm != null) return false;
    if (analyzerConfig != null ? !analyzerConfig.equals(that.analyzerConfig) : that.analyzerConfig != null)
      return false;
    if (uidField != null ? !uidField.equals(that.uidField) : that.uidField != null) return false;
    if (clusteringMethod != null ? !clusteringMethod.equals(that.clusteringMethod) : that.clusteringMethod != null)
      return false;
    if (clusterIdField != null ? !clusterIdField.equals(that.clusterIdField) : that.clusterIdField != null) return false;
    if (clusterLabelField != null ? !clusterLabelField.equals(that.clusterLabelField) : that.clusterLabelField != null)
      return false;
    if (freqTermField != null ? !freqTermField.equals(that.freqTermField) : that.freqTermField != null) return false;
    if (distToCenterField != null ? !distToCenterField.equals(that.distToCenterField) : that.distToCenterField != null)
      return false;
    if (minDF != null ? !minDF.equals(that.minDF) : that.minDF != null) return false;
    if (maxDF != null ? !maxDF.equals(that.maxDF) : that.maxDF != null) return false;
    if (kExact != null ? !kExact.equals(that.kExact) : that.kExact != null) return false;
    if (kMax != null ? !kMax.equals(that.kMax) : that.kMax != null) return false;
    if (kMin != null ? !kMin.equals(that.kMin) : that.kMin != null) return false;
    if (docLenTrim != null ? !docLenTrim.equals(that.docLenTrim) : that.docLenTrim != null) return false;
    if (outlierTrim != null ? !outlierTrim.equals(that.outlierTrim) : that.outlierTrim != null) return false;
    if (shortLen != null ? !shortLen.equals(that.shortLen) : that.shortLen != null) return false;
    if (longLen != null ? !longLen.equals(that.longLen) : that.longLen != null) return false;
    if (numKeywordsPerLabel != null ? !numKeywordsPerLabel.equals(that.numKeywordsPerLabel) : that.numKeywordsPerLabel != null)
      return false;
    if (outlierK!= null ? !outlierK.equals(that.outlierK) : that.outlierK != null) return false;
    if (outlierThreshold!= null ? !outlierThreshold.equals(that.outlierThreshold) : that.outlierThreshold != null) return false;
    if (minDivisibleSize!= null ? !minDivisibleSize.equals(that.minDivisibleSize) : that.minDivisibleSize != null) return false;
    if (kDiscount!= null ? !kDiscount.equals(that.kDiscount) : that.kDiscount != null) return false;
    // The last comparison returns its result directly instead of falling through to return true.
    return outputCollection != null ? outputCollection.equals(that.outputCollection) : that.outputCollection == null;
  }

  /**
   * Combines the same fields that equals compares; a field added to equals must be added here too,
   * or equal objects could get different hash codes.
   */
  @Override
  public int hashCode() {
    // Starts from the superclass hash so the superclass settings that equals checks also affect
    // the result.
    int result = super.hashCode();
    // Each step multiplies the running value by 31 and adds the field's hash, with null counting
    // as 0; for example a running value of 1 and a null modelId give 31 * 1 + 0 = 31.
    result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
    result = 31 * result + (w2vDimension != null ? w2vDimension.hashCode() : 0);
    result = 31 * result + (w2vWindowSize != null ? w2vWindowSize.hashCode() : 0);
    result = 31 * result + (norm != null ? norm.hashCode() : 0);
    result = 31 * result + (analyzerConfig != null ? analyzerConfig.hashCode() : 0);
    result = 31 * result + (uidField != null ? uidField.hashCode() : 0);
    result = 31 * result + (clusteringMethod != null ? clusteringMethod.hashCode() : 0);
    result = 31 * result + (clusterIdField != null ? clusterIdField.hashCode() : 0);
    result = 31 * result + (clusterLabelField != null ? clusterLabelField.hashCode() : 0);
    result = 31 * result + (freqTermField != null ? freqTermField.hashCode() : 0);
    result = 31 * result + (distToCenterField != null ? distToCenterField.hashCode() : 0);
    result = 31 * result + (minDF != null ? minDF.hashCode() : 0);
    result = 31 * result + (maxDF != null ? maxDF.hashCode() : 0);
    result = 31 * result + (kExact != null ? kExact.hashCode() : 0);
    result = 31 * result + (kMax != null ? kMax.hashCode() : 0);
    result = 31 * result + (kMin != null ? kMin.hashCode() : 0);
    result = 31 * result + (docLenTrim != null ? docLenTrim.hashCode() : 0);
    result = 31 * result + (outlierTrim != null ? outlierTrim.hashCode() : 0);
    result = 31 * result + (shortLen != null ? shortLen.hashCode() : 0);
    result = 31 * result + (longLen != null ? longLen.hashCode() : 0);
    result = 31 * result + (numKeywordsPerLabel != null ? numKeywordsPerLabel.hashCode() : 0);
    result = 31 * result + (outlierK != null ? outlierK.hashCode() : 0);
    result = 31 * result + (outlierThreshold != null ? outlierThreshold.hashCode() : 0);
    result = 31 * result + (minDivisibleSize != null ? minDivisibleSize.hashCode() : 0);
    result = 31 * result + (kDiscount != null ? kDiscount.hashCode() : 0);
    result = 31 * result + (outputCollection != null ? outputCollection.hashCode() : 0);
    return result;
  }
}
