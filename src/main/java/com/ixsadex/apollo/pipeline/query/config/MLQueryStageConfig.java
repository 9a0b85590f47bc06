/*
 * Holds the settings for a query pipeline stage that, as its schema describes, feeds request
 * fields to a model stored as a blob and stores the prediction in a request field or the context.
 * Jackson builds the object through the annotated constructor when the stage type is
 * "machine-learning-query", and the getters write the same property names back out, so a config
 * survives a read and write round trip unchanged. The schema annotations drive the stage form and
 * its declared limits, but the constructor itself checks nothing. The class reports "fusion.ai" as
 * its required licensed capability. equals and hashCode cover all six settings plus the state
 * compared by StageConfig.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Objects;

@Annotations.Schema(
    type = MLQueryStageConfig.TYPE,
    title = "Machine Learning",
    description = "Use a machine learning model to generate a prediction about a query.",
    category = "Advanced",
    categoryPriority = 2
)
@JsonTypeName(value = MLQueryStageConfig.TYPE)
public class MLQueryStageConfig extends StageConfig implements RequiresLicensedCapability {

  /**
   * Serves as both the schema type and the Jackson subtype name, so renaming it stops stored
   * configs that use the old name from being read as this class.
   */
  public static final String TYPE = "machine-learning-query";

  @Annotations.SchemaProperty(
      title = "Machine Learning Model ID",
      description = "The ID of the ML model stored in the Fusion blob store. If you trained a model using a Fusion Job, " +
          "by default the model ID will be the same as the job name.",
      required = true)
  @Annotations.StringProperty(minLength = 1, blobType = BlobResourceType.ML_MODEL, reference = FusionResourceType.BLOB)
  private final String modelId;

  /**
   * Kept as the raw string. A value such as "q:1.0,title:0.5" is stored exactly as given and is
   * not split into names and weights here.
   */
  @Annotations.SchemaProperty(
      title = "Query Feature Field",
      description = "Name of Request fields to feed into the model. Can be a single field name, or multiple field names are supported in this format: field1:weight,field2:weight,field3:weight",
      defaultValue = "q",
      required = true)
  @Annotations.StringProperty(minLength = 1)
  private final String queryFeatureFieldName;

  @Annotations.SchemaProperty(
      title = "Prediction Field Name",
      description = "Name of the Request field to store the prediction",
      required = true)
  @Annotations.StringProperty(minLength = 1)
  private final String predictionFieldName;

  /**
   * May be null. No fallback is applied in this class.
   */
  @Annotations.SchemaProperty(
      title = "Default Value",
      description = "Value to provide if a prediction cannot be made")
  private final String defaultValue;

  /**
   * A Boolean object, so it is null when the JSON omits it. The schema default "false" is not
   * filled in by the constructor, so readers must handle null.
   */
  @Annotations.SchemaProperty(
      title = "Fail on Error",
      description = "Flag to indicate if this stage should throw an exception if an error occurs " +
          "while generating a prediction for a document.",
      defaultValue = "false")
  private final Boolean failOnError;

  @Annotations.SchemaProperty(
      title = "Store the Prediction in the Context",
      description = "Flag to indicate that the prediction should be set as a context property instead of " +
          "setting a field on the document.",
      defaultValue = "false")
  private final Boolean storeInContext;

  /**
   * Assigns each argument exactly as received. It performs no null checks, and it does not enforce
   * the schema's required flags or minLength.
   */
  @JsonCreator
  public MLQueryStageConfig(@JsonProperty("id") String id,
                            @JsonProperty("modelId") String modelId,
                            @JsonProperty("queryFeatureFieldName") String queryFeatureFieldName,
                            @JsonProperty("predictionFieldName") String predictionFieldName,
                            @JsonProperty("defaultValue") String defaultValue,
                            @JsonProperty("failOnError") Boolean failOnError,
                            @JsonProperty("storeInContext") Boolean storeInContext) {
    super(id);
    this.modelId = modelId;
    this.queryFeatureFieldName = queryFeatureFieldName;
    this.predictionFieldName = predictionFieldName;
    this.defaultValue = defaultValue;
    this.failOnError = failOnError;
    this.storeInContext = storeInContext;
  }

  @JsonProperty("modelId")
  public String getModelId() {
    return modelId;
  }

  @JsonProperty("queryFeatureFieldName")
  public String getQueryFeatureFieldName() {
    return queryFeatureFieldName;
  }

  @JsonProperty("predictionFieldName")
  public String getPredictionFieldName() {
    return predictionFieldName;
  }

  @JsonProperty("defaultValue")
  public String getDefaultValue() {
    return defaultValue;
  }

  @JsonProperty("failOnError")
  public Boolean getFailOnError() {
    return failOnError;
  }

  @JsonProperty("storeInContext")
  public Boolean getStoreInContext() {
    return storeInContext;
  }

  @JsonIgnore
  @Override
  public final String getRequiredLicensedCapability() {
    return "fusion.ai";
  }

  /**
   * Leaves out the stage id and prints a null setting as the text null.
   */
  @Override
  public String toString() {
    return "MLQueryStageConfig{" +
        "modelId='" + modelId + '\'' +
        ", queryFeatureFieldName='" + queryFeatureFieldName + '\'' +
        ", predictionFieldName='" + predictionFieldName + '\'' +
        ", defaultValue='" + defaultValue + '\'' +
        ", failOnError=" + failOnError +
        ", storeInContext=" + storeInContext +
        '}';
  }

  /**
   * Two nulls count as equal, and null against a non-null value does not. In all other cases the
   * result comes from lhs.equals(rhs).
   */
  private final boolean eqNullSafe(Object lhs, Object rhs) {
    return lhs != null ? lhs.equals(rhs) : rhs == null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // Uses an exact class match instead of instanceof, so an instance of a subclass never equals
    // an instance of this class.
    if (o == null || getClass() != o.getClass())
      return false;
    // Lets StageConfig compare its own inherited state before the fields declared here are
    // checked.
    if (!super.equals(o))
      return false;

    MLQueryStageConfig that = (MLQueryStageConfig) o;

    if (!eqNullSafe(modelId, that.modelId))
      return false;
    if (!eqNullSafe(queryFeatureFieldName, that.queryFeatureFieldName))
      return false;
    if (!eqNullSafe(predictionFieldName, that.predictionFieldName))
      return false;
    if (!eqNullSafe(defaultValue, that.defaultValue))
      return false;
    if (!eqNullSafe(failOnError, that.failOnError))
      return false;
    if (!eqNullSafe(storeInContext, that.storeInContext))
      return false;

    return true;
  }

  /**
   * Hashes the same six fields that equals compares, together with the superclass hash, so equal
   * configs give equal hash codes.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        super.hashCode(), modelId, queryFeatureFieldName, predictionFieldName, defaultValue, failOnError, storeInContext);
  }
}
