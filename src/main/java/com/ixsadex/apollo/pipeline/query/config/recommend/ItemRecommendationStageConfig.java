/*
 * Configures the item-to-item recommendation stage. A request parameter names the item, and three
 * recommendation-collection field names locate the source item, the similar item and the
 * similarity score. Jackson builds the config through the annotated creator, which passes the
 * shared settings to the base constructor and keeps the four item fields here. docField and
 * weightField map the base class's abstract lookups onto the similar-item and similarity-score
 * fields. equals, hashCode and toString run the base versions first and then cover these four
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
 * The same TYPE constant feeds both the schema type and the Jackson type name, so the stage type
 * in stored JSON and in the schema cannot drift apart.
 */
@Annotations.Schema(type = ItemRecommendationStageConfig.TYPE, title = "Recommend Items for Item", description = "This stage returns item-item recommendations or boost similar items for an item ",
        category = "Results Relevancy", categoryPriority = 6)
@JsonTypeName(ItemRecommendationStageConfig.TYPE)
public class ItemRecommendationStageConfig
    extends AbstractSparkRecommendationStageConfig {

  /**
   * This value is the type id that appears in serialized JSON, so changing it stops existing
   * stored configs from resolving to this class.
   */
  public static final String TYPE = "item-recommendation";

  private static final long serialVersionUID = 1544097633687086570L;

  /**
   * These key constants are private, so only this class's creator and getters bind the
   * item-specific JSON keys.
   */
  private static final String REQUEST_ITEM_ID_PARAM = "itemIdParam";

  @Annotations.SchemaProperty(title = "Item ID Request Parameter", name = REQUEST_ITEM_ID_PARAM, description="The name of the request parameter containing the item ID", defaultValue = "item_id")
  private final String itemIdParam;

  private static final String ITEM_ID_FIELD = "itemIdField";

  @Annotations.SchemaProperty(title = "Item ID Field", name = ITEM_ID_FIELD, description="the name of the field in the recommendation collection where user ID is stored",
          required = false, defaultValue = "itemId", hints="advanced")
  private final String itemIdField;

  private static final String OTHER_ITEM_ID_FIELD = "otherItemIdField";

  @Annotations.SchemaProperty(title = "Recommended item ID Field", name = OTHER_ITEM_ID_FIELD, description="the name of the field in the recommendation collection where similar item recommendation is stored",
          required = false, defaultValue = "otherItemId", hints="advanced")
  private final String otherItemIdField;

  private static final String SIMILARITY_SCORE_FIELD = "similarityScoreField";

  @Annotations.SchemaProperty(title = "Similarity Score Field", name = SIMILARITY_SCORE_FIELD, description="the name of the field in the recommendation collection where item similarity is stored",
          defaultValue = "sim", required = false, hints="advanced")
  private final String similarityScoreField;


  /**
   * Each parameter is bound by its JSON key, not by its position. The order differs from the base
   * constructor, so the super call below reorders the shared values, and itemIdParam, fifth here,
   * stays in this class. A missing key arrives as null, and a missing foldInUpdates arrives as
   * false.
   */
  @JsonCreator
  public ItemRecommendationStageConfig(@JsonProperty("id") String id,
                                       @JsonProperty(NUM_RECOMMENDATIONS)
                                       Integer numRecommendations,
                                       @JsonProperty(MODEL_ID) String modelId,
                                       @JsonProperty(COLLECTION) String
                                               collection,
                                       @JsonProperty(REQUEST_ITEM_ID_PARAM)
                                       String itemIdParam,
                                       @JsonProperty(RESULTS_LOCATION)
                                       String resultsLocation,
                                       @JsonProperty(ITEM_ID_FIELD) String itemIdField,
                                       @JsonProperty(OTHER_ITEM_ID_FIELD)
                                       String otherItemIdField,
                                       @JsonProperty(SIMILARITY_SCORE_FIELD)
                                       String similarityScoreField,
                                       @JsonProperty(MODEL_ID_FIELD) String modelIdField,
                                       @JsonProperty("scaleRange") AdvancedBoostStageConfig.ScaleRange scaleRange,
                                       @JsonProperty(FOLD_IN_UPDATES)
                                       boolean applyUpdates,
                                       @JsonProperty("boostingMethod")
                                       String boostingMethod,
                                       @JsonProperty("boostingParam")
                                       String boostingParam,
                                       @JsonProperty("boostFieldName")
                                       String boostFieldName) {
      super(id, numRecommendations, modelId, collection, resultsLocation,
              modelIdField, scaleRange, applyUpdates, boostingMethod,
              boostingParam, boostFieldName);
      // equals and hashCode dereference all four item fields, so, like the base fields, they must
      // be non-null.
      this.itemIdParam = itemIdParam;
      this.otherItemIdField = otherItemIdField;
      this.itemIdField = itemIdField;
      this.similarityScoreField = similarityScoreField;
  }

  @JsonProperty(REQUEST_ITEM_ID_PARAM)
  public String getItemIdParam() {
    return itemIdParam;
  }

  @JsonProperty(OTHER_ITEM_ID_FIELD)
  public String getOtherItemIdField() {
    return otherItemIdField;
  }

  @JsonProperty(ITEM_ID_FIELD)
  public String getItemIdField() {
    return itemIdField;
  }

  @JsonProperty(SIMILARITY_SCORE_FIELD)
  public String getSimilarityScoreField() {
    return similarityScoreField;
  }

  @JsonIgnore
  @Override public String weightField() {
      // For item-to-item results the score behind each boost is the similarity. This returns
      // similarityScoreField exactly as configured, for example sim when the stored config carries
      // the schema default.
      return getSimilarityScoreField();
  }

  @JsonIgnore
  @Override public String docField() {
      // The recommended document is the similar item and not the requested one, so this returns
      // otherItemIdField rather than itemIdField.
      return getOtherItemIdField();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Checking this class first keeps an item config from being compared field by field with
    // another subclass.
    if (!(o instanceof ItemRecommendationStageConfig)) {
      return false;
    }
    // The base comparison covers the shared settings and the id before the four item fields are
    // checked.
    if (!super.equals(o)) {
      return false;
    }

    final ItemRecommendationStageConfig that =
        (ItemRecommendationStageConfig) o;

    if (!itemIdParam.equals(that.itemIdParam)) {
      return false;
    }
    if (!itemIdField.equals(that.itemIdField)) {
      return false;
    }
    if (!otherItemIdField.equals(that.otherItemIdField)) {
      return false;
    }
    return similarityScoreField.equals(that.similarityScoreField);
  }

  @Override
  public int hashCode() {
    // Extends the base hash with the same four fields equals compares, in the multiplier-31 chain,
    // so equal configs hash alike.
    int result = super.hashCode();
    result = 31 * result + itemIdParam.hashCode();
    result = 31 * result + itemIdField.hashCode();
    result = 31 * result + otherItemIdField.hashCode();
    result = 31 * result + similarityScoreField.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Prints the item fields first and then appends the base class string after the closing brace.
    return "ItemRecommendationStageConfig{" + "itemIdParam='" + itemIdParam +
           '\'' + ", itemIdField='" + itemIdField + '\'' +
           ", otherItemIdField='" + otherItemIdField + '\'' +
           ", similarityScoreField='" + similarityScoreField + '\'' + "} " +
           super.toString();
  }
}
