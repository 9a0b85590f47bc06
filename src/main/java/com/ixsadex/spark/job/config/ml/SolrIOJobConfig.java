/*
 * Abstract base for Spark job configs that load training data and name an output collection. It
 * holds where the data comes from (collection or other format, filter query, sampling fraction,
 * extra loader options), the field spec holding the text, the fields to load, the random seed and
 * the output settings. Values come in through the JSON-annotated constructor and go out through
 * getters with the same property names. The schema annotations publish titles, defaults, limits
 * and the advanced group for each setting. Only sourceFields can change after construction; two
 * static helpers turn a field-to-vectorize spec into a default list of fields to load.
 */
package com.ixsadex.spark.job.config.ml;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.pipeline.BaseSchemaGrouping;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Annotations.UseSchemaGrouping(BaseSchemaGrouping.class)
public abstract class SolrIOJobConfig extends SparkJobConfig {

  /**
   * Default source fields: null means no fields are given explicitly and the job
   * selects the fields to load at runtime.
   */
  protected static final String SOURCE_FIELDS_IMPLICIT_TO_JOB = null;

  /**
   * These names are used by the schema annotations and, for sourceFields, by its getter; the other
   * getters spell the same names as literals, so renaming a constant alone would make schema and
   * JSON names disagree.
   */
  public static final String TRAINING_COLLECTION = "trainingCollection";
  public static final String FIELD_TO_VECTORIZE = "fieldToVectorize";
  public static final String DATA_FORMAT = "dataFormat";
  public static final String TRAINING_DATAFRAME_CONFIG_OPTIONS = "trainingDataFrameConfigOptions";
  public static final String TRAINING_DATA_FILTER_QUERY = "trainingDataFilterQuery";
  public static final String TRAINING_DATA_SAMPLING_FRACTION = "trainingDataSamplingFraction";
  public static final String RANDOM_SEED = "randomSeed";
  public static final String OUTPUT_COLLECTION = "outputCollection";
  public static final String OVERWRITE_OUTPUT = "overwriteOutput";
  public static final String SOURCE_FIELDS = "sourceFields";

  /**
   * Only trainingCollection and fieldToVectorize are marked required in the schema; the
   * constructor itself accepts null for both.
   */
  @Annotations.SchemaProperty(name = TRAINING_COLLECTION,
    title = "Training Collection",
    description = "Solr Collection containing labeled training data",
    required = true)
  @Annotations.StringProperty(minLength = 1)
  final protected String trainingCollection;

  /**
   * The field1:weight1,field2:weight2 spec is the input the static helpers below parse, keeping
   * only the name before each colon.
   */
  @Annotations.SchemaProperty(name = FIELD_TO_VECTORIZE,
          title = "Field to Vectorize",
          description = "Solr field containing text training data. Data from multiple fields with different weights can be combined by specifying them as field1:weight1,field2:weight2 etc.",
          required = true)
  @Annotations.StringProperty(minLength = 1)
  final protected String fieldToVectorize;

  /**
   * allowedValues lists four formats; any other Spark format name falls outside the published
   * schema even though the field is a plain String.
   */
  @Annotations.SchemaProperty(name = DATA_FORMAT,
          title="Data format",
          description="Spark-compatible format which training data comes in (like 'solr', 'hdfs', 'file', 'parquet' etc)",
          defaultValue="solr",
          hints={"advanced"},
          group = "advanced")
  @Annotations.StringProperty(allowedValues = {"solr", "hdfs", "file", "parquet"})
  final protected String dataFormat;

  @Annotations.SchemaProperty(name = TRAINING_DATAFRAME_CONFIG_OPTIONS,
          title="Dataframe Config Options",
          description="Additional spark dataframe loading configuration options",
          hints={"advanced"},
          group = "advanced")
  final protected Map<String, String> trainingDataFrameConfigOptions;

  @Annotations.SchemaProperty(name = TRAINING_DATA_FILTER_QUERY,
          title="Training data filter query",
          description="Solr query to use when loading training data",
          defaultValue="*:*",
          hints={"advanced"},
          group = "advanced")
  @Annotations.StringProperty(minLength = 3)
  final protected String trainingDataFilterQuery;

  /**
   * The schema range is inclusive at both ends, so 0.0 and 1.0 are both allowed; the stored value
   * is not checked here.
   */
  @Annotations.SchemaProperty(name = TRAINING_DATA_SAMPLING_FRACTION,
          title="Training data sampling fraction",
          description="Fraction of the training data to use",
          defaultValue="1.0",
          hints={"advanced"},
          group = "advanced")
  @Annotations.NumberProperty(maximum = 1.0, minimum = 0.0)
  final protected Double trainingDataSamplingFraction;

  @Annotations.SchemaProperty(name = RANDOM_SEED,
          title="Random seed",
          description="For any deterministic pseudorandom number generation",
          defaultValue="1234",
          hints={"advanced"},
          group = "advanced")
  final protected Long randomSeed;

  @Annotations.SchemaProperty(name = OUTPUT_COLLECTION,
    title = "Output Collection",
    description = "Solr Collection to store model-labeled data to")
  final protected String outputCollection;

  @Annotations.SchemaProperty(name = OVERWRITE_OUTPUT,
    title = "Overwrite Output",
    description = "Overwrite output collection",
    hints={"hidden", "advanced"},
    defaultValue = "true",
    group = "advanced")
  final protected Boolean overwriteOutput;

  /**
   * This is the only non-final field, so setSourceFields can replace it after construction; null
   * means the job picks the fields at runtime, matching getDefaultSourceFields.
   */
  @Annotations.SchemaProperty(name = SOURCE_FIELDS,
    title="Fields to Load",
          description = "Solr fields to load (comma-delimited). Leave empty to allow the job to select the required fields to load at runtime.",
          hints={"advanced"},
          group = "advanced")
  protected String sourceFields;


  /**
   * All settings arrive as nullable boxed values and are stored without defaults or range checks;
   * the parent receives only the id.
   */
  public SolrIOJobConfig(@JsonProperty("id") String id,
                         @JsonProperty("dataFormat") String dataFormat,
                         @JsonProperty("trainingCollection") String trainingCollection,
                         @JsonProperty("trainingDataFilterQuery") String trainingDataFilterQuery,
                         @JsonProperty("trainingDataSamplingFraction") Double trainingDataSamplingFraction,
                         @JsonProperty("trainingDataFrameConfigOptions") Map<String, String> trainingDataFrameConfigOptions,
                         @JsonProperty("outputCollection") String outputCollection,
                         @JsonProperty("overwriteOutput") Boolean overwriteOutput,
                         @JsonProperty("sourceFields") String sourceFields,
                         @JsonProperty("fieldToVectorize") String fieldToVectorize,
                         @JsonProperty("randomSeed") Long randomSeed) {
    super(id);
    this.dataFormat = dataFormat;
    this.trainingCollection = trainingCollection;
    this.trainingDataFilterQuery = trainingDataFilterQuery;
    this.trainingDataSamplingFraction = trainingDataSamplingFraction;
    // A null options map becomes Collections.emptyMap(), which is immutable: readers of the getter
    // can iterate without a null check but cannot add entries. A non-null map is kept by
    // reference, not copied, so later changes by the caller show through.
    this.trainingDataFrameConfigOptions = trainingDataFrameConfigOptions != null ? trainingDataFrameConfigOptions : Collections.emptyMap();
    this.outputCollection = outputCollection;
    this.overwriteOutput = overwriteOutput;
    this.sourceFields = sourceFields;
    this.fieldToVectorize = fieldToVectorize;
    this.randomSeed = randomSeed;
  }

  @JsonProperty("trainingCollection")
  public String getTrainingCollection() {
    return trainingCollection;
  }

  @JsonProperty("dataFormat")
  public String getDataFormat() {
    return dataFormat;
  }

  @JsonProperty("trainingDataFilterQuery")
  public String getTrainingDataFilterQuery() {
    return trainingDataFilterQuery;
  }

  @JsonProperty("trainingDataSamplingFraction")
  public Double getTrainingDataSamplingFraction() {
    return trainingDataSamplingFraction;
  }

  @JsonProperty("trainingDataFrameConfigOptions")
  public Map<String, String> getTrainingDataFrameConfigOptions() {
    return trainingDataFrameConfigOptions;
  }

  @JsonProperty("randomSeed")
  public Long getRandomSeed() {
    return randomSeed;
  }

  @JsonProperty("outputCollection")
  public String getOutputCollection() {
        return outputCollection;
    }

  @JsonProperty("overwriteOutput")
  public Boolean getOverwriteOutput() {
        return overwriteOutput;
    }

  @JsonProperty("fieldToVectorize")
  public String getFieldToVectorize() {
    return fieldToVectorize;
  }

  @JsonProperty(SOURCE_FIELDS)
  public String getSourceFields() {
    return sourceFields;
  }

  /**
   * Because sourceFields takes part in equals and hashCode, changing it on a config already used
   * as a hash-based key or set member changes its hash, and it can no longer be found there.
   */
  public void setSourceFields(String sourceFields) {
    this.sourceFields = sourceFields;
  }

  @JsonIgnore
  public String getDefaultSourceFields() {
    return SOURCE_FIELDS_IMPLICIT_TO_JOB;
  }

  /**
   * Adds the ids first, then one entry for each comma-separated item of fieldToVectorize, keeping
   * the text before its first colon. For example, ids [id] and "title:2.0,body:1.0" give [id,
   * title, body], which StringUtils.toStringList turns into the returned string. Nothing is
   * trimmed or de-duplicated: "title, body" yields " body", and an id that is also a vectorized
   * field appears twice. A null ids or fieldToVectorize throws NullPointerException.
   */
  public static String getDefaultSourceFieldsFromList(List<String> ids, String fieldToVectorize) {
    List<String> uidAndFieldsToVectorize = new ArrayList<>();
    for(String id: ids)
      uidAndFieldsToVectorize.add(id);
    String[] fields = fieldToVectorize.split(",");
    for(String f: fields) {
      String[] temp = f.split(":");
      uidAndFieldsToVectorize.add(temp[0]);
    }
    return StringUtils.toStringList(uidAndFieldsToVectorize);
  }

  /**
   * This overload parses the same way without ids: "title:2.0,body" gives [title, body], and an
   * empty string gives one empty entry, because splitting an empty string yields a single empty
   * element.
   */
  public static String getDefaultSourceFieldsFromList(String fieldToVectorize) {
    List<String> uidAndFieldsToVectorize = new ArrayList<>();
    String[] fields = fieldToVectorize.split(",");
    for(String f: fields) {
      String[] temp = f.split(":");
      uidAndFieldsToVectorize.add(temp[0]);
    }
    return StringUtils.toStringList(uidAndFieldsToVectorize);
  }

  @Override
  public String toString() {
    // Only this class's ten fields are listed; the parent's state is not included.
    return "SolrIOJobConfig{" +
            "trainingCollection='" + trainingCollection + '\'' +
            ", fieldToVectorize='" + fieldToVectorize + '\'' +
            ", dataFormat='" + dataFormat + '\'' +
            ", trainingDataFrameConfigOptions=" + trainingDataFrameConfigOptions +
            ", trainingDataFilterQuery='" + trainingDataFilterQuery + '\'' +
            ", trainingDataSamplingFraction=" + trainingDataSamplingFraction +
            ", randomSeed=" + randomSeed +
            ", outputCollection='" + outputCollection + '\'' +
            ", overwriteOutput=" + overwriteOutput +
            ", sourceFields='" + sourceFields + '\'' +
            '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Because getClass() must match, two different subclasses with identical settings are never
    // equal; parent fields are checked before the ten here.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SolrIOJobConfig that = (SolrIOJobConfig) o;

    if (trainingCollection != null ? !trainingCollection.equals(that.trainingCollection) : that.trainingCollection != null)
      return false;
    if (fieldToVectorize != null ? !fieldToVectorize.equals(that.fieldToVectorize) : that.fieldToVectorize != null)
      return false;
    if (dataFormat != null ? !dataFormat.equals(that.dataFormat) : that.dataFormat != null) return false;
    // Maps compare by their entries, so a config built with null options equals one built with an
    // explicitly empty map, since both hold an empty map.
    if (trainingDataFrameConfigOptions != null ? !trainingDataFrameConfigOptions.equals(that.trainingDataFrameConfigOptions) : that.trainingDataFrameConfigOptions != null)
      return false;
    if (trainingDataFilterQuery != null ? !trainingDataFilterQuery.equals(that.trainingDataFilterQuery) : that.trainingDataFilterQuery != null)
      return false;
    // Double.equals compares bit patterns, so 0.0 and -0.0 differ here while NaN equals NaN.
    if (trainingDataSamplingFraction != null ? !trainingDataSamplingFraction.equals(that.trainingDataSamplingFraction) : that.trainingDataSamplingFraction != null)
      return false;
    if (randomSeed != null ? !randomSeed.equals(that.randomSeed) : that.randomSeed != null) return false;
    if (outputCollection != null ? !outputCollection.equals(that.outputCollection) : that.outputCollection != null)
      return false;
    if (overwriteOutput != null ? !overwriteOutput.equals(that.overwriteOutput) : that.overwriteOutput != null)
      return false;
    return sourceFields != null ? sourceFields.equals(that.sourceFields) : that.sourceFields == null;
  }

  @Override
  public int hashCode() {
    // Folds in the parent hash and then the same ten fields that equals compares, in the same
    // order, with 31 as multiplier and 0 for null, so equal configs get equal hashes.
    int result = super.hashCode();
    result = 31 * result + (trainingCollection != null ? trainingCollection.hashCode() : 0);
    result = 31 * result + (fieldToVectorize != null ? fieldToVectorize.hashCode() : 0);
    result = 31 * result + (dataFormat != null ? dataFormat.hashCode() : 0);
    result = 31 * result + (trainingDataFrameConfigOptions != null ? trainingDataFrameConfigOptions.hashCode() : 0);
    result = 31 * result + (trainingDataFilterQuery != null ? trainingDataFilterQuery.hashCode() : 0);
    result = 31 * result + (trainingDataSamplingFraction != null ? trainingDataSamplingFraction.hashCode() : 0);
    result = 31 * result + (randomSeed != null ? randomSeed.hashCode() : 0);
    result = 31 * result + (outputCollection != null ? outputCollection.hashCode() : 0);
    result = 31 * result + (overwriteOutput != null ? overwriteOutput.hashCode() : 0);
    result = 31 * result + (sourceFields != null ? sourceFields.hashCode() : 0);
    return result;
  }
}
