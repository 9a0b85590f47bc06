/*
 * Holds the settings for a licensed stage that runs a stored model on each response document and
 * puts the prediction on a field or, when flagged, in the context. Jackson fills every field
 * through the constructor and reads them back through the getters. equals and hashCode compare all
 * six settings plus the base class state. The license capability is fixed and kept out of the
 * JSON.
 */
package com.ixsadex.apollo.pipeline.query.config.responses;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(
  type = ResponseMLQueryStageConfig.TYPE,
  title = "Machine Learning (Responses)",
  description = "Invokes a machine learning model to make a prediction on a document coming out of Solr.",
  category = "Responses",
  categoryPriority = 4)
@JsonTypeName(ResponseMLQueryStageConfig.TYPE)
public class ResponseMLQueryStageConfig extends StageConfig implements RequiresLicensedCapability {
  public final static String TYPE = "response-machine-learning";

  /**
   * The schema marks this as required, at least one character long and a reference to a model
   * blob, but the constructor checks none of these.
   */
  @Annotations.SchemaProperty(
      title = "Machine Learning Model ID",
      description = "The ID of the ML model stored in the Fusion blob store.",
      required = true)
  @Annotations.StringProperty(
      minLength = 1,
      blobType = BlobResourceType.ML_MODEL,
      reference = FusionResourceType.BLOB)
  private final String modelId;

  /**
   * The "body_t" default lives only in the schema, so a config without this property stores null
   * here.
   */
  @Annotations.SchemaProperty(
      title = "Document Feature Field",
      description = "Name of the field to extract document features from (model input).",
      defaultValue = "body_t")
  @Annotations.StringProperty(
      minLength = 1)
  private final String docFeatureFieldName;

  @Annotations.SchemaProperty(
      title = "Prediction Field Name",
      description = "Name of the field to store the prediction (model output) in the document.",
      required = true)
  private final String predictionFieldName;

  @Annotations.SchemaProperty(
      title = "Default Value",
      description = "Value to provide if a prediction cannot be made for a document.",
      required = false)
  private final String defaultValue;

  /**
   * This field and storeInContext are boxed Booleans with three states: true, false, or null when
   * the property is absent. This class does not apply the schema default of false, so callers that
   * unbox them must handle null.
   */
  @Annotations.SchemaProperty(
      title = "Fail on Error",
      description = "Flag to indicate if this stage should throw an exception if an error occurs while generating a prediction for a document.",
      required = false,
      defaultValue = "false")
  private final Boolean failOnError;

  @Annotations.SchemaProperty(
    title = "Store the Prediction in the Context",
    description = "Flag to indicate that the prediction should be set as a context property instead of setting a field on the document.",
    required = false,
    defaultValue = "false")
  private final Boolean storeInContext;

  public ResponseMLQueryStageConfig(
      @JsonProperty("id") String id,
      @JsonProperty("modelId") String modelId,
      @JsonProperty("docFeatureFieldName") String docFeatureFieldName,
      @JsonProperty("predictionFieldName") String predictionFieldName,
      @JsonProperty("defaultValue") String defaultValue,
      @JsonProperty("failOnError") Boolean failOnError,
      @JsonProperty("storeInContext") Boolean storeInContext)
  {
    super(id);
    this.modelId = modelId;
    this.docFeatureFieldName = docFeatureFieldName;
    this.predictionFieldName = predictionFieldName;
    this.defaultValue = defaultValue;
    this.failOnError = failOnError;
    this.storeInContext = storeInContext;
  }

  @JsonProperty("modelId")
  public String getModelId() {
    return modelId;
  }

  @JsonProperty("docFeatureFieldName")
  public String getDocFeatureFieldName() {
    return docFeatureFieldName;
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

  /**
   * The method is final and ignored by Jackson, so every instance and subclass reports the same
   * capability, and the value is never written to or read from the stored config.
   */
  @Override
  @JsonIgnore
  final public String getRequiredLicensedCapability() {
    return "fusion.ai";
  }

  @Override
  public String toString() {
    // Lists only the six stage settings, not the id held by the base class.
    return "ResponseMLStageConfig{" +
        "modelId='" + modelId + '\'' +
        ", docFeatureFieldName='" + docFeatureFieldName + '\'' +
        ", predictionFieldName='" + predictionFieldName + '\'' +
        ", defaultValue='" + defaultValue + '\'' +
        ", failOnError=" + failOnError +
        ", storeInContext=" + storeInContext +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes means an instance of a subclass never equals one of this class,
    // which keeps the check symmetric. super.equals then compares the base class state before the
    // fields are checked.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    ResponseMLQueryStageConfig that = (ResponseMLQueryStageConfig) o;

    // Each field comparison treats two nulls as equal and a null against a value as unequal.
    if (modelId != null ? !modelId.equals(that.modelId) : that.modelId != null) return false;
    if (docFeatureFieldName != null ? !docFeatureFieldName.equals(that.docFeatureFieldName) : that.docFeatureFieldName != null)
      return false;
    if (predictionFieldName != null ? !predictionFieldName.equals(that.predictionFieldName) : that.predictionFieldName != null)
      return false;
    if (defaultValue != null ? !defaultValue.equals(that.defaultValue) : that.defaultValue != null) return false;
    if (failOnError != null ? !failOnError.equals(that.failOnError) : that.failOnError != null) return false;
    return storeInContext != null ? storeInContext.equals(that.storeInContext) : that.storeInContext == null;
  }

  @Override
  public int hashCode() {
    // Folds in the same six fields as equals, in the same order, so equal objects hash equally; a
    // null field counts as 0. Example: if super.hashCode() is 1 and all fields are null, the
    // result is 31 to the sixth power, 887503681.
    int result = super.hashCode();
    result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
    result = 31 * result + (docFeatureFieldName != null ? docFeatureFieldName.hashCode() : 0);
    result = 31 * result + (predictionFieldName != null ? predictionFieldName.hashCode() : 0);
    result = 31 * result + (defaultValue != null ? defaultValue.hashCode() : 0);
    result = 31 * result + (failOnError != null ? failOnError.hashCode() : 0);
    result = 31 * result + (storeInContext != null ? storeInContext.hashCode() : 0);
    return result;
  }
}
