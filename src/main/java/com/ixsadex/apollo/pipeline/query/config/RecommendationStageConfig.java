/*
 * Holds the settings for a search-time boosting stage that looks up recommended items from signal
 * aggregations and turns them into boosts on the main query. Jackson builds it through the
 * @JsonCreator constructor, which fills defaults for the counts, the Solr query parameters, the
 * rollup fields and the rollup strategy, and normalizes whitespace in the weight expression. The
 * shorter constructor passes an empty parameter list and nulls, so it reaches the same defaults.
 * The id and async settings go to AbstractAsyncStageConfig. equals and hashCode build on the
 * superclass's versions and then add this class's fields, and the stage declares a licensed
 * capability it needs.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams.RollupWeightStrategy;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.pipeline.async.AbstractAsyncStageConfig;
import com.ixsadex.apollo.pipeline.async.AsyncStageConfig;
import com.ixsadex.apollo.pipeline.query.config.AdvancedBoostStageConfig.ScaleRange;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The JSON type name and the schema type both come from TYPE, so they always agree.
 */
@JsonTypeName(RecommendationStageConfig.TYPE)
@Schema(type = RecommendationStageConfig.TYPE, title = "Boost with Signals",
    description = "Uses recommended items for search time boosting", category = "Results Relevancy", categoryPriority = 6)
public class RecommendationStageConfig extends AbstractAsyncStageConfig implements RequiresLicensedCapability {

  private static final long serialVersionUID = -4815928332206972544L;

  /**
   * The Solr parameters used when none are configured. Keys such as pf, pf2 and pf3 repeat, so
   * these are ordered key/value pairs rather than a map. The constructor hands out this list only
   * through an unmodifiable view.
   */
  public static final List<KeyValue> DEFAULT_QUERY_PARAMS = Stream.of(
      new KeyValue("qf", "query_t"),
      new KeyValue("pf", "query_t^50"),
      new KeyValue("pf", "query_t~3^20"),
      new KeyValue("pf2", "query_t^20"),
      new KeyValue("pf2", "query_t~3^10"),
      new KeyValue("pf3", "query_t^10"),
      new KeyValue("pf3", "query_t~3^5"),
      new KeyValue("boost", "map(query({!field f=query_s v=$q}),0,0,1,20)"),
      new KeyValue("mm", "50%"),
      new KeyValue("defType", "edismax"),
      new KeyValue("sort", "score desc, weight_d desc")
  ).collect(Collectors.toList());

  /**
   * The schema default users see comes from this JSON text, while the constructor falls back to
   * DEFAULT_QUERY_PARAMS. Both hold the same eleven pairs, so a stage saved with the shown default
   * behaves like one saved with no parameters.
   */
  public static final String DEFAULT_QUERY_PARAMS_STRING = "[{\"key\": \"qf\", \"value\" : \"query_t\"},"
      + "{\"key\": \"pf\", \"value\" : \"query_t^50\"},"
      + "{\"key\": \"pf\", \"value\" : \"query_t~3^20\"},"
      + "{\"key\": \"pf2\", \"value\" : \"query_t^20\"},"
      + "{\"key\": \"pf2\", \"value\" : \"query_t~3^10\"},"
      + "{\"key\": \"pf3\", \"value\" : \"query_t^10\"},"
      + "{\"key\": \"pf3\", \"value\" : \"query_t~3^5\"},"
      + "{\"key\": \"mm\", \"value\" : \"50%\"},"
      + "{\"key\": \"boost\", \"value\" : \"map(query({!field f=query_s v=$q}),0,0,1,20)\"},"
      + "{\"key\": \"defType\", \"value\": \"edismax\"},"
      + "{\"key\": \"sort\", \"value\": \"score desc, weight_d desc\"}]";

  public static final String DEFAULT_ROLLUP_FIELD = "doc_id_s";
  public static final String DEFAULT_ROLLUP_WEIGHT_FIELD = "weight_d";
  /**
   * Built from DEFAULT_ROLLUP_WEIGHT_FIELD, so the expression reads "math:log(weight_d + 1) + 10 *
   * math:log(score+1)" and follows any change to that constant.
   */
  public static final String DEFAULT_WEIGHT_EXPRESSION =
      "math:log(" + DEFAULT_ROLLUP_WEIGHT_FIELD + " + 1) + 10 * math:log(score+1)";
  public static final String TYPE = "recommendation";
  public static final String REC_FQ_PARAM = "lw.rec.fq";
  public static final String QUERY_PARAMS = "queryParams";
  public static final String ROLLUP_FIELD = "rollupField";
  public static final String ROLLUP_WEIGHT_FIELD = "rollupWeightField";
  public static final String ROLLUP_WEIGHT_STRATEGY = "rollupWeightStrategy";
  public static final String WEIGHT_EXPRESSION = "weightExpression";
  public static final String CONTEXT_KEY = "contextKey";

  /**
   * Used both as the schema property name and as the JSON key in the constructor and getter,
   * keeping the three in step.
   */
  private static final String NUM_RECOMMENDATIONS = "numRecommendations";
  @SchemaProperty(title = "Number of Recommendations", description = "Number of documents to set for the main query to return.",
      name = NUM_RECOMMENDATIONS, defaultValue = "10")
  private Integer numRecommendations;

  private static final String NUM_SIGNALS = "numSignals";
  @SchemaProperty(title = "Number of Signals", description = "Number of signals to process when getting recommended items.",
      name = NUM_SIGNALS, defaultValue = "100")
  private Integer numSignals;

  private static final String AGGR_TYPE = "aggrType";
  @SchemaProperty(title = "Aggregation Type",
      description = "A string type field with signal type and aggregated fields, stored in _signals_aggr collection.",
      name = AGGR_TYPE, defaultValue = "click@doc_id,filters,query")
  private String aggrType;

  private static final String BOOST_ID = "boostId";
  @SchemaProperty(title = "Solr Field to Boost On", description = "Which Solr field to use when applying recommendation boosts.",
      name = BOOST_ID, defaultValue = "id")
  private String boostId;

  /**
   * The constructor stores this as given, so an absent value stays null even though the schema
   * advertises "query-param".
   */
  @SchemaProperty(title = "Boost Method", name = "boostingMethod",
      description = "The boost method to use. query-parser should be chosen if defType!=edismax for main query.", required = true,
      defaultValue = "query-param", hints = "advanced")
  @StringProperty(allowedValues = {"query-param", "query-parser"})
  private final String boostingMethod;

  @SchemaProperty(title = "Boost Param", name = "boostingParam",
      description = "\u2019Boost' multiplies scores by the boost values whereas 'bq' adds optional clauses to main query.",
      required = true, defaultValue = "boost", hints = "advanced")
  @StringProperty(allowedValues = {"boost", "bq"})
  private final String boostingParam;

  /**
   * Stored as given and may be null when scaling is not configured.
   */
  @SchemaProperty(title = "Scale Boosts", name = "scaleRange", description = "Scale the boost values to a [min,max] range",
      required = false, hints = "advanced")
  private final ScaleRange scaleRange;

  @SchemaProperty(title = "Solr Query parameters", name = QUERY_PARAMS, description = "Parameters for querying Signal aggregation collection",
      required = false, hints = "advanced")
  @ArrayProperty(defaultValue = DEFAULT_QUERY_PARAMS_STRING)
  private final List<KeyValue> queryParams;

  @SchemaProperty(title = "Rollup Field", name = ROLLUP_FIELD,
      description = "Field to use for rolling up documents that have same doc id's", required = false, hints = "advanced")
  @StringProperty(defaultValue = DEFAULT_ROLLUP_FIELD)
  private final String rollupField;

  @SchemaProperty(title = "Rollup weight field", name = ROLLUP_WEIGHT_FIELD,
      description = "Field to use for signal weights", required = false, hints = "advanced")
  @StringProperty(defaultValue = DEFAULT_ROLLUP_WEIGHT_FIELD)
  private final String rollupWeightField;

  /**
   * The schema default "max" names the same constant the constructor uses when the value is null.
   */
  @SchemaProperty(title = "Rollup weight strategy", name = ROLLUP_WEIGHT_STRATEGY,
      description = "Strategy to use for rolling up the weight: max or sum", required = false, hints = "advanced")
  @StringProperty(defaultValue = "max")
  private final RollupWeightStrategy rollupWeightStrategy;

  /**
   * The constructor turns null or whitespace-only input into null rather than this default, so the
   * default reaches a stage only through the schema.
   */
  @SchemaProperty(title = "Final Boost Weight Expression", name = WEIGHT_EXPRESSION,
      description = "Optional expression to compute the final boost weight using a combination of fields returned by Solr, "
          + "such as score and weight_d. Set to weight_d for similar behavior as older versions ",
      required = false, defaultValue = DEFAULT_WEIGHT_EXPRESSION)
  private final String weightExpression;

  @SchemaProperty(title = "Document Weights Context Key", name = CONTEXT_KEY,
      description = "Context key to save docId:weight_d boosts to", required = false)
  private final String contextKey;


  @JsonCreator
  public RecommendationStageConfig(
      @JsonProperty("id") String id,
      @JsonProperty(NUM_RECOMMENDATIONS) Integer numRecommendations,
      @JsonProperty(NUM_SIGNALS) Integer numSignals,
      @JsonProperty(AGGR_TYPE) String aggrType,
      @JsonProperty(BOOST_ID) String boostId,
      @JsonProperty("boostingMethod") String boostingMethod,
      @JsonProperty("boostingParam") String boostingParam,
      @JsonProperty("scaleRange") ScaleRange scaleRange,
      @JsonProperty(QUERY_PARAMS) List<KeyValue> queryParams,
      @JsonProperty(ROLLUP_FIELD) String rollupField,
      @JsonProperty(ROLLUP_WEIGHT_FIELD) String rollupWeightField,
      @JsonProperty(WEIGHT_EXPRESSION) String weightExpression,
      @JsonProperty(CONTEXT_KEY) String contextKey,
      @JsonProperty(ROLLUP_WEIGHT_STRATEGY) RollupWeightStrategy rollupWeightStrategy,
      @JsonProperty("asyncConfig") AsyncStageConfig asyncConfig
  ) {
    // The superclass takes the id and the async settings; the rest of the constructor only fills
    // this class's fields.
    super(id, asyncConfig);
    // Null counts take the defaults the schema advertises: 10 recommendations and 100 signals.
    this.numRecommendations = numRecommendations != null ? numRecommendations : 10;
    this.aggrType = aggrType;
    this.numSignals = numSignals != null ? numSignals : 100;
    this.boostId = boostId;
    this.boostingMethod = boostingMethod;
    this.boostingParam = boostingParam;
    this.scaleRange = scaleRange;
    // A non-empty list is kept as passed, without wrapping. Null or an explicit [] both yield the
    // eleven default pairs, so configuring no query parameters at all is not possible.
    if (queryParams != null && !queryParams.isEmpty()) {
      this.queryParams = queryParams;
    } else {
      this.queryParams = Collections.unmodifiableList(DEFAULT_QUERY_PARAMS);
    }
    // Only null triggers these fallbacks; an empty string is kept as is.
    this.rollupField = rollupField != null ? rollupField : DEFAULT_ROLLUP_FIELD;
    this.rollupWeightField = rollupWeightField != null ? rollupWeightField : DEFAULT_ROLLUP_WEIGHT_FIELD;
    this.rollupWeightStrategy = rollupWeightStrategy != null ? rollupWeightStrategy : RollupWeightStrategy.max;
    // Collapses each whitespace run to one space and then trims. For example, "  weight_d \n +
    // score " becomes "weight_d + score", and "   " becomes null.
    this.weightExpression = (weightExpression == null || weightExpression.trim().isEmpty()) ? null :
        weightExpression.replaceAll("\\s+"," ").trim();
    this.contextKey = contextKey;
  }

  @JsonIgnore
  public RecommendationStageConfig(String id,
      Integer numRecommendations,
      Integer numSignals,
      String aggrType,
      String boostId,
      String boostingMethod,
      String boostingParam,
      ScaleRange scaleRange) {
    // The empty list makes the main constructor use DEFAULT_QUERY_PARAMS, and the nulls give the
    // default rollup field, weight field and max strategy, with no weight expression, context key
    // or async config.
    this(id, numRecommendations, numSignals, aggrType, boostId, boostingMethod, boostingParam, scaleRange, Collections.emptyList(),
        null, null, null, null, null, null);
  }

  @JsonProperty(NUM_RECOMMENDATIONS)
  public int getNumRecommendations() {
    return numRecommendations;
  }

  @JsonProperty(NUM_SIGNALS)
  public int getNumSignals() {
    return numSignals;
  }

  @JsonProperty(AGGR_TYPE)
  public String getAggrType() {
    return aggrType;
  }

  @JsonProperty(BOOST_ID)
  public String getBoostId() {
    return boostId;
  }

  @JsonProperty("boostingMethod")
  public String getBoostingMethod() {
    return boostingMethod;
  }

  @JsonProperty("boostingParam")
  public String getBoostingParam() {
    return boostingParam;
  }

  @JsonProperty("scaleRange")
  public ScaleRange getScaleRange() {
    return scaleRange;
  }

  @JsonProperty(QUERY_PARAMS)
  public List<KeyValue> getQueryParams() {
    return queryParams;
  }

  @JsonProperty(ROLLUP_FIELD)
  public String getRollupField() {
    return rollupField;
  }

  @JsonProperty(ROLLUP_WEIGHT_FIELD)
  public String getRollupWeightField() {
    return rollupWeightField;
  }

  @JsonProperty(ROLLUP_WEIGHT_STRATEGY)
  public RollupWeightStrategy getRollupWeightStrategy() {
    return rollupWeightStrategy;
  }

  @JsonProperty(WEIGHT_EXPRESSION)
  public String getWeightExpression() {
    return weightExpression;
  }

  @JsonProperty(CONTEXT_KEY)
  public String getContextKey() {
    return contextKey;
  }

  @Override
  @JsonIgnore
  public final String getRequiredLicensedCapability() {
    return "fusion.ai";
  }

  @Override
  public boolean equals(Object o) {
    // The superclass comparison runs first, then each field is compared null-safely. queryParams
    // uses List.equals, so the same pairs in a different order make two configs unequal.
    if (this == o) return true;
    if (!(o instanceof RecommendationStageConfig)) return false;
    if (!super.equals(o)) return false;
    RecommendationStageConfig that = (RecommendationStageConfig) o;
    if (numRecommendations != null ? !numRecommendations.equals(that.numRecommendations) : that.numRecommendations != null)
      return false;
    if (numSignals != null ? !numSignals.equals(that.numSignals) : that.numSignals != null)
      return false;
    if (aggrType != null ? !aggrType.equals(that.aggrType) : that.aggrType != null)
      return false;
    if (boostId != null ? !boostId.equals(that.boostId) : that.boostId != null)
      return false;
    if (boostingMethod != null ? !boostingMethod.equals(that.boostingMethod) : that.boostingMethod != null)
      return false;
    if (boostingParam != null ? !boostingParam.equals(that.boostingParam) : that.boostingParam != null)
      return false;
    if (scaleRange != null ? !scaleRange.equals(that.scaleRange) : that.scaleRange != null)
      return false;
    if (queryParams != null ? !queryParams.equals(that.queryParams) : that.queryParams != null)
      return false;
    if (rollupField != null ? !rollupField.equals(that.rollupField) : that.rollupField != null)
      return false;
    if (rollupWeightField != null ? !rollupWeightField.equals(that.rollupWeightField) : that.rollupWeightField != null)
      return false;
    if (rollupWeightStrategy != null ? !rollupWeightStrategy.equals(that.rollupWeightStrategy) : that.rollupWeightStrategy != null)
      return false;
    return weightExpression != null ? weightExpression.equals(that.weightExpression) : that.weightExpression == null;
  }

  @Override
  public int hashCode() {
    // Starts from the superclass hash and folds in the same fields that equals compares, each
    // multiplied through by 31, so configs that are equal hash equally.
    int result = super.hashCode();
    result = 31 * result + (numRecommendations != null ? numRecommendations.hashCode() : 0);
    result = 31 * result + (numSignals != null ? numSignals.hashCode() : 0);
    result = 31 * result + (aggrType != null ? aggrType.hashCode() : 0);
    result = 31 * result + (boostId != null ? boostId.hashCode() : 0);
    result = 31 * result + (boostingMethod != null ? boostingMethod.hashCode() : 0);
    result = 31 * result + (boostingParam != null ? boostingParam.hashCode() : 0);
    result = 31 * result + (scaleRange != null ? scaleRange.hashCode() : 0);
    result = 31 * result + (queryParams != null ? queryParams.hashCode() : 0);
    result = 31 * result + (rollupField != null ? rollupField.hashCode() : 0);
    result = 31 * result + (rollupWeightField != null ? rollupWeightField.hashCode() : 0);
    result = 31 * result + (rollupWeightStrategy != null ? rollupWeightStrategy.hashCode() : 0);
    result = 31 * result + (weightExpression != null ? weightExpression.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Field values are printed as stored, so defaults filled in by the constructor appear here.
    return "RecommendationStageConfig{"
        + "numRecommendations=" + numRecommendations
        + ", numSignals=" + numSignals
        + ", aggrType='" + aggrType + '\''
        + ", boostId='" + boostId + '\''
        + ", boostingMethod='" + boostingMethod + '\''
        + ", boostingParam='" + boostingParam + '\''
        + ", scaleRange=" + scaleRange
        + ", queryParams=" + queryParams
        + ", rollupField='" + rollupField + '\''
        + ", rollupWeightField='" + rollupWeightField + '\''
        + ", rollupWeightStrategy='" + rollupWeightStrategy + '\''
        + ", weightExpression='" + weightExpression + '\''
        + '}';
  }
}
