/*
 * Holds the settings of a supervised training job on top of the inherited vectorization, Solr
 * input/output and model options. The constructor binds each parameter to the JSON key named in
 * its @JsonProperty. It hands the shared options to the superclass and keeps the label field, the
 * class-handling options and the hyperparameter-search options in its own final fields. The
 * getters publish those fields under the same keys, so a config that is written out can be read
 * back. equals and hashCode call the superclass version first and then add the seven local fields,
 * while toString puts the local fields first and nests the superclass text at the end.
 */
package com.ixsadex.spark.job.config.ml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Job config for training a supervised model.
 */
public class SupervisedMLTrainingSparkJobConfig extends MLTrainingSparkJobConfig {

  /**
   * Kept only in this class and not passed to the superclass constructor; getDefaultSourceFields
   * puts it first in the list of fields to read.
   */
  @Annotations.SchemaProperty(
      title = "Label Field",
      description = "Solr field containing labels for training instances (should be single-valued strings)",
      required = true
  )
  protected final String trainingLabelField;

  /**
   * Boxed, so it is null when the key is missing: the constructor stores the value as given, and
   * the schema default of false is not applied here.
   */
  @Annotations.SchemaProperty(
      title = "Grid Search with Cross Validation",
      description = "Perform grid search to optimize hyperparameters",
      defaultValue = "false"
  )
  protected final Boolean gridSearch;

  /**
   * The four allowed values are declared only in the schema annotation; the constructor stores
   * whatever string arrives, including null.
   */
  @Annotations.SchemaProperty(
      title = "Evaluation Metric Type",
      description = "Optimize hyperparameter search over one of [binary, multiclass, regression] metrics, or " +
          "'none'",
      defaultValue = "none",
      hints = "advanced",
      group = "advanced"
  )
  @Annotations.StringProperty(allowedValues = { "binary", "multiclass", "regression", "none" })
  protected final String evaluationMetricType;

  @Annotations.SchemaProperty(
      title = "Auto-balance training classes",
      description = "Ensure that all classes of training data have the same size",
      defaultValue = "true",
      hints = "advanced",
      group = "advanced"
  )
  protected final Boolean autoBalanceClasses;

  /**
   * The schema sets a minimum of 1, but the constructor does no range check, so any Integer or
   * null reaches the getter unchanged.
   */
  @Annotations.SchemaProperty(
      title = "Minimum Labeled Class Size",
      description = "Ensure that all classes of training data have at least this many examples",
      defaultValue = "100",
      hints = "advanced",
      group = "advanced"
  )
  @Annotations.IntegerProperty(minimum = 1)
  protected final Integer minTrainingSamplesPerClass;

  @Annotations.SchemaProperty(
      title = "Make 'Other' Class",
      description = "Create a label class 'Other' which contains all examples not in a class large enough to train on",
      defaultValue = "true",
      hints = "advanced",
      group = "advanced"
  )
  protected final Boolean makeOtherClass;

  @Annotations.SchemaProperty(
      title = "'Other' class name",
      description = "Label class name for the catch-all 'Other' class",
      defaultValue = "Other",
      hints = "advanced",
      group = "advanced"
  )
  @Annotations.StringProperty(minLength = 1)
  protected final String otherClassName;

  /**
   * Some JSON keys differ from the parameter names: vectorNorm fills norm,
   * trainingDataSamplingFraction fills trainingDataSamplingPercentage and trainingLabelField fills
   * labelField. Renaming a key here changes which JSON the config accepts, so the matching getter
   * annotation has to change with it.
   */
  public SupervisedMLTrainingSparkJobConfig(
      @JsonProperty("id") String id,
      @JsonProperty("modelId") String modelId,
      @JsonProperty("analyzerConfig") String analyzerConfig,
      @JsonProperty("withIdf") Boolean withIdf,
      @JsonProperty("vectorNorm") Integer norm,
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
      @JsonProperty("trainingLabelField") String labelField,
      @JsonProperty("sourceFields") String sourceFields,
      @JsonProperty("fieldToVectorize") String fieldToVectorize,
      @JsonProperty("predictedLabelField") String predictedLabelField,
      @JsonProperty("gridSearch") Boolean gridSearch,
      @JsonProperty("evaluationMetricType") String evaluationMetricType,
      @JsonProperty("randomSeed") Long randomSeed,
      @JsonProperty("autoBalanceClasses") Boolean autoBalanceClasses,
      @JsonProperty("minTrainingSamplesPerClass") Integer minTrainingSamplesPerClass,
      @JsonProperty("makeOtherClass") Boolean makeOtherClass,
      @JsonProperty("otherClassName") String otherClassName,
      @JsonProperty("serializeAsMleap")Boolean serializeAsMleap,
      @JsonProperty("minSparkPartitions") Integer minSparkPartitions
  ) {
    // The superclass takes its arguments in a different order from this parameter list:
    // sourceFields and fieldToVectorize come right after overwriteOutput, and randomSeed sits
    // after predictedLabelField, so a new shared option must be placed at its matching position in
    // both lists.
    super(id, modelId, analyzerConfig, withIdf, norm, w2vDimension, w2vWindowSize, w2vMaxSentenceLength, w2vStepSize, w2vMaxIter,
        minDF, maxDF, dataFormat, trainingCollection, trainingDataFilterQuery, trainingDataSamplingPercentage,
        trainingDataFrameConfigOptions, outputCollection, overwriteOutput, sourceFields, fieldToVectorize,
        predictedLabelField, randomSeed, serializeAsMleap, minSparkPartitions);
    // The seven local fields are set after super returns and without null or value checks.
    this.trainingLabelField = labelField;
    this.gridSearch = gridSearch;
    this.evaluationMetricType = evaluationMetricType;
    this.autoBalanceClasses = autoBalanceClasses;
    this.minTrainingSamplesPerClass = minTrainingSamplesPerClass;
    this.makeOtherClass = makeOtherClass;
    this.otherClassName = otherClassName;
  }

  /**
   * Builds a one-element list holding the label field and hands it, with fieldToVectorize, to the
   * inherited helper. For example, label field category_s and fieldToVectorize body_t give the
   * helper the list [category_s] and the string body_t.
   */
  @Override
  public String getDefaultSourceFields() {
    List<String> fields = new ArrayList<>();
    fields.add(getTrainingLabelField());
    return getDefaultSourceFieldsFromList(fields, fieldToVectorize);
  }

  /**
   * Each getter carries the same JSON key as its constructor parameter, which keeps writing and
   * reading the config symmetric.
   */
  @JsonProperty("trainingLabelField")
  public String getTrainingLabelField() {
    return trainingLabelField;
  }

  @JsonProperty("gridSearch")
  public Boolean getGridSearch() {
    return gridSearch;
  }

  @JsonProperty("evaluationMetricType")
  public String getEvaluationMetricType() {
    return evaluationMetricType;
  }

  @JsonProperty("autoBalanceClasses")
  public Boolean getAutoBalanceClasses() {
    return autoBalanceClasses;
  }

  @JsonProperty("minTrainingSamplesPerClass")
  public Integer getMinTrainingSamplesPerClass() {
    return minTrainingSamplesPerClass;
  }

  @JsonProperty("makeOtherClass")
  public Boolean getMakeOtherClass() {
    return makeOtherClass;
  }

  @JsonProperty("otherClassName")
  public String getOtherClassName() {
    return otherClassName;
  }

  /**
   * String fields are wrapped in single quotes and the superclass text is nested at the end,
   * inside the closing brace.
   */
  @Override
  public String toString() {
    return "SupervisedMLTrainingSparkJobConfig{" +
        "trainingLabelField='" + trainingLabelField + '\'' +
        ", gridSearch=" + gridSearch +
        ", evaluationMetricType='" + evaluationMetricType + '\'' +
        ", autoBalanceClasses=" + autoBalanceClasses +
        ", minTrainingSamplesPerClass=" + minTrainingSamplesPerClass +
        ", makeOtherClass=" + makeOtherClass +
        ", otherClassName='" + otherClassName + '\'' +
        ", " + super.toString() +
        '}';
  }

  /**
   * Uses getClass rather than instanceof, so an instance of a subclass never equals an instance of
   * this class; the superclass comparison runs before the cast and the field checks.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    SupervisedMLTrainingSparkJobConfig that = (SupervisedMLTrainingSparkJobConfig) o;

    // Each field is compared null-safely: two nulls match, a null and a non-null do not.
    if (trainingLabelField != null ? !trainingLabelField.equals(that.trainingLabelField) : that.trainingLabelField != null)
      return false;
    if (gridSearch != null ? !gridSearch.equals(that.gridSearch) : that.gridSearch != null)
      return false;
    if (evaluationMetricType != null ? !evaluationMetricType.equals(that.evaluationMetricType) : that.evaluationMetricType != null)
      return false;
    if (autoBalanceClasses != null ? !autoBalanceClasses.equals(that.autoBalanceClasses) : that.autoBalanceClasses != null)
      return false;
    if (minTrainingSamplesPerClass != null ? !minTrainingSamplesPerClass.equals(that.minTrainingSamplesPerClass) : that.minTrainingSamplesPerClass != null)
      return false;
    if (makeOtherClass != null ? !makeOtherClass.equals(that.makeOtherClass) : that.makeOtherClass != null)
      return false;
    return otherClassName != null ? otherClassName.equals(that.otherClassName) : that.otherClassName == null;
  }

  /**
   * Combines the superclass hash with the same seven fields that equals compares, in the same
   * order. Each step multiplies by 31 and adds the field hash, or 0 for null. With all seven
   * fields null, the result is the superclass hash times 31 to the seventh power, wrapped to int
   * range.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (trainingLabelField != null ? trainingLabelField.hashCode() : 0);
    result = 31 * result + (gridSearch != null ? gridSearch.hashCode() : 0);
    result = 31 * result + (evaluationMetricType != null ? evaluationMetricType.hashCode() : 0);
    result = 31 * result + (autoBalanceClasses != null ? autoBalanceClasses.hashCode() : 0);
    result = 31 * result + (minTrainingSamplesPerClass != null ? minTrainingSamplesPerClass.hashCode() : 0);
    result = 31 * result + (makeOtherClass != null ? makeOtherClass.hashCode() : 0);
    result = 31 * result + (otherClassName != null ? otherClassName.hashCode() : 0);
    return result;
  }
}
