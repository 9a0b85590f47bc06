/*
 * Holds the settings shared by query stages that turn stored recommendations into boosts or into
 * the response: how many to fetch, which model and recommendation collection to read, where
 * results go, which field to boost and how, and optional score scaling. Subclasses pass every
 * value through the single constructor and implement weightField and docField, which name the
 * recommendation fields holding each score and each recommended document ID. Jackson reads and
 * writes the properties through the annotated getters, using the same name constants the schema
 * annotations declare. equals, hashCode and toString fold these fields into the StageConfig
 * versions, and subclasses extend them by calling super first.
 */
package com.ixsadex.apollo.pipeline.query.config.recommend;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.config.AdvancedBoostStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * Base config for query stages that apply recommendations from a recommendation collection.
 */
public abstract class AbstractSparkRecommendationStageConfig
    extends StageConfig
  implements RequiresLicensedCapability {

  private static final long serialVersionUID = 6234765997731089294L;

  /**
   * One constant serves as the schema property name, the getter's JSON key and the subclasses'
   * creator key, so renaming it changes all three together.
   */
  public static final String NUM_RECOMMENDATIONS = "numRecommendations";

  @Annotations.SchemaProperty(title = "Number of Recommendations", name = NUM_RECOMMENDATIONS, defaultValue = "10")
  private final Integer numRecommendations;

  public static final String MODEL_ID = "modelID";

  @Annotations.SchemaProperty(title = "Model ID", name = MODEL_ID, defaultValue = "*")
  private final String modelId;

  public static final String COLLECTION = "collection";

  @Annotations.SchemaProperty(title = "Recommendation Collection", description = "If left blank, the default recommendation collection for the collection being queried will be used.", name = COLLECTION)
  private final String collection;

  public static final String RESULTS_LOCATION = "resultsLocation";

  /**
   * AS_BOOSTS and AS_RESPONSE are the only values the StringProperty annotation allows for
   * resultsLocation, and AS_BOOSTS is the schema default.
   */
  public static final String AS_BOOSTS = "As Boosts";

  public static final String AS_RESPONSE = "As Response";

  @Annotations.SchemaProperty(title = "Results Location",
          description = "If As Response is chosen, then the result of the RPC call will be the one and only response.  In all other cases, the stage will put the response from the REST/RPC call into the target location using the resultsKey. ",
          name = RESULTS_LOCATION, defaultValue = AS_BOOSTS)
  @Annotations.StringProperty(allowedValues = { AS_BOOSTS, AS_RESPONSE })
  protected final String resultsLocation;


  public static final String MODEL_ID_FIELD = "modelIdField";

  /**
   * The schema annotation here gives no name, while the getter and the subclass creators bind this
   * value under the MODEL_ID_FIELD key.
   */
  @Annotations.SchemaProperty(title = "Model ID Field", description = "the name of the field in the recommendation collection where model ID is stored", defaultValue = "modelId", required = false, hints="advanced")
  private final String modelIdField;

  @Annotations.SchemaProperty(title = "Scale Boosts", name = "scaleRange", description = "Scale the boost values to a [min,max] range", required = false, hints = "advanced")
  private final AdvancedBoostStageConfig.ScaleRange scaleRange;

  public static final String FOLD_IN_UPDATES = "foldInUpdates";

  /**
   * The JSON key is foldInUpdates, not the field's own name, and as a primitive this flag can
   * never be null.
   */
  @Annotations.SchemaProperty(title = "Estimate Recent Results", name = FOLD_IN_UPDATES, description = "Update recommendations based on user activity that has happened since the last recommendation job run",
  required = false, hints="advanced")
  private final boolean applyUpdates;

  @Annotations.SchemaProperty(title = "Boost Field", name = "boostFieldName", description = "The field name to boost the values on.",
          defaultValue = "id", required = false, hints="advanced")
  private final String boostFieldName;

  /**
   * The StringProperty annotation limits the values to query-param and query-parser, and the
   * schema marks the setting required with query-param as its default.
   */
  @Annotations.SchemaProperty(title = "Boost Method", name = "boostingMethod", description = "The boost method to use. query-parser should be chosen if defType!=edismax for main query.",
          required = true, defaultValue = "query-param", hints="advanced")
  @Annotations.StringProperty(allowedValues = {"query-param", "query-parser"})
  private final String boostingMethod;

  /**
   * The StringProperty annotation limits the values to boost and bq, and the schema default is
   * boost.
   */
  @Annotations.SchemaProperty(title = "Boost Param", name = "boostingParam", description = "\u2019Boost' multiplies scores by the boost values whereas 'bq' adds optional clauses to main query.",
          required = true, defaultValue = "boost", hints="advanced")
  @Annotations.StringProperty(allowedValues = {"boost", "bq"})
  private final String boostingParam;

  /**
   * Values are stored exactly as passed. The schema defaults declared on the fields are not
   * applied here, so a null argument stays null. equals and hashCode dereference every field
   * except scaleRange and collection, so those other fields must be non-null.
   */
  public AbstractSparkRecommendationStageConfig(String id, Integer numRecommendations, String modelId, String collection,
                                          String resultsLocation, String modelIdField,
                                          final AdvancedBoostStageConfig.ScaleRange scaleRange,
                                          final boolean applyUpdates, final String boostingMethod,
                                          final String boostingParam, final String boostFieldName) {
      // StageConfig keeps the id, and its equals, hashCode and toString are folded into the
      // versions below.
      super(id);
      this.numRecommendations = numRecommendations;
      this.modelId = modelId;
      this.collection = collection;
      this.resultsLocation = resultsLocation;
      this.modelIdField = modelIdField;
      this.applyUpdates = applyUpdates;
      this.scaleRange = scaleRange;
      this.boostFieldName = boostFieldName;
      this.boostingMethod = boostingMethod;
      this.boostingParam = boostingParam;
  }

    @JsonProperty(NUM_RECOMMENDATIONS)
    public int getNumRecommendations() {
        // The stored Integer is unboxed to int, so a config built with a null count throws
        // NullPointerException here and not at construction.
        return numRecommendations;
    }

    @JsonProperty(MODEL_ID)
    public String getModelId() {
        return modelId;
    }

    @JsonProperty(COLLECTION)
    public String getCollection() { return collection; }

    @JsonProperty(MODEL_ID_FIELD)
    public String getModelIdField() {
        return modelIdField;
    }

    @JsonProperty(FOLD_IN_UPDATES)
    public boolean isApplyUpdates() {
        return applyUpdates;
    }

    @JsonProperty(RESULTS_LOCATION)
    public String getResultsLocation() {
        return resultsLocation;
    }


    @JsonProperty("boostingMethod")
    public String getBoostingMethod() {
        return boostingMethod;
    }

    @JsonProperty("boostFieldName")
    public String getBoostFieldName() {
        return boostFieldName;
    }

    @JsonProperty("boostingParam")
    public String getBoostingParam() {
        return boostingParam;
    }

  @JsonProperty("scaleRange")
  public AdvancedBoostStageConfig.ScaleRange getScaleRange() {
      return scaleRange;
  }

  /**
   * Names the recommendation-collection field that holds each recommendation's score. It is
   * ignored by Jackson because each subclass already writes the underlying field under its own
   * key.
   */
  @JsonIgnore
  public abstract String weightField();

  /**
   * Names the recommendation-collection field that holds the ID of the recommended document. Like
   * weightField, it resolves to a subclass field that is already serialized elsewhere.
   */
  @JsonIgnore
  public abstract String docField();


    @Override
    @JsonIgnore
    public final String getRequiredLicensedCapability() {
        return "fusion.ai";
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      // instanceof admits any subclass at this point, but each subclass checks its own type before
      // calling this, so an item config never equals a user config.
      if (!(o instanceof AbstractSparkRecommendationStageConfig)) {
        return false;
      }
      // The id and other StageConfig state are compared before any field declared here.
      if (!super.equals(o)) {
        return false;
      }

      final AbstractSparkRecommendationStageConfig that =
          (AbstractSparkRecommendationStageConfig) o;

      if (applyUpdates != that.applyUpdates) {
        return false;
      }
      if (!numRecommendations.equals(that.numRecommendations)) {
        return false;
      }
      if (!modelId.equals(that.modelId)) {
        return false;
      }
      if (collection != null ? !collection.equals(that.collection) : that.collection != null) {
        return false;
      }
      if (!resultsLocation.equals(that.resultsLocation)) {
        return false;
      }
      if (!modelIdField.equals(that.modelIdField)) {
        return false;
      }
      // scaleRange and collection are the only fields here allowed to be null, and two nulls compare equal.
      if (scaleRange != null ? !scaleRange.equals(that.scaleRange)
          : that.scaleRange != null) {
        return false;
      }
      if (!boostFieldName.equals(that.boostFieldName)) {
        return false;
      }
      if (!boostingMethod.equals(that.boostingMethod)) {
        return false;
      }
      return boostingParam.equals(that.boostingParam);
    }

    @Override
    public int hashCode() {
      // Starts from the StageConfig hash and folds in each field with the multiplier 31 in a fixed
      // order. The ten fields are the same ones equals compares, so equal configs always hash
      // alike.
      int result = super.hashCode();
      result = 31 * result + numRecommendations.hashCode();
      result = 31 * result + modelId.hashCode();
      result = 31 * result + (collection != null ? collection.hashCode() : 0);
      result = 31 * result + resultsLocation.hashCode();
      result = 31 * result + modelIdField.hashCode();
      // A null scaleRange or collection adds 0, which matches equals treating two nulls as equal.
      result = 31 * result + (scaleRange != null ? scaleRange.hashCode() : 0);
      // The flag adds 1 when true and 0 when false.
      result = 31 * result + (applyUpdates ? 1 : 0);
      result = 31 * result + boostFieldName.hashCode();
      result = 31 * result + boostingMethod.hashCode();
      result = 31 * result + boostingParam.hashCode();
      return result;
    }

    @Override
    public String toString() {
        // The label is the base class name even for subclass instances. Each subclass prints its
        // own fields first and then appends this string. Null strings print inside the quotes, for
        // example collection='null'.
        return "AbstractSparkRecommendationStageConfig{" + "numRecommendations=" +
               numRecommendations + ", modelId='" + modelId + '\'' + ", " +
               "collection='" + collection + '\'' + ", resultsLocation='" +
               resultsLocation + '\'' + ", " + "modelIdField='" +
               modelIdField + '\'' + ", scaleRange=" + scaleRange +
               ", applyUpdates=" + applyUpdates + ", boostFieldName='" +
               boostFieldName + '\'' + ", boostingMethod='" + boostingMethod +
               '\'' + ", boostingParam='" + boostingParam + '\'' + "} " +
               super.toString();
    }
}
