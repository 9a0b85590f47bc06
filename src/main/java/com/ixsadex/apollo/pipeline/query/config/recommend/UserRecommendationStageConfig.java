/*
 * Configures the user-based recommendation stage. A request parameter names the user, and field
 * names locate the user, the recommended item and its weight in the recommendation collection. The
 * config also carries a model collection name and a signals collection name, which the schema
 * describes for fetching recent user activity when updates are folded in. The creator hands the
 * shared settings to the base constructor, and docField and weightField resolve to the item-ID and
 * weight fields. equals and hashCode extend the base versions with the user, item and weight
 * fields.
 */
package com.ixsadex.apollo.pipeline.query.config.recommend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.query.config.AdvancedBoostStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * The TYPE constant serves as both the schema type and the Jackson type name, which keeps the two
 * identical.
 */
@Annotations.Schema(type = UserRecommendationStageConfig.TYPE, title = "Recommend Items for User", description = "This stage uses user recommendations for search time boosting", category = "Results Relevancy", categoryPriority = 6)
@JsonTypeName(UserRecommendationStageConfig.TYPE)
public class UserRecommendationStageConfig
    extends AbstractSparkRecommendationStageConfig {

  /**
   * This string is the type id written into JSON, and it must stay distinct from the item stage's
   * type.
   */
  public static final String TYPE = "user-recommendation";

  private static final long serialVersionUID = -8983499597175629918L;

  private static final String REQUEST_USER_ID_PARAM = "userIdParam";

  @Annotations.SchemaProperty(title = "User ID Request Parameter", name = REQUEST_USER_ID_PARAM, description="The name of the request parameter containing the user ID", defaultValue = "user_id")
  private final String userIdParam;

  private static final String USER_ID_FIELD = "userIdField";

  @Annotations.SchemaProperty(title = "User ID Field", name = USER_ID_FIELD, description="the name of the field in the recommendation collection where user ID is stored", required =
      false, defaultValue = "userId", hints="advanced")
  private final String userIdField;

  private static final String ITEM_ID_FIELD = "itemIdField";

  @Annotations.SchemaProperty(title = "Item ID Field", name = ITEM_ID_FIELD, description="the name of the field in the recommendation collection where item ID is stored",
      required = false, defaultValue = "itemId", hints="advanced")
  private final String itemIdField;

  private static final String WEIGHT_FIELD = "weightField";

  @Annotations.SchemaProperty(title = "Weight Field", name = WEIGHT_FIELD, description="the name of the field in the recommendation collection where weight of the "
      + "recommendation is stored", defaultValue = "weight", required = false, hints="advanced")
  private final String weightField;

  private static final String USE_MODEL_IN_UPDATES = "useModelInUpdates";

  private static final String MODEL_COLLECTION = "modelCollection";

  /**
   * The schema gives no default value here, and this class does not build the name pattern from
   * the description, so an absent key leaves the field null.
   */
  @Annotations.SchemaProperty(title = "Model Collection ID", name= MODEL_COLLECTION, description = "The name of the collection where models are stored. By default this is "
      + "{app_name}_recommender_models", required=false, hints="advanced")
  private final String modelCollection;

  private static final String RAW_SIGNALS_COLLECTION = "rawSignalsCollection";

  /**
   * The field, the creator parameter and the JSON key are spelled three ways. The JSON key
   * rawSignalsCollection is the one the creator and the getter bind to.
   */
  @Annotations.SchemaProperty(title = "Signals Collection", name= RAW_SIGNALS_COLLECTION, description = "The collection to use to fetch recent user interactions, if "
      + "'Estimate Recent Results' is true.", required=false, hints="advanced")
  private final String rawSignalCollection;

  /**
   * Parameters bind by JSON key. The shared ones are reordered into the base constructor, and the
   * six user-specific ones stay in this class. A missing key arrives as null, and a missing
   * foldInUpdates arrives as false.
   */
  @JsonCreator
  public UserRecommendationStageConfig(@JsonProperty("id") String id,
                                       @JsonProperty(NUM_RECOMMENDATIONS)
                                       Integer numRecommendations,
                                       @JsonProperty(MODEL_ID) String modelId,
                                       @JsonProperty(COLLECTION) String
                                               collection,
                                       @JsonProperty(REQUEST_USER_ID_PARAM)
                                       String userIdParam,
                                       @JsonProperty(RESULTS_LOCATION)
                                       String resultsLocation,
                                       @JsonProperty(USER_ID_FIELD) String userIdField,
                                       @JsonProperty(ITEM_ID_FIELD) String itemIdField,
                                       @JsonProperty(WEIGHT_FIELD) String weightField,
                                       @JsonProperty(MODEL_ID_FIELD) String modelIdField,
                                       @JsonProperty("scaleRange") AdvancedBoostStageConfig.ScaleRange scaleRange,
                                       @JsonProperty(FOLD_IN_UPDATES)
                                       boolean applyUpdates,
                                       @JsonProperty(RAW_SIGNALS_COLLECTION)
                                       String signalsCollection,
                                       @JsonProperty(MODEL_COLLECTION)
                                       String modelCollection,
                                       @JsonProperty("boostingMethod")
                                       String boostingMethod,
                                       @JsonProperty("boostingParam")
                                       String boostingParam,
                                       @JsonProperty("boostFieldName")
                                       String boostFieldName) {
      super(id, numRecommendations, modelId, collection, resultsLocation, modelIdField,
              scaleRange, applyUpdates, boostingMethod, boostingParam, boostFieldName);
      this.userIdParam = userIdParam;
      this.userIdField = userIdField;
      this.itemIdField = itemIdField;
      this.weightField = weightField;
      // The creator's signalsCollection parameter is stored as rawSignalCollection.
      this.rawSignalCollection = signalsCollection;
      this.modelCollection = modelCollection;
  }

  @JsonProperty(REQUEST_USER_ID_PARAM)
  public String getUserIdParam() {
    return userIdParam;
  }

  @JsonProperty(USER_ID_FIELD)
  public String getUserIdField() {
    return userIdField;
  }

  @JsonProperty(ITEM_ID_FIELD)
  public String getItemIdField() {
    return itemIdField;
  }

  @JsonProperty(WEIGHT_FIELD)
  public  String getWeightField() {
        return weightField;
    }

  @JsonIgnore
  @Override public String weightField() {
      // The method shares its name with the field, which Java allows. It supplies the base class's
      // score lookup from the configured weight field.
      return getWeightField();
  }

  @JsonIgnore
  @Override public String docField() {
      // The recommended document is the item, so the item ID field names it, for example itemId
      // when the stored config carries the schema default.
      return getItemIdField();
  }

  @JsonProperty(RAW_SIGNALS_COLLECTION)
  public String getRawSignalCollection() {
      return rawSignalCollection;
    }

  @JsonProperty(MODEL_COLLECTION)
  public String getModelCollection() {
    return modelCollection;
  }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      // The own-type check keeps a user config from equalling an item config, even though both
      // pass the base instanceof test.
      if (!(o instanceof UserRecommendationStageConfig)) {
        return false;
      }
      if (!super.equals(o)) {
        return false;
      }

      final UserRecommendationStageConfig that =
          (UserRecommendationStageConfig) o;

      // Only the user, item and weight fields are compared after the base fields.
      // rawSignalCollection and modelCollection take no part in equality, and hashCode leaves them
      // out too, so the two methods stay consistent.
      if (!userIdParam.equals(that.userIdParam)) {
        return false;
      }
      if (!userIdField.equals(that.userIdField)) {
        return false;
      }
      if (!itemIdField.equals(that.itemIdField)) {
        return false;
      }
      return weightField.equals(that.weightField);
    }

    @Override
    public int hashCode() {
      // Continues the base hash with the same four fields equals compares, in the same
      // multiplier-31 chain.
      int result = super.hashCode();
      result = 31 * result + userIdParam.hashCode();
      result = 31 * result + userIdField.hashCode();
      result = 31 * result + itemIdField.hashCode();
      result = 31 * result + weightField.hashCode();
      return result;
    }

    @Override
    public String toString() {
      // Prints the four compared fields and then the base class string. The two collection names
      // are not included.
      return "UserRecommendationStageConfig{" + "userIdParam='" + userIdParam +
             '\'' + ", userIdField='" + userIdField + '\'' + ", itemIdField='" +
             itemIdField + '\'' + ", weightField='" + weightField + '\'' +
             "} " + super.toString();
    }
}
