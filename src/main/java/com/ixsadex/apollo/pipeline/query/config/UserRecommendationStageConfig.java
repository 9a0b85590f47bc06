/*
 * Holds the settings of a user-recommendation boosting stage. Jackson reads them from JSON through
 * the annotated constructor and writes them back through the annotated getters. Each setting's
 * JSON key is a private constant shared with its schema annotation, so the key and the schema name
 * cannot drift apart. Values are stored exactly as parsed: only the recommendation count gets a
 * default in code, while the other schema defaults exist only in the annotations. equals and
 * hashCode cover the superclass state plus all six settings.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName(UserRecommendationStageConfig.TYPE)
@Annotations.Schema(type = UserRecommendationStageConfig.TYPE,
  title = "User Recommendation Boosting",
  description = "Uses user recommendations for search time boosting")
public class UserRecommendationStageConfig extends StageConfig {

  /**
   * Fixed version ID for Java serialization, so the stream format does not depend on a computed
   * value.
   */
  private static final long serialVersionUID = -5848499597175627870L;

  public static final String TYPE = "user-recommendation";

  public static final String REC_FQ_PARAM = "lw.rec.fq";

  /**
   * Renaming any of these key constants changes both the accepted JSON key and the schema property
   * name at once.
   */
  private static final String NUM_RECOMMENDATIONS = "numRecommendations";
  @Annotations.SchemaProperty(title = "Number of Recommendations",
    name = NUM_RECOMMENDATIONS,
    defaultValue = "10")
  private Integer numRecommendations;

  private static final String POS_WEIGHT = "maxPositionalWeight";
  @Annotations.SchemaProperty(title = "Maximum weight",
    description = "The weight of the first item in the recommended item list. " +
      "Subsequent items will have decreasing weight. ",
    name = POS_WEIGHT,
    defaultValue = "10.0")
  private Double maxPosWeight;

  private static final String MIN_POS_WEIGHT = "minPositionalWeight";
  @Annotations.SchemaProperty(
    title = "Minimum weight",
    description = "The weight of the last item in the recommended item list.",
    name = MIN_POS_WEIGHT,
    defaultValue = "1.0")
  private Double minPosWeight;

  private static final String AGGR_TYPE = "aggrType";
  @Annotations.SchemaProperty(title = "Aggregation Type",
    name = AGGR_TYPE,
    defaultValue = "*")
  private String aggrType;

  private static final String COLLECTION = "collection";
  @Annotations.SchemaProperty(title = "Aggregation Collection",
    description = "if left blank, we will use the default aggregation collection for the collection being queried.",
    name = COLLECTION )
  private String collection;

  private static final String RESULT_KEY = "resultKey";
  @Annotations.SchemaProperty(
    title = "Result Key",
    description = "The key name to use to save the raw recommendation results. " +
      "This should correspond to the 'key' value of a Rollup Aggregator.",
    name = RESULT_KEY,
    defaultValue = "results")
  private String resultKey;

  /**
   * Jackson matches each argument to a JSON key through the constants, not by position, and a
   * missing key gives null. Direct callers must pass maxPosWeight before minPosWeight, the reverse
   * of the assignment order below; no range check is made on any value.
   */
  @JsonCreator
  public UserRecommendationStageConfig(@JsonProperty("id") String id,
                                       @JsonProperty(NUM_RECOMMENDATIONS) Integer numRecommendations,
                                       @JsonProperty(AGGR_TYPE) String aggrType,
                                       @JsonProperty(COLLECTION) String collection,
                                       @JsonProperty(RESULT_KEY) String resultKey,
                                       @JsonProperty(POS_WEIGHT) Double maxPosWeight,
                                       @JsonProperty(MIN_POS_WEIGHT) Double minPosWeight) {
    super(id);
    this.numRecommendations = numRecommendations;
    this.aggrType = aggrType;
    this.resultKey = resultKey;
    this.collection = collection;
    this.minPosWeight = minPosWeight;
    this.maxPosWeight = maxPosWeight;
  }

  @JsonProperty(NUM_RECOMMENDATIONS)
  public int getNumRecommendations() {
    // Falls back to the schema default of 10 if numRecommendations was absent from the JSON.
    return numRecommendations != null ? numRecommendations : 10;
  }

  /**
   * Returns null, not the schema default of "*", when aggrType was absent; the same holds for the
   * other nullable getters below.
   */
  @JsonProperty(AGGR_TYPE)
  public String getAggrType() {
    return aggrType;
  }

  @JsonProperty(COLLECTION)
  public String getCollection() {
    return collection;
  }

  @JsonProperty(RESULT_KEY)
  public String getResultKey() {
    return resultKey;
  }

  /**
   * A boxed Double is returned so that a missing weight stays null; callers that unbox it must
   * check for null first.
   */
  @JsonProperty(POS_WEIGHT)
  public Double getMaxPosWeight() {
    return maxPosWeight;
  }

  @JsonProperty(MIN_POS_WEIGHT)
  public Double getMinPosWeight() {
    return minPosWeight;
  }

  /**
   * Compares the raw fields null-safely after the superclass check, so a config with no
   * numRecommendations differs from one with an explicit 10, although the getter reports 10 for
   * both.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof UserRecommendationStageConfig)) return false;
    if (!super.equals(o)) return false;

    UserRecommendationStageConfig that = (UserRecommendationStageConfig) o;

    if (aggrType != null ? !aggrType.equals(that.aggrType) : that.aggrType != null) return false;
    if (resultKey != null ? !resultKey.equals(that.resultKey) : that.resultKey != null) return false;
    if (collection != null ? !collection.equals(that.collection) : that.collection != null) return false;
    if (numRecommendations != null ? !numRecommendations.equals(that.numRecommendations) : that.numRecommendations != null)
      return false;
    if (maxPosWeight != null ? !maxPosWeight.equals(that.maxPosWeight) : that.maxPosWeight != null) return false;
    if (minPosWeight != null ? !minPosWeight.equals(that.minPosWeight) : that.minPosWeight != null) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Folds in the same fields as equals with the usual multiply-by-31 step, with nulls counting
    // as 0. With every field null, the result is the superclass hash times 31 to the sixth power,
    // wrapping on int overflow.
    int result = super.hashCode();
    result = 31 * result + (numRecommendations != null ? numRecommendations.hashCode() : 0);
    result = 31 * result + (aggrType != null ? aggrType.hashCode() : 0);
    result = 31 * result + (collection != null ? collection.hashCode() : 0);
    result = 31 * result + (resultKey != null ? resultKey.hashCode() : 0);
    result = 31 * result + (maxPosWeight != null ? maxPosWeight.hashCode() : 0);
    result = 31 * result + (minPosWeight != null ? minPosWeight.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // The two positional weights are left out of this text, so two configs that differ only in
    // their weights print the same.
    return "UserRecommendationStageConfig{" +
      "numRecommendations=" + numRecommendations +
      ", aggrType='" + aggrType + '\'' +
      ", collection='" + collection + '\'' +
      ", resultKey=" + resultKey +
      '}';
  }
}
