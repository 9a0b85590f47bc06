/*
 * Holds the settings for training a random forest text classifier: the three forest parameters
 * kept here (tree depth, bin count, tree count) plus every shared training, vectorizing and
 * data-source setting, which the constructor hands straight to the parent class. Jackson reads it
 * from JSON through the annotated constructor and writes it back through the annotated getters.
 * The schema annotations publish each parameter's title, default and allowed range. Equality,
 * hashing and the string form combine these three values with the parent's.
 */
package com.ixsadex.spark.job.config.ml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Map;

/**
 * TYPE supplies both the schema type and the Jackson type name, so editing the constant renames
 * this job type in both places at once.
 */
@Annotations.Schema(type = RandomForestsClassifierJobConfig.TYPE,
  title = "Random Forest Classifier Training",
  description = "Use this job when you have training data and you want to train a random forest model to classify text into groups.")
@JsonTypeName(RandomForestsClassifierJobConfig.TYPE)
public class RandomForestsClassifierJobConfig extends SupervisedMLTrainingSparkJobConfig {
  public static final String TYPE = "random_forests_classifier";

  /**
   * The defaults and limits in these annotations are schema metadata only: the constructor stores
   * whatever arrives, so JSON that omits maxDepth, maxBins or numTrees leaves the field null
   * rather than 5, 32 or 20.
   */
  @Annotations.SchemaProperty(title = "Maximum tree depth",
    description = "Maximum depth of the tree (>= 0).  E.g., depth 0 means 1 leaf node; depth 1 means 1 internal node + 2 leaf nodes.",
    defaultValue = "5")
  @Annotations.IntegerProperty(minimum = 1l, maximum = 20l)
  final protected Integer maxDepth;

  @Annotations.SchemaProperty(title = "Maximum number of discretizing bins",
    description = "Max number of bins for discretizing continuous features. Must be >=2 and >= number of categories for any categorical feature.",
    defaultValue = "32")
  @Annotations.IntegerProperty(minimum = 2l, maximum = 128l)
  final protected Integer maxBins;

  @Annotations.SchemaProperty(title = "Number of trees",
    description = "Number of trees to train (>= 1)",
    defaultValue = "20")
  @Annotations.IntegerProperty(minimum = 1l, maximum = 1000l)
  final protected Integer numTrees;

  /**
   * Parameter order follows the JSON property list, not the parent's: randomSeed arrives after
   * numTrees here but goes to the parent right after evaluationMetricType. The
   * trainingDataSamplingFraction property is read into trainingDataSamplingPercentage and passed
   * on unchanged.
   */
  public RandomForestsClassifierJobConfig(@JsonProperty("id") String id,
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
                                          @JsonProperty("gridSearch") Boolean gridSearch,
                                          @JsonProperty("evaluationMetricType") String evaluationMetricType,
                                          @JsonProperty("maxDepth") Integer maxDepth,
                                          @JsonProperty("maxBins") Integer maxBins,
                                          @JsonProperty("numTrees") Integer numTrees,
                                          @JsonProperty("randomSeed") Long randomSeed,
                                          @JsonProperty("autoBalanceClasses") Boolean autoBalanceClasses,
                                          @JsonProperty("minTrainingSamplesPerClass") Integer minTrainingSamplesPerClass,
                                          @JsonProperty("makeOtherClass") Boolean makeOtherClass,
                                          @JsonProperty("otherClassName") String otherClassName,
                                          @JsonProperty("serializeAsMleap") Boolean serializeAsMleap,
                                          @JsonProperty("minSparkPartitions") Integer minSparkPartitions) {
    // Argument order must match the parent constructor exactly, because neighbouring values of the
    // same type (several Strings, Booleans and Integers) would still compile if swapped.
    super(id, modelId, analyzerConfig, withIdf, norm, w2vDimension, w2vWindowSize,
      w2vMaxSentenceLength, w2vStepSize, w2vMaxIter, minDF, maxDF, dataFormat, trainingCollection,
      trainingDataFilterQuery, trainingDataSamplingPercentage,
      trainingDataFrameConfigOptions, outputCollection, overwriteOutput, labelField, sourceFields,
      fieldToVectorize, predictedLabelField, gridSearch, evaluationMetricType, randomSeed,
      autoBalanceClasses, minTrainingSamplesPerClass, makeOtherClass, otherClassName, serializeAsMleap, minSparkPartitions);
    // These fields are final, so this is their only assignment; no null or range check is made.
    this.maxDepth = maxDepth;
    this.maxBins = maxBins;
    this.numTrees = numTrees;
  }

  @JsonProperty("maxDepth")
  public Integer getMaxDepth() {
    return maxDepth;
  }

  @JsonProperty("maxBins")
  public Integer getMaxBins() {
    return maxBins;
  }

  @JsonProperty("numTrees")
  public Integer getNumTrees() {
    return numTrees;
  }

  @Override
  public String toString() {
    // Prints this class's three values in braces, then the literal " + " and the parent's string,
    // e.g. RandomForestsClassifierJobConfig{maxDepth=5, maxBins=32, numTrees=20} + followed by the
    // parent text.
    return "RandomForestsClassifierJobConfig{" +
            "maxDepth=" + maxDepth +
            ", maxBins=" + maxBins +
            ", numTrees=" + numTrees +
            '}'+" + "+super.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass() instead of using instanceof means a subclass instance never equals an
    // instance of this class, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;
    // Parent fields are compared first, and the three forest values are checked only if those
    // match; two nulls count as equal.
    if (!super.equals(o)) return false;

    RandomForestsClassifierJobConfig that = (RandomForestsClassifierJobConfig) o;

    if (maxDepth != null ? !maxDepth.equals(that.maxDepth) : that.maxDepth != null) return false;
    if (maxBins != null ? !maxBins.equals(that.maxBins) : that.maxBins != null) return false;
    return numTrees != null ? numTrees.equals(that.numTrees) : that.numTrees == null;
  }

  @Override
  public int hashCode() {
    // Folds in the same three fields that equals compares, with null adding 0, so equal configs
    // hash alike; with parent hash h and values 5, 32, 20 the result is 29791*h + 5817, wrapping
    // on int overflow.
    int result = super.hashCode();
    result = 31 * result + (maxDepth != null ? maxDepth.hashCode() : 0);
    result = 31 * result + (maxBins != null ? maxBins.hashCode() : 0);
    result = 31 * result + (numTrees != null ? numTrees.hashCode() : 0);
    return result;
  }
}
