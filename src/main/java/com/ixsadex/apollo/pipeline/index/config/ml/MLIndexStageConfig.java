/*
 * Holds the settings for an indexing stage that runs a stored model over document fields and
 * records its prediction, and describes those settings both for JSON binding and for the generated
 * form schema. Jackson reads the eight constructor parameters by property name and writes them
 * back through the getters with the same names, so a JSON name appears in two places and must be
 * changed in both. The class also reports a licensed capability that the stage needs, and defines
 * value equality over all its settings plus those of the base class.
 */
package com.ixsadex.apollo.pipeline.index.config.ml;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * The type name here and the schema type below both use the TYPE constant, so the JSON
 * discriminator and the schema type stay in step.
 */
@JsonTypeName(value = MLIndexStageConfig.TYPE)
@Annotations.Schema(
      type = MLIndexStageConfig.TYPE,
      title = "Machine Learning",
      description = "Invokes a machine learning model to make a prediction on a document during indexing.",
      category = "Advanced",
      categoryPriority = 2)
public class MLIndexStageConfig extends StageConfig implements RequiresLicensedCapability {

   public static final String TYPE = "machine-learning";

   /**
    * Required and at least one character long, and marked as a reference to a blob resource of the
    * model type.
    */
   @Annotations.SchemaProperty(
         title = "Machine Learning Model ID",
         description = "The ID of the ML model stored in the Fusion blob store. " +
               "If you trained a model using a Fusion Job, by default the model ID will be the same as the job name.",
         required = true)
   @Annotations.StringProperty(minLength = 1, blobType = BlobResourceType.ML_MODEL, reference = FusionResourceType.BLOB)
   private final String modelId;

   /**
    * The value may be one field name or a comma separated list of name:weight pairs; this class
    * stores the raw string and does no parsing of that format.
    */
   @Annotations.SchemaProperty(
         title = "Document Feature Field",
         description = "Name of fields to feed into the model. " +
               "Can be a single field name, or multiple field names are supported in this format:" +
               " field1:weight,field2:weight,field3:weight",
         required = true,
         defaultValue = "body_t")
   @Annotations.StringProperty(minLength = 1)
   private final String docFeatureFieldName;

   @Annotations.SchemaProperty(
         title = "Prediction Field Name",
         description = "Name of the field to store the prediction (model output) in the document.",
         required = true)
   private final String predictionFieldName;

   /**
    * Null when not configured; nothing in this class substitutes a value.
    */
   @Annotations.SchemaProperty(
         title = "Default Value",
         description = "Value to provide if a prediction cannot be made",
         required = false)
   private final String defaultValue;

   /**
    * The three flags are boxed, so a JSON document that omits them yields null rather than the
    * schema default of false; readers of the getters must treat null as a possible value.
    */
   @Annotations.SchemaProperty(
         title = "Fail on Error",
         description = "Flag to indicate if this stage should throw an exception if an error occurs while generating a " +
               "prediction for a document.",
         required = false,
         defaultValue = "false")
   private final Boolean failOnError;

   @Annotations.SchemaProperty(
         title = "Store the Prediction in the Context",
         description = "Flag to indicate that the prediction should be set as a context property instead of setting " +
               "a field on the document.",
         required = false,
         defaultValue = "false")
   private final Boolean storeInContext;

   @Annotations.SchemaProperty(
         title = "Include Raw Predictions and Scores",
         description = "Flag to indicate that raw predictions and scores, in addition to the best prediction, should be set on the document.",
         required = false,
         defaultValue = "false")
   private final Boolean includeRawPredictions;

   /**
    * Constructor for code: it leaves defaultValue null and passes false for all three flags, so
    * objects built this way never carry null flags.
    */
   public MLIndexStageConfig(String id, String modelId, String docFeatureFieldName, String predictionFieldName) {
      this(id, modelId, docFeatureFieldName, predictionFieldName, null, false, false, false);
   }

   /**
    * Used by Jackson for deserialization; every argument is stored unchanged, with no null checks
    * or defaults applied here.
    */
   public MLIndexStageConfig(
      @JsonProperty("id") String id,
      @JsonProperty("modelId") String modelId,
      @JsonProperty("docFeatureFieldName") String docFeatureFieldName,
      @JsonProperty("predictionFieldName") String predictionFieldName,
      @JsonProperty("defaultValue") String defaultValue,
      @JsonProperty("failOnError") Boolean failOnError,
      @JsonProperty("storeInContext") Boolean storeInContext,
      @JsonProperty("includeRawPredictions") Boolean includeRawPredictions)
   {
      // The id goes to the base class, whose equality and hash are folded into this class's
      // results through super.equals and super.hashCode.
      super(id);
      this.modelId = modelId;
      this.docFeatureFieldName = docFeatureFieldName;
      this.predictionFieldName = predictionFieldName;
      this.defaultValue = defaultValue;
      this.failOnError = failOnError;
      this.storeInContext = storeInContext;
      this.includeRawPredictions = includeRawPredictions;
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

   @JsonProperty("includeRawPredictions")
   public Boolean getIncludeRawPredictions() {
      return includeRawPredictions;
   }

   /**
    * Ignored by Jackson, so the capability name is neither written to nor read from the stage
    * JSON; final, so a subclass cannot change which capability the stage requires.
    */
   @Override
   @JsonIgnore
   public final String getRequiredLicensedCapability() {
      return "fusion.ai";
   }

   /**
    * The id held by the base class is left out of this text; only the seven fields declared here
    * appear.
    */
   @Override
   public String toString() {
      return "MLIndexStageConfig{" +
            "modelId='" + modelId + '\'' +
            ", docFeatureFieldName='" + docFeatureFieldName + '\'' +
            ", predictionFieldName='" + predictionFieldName + '\'' +
            ", defaultValue='" + defaultValue + '\'' +
            ", failOnError=" + failOnError +
            ", storeInContext=" + storeInContext +
            ", includeRawPredictions=" + includeRawPredictions +
            '}';
   }

   /**
    * Two configs are equal only when they have the same runtime class, the base class considers
    * them equal, and all seven fields match, with two nulls counting as a match.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // getClass rather than instanceof means a subclass instance never equals an instance of this
      // class, which keeps equals symmetric.
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;

      MLIndexStageConfig that = (MLIndexStageConfig) o;

      if (modelId != null ? !modelId.equals(that.modelId) : that.modelId != null) return false;
      if (docFeatureFieldName != null ? !docFeatureFieldName.equals(that.docFeatureFieldName) : that.docFeatureFieldName != null)
         return false;
      if (predictionFieldName != null ? !predictionFieldName.equals(that.predictionFieldName) : that.predictionFieldName != null)
         return false;
      if (defaultValue != null ? !defaultValue.equals(that.defaultValue) : that.defaultValue != null) return false;
      if (failOnError != null ? !failOnError.equals(that.failOnError) : that.failOnError != null) return false;
      if (storeInContext != null ? !storeInContext.equals(that.storeInContext) : that.storeInContext != null)
         return false;
      return includeRawPredictions != null ? includeRawPredictions.equals(that.includeRawPredictions) : that.includeRawPredictions == null;
   }

   @Override
   public int hashCode() {
      // Starts from the base hash and folds in each field in the same order equals checks them,
      // using 0 for null; for example a base hash of 1 and a modelId hash of 5 give 31*1+5 = 36
      // before the next field is added.
      int result = super.hashCode();
      result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
      result = 31 * result + (docFeatureFieldName != null ? docFeatureFieldName.hashCode() : 0);
      result = 31 * result + (predictionFieldName != null ? predictionFieldName.hashCode() : 0);
      result = 31 * result + (defaultValue != null ? defaultValue.hashCode() : 0);
      result = 31 * result + (failOnError != null ? failOnError.hashCode() : 0);
      result = 31 * result + (storeInContext != null ? storeInContext.hashCode() : 0);
      result = 31 * result + (includeRawPredictions != null ? includeRawPredictions.hashCode() : 0);
      return result;
   }

}
