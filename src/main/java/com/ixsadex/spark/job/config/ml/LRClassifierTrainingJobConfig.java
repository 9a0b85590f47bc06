/*
 * Holds the settings for a logistic regression text-classifier training job, adding three solver
 * parameters to the shared supervised-training settings. Jackson builds an instance through the
 * annotated constructor. That constructor passes every shared setting up to
 * SupervisedMLTrainingSparkJobConfig and keeps only regularizationWeight, elasticNetWeight and
 * maxIters itself. The three getters write those values back out under the same JSON keys they
 * were read from. toString, equals and hashCode each extend the parent's version with these three
 * fields, so two configs are equal only when both the inherited state and the three solver values
 * match.
 */
package com.ixsadex.spark.job.config.ml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations.*;

import java.util.Map;

/**
 * Both the schema type and the Jackson subtype name read the same TYPE constant, so they cannot
 * drift apart; changing TYPE changes the name that serialized configs must carry to be read back
 * as this class.
 */
@Schema(type = LRClassifierTrainingJobConfig.TYPE,
    title = "Logistic Regression Classifier Training",
    description = "Use this job when you have training data and you want to "+
                  "train a logistic regression model to classify text into groups.")
@JsonTypeName(LRClassifierTrainingJobConfig.TYPE)
public class LRClassifierTrainingJobConfig extends SupervisedMLTrainingSparkJobConfig {

  public static final String TYPE = "logistic_regression_classifier_trainer";

  /**
   * Boxed, so it is null when the JSON omits the key; the 0.01 default is only declared in the
   * schema and is not applied by the constructor. When elasticNetWeight is 0 the penalty is pure
   * L2 and this value is its lambda.
   */
  @SchemaProperty(title="Regularization weight",
                  description="Degree of regularization to use when training (L2 lambda parameter if elasticNetWeight = 0)",
                  defaultValue="0.01")
  @NumberProperty(minimum = 1e-6, maximum = 1.0)
  protected final Double regularizationWeight;

  /**
   * Mixes the two penalties: 0.0 gives pure ridge (L2), 1.0 gives pure lasso (L1), and 0.5 weights
   * them equally; regularizationWeight scales the combined penalty.
   */
  @SchemaProperty(title="Elastic net weight",
                  description="Value between 0 and 1 to interpolate between ridge (0.0) and lasso (1.0) regression",
                  defaultValue="0.0")
  @NumberProperty(minimum = 0.0, maximum = 1.0)
  protected final Double elasticNetWeight;

  /**
   * Caps solver iterations between 1 and 20 in the schema; like the other two fields it may arrive
   * as null.
   */
  @SchemaProperty(title="Maximum number of iterations",
                  description="Maximum number of iterations to perform before halting, even if the convergence criterion has not been met.",
                  defaultValue="10")
  @NumberProperty(maximum = 20.0, minimum = 1.0)
  protected final Integer maxIters;

  @JsonCreator
  public LRClassifierTrainingJobConfig(@JsonProperty("id") String id,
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
                                       @JsonProperty("trainingLabelField") String labelField,
                                       @JsonProperty("sourceFields") String sourceFields,
                                       @JsonProperty("fieldToVectorize") String fieldToVectorize,
                                       @JsonProperty("predictedLabelField") String predictedLabelField,
                                       @JsonProperty("regularizationWeight") Double regularizationWeight,
                                       @JsonProperty("elasticNetWeight") Double elasticNetWeight,
                                       @JsonProperty("maxIters") Integer maxIters,
                                       @JsonProperty("gridSearch") Boolean gridSearch,
                                       @JsonProperty("evaluationMetricType") String evaluationMetricType,
                                       @JsonProperty("randomSeed") Long randomSeed,
                                       @JsonProperty("autoBalanceClasses") Boolean autoBalanceClasses,
                                       @JsonProperty("minTrainingSamplesPerClass") Integer minTrainingSamplesPerClass,
                                       @JsonProperty("makeOtherClass") Boolean makeOtherClass,
                                       @JsonProperty("otherClassName") String otherClassName,
                                       @JsonProperty("serializeAsMleap") Boolean serializeAsMleap,
                                       @JsonProperty("minSparkPartitions") Integer minSparkPartitions) {
    // Arguments go to the parent by position, in its order, which is this constructor's order with
    // the three logistic regression parameters taken out. Many neighbouring parameters share a
    // type, so swapping two of them would still compile.
    super(id,
          modelId,
          analyzerConfig,
          withIdf,
          norm,
          w2vDimension,
          w2vWindowSize,
          w2vMaxSentenceLength,
          w2vStepSize,
          w2vMaxIter,
          minDF,
          maxDF,
          dataFormat,
          trainingCollection,
          trainingDataFilterQuery,
          trainingDataSamplingPercentage,
          trainingDataFrameConfigOptions,
          outputCollection,
          overwriteOutput,
          labelField,
          sourceFields,
          fieldToVectorize,
          predictedLabelField,
          gridSearch,
          evaluationMetricType,
          randomSeed,
          autoBalanceClasses,
          minTrainingSamplesPerClass,
          makeOtherClass,
          otherClassName,
          serializeAsMleap,
          minSparkPartitions);
    // Java requires the super call first, so the subclass fields are assigned only after all
    // inherited state is set.
    this.regularizationWeight = regularizationWeight;
    this.elasticNetWeight = elasticNetWeight;
    this.maxIters = maxIters;
  }

  @JsonProperty("regularizationWeight")
  public Double getRegularizationWeight() { return regularizationWeight; }

  @JsonProperty("elasticNetWeight")
  public Double getElasticNetWeight() { return elasticNetWeight; }

  @JsonProperty("maxIters")
  public Integer getMaxIters() { return maxIters; }

  @Override
  public String toString() {
    // Lists this class's three fields first, then embeds the parent's string, so the full
    // inherited configuration appears in one line.
    return "LRClassifierTrainingJobConfig{" +
            "regularizationWeight=" + regularizationWeight +
            ", elasticNetWeight=" + elasticNetWeight +
            ", maxIters=" + maxIters +
            ", " + super.toString() +
            '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass() rather than using instanceof means a config of any other subclass never
    // equals this one, which keeps equals symmetric across the hierarchy.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    LRClassifierTrainingJobConfig that = (LRClassifierTrainingJobConfig) o;

    // Null-safe comparison: two nulls count as equal, and a null never equals a set value.
    if (regularizationWeight != null ? !regularizationWeight.equals(that.regularizationWeight) : that.regularizationWeight != null)
      return false;
    if (elasticNetWeight != null ? !elasticNetWeight.equals(that.elasticNetWeight) : that.elasticNetWeight != null)
      return false;
    return maxIters != null ? maxIters.equals(that.maxIters) : that.maxIters == null;
  }

  @Override
  public int hashCode() {
    // Starts from the parent's hash and folds in each field with the usual multiply-by-31 step;
    // null fields add 0, matching the null handling in equals so that equal configs hash alike.
    int result = super.hashCode();
    result = 31 * result + (regularizationWeight != null ? regularizationWeight.hashCode() : 0);
    result = 31 * result + (elasticNetWeight != null ? elasticNetWeight.hashCode() : 0);
    result = 31 * result + (maxIters != null ? maxIters.hashCode() : 0);
    return result;
  }
}
